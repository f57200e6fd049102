/*
 * Stub of the maker's servers (not reachable here), on the JDK's HttpServer: the Version
 * document, the API's /connect and /uploadScan, and the content server's files. The app reaches
 * it as its HTTP proxy, so every *.example URL of the code lands here and is answered by path:
 *   .../Version.xml       the content folder's Version.xml, or else a Version document pointing
 *                         at this server's /content/ and /api
 *   /api/.../connect      POST v=0&a=<application id>: a new <Connection id="..."/>
 *   /api/.../uploadScan   multipart POST with cid and n: the files are kept under scans/<id>/ of
 *                         the content folder, answered by <Scan id="..."/>; a body without its
 *                         closing boundary, an unknown connection or a scan without its .obj mesh
 *                         gets HTTP 4xx with
 *                         <Error code="..." message="..."/>
 *   /content/<path>       a file of the content folder, any query ignored: 304 when
 *                         If-Modified-Since is not older than the file, the rest of the file with
 *                         X-Resume: true when X-Resume-Offset and X-Resume-Hash (MD5) match the
 *                         part the app holds; a folder without its slash is redirected to it, and
 *                         with it lists its files.
 * Run by hand: java stubs/server/StubServer.java <port> <content folder>
 */
package lol.shadow.avatars.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StubServer {
    private final HttpServer server;
    private final File content;
    private final Set<String> connections = Collections.synchronizedSet(new HashSet<>());

    private StubServer(int port, File content) throws IOException {
        this.content = content.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts on the port (0: any free one) with the content folder. */
    public static StubServer start(int port, File content) throws IOException {
        return new StubServer(port, content);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Makes this server the JVM's HTTP proxy, as the app reaches it. */
    public StubServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stub server on 127.0.0.1:" + server.port() + " serving " + server.content);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        File version = new File(content, "Version.xml");
        if (path.endsWith("/Version.xml") && version.isFile()) {
            send(exchange, 200, "text/xml", Files.readAllBytes(version.toPath()));
        } else if (path.endsWith("/Version.xml")) {
            sendXml(exchange, 200, "<Version version=\"1.0\" content=\"" + base + "/content/\"><Android api=\"" + base + "/api\"/></Version>");
        } else if (path.startsWith("/api/") && path.endsWith("/connect")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (form.get("a") == null || form.get("a").isEmpty()) {
                sendXml(exchange, 400, "<Error code=\"400\" message=\"No application\"/>");
                return;
            }
            String id = UUID.randomUUID().toString();
            connections.add(id);
            sendXml(exchange, 200, "<Connection id=\"" + id + "\"/>");
        } else if (path.startsWith("/api/") && path.endsWith("/uploadScan")) {
            uploadScan(exchange);
        } else if (path.startsWith("/content/")) {
            serveContent(exchange, path.substring("/content/".length()));
        } else {
            send(exchange, 404, "text/plain", ("No such path " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void uploadScan(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            sendXml(exchange, 400, "<Error code=\"400\" message=\"Not a multipart upload\"/>");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String boundary = type.substring(at + "boundary=".length());
        byte[] delimiter = ("\r\n--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] closing = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        int close = body.length - closing.length;
        if (close < 0 || indexOf(body, closing, close) != close) {
            sendXml(exchange, 400, "<Error code=\"400\" message=\"The multipart body has no closing boundary\"/>");
            return;
        }
        Map<String, String> fields = new TreeMap<>();
        Map<String, byte[]> files = new TreeMap<>();
        for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
            int from = start + delimiter.length;
            int next = indexOf(body, delimiter, from);
            int end = next < 0 ? close : next;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), from);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
                byte[] value = Arrays.copyOfRange(body, headerEnd + 4, end);
                String filename = attribute(headers, "filename");
                if (filename != null) files.put(new File(filename).getName(), value);
                else fields.put(attribute(headers, "name"), new String(value, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (!connections.contains(fields.get("cid"))) {
            sendXml(exchange, 403, "<Error code=\"403\" message=\"Unknown connection\"/>");
            return;
        }
        if (files.keySet().stream().noneMatch(name -> name.endsWith(".obj"))) {
            sendXml(exchange, 400, "<Error code=\"400\" message=\"No mesh in the scan\"/>");
            return;
        }
        String id = UUID.randomUUID().toString();
        File folder = new File(content, "scans/" + id);
        folder.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet())
            Files.write(new File(folder, file.getKey()).toPath(), file.getValue());
        String name = fields.get("n");
        Files.write(new File(folder, "name.txt").toPath(), URLDecoder.decode(name == null ? "" : name, "UTF-8").getBytes(StandardCharsets.UTF_8));
        sendXml(exchange, 200, "<Scan id=\"" + id + "\"/>");
    }

    private void serveContent(HttpExchange exchange, String relative) throws Exception {
        File file = new File(content, relative).getCanonicalFile();
        if (!file.toPath().startsWith(content.toPath()) || !file.exists()) {
            send(exchange, 404, "text/plain", ("No such file " + relative).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (file.isDirectory()) {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith("/")) {
                exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "/");
                send(exchange, 301, "text/plain", new byte[0]);
                return;
            }
            String[] names = file.list();
            Arrays.sort(names);
            send(exchange, 200, "text/plain", String.join("\n", names).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            long time = java.time.ZonedDateTime.parse(since, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            if (file.lastModified() / 1000 <= time / 1000) {
                send(exchange, 304, null, null);
                return;
            }
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String offset = exchange.getRequestHeaders().getFirst("X-Resume-Offset");
        String hash = exchange.getRequestHeaders().getFirst("X-Resume-Hash");
        if (offset != null && hash != null) {
            int held = Integer.parseInt(offset);
            if (held <= data.length && md5(Arrays.copyOf(data, held)).equalsIgnoreCase(hash)) {
                exchange.getResponseHeaders().add("X-Resume", "true");
                data = Arrays.copyOfRange(data, held, data.length);
            }
        }
        String name = file.getName();
        send(exchange, 200, name.endsWith(".xml") ? "text/xml" : name.endsWith(".json") ? "application/json" : "application/octet-stream", data);
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** The value of name="..." in a part's headers, or null. */
    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) return null;
        int from = at + key.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; ++i) {
            for (int j = 0; j < pattern.length; ++j)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }
}
