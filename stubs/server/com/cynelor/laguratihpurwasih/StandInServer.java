/*
 * Stand-in for the live stream's server and the web server of remote tracks, which can't be had
 * here. It listens on 127.0.0.1 only and serves:
 *   GET /stream      an endless 8 kHz 8-bit mono WAV tone, one listener per open connection
 *   GET /7.html      the stream's listener statistics, computed from what it is doing:
 *                    <html><body>current,status,peak,max,unique,bitrate,song</body></html>
 *   GET /<name>.wav  a one-second tone (a remote track to play or download)
 *   GET /<name>.html a small HTML page
 * Start it by hand with
 *   `java stubs/server/com/cynelor/laguratihpurwasih/StandInServer.java [port] [maxListeners]`
 * (port 8000 by default, the port the app's track arrays name). Tests start it on a free port.
 */
package com.cynelor.laguratihpurwasih;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {
    private static final int RATE = 8000;

    private final HttpServer server;
    private final int maxListeners;
    private final int bitrate = RATE * 8 / 1000;
    private final String[] songs = {"Tone A", "Tone E"};
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private long bytesStreamed;
    private volatile boolean online = true;

    public StandInServer(int port, int maxListeners) throws IOException {
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * An offline stream refuses listeners and reports status 0.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", statistics().getBytes(StandardCharsets.US_ASCII));
            } else if (path.endsWith(".wav")) {
                send(exchange, "audio/wav", wav(RATE, 440));
            } else if (path.endsWith(".html")) {
                send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.US_ASCII));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statistics() {
        // The song changes with every second of audio streamed.
        String song = songs[(int) (bytesStreamed / RATE) % songs.length];
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + song + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent");
        synchronized (this) {
            if (!online || currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = wav(RATE, 440);
            out.write(second, 0, 44);
            while (online) {
                out.write(second, 44, second.length - 44);
                out.flush();
                synchronized (this) {
                    bytesStreamed += second.length - 44;
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * A WAV file of one second of a sine tone at frequency.
     */
    static byte[] wav(int samples, int frequency) {
        byte[] data = new byte[44 + samples];
        String header = "RIFF    WAVEfmt                     data    ";
        for (int i = 0; i < 44; i++) {
            data[i] = (byte) header.charAt(i);
        }
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, RATE, 4},
                {28, RATE, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] field : fields) {
            for (int b = 0; b < field[2]; b++) {
                data[field[0] + b] = (byte) (field[1] >> (8 * b));
            }
        }
        for (int i = 0; i < samples; i++) {
            data[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        int max = args.length > 1 ? Integer.parseInt(args[1]) : 32;
        StandInServer server = new StandInServer(port, max);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
    }
}
