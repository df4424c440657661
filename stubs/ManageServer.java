/*
 * Stand-in for the management API server, which can't be had here. It is not that server: it keeps
 * the records of a queue file in memory and serves only the calls the downloader makes, plus the
 * files of a media folder under /media/ for the playlists to point at.
 *
 * java -cp "target/lib/*" stubs/ManageServer.java <port> <appKey> <appSecret> <queue.json> <media folder>
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;

public class ManageServer {

    public final List<JSONObject> records = new CopyOnWriteArrayList<>();

    // each status body the server got, with the record's id under "id"
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private final String appKey;
    private final String appSecret;
    private final File mediaFolder;
    private final HttpServer server;

    public ManageServer(int port, String appKey, String appSecret, JSONArray queue, File mediaFolder) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.mediaFolder = mediaFolder;
        for (int i = 0; i < queue.size(); i++) {
            records.add(queue.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        JSONArray queue = JSON.parseArray(new String(Files.readAllBytes(new File(args[3]).toPath()), StandardCharsets.UTF_8));
        new ManageServer(Integer.parseInt(args[0]), args[1], args[2], queue, new File(args[4]));
        System.out.println("管理接口替身已启动: http://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if (path.startsWith("/media/")) {
            File file = new File(mediaFolder, new File(path.substring(7)).getName());
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            code = file.isFile() ? 200 : 404;
        } else {
            String id = exchange.getRequestHeaders().getFirst("d-id");
            String time = exchange.getRequestHeaders().getFirst("d-time");
            String auth = exchange.getRequestHeaders().getFirst("d-auth");
            JSONObject reply = new JSONObject();
            if (!appKey.equals(id) || time == null || !DigestUtils.md5Hex(time + appSecret).equals(auth)) {
                code = 401;
                reply.put("message", "d-auth无效");
            } else {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                code = answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), request, reply);
            }
            body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int answer(String method, String path, String query, String request, JSONObject reply) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String prefix = "/v1/manage/downloading/";
        if (method.equals("GET") && path.equals(prefix + "align")) {
            int status = Integer.parseInt(params.getOrDefault("status", "1"));
            int perPage = Integer.parseInt(params.getOrDefault("per-page", "" + Integer.MAX_VALUE));
            JSONArray items = new JSONArray();
            for (JSONObject record : records) {
                if (record.getIntValue("status") == status && items.size() < perPage) {
                    items.add(record);
                }
            }
            reply.put("items", items);
            return 200;
        }
        String recordId = path.substring(path.lastIndexOf('/') + 1);
        JSONObject record = records.stream().filter(r -> recordId.equals(r.getString("id"))).findFirst().orElse(null);
        if (record == null) {
            reply.put("message", "记录不存在:" + recordId);
            return 404;
        }
        if (method.equals("PUT") && path.equals(prefix + "status/" + recordId)) {
            JSONObject data = JSON.parseObject(request);
            System.out.println("记录" + recordId + "收到状态: " + request);
            record.put("status", data.getIntValue("status"));
            record.getJSONObject("video").put("file_info", data.getJSONObject("result"));
            data.put("id", recordId);
            received.add(data);
        } else if (method.equals("DELETE") && path.equals(prefix + recordId)) {
            System.out.println("记录" + recordId + "已移除");
            records.remove(record);
        } else {
            reply.put("message", "不支持的请求:" + method + " " + path);
            return 404;
        }
        reply.put("id", recordId);
        return 200;
    }
}
