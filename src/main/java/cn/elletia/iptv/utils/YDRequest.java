/*
 * Sends requests to the configured API base URL and parses each response body into a JSONObject.
 * Each request is signed with headers built from the application key, the secret and the current
 * time, and the given path is appended directly to apiUrl.
 */
package cn.elletia.iptv.utils;

import cn.elletia.iptv.bean.Configuration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class YDRequest {

    /**
     * Each call builds fresh headers, so the timestamp and signature belong to that single
     * request.
     */
    public JSONObject get(String url) throws Exception {
        Map<String, String> header = this.getHeader();
        return JSON.parseObject(HttpUtils.get(Configuration.getInstance().apiUrl + url, header));
    }

    public JSONObject delete(String url) throws Exception {
        Map<String, String> header = this.getHeader();
        return JSON.parseObject(HttpUtils.delete(Configuration.getInstance().apiUrl + url, header));
    }

    /**
     * The data string is sent as a UTF-8 body through HttpUtils.post.
     */
    public JSONObject put(String url, String data) throws Exception {
        Map<String, String> header = this.getHeader();
        return  JSON.parseObject(HttpUtils.post(
                true,
                Configuration.getInstance().apiUrl + url, header, null,
                new StringEntity(data, Charset.forName("UTF-8"))
        ));
    }

    private Map<String, String> getHeader()
    {
        Map<String, String> map = new HashMap<>();
        map.put("d-id", Configuration.getInstance().appKey + "");
        map.put("Content-Type", "application/json; charset=utf-8");
        // This is seconds since the epoch, cast to int; at 1,234,567 ms it gives "1234".
        String time = (int)(System.currentTimeMillis() / 1000L) + "";
        map.put("d-time", time);
        // The signature is BaseUtils.getMD5 of the timestamp string followed by appSecret, for
        // example "1234" plus the secret.
        map.put("d-auth", BaseUtils.getMD5(time + Configuration.getInstance().appSecret));
        return map;
    }
}
