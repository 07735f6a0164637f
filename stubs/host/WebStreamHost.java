// Stand-in for the web servers that hold the app's web sounds and for the live stream server
// (with its "7.html" status page) that can't be had here. Tests and tries point the app at it.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the files of one folder with their MIME type, a live stream of silent MP3 frames at
 * "/stream", and the stream's status page "/7.html", whose line it computes from its own state.
 */
public class WebStreamHost {

    private static final int[] MP3_BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** About 52 seconds of stream, so a client that never closes can't hold a thread forever. */
    private static final int MAX_STREAM_FRAMES = 2000;
    private static final long FRAME_MILLIS = 26;

    private final Path folder;
    private final int requestedPort;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;
    private volatile int maxListeners = 32;
    private volatile int bitrate = 128;
    private volatile String songTitle = "";
    private HttpServer server;
    private ExecutorService executor;

    public WebStreamHost(File folder) {
        this(folder, 0);
    }

    /** Port 0 lets the system pick a free port; getBaseUrl tells which. */
    public WebStreamHost(File folder, int port) {
        this.folder = folder.toPath().toAbsolutePath().normalize();
        this.requestedPort = port;
    }

    /**
     * One thread per request, because a stream holds its thread while a status page must still
     * be answered. Daemon threads, so a test that forgets stop() still ends.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "WebStreamHost");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    /** Only MPEG-1 Layer III bitrates (kbps), because the stream's frames are built with it. */
    public void setBitrate(int bitrate) {
        if (bitrateIndex(bitrate) < 0) {
            throw new IllegalArgumentException("Not an MP3 bitrate: " + bitrate);
        }
        this.bitrate = bitrate;
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private String getStatusLine() {
        return currentListeners.get() + "," + 1 + "," + peakListeners + "," + maxListeners
                + "," + listenerAddresses.size() + "," + bitrate + "," + songTitle;
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        byte[] body = ("<html><body>" + getStatusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "text/html", body);
    }

    /** Paths that leave the folder, directories and missing files all answer 404. */
    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, mimeType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    /**
     * Counts the client as a listener while it is connected. A write fails once the client
     * closes, which ends the stream.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (this) {
            peakListeners = Math.max(peakListeners, currentListeners.incrementAndGet());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = silentFrame(bitrate);
            for (int sent = 0; sent < MAX_STREAM_FRAMES; sent++) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
            out.close();
        } catch (IOException e) {
            // The client closed the stream: the normal end of listening.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String mimeType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", mimeType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String mimeType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static int bitrateIndex(int bitrate) {
        for (int i = 0; i < MP3_BITRATES.length; i++) {
            if (MP3_BITRATES[i] == bitrate) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One MPEG-1 Layer III frame at 44.1 kHz, mono, with all-zero side info, which decodes to
     * 1152 samples of silence; 144 * bitrate / sample rate gives its length in bytes.
     */
    private static byte[] silentFrame(int bitrate) {
        byte[] frame = new byte[144000 * bitrate / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) ((bitrateIndex(bitrate) + 1) << 4);
        frame[3] = (byte) 0xC4;
        return frame;
    }

    /** For tries: java host.WebStreamHost FOLDER [PORT] */
    public static void main(String[] args) throws IOException {
        WebStreamHost host = new WebStreamHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        host.start();
        System.out.println(host.getBaseUrl());
    }
}
