/*
 * Stand-in for the ad backend (the ad service the SDK talks to): a plain stand-in, not a rebuild.
 * A small HTTP server on this machine's loopback address. Each path answers from a data file
 * beside it (path "/rest/publisher/v4/devices/" -> data/rest/publisher/v4/devices; "{{base}}" in
 * the file becomes this server's base URL); a path without a data file answers 200 "{}". Config
 * paths (/rest/.../devices/) check the request signature against the keys in data/apikeys and
 * answer 404 for an unknown key. /click/<package>, /icon/<name>.png and /video/<name>.mp4 are
 * served without data files. Every request is recorded and printed. Answers are never gzipped.
 *
 * Alone: java stubs/backend/com/cybeto/stub/BackendStub.java [port] [dataDir]
 * In tests: BackendStub stub = BackendStub.start(0); ... stub.getBaseUrl() ... stub.stop();
 */
package com.cybeto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class BackendStub {

    /** One recorded request; query is the raw query string ("" if none), body the UTF-8 body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** A minimal MP4: ftyp, then moov holding an mvhd (version 0, timescale 1000, duration 15000: 15 s). */
    private static final byte[] MP4 = ByteBuffer.allocate(24 + 8 + 108)
            .putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII))
            .putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII))
            .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(15000).putInt(0x10000).putShort((short) 0x100).array();

    private final HttpServer server;
    private final File dataDir;
    private final String baseUrl;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();

    private BackendStub(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        InetSocketAddress bound = server.getAddress();
        try {
            baseUrl = new URI("http", null, bound.getAddress().getHostAddress(), bound.getPort(), null, null, null)
                    .toString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts on the given port (0 = a free port) with the data dir stubs/backend/data. */
    public static BackendStub start(int port) throws IOException {
        return start(port, new File("stubs/backend/data"));
    }

    public static BackendStub start(int port, File dataDir) throws IOException {
        return new BackendStub(port, dataDir);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The requests received so far, oldest first (live, thread-safe list). */
    public List<Request> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        BackendStub stub = start(port, dir);
        System.out.println("BackendStub listening on " + stub.getBaseUrl() + " (data " + dir.getAbsolutePath() + ")");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        Request request = new Request(exchange.getRequestMethod(), path, query,
                new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        requests.add(request);
        System.out.println(request);

        if (path.startsWith("/click/")) {
            exchange.getResponseHeaders().set("Location", "market://details?id=" + path.substring("/click/".length()));
            send(exchange, 302, null, new byte[0]);
        } else if (path.startsWith("/icon/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(path));
        } else if (path.startsWith("/video/") && path.endsWith(".mp4")) {
            send(exchange, 200, "video/mp4", MP4);
        } else if (path.matches("/rest/.*/devices/?") && !signed(query)) {
            System.out.println("  -> 404 unknown API key or bad signature");
            send(exchange, 404, "text/plain", "Unknown API key".getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(dataDir, path.replaceAll("^/+|/+$", ""));
            String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
            text = text.replace("{{base}}", baseUrl);
            send(exchange, 200, text.startsWith("{") || text.startsWith("[") ? "application/json; charset=utf-8"
                    : "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The SDK signs with s = SHA-1 hex of appId + apiKey + ts + (advertisingId, else androidId). */
    private boolean signed(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String id = params.containsKey("advertisingId") ? params.get("advertisingId") : params.get("androidId");
        for (String key : Files.readAllLines(new File(dataDir, "apikeys").toPath(), StandardCharsets.UTF_8)) {
            if (!key.trim().isEmpty()
                    && sha1(params.get("appId") + key.trim() + params.get("ts") + id).equals(params.get("s"))) {
                return true;
            }
        }
        return false;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small solid-colour PNG; the colour comes from the name, so icons differ. */
    private static byte[] png(String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
