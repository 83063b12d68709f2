// Stand-in for the Fenvilio app's server, which is not available: a small in-memory HTTP server
// (JDK HttpServer + Gson) serving the routes of "Server API" in design.md, seeded with events and
// sponsors from server-seed.json. This class holds the HTTP side, uploads and placeholder media;
// Store holds the data and the JSON routes.
package com.fenvilio.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Server {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final Store store;
    private final Map<String, byte[]> pngs = new HashMap<>();
    private final Path uploadDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;

    private Server(int port, Store store) throws IOException {
        this.store = store;
        uploadDir = Files.createTempDirectory("fenvilio-uploads");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
    }

    public static Server start(int port, InputStream seed) {
        try (InputStreamReader in = new InputStreamReader(seed, StandardCharsets.UTF_8)) {
            Store.Seed s = GSON.fromJson(in, Store.Seed.class);
            if (s == null || s.events == null) throw new IllegalArgumentException("seed has no events");
            return new Server(port, new Store(s));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(uploadDir)) {
            for (Path f : files) Files.deleteIfExists(f);
            Files.deleteIfExists(uploadDir);
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code "sent" to phone (as the app sends it, with "+86"), or null. */
    public String smsCode(String phone) {
        return store.smsCode(phone);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        InputStream seed = Server.class.getResourceAsStream("/server-seed.json");
        if (seed == null) throw new IllegalStateException("server-seed.json not on the class path");
        Server server = start(port, seed);
        System.out.println("Fenvilio server stand-in on http://localhost:" + server.port + "/");
    }

    // ---- HTTP plumbing ----
    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = (path.startsWith("/") ? path.substring(1) : path).split("/", -1);
            String method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            String media = "http://" + (host != null ? host : "localhost:" + port) + "/media/";
            if (method.equals("PUT") && p.length == 2 && p[0].equals("upload")) {
                upload(ex, p[1]);
            } else if (method.equals("GET") && p[0].equals("media")) {
                media(ex, p);
            } else {
                JsonObject body = null;
                if (method.equals("POST")) {
                    JsonElement el;
                    try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                        el = JsonParser.parseReader(in);
                    } catch (RuntimeException e) {
                        throw new Store.HttpError(400, "body is not JSON");
                    }
                    if (!el.isJsonObject()) throw new Store.HttpError(400, "body is not a JSON object");
                    body = el.getAsJsonObject();
                }
                send(ex, 200, store.api(new Store.Req(method, p, body, media)));
            }
        } catch (Store.HttpError e) {
            send(ex, e.status, Store.obj("message", e.getMessage()));
        } catch (Exception e) {
            send(ex, 500, Store.obj("message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, Object json) {
        sendBytes(ex, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } catch (IOException ignored) {
        }
    }

    // ---- uploads and media (files streamed outside the lock) ----
    private void upload(HttpExchange ex, String key) throws IOException {
        if (!store.validToken(ex.getRequestHeaders().getFirst("Authorization"))) throw new Store.HttpError(401, "bad token");
        if (!key.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) throw new Store.HttpError(400, "bad key");
        Path tmp = Files.createTempFile(uploadDir, "part", ".tmp");
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp, uploadDir.resolve(key), StandardCopyOption.REPLACE_EXISTING);
        store.addUpload(key);
        send(ex, 200, Store.obj("error", 0));
    }

    private void media(HttpExchange ex, String[] p) throws IOException {
        if (p.length != 3) throw new Store.HttpError(404, "no such media");
        String name = p[2], id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : null;
        if (p[1].equals("video") && store.hasUpload(name)) {
            Path f = uploadDir.resolve(name);
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, Files.size(f) == 0 ? -1 : Files.size(f));
            try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
        } else if (p[1].equals("poster") && id != null && store.hasEvent(id)) {
            sendBytes(ex, 200, "image/png", png("poster", new Color(0xF0, 0x8C, 0x30), 640, 360));
        } else if (p[1].equals("cover") && id != null && store.videoOrNull(id) != null) {
            sendBytes(ex, 200, "image/png", png("cover", new Color(0x30, 0x70, 0xD0), 320, 240));
        } else if (p[1].equals("avatar") && id != null && id.matches("\\d{1,6}")
                && store.hasSponsor(Integer.parseInt(id))) {
            sendBytes(ex, 200, "image/png", png("avatar", new Color(0x40, 0xA0, 0x60), 96, 96));
        } else {
            throw new Store.HttpError(404, "no such media");
        }
    }

    /** A placeholder PNG of one solid colour, made once per kind. */
    private synchronized byte[] png(String kind, Color color, int w, int h) throws IOException {
        byte[] bytes = pngs.get(kind);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            pngs.put(kind, bytes = out.toByteArray());
        }
        return bytes;
    }
}
