package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * A stand-in for the ad server, for tests, the example app and local runs; not the real server.
 * It listens on 127.0.0.1 (a free port) and answers from a data file: a JSON object mapping a
 * path ("/config", "/ad", "/click", ...) to its reply. A JSON object or array is served as
 * application/json, a string as text/html, and {"png": "#rrggbb", "width": w, "height": h} as a
 * PNG of that colour. "${base}" in the data becomes this server's base URL. Unknown paths get 404.
 * Every request is recorded (method, path, query and form-encoded parameters, raw body).
 *
 * Run: java -cp android-all.jar stubs/adserver/AdServerStub.java data.json
 * (org.json comes from android-all; the base URL is printed.)
 */
public class AdServerStub {

    /** One request as the stub received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final HttpServer server;
    private final String base;
    private volatile JSONObject data;
    private final List<Request> requests = new ArrayList<Request>();

    private AdServerStub(String dataJson) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        setData(dataJson);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServerStub start(String dataJson) throws IOException {
        return new AdServerStub(dataJson);
    }

    public static AdServerStub start(File dataFile) throws IOException {
        return start(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Replaces the replies; "${base}" is filled in as at start. */
    public void setData(String dataJson) {
        try {
            data = new JSONObject(dataJson.replace("${base}", base));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad stub data: " + e.getMessage(), e);
        }
    }

    public String base() {
        return base;
    }

    public String url(String path) {
        return base + path;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.path.equals(path)) found.add(r);
        }
        return found;
    }

    public int count(String path) {
        return requests(path).size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), path, params, body));
            }

            Object value = data.opt(path);
            if (value == null) {
                status = 404;
                reply = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (value instanceof String) {
                type = "text/html; charset=utf-8";
                reply = ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (value instanceof JSONObject && ((JSONObject) value).has("png")) {
                type = "image/png";
                reply = png((JSONObject) value);
            } else {
                type = "application/json; charset=utf-8";
                reply = value.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] png(JSONObject spec) throws Exception {
        BufferedImage image = new BufferedImage(spec.getInt("width"), spec.getInt("height"), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(spec.getString("png")));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Serves the data file args[0] until the process is killed. */
    public static void main(String[] args) throws Exception {
        AdServerStub stub = start(new File(args[0]));
        System.out.println("AdServerStub (stand-in ad server) at " + stub.base());
        Thread.currentThread().join();
    }
}
