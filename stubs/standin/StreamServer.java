package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Shoutcast-style stream server, which can't be had here. On a localhost port it
 * serves a live stream at /stream (the bytes of one audio file, looped at the configured bitrate),
 * its statistics page /7.html computed from its own listeners, and the plain files of a folder.
 * Start: java -cp target/classes standin.StreamServer [port [folder [stream file [song title]]]]
 */
public final class StreamServer {
    public static final int DEFAULT_PORT = 8000;

    private final HttpServer server;
    private final File folder;
    private final File streamFile;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StreamServer(int port, File folder, File streamFile, String songTitle, int maxListeners,
                        int bitrate) throws IOException {
        this.folder = folder;
        this.streamFile = streamFile;
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                send(exchange, 200, ("<html><body>" + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(folder, path);
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentType(file));
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * current listeners, status, peak, max, unique listeners, bitrate, song title: the Shoutcast
     * 7.html order.
     */
    synchronized String statistics() {
        // The status field is always 1 here, whatever happens to the stream; a real Shoutcast
        // server reports 0 there when no source is connected, so this stub never produces the
        // offline case.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
                + "," + bitrate + "," + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] audio = Files.readAllBytes(streamFile.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Answers with an ordinary HTTP 200 status line, whereas a Shoutcast 1 server answers
            // stream requests with an ICY 200 OK line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(bitrate * 1000 / 8 / 10, 1);
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(File file) {
        String name = file.getName();
        return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1]
                : "src/main/assets/Audio618953/playlist_1065902_872899_618953");
        File stream = new File(args.length > 2 ? args[2] : new File(folder, "morning_tone.ogg").getPath());
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                folder, stream, args.length > 3 ? args[3] : "Morning Tone", 32, 16);
        System.out.println("Streaming on http://127.0.0.1:" + server.getPort() + "/stream");
    }
}
