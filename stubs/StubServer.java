/*
 * Stand-in for the servers the app talks to, which cannot be had here: the podcast feed and its
 * audio files, the radio station list (m3u), the news feed, and a SHOUTcast-style live stream with
 * its /7.html statistics line. It serves the files under stubs/files on loopback.
 *
 * Run: java stubs/StubServer.java [port]   (default 8765, the port the app's resources name)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves files from stubs/files on loopback through one HttpServer per process, routing /7.html to
 * a statistics line, /live to an endless loop of live.wav, and every other path to a file sent 4
 * KiB per 125 ms. Listener counts are shared across handler threads under the instance lock: each
 * stream connection raises the current and peak counts and records the client address, and the
 * statistics line reads them.
 */
public class StubServer {

    public static final int PORT = 8765;
    /** The live stream: files/live.wav sent over and over; its title is files/live.txt. */
    static final String LIVE_PATH = "/live";
    static final int MAX_LISTENERS = 32;
    /** Files go out 4 KiB every 125 ms: 32 KiB/s. */
    static final int CHUNK = 4096;
    static final long CHUNK_MILLIS = 125;

    private static HttpServer running;

    private final Path root;
    private int currentListeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();

    StubServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Serving " + Paths.get("stubs", "files").toAbsolutePath() + " on http://localhost:" + port + "/");
    }

    /**
     * Starts the server once per process; later calls return the running one. When another
     * process already serves the port, that one answers and this returns null.
     */
    public static synchronized HttpServer start(int port) throws IOException {
        if (running == null) {
            StubServer stub = new StubServer(Paths.get("stubs", "files"));
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException taken) {
                return null;
            }
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            running = server;
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendStatistics(exchange);
            } else if (path.equals(LIVE_PATH)) {
                sendLiveStream(exchange);
            } else {
                sendFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            exchange.sendResponseHeaders(200, body.length);
            // At the pace of a slow link, so that a download takes a moment as it does out there.
            for (int sent = 0; sent < body.length; sent += CHUNK) {
                exchange.getResponseBody().write(body, sent, Math.min(CHUNK, body.length - sent));
                exchange.getResponseBody().flush();
                pause();
            }
        }
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(CHUNK_MILLIS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private void sendStatistics(HttpExchange exchange) throws IOException {
        Path stream = root.resolve("live.wav");
        boolean online = Files.isRegularFile(stream);
        int bitrate = online ? bitrateOf(Files.readAllBytes(stream)) : 0;
        String title = online ? new String(Files.readAllBytes(root.resolve("live.txt")), StandardCharsets.UTF_8).trim() : "";
        String line;
        synchronized (this) {
            line = currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + bitrate + "," + title;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the live file again and again until the listener goes away. */
    private void sendLiveStream(HttpExchange exchange) throws IOException {
        Path stream = root.resolve("live.wav");
        if (!Files.isRegularFile(stream)) {
            send(exchange, 404, "text/plain", "Offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] audio = Files.readAllBytes(stream);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Request headers are ignored, so no metadata blocks are ever put into the audio,
            // unlike a SHOUTcast server, which inserts the song title into the stream when the
            // client sends Icy-MetaData: 1.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Kilobits per second from a WAV header's byte rate. */
    private static int bitrateOf(byte[] wav) {
        return wav.length >= 32 ? ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000 : 0;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
