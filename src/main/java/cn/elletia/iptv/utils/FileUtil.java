package cn.elletia.iptv.utils;

import cn.elletia.iptv.bean.Configuration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    /**
     * Sets each public field of the configuration that a key of the JSON file names, in the
     * field's type. A missing file changes nothing.
     */
    public static void loadConfiguration(String path, Configuration configuration) throws IOException, IllegalAccessException {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // Keys that name no public field are skipped, and fields with no key keep their value.
        // Loading several files in turn therefore lets a later file override an earlier one.
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Field field : Configuration.class.getFields()) {
            if (json.containsKey(field.getName())) {
                // The JSON value is converted to the field's declared type.
                field.set(configuration, json.getObject(field.getName(), field.getType()));
            }
        }
    }

    public static void writeToFile(String path, String content, String charset) throws IOException {
        // Creates the file or truncates it. An unknown charset name throws an IOException.
        Files.write(new File(path).toPath(), content.getBytes(charset));
    }

    /**
     * Removes the folder and all that is in it.
     */
    public static void delFolder(String folderPath) {
        File folder = new File(folderPath);
        // listFiles gives null for a plain file or a missing path, so the recursion ends there.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                delFolder(file.getPath());
            }
        }
        // Runs after the children are gone, since a folder that still has entries is not deleted.
        // A failed delete is silently ignored.
        folder.delete();
    }
}
