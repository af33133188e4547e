package com.garneno.b2b.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the app-update server (the real one is not part of this project). It serves a
 * folder of uni-app packages (.wgt: a zip whose manifest.json holds "id" and "version"
 * {"name","code"}) on 127.0.0.1:
 * <ul>
 * <li>GET .../app.json?appId=&amp;versionCode= : {"data":{"hasUpdate","versionCode","downUrl","md5"}}</li>
 * <li>GET .../apps.json : {"data":{"apps":[{"appId","versionCode","downUrl","md5","downloadStrategy"}]}};
 * the strategy of an app comes from download-strategy.properties in the folder (appId=1|2|3), 3 when
 * not given</li>
 * <li>GET .../NAME : the file NAME of the folder, 200 with Content-Length, or 206 with Content-Range
 * for a Range request</li>
 * </ul>
 * A rate in bytes per second, when set, slows the packages down like a slow network, so that a
 * client's progress shows.
 */
public class UpdateServer {

    private final File dir;
    private final HttpServer server;
    private volatile int bytesPerSecond;

    public UpdateServer(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder of .wgt packages> [port, default 8090] [bytes per second]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        if (args.length > 2) {
            server.setBytesPerSecond(Integer.parseInt(args[2]));
        }
        server.start();
        System.out.println("update server: " + new File(args[0]).getAbsolutePath() + " on http://127.0.0.1:"
                + server.getPort() + "/download/ (app.json, apps.json, packages)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("app.json")) {
                sendJson(exchange, oneApp(query(exchange.getRequestURI().getRawQuery()), base));
            } else if (name.equals("apps.json")) {
                sendJson(exchange, allApps(base));
            } else {
                sendFile(exchange, new File(dir, name));
            }
        } catch (Exception e) {
            System.err.println("update server: " + exchange.getRequestURI() + ": " + e);
        } finally {
            exchange.close();
        }
    }

    private JSONObject oneApp(Map<String, String> query, String base) throws Exception {
        String appId = query.get("appId");
        int current = query.containsKey("versionCode") ? Integer.parseInt(query.get("versionCode")) : -1;
        JSONObject data = new JSONObject();
        Package latest = null;
        for (Package p : packages()) {
            if (p.appId.equals(appId) && (latest == null || p.code > latest.code)) {
                latest = p;
            }
        }
        data.put("hasUpdate", latest != null && latest.code > current);
        data.put("versionCode", latest != null ? latest.code : current);
        if (latest != null) {
            data.put("downUrl", base + latest.file.getName());
            data.put("md5", md5(latest.file));
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject allApps(String base) throws Exception {
        Properties strategies = new Properties();
        File strategyFile = new File(dir, "download-strategy.properties");
        if (strategyFile.isFile()) {
            try (InputStream in = new FileInputStream(strategyFile)) {
                strategies.load(in);
            }
        }
        JSONArray apps = new JSONArray();
        for (Package p : packages()) {
            apps.put(new JSONObject()
                    .put("appId", p.appId)
                    .put("versionCode", p.code)
                    .put("downUrl", base + p.file.getName())
                    .put("md5", md5(p.file))
                    .put("downloadStrategy", Integer.parseInt(strategies.getProperty(p.appId, "3").trim())));
        }
        return new JSONObject().put("data", new JSONObject().put("apps", apps));
    }

    /** Every readable .wgt package of the folder, with the id and version code of its manifest.json. */
    private List<Package> packages() {
        List<Package> list = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".wgt"));
        for (File file : files == null ? new File[0] : files) {
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry("manifest.json");
                if (entry == null) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    JSONObject manifest = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    list.add(new Package(manifest.getString("id"), manifest.getJSONObject("version").getInt("code"), file));
                }
            } catch (Exception e) {
                System.err.println("update server: skipped " + file + ": " + e);
            }
        }
        return list;
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            digest.update(in.readAllBytes());
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendFile(HttpExchange exchange, File file) throws Exception {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            start = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(parts[1].trim()));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(status, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int len;
            while (count > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1) {
                out.write(buffer, 0, len);
                count -= len;
                if (bytesPerSecond > 0) {
                    Thread.sleep(len * 1000L / bytesPerSecond);
                }
            }
        }
    }

    private static class Package {
        final String appId;
        final int code;
        final File file;

        Package(String appId, int code, File file) {
            this.appId = appId;
            this.code = code;
            this.file = file;
        }
    }
}
