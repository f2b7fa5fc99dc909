// Stand-in for the school back end (micro-service list, site whitelists, user info), the file
// server, the component service CB010014 and the TextIn image API: one JDK HTTP server on
// 127.0.0.1 that serves the data files under stubs/data and stores uploads. The app reaches it
// through the xh.server system property (see com.xh.xhcore.common.http.XHServer).
package com.zalnerex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XhStubServer {

    /** One route: answers an exchange whose path starts with the route's prefix. */
    public interface Route {
        void handle(HttpExchange exchange, XhStubServer server) throws IOException;
    }

    /** The route table: path prefix → route, first match wins. Add a line per endpoint. */
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("/api/microService/list", (ex, s) -> s.sendFile(ex, "micro_services.json"));
        ROUTES.put("/api/info/whiteSites", (ex, s) -> s.sendFile(ex, "white_sites/" + query(ex, "schoolId") + ".json"));
        ROUTES.put("/api/v1/pub/agent/users/", (ex, s) -> s.sendFile(ex, "users/" + lastSegment(ex) + ".json"));
        ROUTES.put("/XHFileServer/file/upload/", XhStubServer::upload);
        ROUTES.put("/photoplus/recognizeCut", PhotoPlusRoutes::recognizeCut);
        ROUTES.put("/ai/service/v1/crop_enhance_image", PhotoPlusRoutes::textInCropEnhance);
        ROUTES.put("/ai/service/v1/", PhotoPlusRoutes::textInImage);
    }

    private final HttpServer server;
    private final File dataDir;
    private final File uploadDir;

    private XhStubServer(int port) throws IOException {
        dataDir = findDataDir();
        uploadDir = Files.createTempDirectory("xh-stub-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static XhStubServer start(int port) throws IOException {
        return new XhStubServer(port);
    }

    /** The value for the xh.server property, e.g. http://127.0.0.1:18080 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File uploadDir() {
        return uploadDir;
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            for (Map.Entry<String, Route> route : ROUTES.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(ex, this);
                    return;
                }
            }
            send(ex, 404, "no route: " + path);
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Answers the data file at name (under stubs/data), 404 when there is none. */
    public void sendFile(HttpExchange ex, String name) throws IOException {
        if (!name.matches("[\\w/.-]+") || name.contains("..")) {
            send(ex, 400, "bad name: " + name);
            return;
        }
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            send(ex, 404, "not found: " + name);
            return;
        }
        send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    /** Stores the "file" part of a multipart upload under uploadDir/<aliyunExtraPath...>; answers its path there. */
    private static void upload(HttpExchange ex, XhStubServer s) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "multipart expected");
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder dir = new StringBuilder();
        String fileName = null;
        byte[] fileData = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (headers.contains("filename=\"")) {
                int f = headers.indexOf("filename=\"") + 10;
                fileName = new File(headers.substring(f, headers.indexOf('"', f))).getName();
                fileData = value;
            } else if (headers.contains("name=\"aliyunExtraPath\"")) {
                dir.append(new String(value, StandardCharsets.UTF_8).replaceAll("[^\\w-]", "")).append('/');
            }
            start = next;
        }
        if (fileName == null || fileName.isEmpty()) {
            send(ex, 400, "no file part");
            return;
        }
        File target = new File(new File(s.uploadDir, dir.toString()), fileName);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), fileData);
        send(ex, 200, "/" + dir + fileName);
    }

    public static String query(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    public static String lastSegment(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** stubs/data, found from the working folder (repo root or a module), or the xh.stub.data property. */
    private static File findDataDir() {
        String set = System.getProperty("xh.stub.data");
        if (set != null) {
            return new File(set);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (; dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/data");
            if (data.isDirectory()) {
                return data;
            }
        }
        return new File("stubs/data");
    }
}
