/*
 * Sends HTTP requests through one pooled Apache HttpClient, built lazily on first use, and returns
 * each response body as UTF-8 text. get, delete and post each build a request of their own method
 * and pass it to execute, which adds the headers, runs the request on the shared client and reads
 * the whole body. No status code is checked, so a 404 or 500 reply comes back as its body text
 * like a 200.
 */
package cn.elletia.iptv.utils;

import cn.elletia.iptv.bean.Configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * Built once by getHttpClient and kept for the life of the process; every request goes through
     * it.
     */
    private static CloseableHttpClient httpClient;

    /**
     * One client shared by all callers. Its pool serves downloadThreadNum threads at once, beside
     * the two timers' requests.
     */
    public static synchronized CloseableHttpClient getHttpClient() {
        // The method is synchronized, so concurrent first callers still build a single client.
        if (httpClient == null) {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            // Read only when the client is built, so a later change to downloadThreadNum does not
            // resize the pool. With the default of 5 threads: 7 connections per route and 14 in
            // total.
            int connections = Configuration.getInstance().downloadThreadNum + 2;
            connectionManager.setDefaultMaxPerRoute(connections);
            connectionManager.setMaxTotal(2 * connections);
            httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
        }
        return httpClient;
    }

    public static String get(String url, Map<String, String> header) throws IOException {
        return execute(new HttpGet(url), header);
    }

    public static String delete(String url, Map<String, String> header) throws IOException {
        return execute(new HttpDelete(url), header);
    }

    /**
     * Sends a PUT when put is true, else a POST, with the entity as body. Every caller passes null
     * for the form parameters.
     */
    public static String post(boolean put, String url, Map<String, String> header, Map<String, String> params, HttpEntity entity) throws IOException {
        HttpEntityEnclosingRequestBase request = put ? new HttpPut(url) : new HttpPost(url);
        request.setEntity(entity);
        return execute(request, header);
    }

    /**
     * header must not be null, since its entries are looped over. The try-with-resources closes
     * the response after EntityUtils has read the entity, which lets the connection go back to the
     * pool.
     */
    private static String execute(HttpRequestBase request, Map<String, String> header) throws IOException {
        for (Map.Entry<String, String> entry : header.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        try (CloseableHttpResponse response = getHttpClient().execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
