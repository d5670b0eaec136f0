// Stands in for the station's web, streaming, metadata and link-shortening servers, which can't be had here.
package station;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StationServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final int METAINT = 8192;
    private static final int BYTES_PER_SECOND = 16000;
    private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
            "html", "text/html; charset=utf-8", "txt", "text/plain; charset=utf-8",
            "png", "image/png", "mp3", "audio/mpeg", "mp4", "video/mp4");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final int titleSeconds;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private final AtomicInteger nextCode = new AtomicInteger(1);

    private StationServer(int port, File dataDir, int titleSeconds) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.titleSeconds = Math.max(1, titleSeconds);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StationServer start(int port, File dataDir, int titleSeconds) throws IOException {
        return new StationServer(port, dataDir, titleSeconds);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/station/data");
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 15;
        start(port, dir, seconds);
        System.out.println("Station server on http://127.0.0.1:" + port + "/ serving " + dir);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/live/") && path.endsWith(".mp3")) {
                live(ex, path.substring(6, path.length() - 4));
            } else if (path.startsWith("/nowplaying/") && path.endsWith(".json")) {
                nowPlaying(ex, path.substring(12, path.length() - 5));
            } else if (path.equals("/songinfo")) {
                Map<String, String> q = query(ex);
                String name = q.get("artist") + " - " + q.get("title");
                file(ex, new File(dataDir, "songinfo/" + (plainName(name) ? name : "-") + ".json"));
            } else if (path.equals("/shorten")) {
                shorten(ex);
            } else if (path.startsWith("/s/")) {
                String target = shortLinks.get(path.substring(3));
                if (target == null) {
                    send(ex, 404, "text/plain", "not found");
                } else {
                    ex.getResponseHeaders().set("Location", target);
                    ex.sendResponseHeaders(302, -1);
                }
            } else {
                file(ex, new File(dataDir, path));
            }
        } catch (Exception e) {
            try {
                send(ex, 400, "text/plain", "bad request");
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, File f) throws IOException {
        f = f.getCanonicalFile();
        if (!f.getPath().startsWith(dataDir.getPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        Headers h = ex.getResponseHeaders();
        long len = f.length(), from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            code = 206;
        }
        h.set("Content-Type", contentType(f.getName()));
        h.set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        ex.sendResponseHeaders(code, n > 0 ? n : -1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            while (n > 0) {
                int k = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (k < 0) break;
                out.write(buf, 0, k);
                n -= k;
            }
        }
    }

    private File liveText(String name) {
        File txt = new File(dataDir, "live/" + name + ".txt");
        return plainName(name) && txt.isFile() ? txt : null;
    }

    private void live(HttpExchange ex, String name) throws IOException {
        File txt = liveText(name);
        if (txt == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("icy-name", name);
        if (meta) h.set("icy-metaint", String.valueOf(METAINT));
        ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis(), sent = 0;
        int untilMeta = METAINT;
        String lastTitle = null;
        try (OutputStream out = ex.getResponseBody()) {
            // The frames after each header are all zero bytes, so this stream only ever plays
            // silence, unlike a real station stream, which carries the broadcast's audio. Titles
            // here come from rotating lines of a text file on a fixed timer rather than from what
            // is actually on air.
            for (long frame = 0; ; frame++) {
                // silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: 417 or 418 (padded) bytes
                int size = (int) (18432000L * (frame + 1) / 44100 - 18432000L * frame / 44100);
                byte[] bytes = new byte[size];
                bytes[0] = (byte) 0xFF;
                bytes[1] = (byte) 0xFB;
                bytes[2] = (byte) (size == 418 ? 0x92 : 0x90);
                for (int i = 0; i < size; ) {
                    int k = meta ? Math.min(size - i, untilMeta) : size - i;
                    out.write(bytes, i, k);
                    i += k;
                    untilMeta -= k;
                    if (meta && untilMeta == 0) {
                        String title = currentLine(txt);
                        writeMeta(out, title.equals(lastTitle) ? "" : "StreamTitle='" + title + "';");
                        lastTitle = title;
                        untilMeta = METAINT;
                    }
                }
                out.flush();
                sent += size;
                long wait = start + sent * 1000 / BYTES_PER_SECOND - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // client disconnected or server stopped
        }
    }

    private static void writeMeta(OutputStream out, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (b.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(b, 0, block, 1, Math.min(b.length, blocks * 16));
        out.write(block);
    }

    private void nowPlaying(HttpExchange ex, String name) throws IOException {
        File txt = liveText(name);
        if (txt == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String line = currentLine(txt), artist = "", title = line;
        int i = line.indexOf(" - ");
        if (i >= 0) {
            artist = line.substring(0, i);
            title = line.substring(i + 3);
        }
        send(ex, 200, "application/json; charset=utf-8",
                "{\"artist\":\"" + json(artist) + "\",\"title\":\"" + json(title) + "\",\"coverUrl\":\"\"}");
    }

    private void shorten(HttpExchange ex) throws IOException {
        String src = query(ex).getOrDefault("src", "")
                .replace(' ', '+').replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        String target = new String(Base64.getDecoder().decode(src), StandardCharsets.UTF_8).trim();
        if (target.isEmpty()) throw new IllegalArgumentException("empty src");
        String code = Integer.toString(nextCode.getAndIncrement(), 36);
        shortLinks.put(code, target);
        int port = server.getAddress().getPort();
        send(ex, 200, "application/json; charset=utf-8",
                "{\"shortUrl\":\"http:\\/\\/127.0.0.1:" + port + "\\/s\\/" + code + "\"}");
    }

    private String currentLine(File txt) throws IOException {
        List<String> lines = Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (lines.isEmpty()) return "";
        long step = (System.currentTimeMillis() - startMillis) / 1000 / titleSeconds;
        return lines.get((int) (step % lines.size()));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return map;
        for (String part : q.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static boolean plainName(String s) {
        return !s.isEmpty() && !s.contains("/") && !s.contains("\\") && !s.equals("..");
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static String contentType(String name) {
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
