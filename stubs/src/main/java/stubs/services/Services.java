// Stand-in: the outside services the mod talks to (NetEase, QQ Music and Kugou, the Firebase-shaped
// Listen Together relay and the update server), answered locally from stubs/data for runs and tests.
package stubs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443 for every music host (routed by the Host header; runs map the names with
 * {@code -Djdk.net.hosts.file=stubs/hosts}) and plain HTTP on 127.0.0.1:&lt;port&gt; for the relay.
 */
public final class Services {
    public static final String PASSWORD = "dangostub";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static Path dir;
    static JsonObject catalog;
    static final List<Track> tracks = new ArrayList<>();
    static final List<Lst> lists = new ArrayList<>();
    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;

    public static void main(String[] args) throws Exception {
        int port = 9000;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--firebase-port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--stubs-dir")) System.setProperty("stubs.dir", args[++i]);
            else throw new IllegalArgumentException("usage: Services [--firebase-port N] [--stubs-dir DIR]");
        }
        start(port);
        System.out.println("Stand-in services: https://127.0.0.1:443 (music hosts), http://127.0.0.1:" + port + " (relay)");
    }

    /** Starts both servers; the key store is stubs/target/services.p12, the data stubs/data. */
    public static synchronized void start(int firebasePort) throws Exception {
        if (pool != null) return;
        dir = stubsDir();
        load();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-services"); t.setDaemon(true); return t; });
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("target/services.p12").toFile())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, false));
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", firebasePort), 64);
        http.createContext("/", ex -> serve(ex, true));
        http.setExecutor(pool);
        https.start();
        http.start();
        QqPush.start(ssl);
    }

    public static synchronized void stop() {
        if (pool == null) return;
        Relay.close();
        QqPush.stop();
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        pool = null;
    }

    private static Path stubsDir() {
        String set = System.getProperty("stubs.dir");
        if (set != null) return Path.of(set).toAbsolutePath();
        try {
            // stubs/target/classes or stubs/target/<jar>: two levels up is stubs/.
            Path p = Path.of(Services.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent();
            if (Files.isRegularFile(p.resolve("data/catalog.json"))) return p;
        } catch (Exception ignored) {
        }
        return Path.of("stubs").toAbsolutePath();
    }

    // --- catalog --------------------------------------------------------------------------

    static final class Track {
        final int n;
        final String title, album, audio;
        final List<String> artists = new ArrayList<>();
        final boolean vip;
        final int substitute;
        final JsonArray lrc;
        final int albumIndex;

        Track(int n, JsonObject o, int albumIndex) {
            this.n = n;
            title = o.get("title").getAsString();
            album = o.get("album").getAsString();
            audio = o.get("audio").getAsString();
            o.getAsJsonArray("artists").forEach(e -> artists.add(e.getAsString()));
            vip = o.has("vip") && o.get("vip").getAsBoolean();
            substitute = o.has("substitute") ? o.get("substitute").getAsInt() : 0;
            lrc = o.getAsJsonArray("lrc");
            this.albumIndex = albumIndex;
        }

        long ms() { return catalog.getAsJsonObject("audio").get(audio).getAsLong(); }
        /** No stand-in user pays, so a VIP track only ever gets its preview. */
        String playable() { return vip ? "preview" : audio; }
        long previewMs() { return catalog.getAsJsonObject("audio").get(playable()).getAsLong(); }
        long neteaseId() { return 1_960_000L + n; }
        String mid() { return String.format("0039Dango%02d", n); }
        String media() { return String.format("0041Media%02d", n); }
        String hash() { return md5("dango-track-" + n).toUpperCase(Locale.ROOT); }
        String albumMid() { return String.format("002Album%02d", albumIndex); }
        String artistLine(String sep) { return String.join(sep, artists); }
        boolean matches(String q) {
            String s = q.toLowerCase(Locale.ROOT).trim();
            return !s.isEmpty() && (title.toLowerCase(Locale.ROOT).contains(s) || album.toLowerCase(Locale.ROOT).contains(s)
                || artists.stream().anyMatch(a -> a.toLowerCase(Locale.ROOT).contains(s)));
        }
    }

    /** A playlist, recommendation or chart; g is its index over all three sets. */
    static final class Lst {
        final int g;
        final String kind, key, name;
        final boolean owned, liked;
        final List<Track> items = new ArrayList<>();

        Lst(int g, String kind, JsonObject o) {
            this.g = g;
            this.kind = kind;
            key = o.get("key").getAsString();
            name = o.get("name").getAsString();
            owned = o.has("owned") && o.get("owned").getAsBoolean();
            liked = o.has("liked") && o.get("liked").getAsBoolean();
            o.getAsJsonArray("tracks").forEach(e -> items.add(tracks.get(e.getAsInt() - 1)));
        }
    }

    private static synchronized void load() throws Exception {
        if (catalog != null) return;
        catalog = JsonParser.parseString(Files.readString(dir.resolve("data/catalog.json"))).getAsJsonObject();
        List<String> albums = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray("tracks")) {
            String album = e.getAsJsonObject().get("album").getAsString();
            if (!albums.contains(album)) albums.add(album);
            tracks.add(new Track(tracks.size() + 1, e.getAsJsonObject(), albums.indexOf(album) + 1));
        }
        for (String kind : List.of("playlists", "recommend", "charts"))
            for (JsonElement e : catalog.getAsJsonArray(kind)) lists.add(new Lst(lists.size(), kind, e.getAsJsonObject()));
    }

    static List<Lst> lists(String kind) { return lists.stream().filter(l -> l.kind.equals(kind)).toList(); }
    static Lst list(long g) { return g >= 0 && g < lists.size() ? lists.get((int) g) : null; }
    static Lst liked() { return lists.stream().filter(l -> l.liked).findFirst().orElseThrow(); }
    static List<Track> search(String q) { return tracks.stream().filter(t -> t.matches(q)).toList(); }
    static Track track(java.util.function.Predicate<Track> p) { return tracks.stream().filter(p).findFirst().orElse(null); }

    static <T> List<T> page(List<T> all, long offset, long size) {
        int from = (int) Math.max(0, Math.min(all.size(), offset));
        return all.subList(from, (int) Math.min(all.size(), from + Math.max(0, size)));
    }

    // --- lyrics in their several forms -----------------------------------------------------

    static String stamp(long ms) { return String.format("[%02d:%02d.%02d]", ms / 60000, ms / 1000 % 60, ms % 1000 / 10); }

    /** LRC text; the translation when asked, with the same time stamps. */
    static String lrc(Track t, boolean translation) {
        StringBuilder b = new StringBuilder("[ti:" + t.title + "]\n[ar:" + t.artistLine("/") + "]\n[al:" + t.album + "]\n");
        for (JsonElement e : t.lrc) {
            JsonArray l = e.getAsJsonArray();
            if (translation && l.size() < 3) continue;
            b.append(stamp(l.get(0).getAsLong())).append(l.get(translation ? 2 : 1).getAsString()).append('\n');
        }
        return b.toString();
    }

    static boolean translated(Track t) { return t.lrc.size() > 0 && t.lrc.get(0).getAsJsonArray().size() > 2; }

    /**
     * Word-timed lines: each line's span (to the next line or the end) is spread over its words
     * (CJK characters, or Latin words with their trailing space). line gets (start, duration), word
     * gets (line start, word start, duration, text).
     */
    static String timed(Track t, BiFunction<Long, Long, String> line, WordFormat word) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.lrc.size(); i++) {
            JsonArray l = t.lrc.get(i).getAsJsonArray();
            long start = l.get(0).getAsLong();
            long end = i + 1 < t.lrc.size() ? t.lrc.get(i + 1).getAsJsonArray().get(0).getAsLong() : t.ms();
            List<String> words = new ArrayList<>();
            for (String w : l.get(1).getAsString().split("(?<=\\s)|(?<=[\\u3000-\\u9fff])|(?=[\\u3000-\\u9fff])"))
                if (!w.isEmpty()) words.add(w);
            // The word timings are made up rather than measured: 80% of the line's span is split
            // evenly. For example, a line from 0 to 5000 ms with 4 words gives 5000*8/10/4 = 1000
            // ms each, starting at 0, 1000, 2000 and 3000, with the last second left empty.
            long each = (end - start) * 8 / 10 / Math.max(1, words.size());
            b.append(line.apply(start, end - start));
            for (int w = 0; w < words.size(); w++) b.append(word.format(start, start + w * each, each, words.get(w)));
            b.append('\n');
        }
        return b.toString();
    }

    interface WordFormat { String format(long lineStart, long start, long duration, String text); }

    // --- media ------------------------------------------------------------------------------

    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();

    static byte[] audio(String name) {
        return media.computeIfAbsent("mp3:" + name, k -> {
            try { return Files.readAllBytes(dir.resolve("data/" + name + ".mp3")); } catch (Exception e) { return null; }
        });
    }

    /** A cover: a gradient and a dango in colours taken from the key. */
    static byte[] cover(String key) {
        return media.computeIfAbsent("cover:" + key, k -> {
            byte[] h = digest("SHA-256", key);
            BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new java.awt.GradientPaint(0, 0, Color.getHSBColor((h[0] & 255) / 255f, 0.55f, 0.9f),
                300, 300, Color.getHSBColor((h[1] & 255) / 255f, 0.7f, 0.45f)));
            g.fillRect(0, 0, 300, 300);
            g.setColor(new Color(90, 60, 40));
            g.fillRect(146, 20, 8, 260);
            for (int i = 0; i < 3; i++) {
                g.setColor(Color.getHSBColor((h[2 + i] & 255) / 255f, 0.35f, 1f));
                g.fillOval(105, 40 + i * 72, 90, 90);
            }
            g.dispose();
            return png(img);
        });
    }

    /** A QR-looking picture of the key (the stand-in confirms by itself; nobody scans it). */
    static byte[] qr(String key) {
        int cells = 25, px = 8;
        BufferedImage img = new BufferedImage(cells * px + 16, cells * px + 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        byte[] bits = digest("SHA-512", key);
        for (int y = 0; y < cells; y++)
            for (int x = 0; x < cells; x++) {
                boolean finder = (x < 7 || x >= cells - 7) && y < 7 || x < 7 && y >= cells - 7;
                int fx = x >= cells - 7 ? x - cells + 7 : x, fy = y >= cells - 7 ? y - cells + 7 : y;
                boolean on = finder ? (fx == 0 || fx == 6 || fy == 0 || fy == 6 || fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4)
                    : (bits[(y * cells + x) % 64] >> ((x + y) % 8) & 1) == 1;
                if (on) g.fillRect(8 + x * px, 8 + y * px, px, px);
            }
        g.dispose();
        return png(img);
    }

    static String dataPng(byte[] png) { return "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png); }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // --- sign-in --------------------------------------------------------------------------

    /** A session value the stand-in can check again after a restart: a digest of what it names. */
    static String sign(String what) { return sha256("dango stand-in session " + what).substring(0, 32); }

    /** A QR key's life: two polls waiting, two scanned, then confirmed once; else expired. A held key stays waiting. */
    static final class Qr {
        final String key;
        final long created = System.currentTimeMillis();
        int polls;
        boolean used, hold;
        Qr(String key) { this.key = key; }
    }

    static final Map<String, Qr> qrs = new ConcurrentHashMap<>();
    static final int EXPIRED = 0, WAITING = 1, SCANNED = 2, CONFIRMED = 3;

    static Qr newQr(String prefix) {
        Qr q = new Qr(prefix + sha256(prefix + System.nanoTime() + Math.random()).substring(0, 24));
        qrs.put(q.key, q);
        return q;
    }

    /**
     * Unlike a real login QR, which moves on when a phone scans and confirms it, this one advances
     * on poll count alone. Polls 1–2 give WAITING and polls 3–4 give SCANNED. Poll 5 gives
     * CONFIRMED and marks the key used, so poll 6 gives EXPIRED. A held key stays at WAITING.
     */
    static synchronized int poll(String key) {
        Qr q = key == null ? null : qrs.get(key);
        if (q == null || q.used || System.currentTimeMillis() - q.created > 180_000) return EXPIRED;
        q.polls++;
        if (q.polls <= 2 || q.hold) return WAITING;
        if (q.polls <= 4) return SCANNED;
        q.used = true;
        return CONFIRMED;
    }

    // --- HTTP -----------------------------------------------------------------------------

    private static void serve(HttpExchange ex, boolean relay) {
        try {
            Req r = new Req(ex);
            if (relay) Relay.handle(r);
            else route(r);
        } catch (Exception e) {
            System.err.println("stand-in services: " + ex.getRequestURI() + ": " + e);
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void route(Req r) throws Exception {
        String h = r.host;
        if (r.path.endsWith(".mp3")) {
            String name = r.path.matches(".*/dango/[a-z]+/[^/]+") ? r.path.split("/")[r.path.split("/").length - 2] : null;
            String file = r.path.substring(r.path.lastIndexOf('/') + 1);
            if (name == null && file.matches("M[58]00\\w+\\.mp3")) {
                Track t = track(x -> file.equals("M500" + x.media() + ".mp3") || file.equals("M800" + x.media() + ".mp3"));
                name = t == null ? null : t.playable();
            }
            byte[] data = name == null ? null : audio(name);
            if (data == null) r.send(404, "text/plain", new byte[0]);
            else r.send(200, "audio/mpeg", data);
        } else if (r.path.matches(".*\\.(jpg|jpeg|png|webp)")) {
            // Any image name gets a generated cover rather than a 404, and it is always sent as
            // PNG, even for .jpg or .webp paths.
            r.send(200, "image/png", cover(r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "").replaceFirst("^T00\\dR\\d+x\\d+M000", "")));
        } else if (h.endsWith("163.com") || h.endsWith("126.net")) Netease.handle(r);
        else if (h.endsWith("qq.com")) Qq.handle(r);
        else if (h.endsWith("kugou.com")) Kugou.handle(r);
        else if (h.endsWith("googleapis.com") || h.endsWith("github.com")) Relay.handle(r);
        else r.send(404, "text/plain", new byte[0]);
    }

    /** One request: method, host, path, query and form parameters, body, cookies; and the reply. */
    static final class Req {
        final HttpExchange ex;
        final String method, host, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath();
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String text = text().trim();
            if (!text.startsWith("{") && text.contains("=")) form(text);
        }

        private void form(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        String p(String k) { return params.getOrDefault(k, ""); }
        long num(String k, long def) { try { return Long.parseLong(p(k).trim()); } catch (Exception e) { return def; } }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }

        /** The body as JSON whatever its Content-Type says (QQ sends JSON as a form type). */
        JsonObject json() {
            try { return JsonParser.parseString(text()).getAsJsonObject(); } catch (Exception e) { return new JsonObject(); }
        }

        String cookie(String name) {
            for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String part : line.split(";")) {
                    String kv = part.trim();
                    if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
                }
            return "";
        }

        void header(String k, String v) { ex.getResponseHeaders().add(k, v); }

        void send(int code, String type, byte[] data) throws Exception {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) ex.getResponseBody().write(data);
        }

        void json(JsonElement e) throws Exception { json(200, e); }
        void json(int code, JsonElement e) throws Exception { send(code, "application/json;charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8)); }
        void html(String s) throws Exception { send(200, "text/html;charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    // --- small helpers --------------------------------------------------------------------

    /** A JSON object from alternating keys and values (strings, numbers, booleans, JSON, lists, null). */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static JsonArray a(Iterable<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(x -> a.add(j(x)));
        return a;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Iterable<?> it) return a(it);
        throw new IllegalArgumentException(String.valueOf(v));
    }

    static byte[] digest(String alg, String s) {
        try { return MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String md5(String s) { return HexFormat.of().formatHex(digest("MD5", s)); }
    static String sha256(String s) { return HexFormat.of().formatHex(digest("SHA-256", s)); }
}
