// Stand-in for the radio's servers (station.example, radio.example, quatetro.ru, myradio24.org),
// not the real ones: one small HTTPS server on 127.0.0.1:443 for tests and local runs. The test
// JVM reaches it through the hosts file and trust store beside this file.
//
//   java StationServer.java <data folder> <keystore.p12>
//
// - Plain files: https://HOST/PATH is served from <data>/HOST/PATH, whatever it holds (query
//   ignored, byte ranges honoured, a folder serves its "index" file).
// - Votes API under https://station.example/api/: vote.php (POST install, key, vote; a new vote
//   replaces the install's old one, 0 withdraws it), votes.php?key=, all_votes.php, heartbeat.php
//   (POST install; answers the installs heard within 5 minutes), all_listeners_radio.php (that
//   same count, in the shape the app parses). Kept in memory. A file at the API's path is served
//   in its place, so a test can give the app any answer.
// - While <data>/HOST.down exists, requests to HOST get no answer: the connection drops.
// - Each request served is printed and appended to <data>/requests.log as
//   "STATUS HOST PATH | USER-AGENT".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {
    static final long ACTIVE_MS = 5 * 60_000;
    static Path data;
    // track key -> (install id -> +1 / -1)
    static final Map<String, Map<String, Integer>> votes = new ConcurrentHashMap<>();
    // install id -> time of its last heartbeat
    static final Map<String, Long> heartbeats = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(data);
        char[] pass = "station".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StationServer::handle);
        server.start();
        System.out.println("station stand-in: serving " + data + " on 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            if (Files.exists(data.resolve(host + ".down"))) {
                // <data>/HOST.down: that host is "down", the connection drops with no answer
                status = 0;
            } else if (host.equals("station.example") && path.startsWith("/api/")
                    && !Files.isRegularFile(data.resolve(host + path))) {
                status = api(ex, path.substring(5), form(ex));
            } else {
                status = file(ex, host, path);
            }
        } catch (Exception e) {
            status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        String line = status + " " + host + " " + path + " | " + ex.getRequestHeaders().getFirst("User-Agent");
        System.out.println("station stand-in: " + line);
        synchronized (StationServer.class) {
            Files.writeString(data.resolve("requests.log"), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        ex.close();
    }

    /** Query and url-encoded body fields together. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(dec(part.substring(0, eq)), dec(part.substring(eq + 1)));
        }
        return f;
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static int api(HttpExchange ex, String name, Map<String, String> f) throws IOException {
        String json;
        switch (name) {
            case "vote.php": {
                String key = f.get("key"), install = f.get("install");
                if (key == null || install == null) return send(ex, 400, "text/plain", "key and install needed".getBytes());
                int v = Integer.signum(Integer.parseInt(f.getOrDefault("vote", "0")));
                Map<String, Integer> byInstall = votes.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
                if (v == 0) byInstall.remove(install); else byInstall.put(install, v);
                json = counts(key);
                break;
            }
            case "votes.php":
                json = counts(f.getOrDefault("key", ""));
                break;
            case "all_votes.php": {
                StringBuilder sb = new StringBuilder("{");
                for (String key : new TreeMap<>(votes).keySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(quote(key)).append(':').append(counts(key));
                }
                json = sb.append('}').toString();
                break;
            }
            case "heartbeat.php": {
                String install = f.get("install");
                if (install == null) return send(ex, 400, "text/plain", "install needed".getBytes());
                heartbeats.put(install, System.currentTimeMillis());
                json = "{\"active\":" + active() + "}";
                break;
            }
            case "all_listeners_radio.php":
                json = "{\"all_sources_ok\":true,\"listeners\":" + active() + "}";
                break;
            default:
                return send(ex, 404, "text/plain", "no such API".getBytes());
        }
        return send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static long active() {
        long since = System.currentTimeMillis() - ACTIVE_MS;
        return heartbeats.values().stream().filter(t -> t >= since).count();
    }

    static String counts(String key) {
        int likes = 0, dislikes = 0;
        for (int v : votes.getOrDefault(key, Map.of()).values()) {
            if (v > 0) likes++; else dislikes++;
        }
        return "{\"likes\":" + likes + ",\"dislikes\":" + dislikes + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static int file(HttpExchange ex, String host, String path) throws IOException {
        Path p = data.resolve(host).resolve(path.replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(p)) p = p.resolve("index");
        if (!p.startsWith(data) || !Files.isRegularFile(p)) return send(ex, 404, "text/plain", "not found".getBytes());
        String type = URLConnection.guessContentTypeFromName(p.getFileName().toString());
        if (type == null) type = p.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
        long size = Files.size(p), from = 0, to = size - 1;
        int status = 200;
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                return send(ex, 416, "text/plain", new byte[0]);
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        ex.sendResponseHeaders(status, length);
        try (RandomAccessFile raf = new RandomAccessFile(p.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            while (length > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        } catch (IOException closedByClient) {
            // the player dropped the connection (a seek or a stop)
        }
        return status;
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return status;
    }
}
