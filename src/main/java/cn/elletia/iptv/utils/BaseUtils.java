package cn.elletia.iptv.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class BaseUtils {

    /**
     * The lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String getMD5(String text) {
        // A null text throws NullPointerException here.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
