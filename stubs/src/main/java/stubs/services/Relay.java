// Stand-in: the Listen Together relay (Firebase-shaped auth and realtime database, with event streams)
// and the update server (/update, and the release API it falls back to).
package stubs.services;

import static stubs.services.Services.o;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import stubs.services.Services.Req;

final class Relay {
    /** The whole database; every read and write holds the class lock. */
    private static JsonObject root = new JsonObject();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final String END = "";

    private record Listener(String path, BlockingQueue<String> events) { }

    static void handle(Req r) throws Exception {
        r.header("X-Dango-Relay", "1");
        String p = r.path;
        if (p.endsWith("/v1/accounts:signUp")) {
            // Firebase returns a signed JWT as idToken; this one is an unsigned dotted string of
            // the uid and a random UUID, and no request handled here checks it.
            String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            r.json(o("kind", "identitytoolkit#SignupNewUserResponse", "idToken", "id." + uid + "." + UUID.randomUUID(),
                "refreshToken", "rt." + uid, "expiresIn", "3600", "localId", uid));
        } else if (p.endsWith("/v1/token")) {
            // Any token starting with rt. and longer than three characters is accepted, and the
            // uid is read back out of it. No issued tokens are stored, so a hand-made token works
            // here, where Firebase would reject it.
            String rt = r.p("refresh_token");
            if (!rt.startsWith("rt.") || rt.length() < 4) {
                r.json(400, o("error", o("code", 400, "message", "INVALID_REFRESH_TOKEN", "status", "INVALID_ARGUMENT")));
                return;
            }
            String uid = rt.substring(3), id = "id." + uid + "." + UUID.randomUUID();
            r.json(o("access_token", id, "expires_in", "3600", "token_type", "Bearer", "refresh_token", rt, "id_token", id,
                "user_id", uid, "project_id", "dango-stand-in"));
        } else if (p.startsWith("/db/") && p.endsWith(".json") || p.equals("/db.json")) {
            // Database paths take no credentials and have no security rules, so every read and
            // write is allowed, unlike Firebase.
            db(r, segments(p.substring(3, p.length() - 5)));
        } else if (p.equals("/update")) {
            String v = newer(r.header("User-Agent"));
            r.json(o("version", v, "page", page(v), "assets", targets().stream().map(t -> o("name", "DangoMusic-" + v + "+" + t + ".jar",
                "url", page(v).replace("/tag/", "/download/") + "/DangoMusic-" + v + "+" + t + ".jar")).toList()));
        } else if (p.endsWith("/releases/latest")) {
            // The release is made up: one minor version above the asker's, with only a few of
            // GitHub's fields. For example, DangoMusic/1.4.2 gives tag v1.5.0.
            String v = newer(r.header("User-Agent"));
            r.json(o("tag_name", "v" + v, "name", "Dango Music " + v, "html_url", page(v), "assets", targets().stream().map(t -> o(
                "name", "DangoMusic-" + v + "+" + t + ".jar",
                "browser_download_url", page(v).replace("/tag/", "/download/") + "/DangoMusic-" + v + "+" + t + ".jar")).toList()));
        } else {
            r.json(404, o("error", "stand-in: no such endpoint " + p));
        }
    }

    // --- update -------------------------------------------------------------------------------

    /** One minor version above the asker's (User-Agent DangoMusic/x.y.z), or 1.1.0. */
    private static String newer(String agent) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("DangoMusic/(\\d+)\\.(\\d+)").matcher(String.valueOf(agent));
        return m.find() ? m.group(1) + "." + (Integer.parseInt(m.group(2)) + 1) + ".0" : "1.1.0";
    }

    private static String page(String v) { return "https://github.com/example-dev/DangoMusic/releases/tag/v" + v; }

    /** The build's target, from the mod's build properties when it is a plain value, else "neoforge". */
    private static List<String> targets() {
        List<String> out = new ArrayList<>();
        try {
            Properties p = new Properties();
            p.load(Files.newBufferedReader(Services.dir.resolve("../src/main/resources/dangomusic-build.properties")));
            String t = p.getProperty("target", "").trim();
            if (!t.isEmpty() && !t.startsWith("$")) out.add(t);
        } catch (Exception ignored) {
        }
        if (out.isEmpty()) out.add("neoforge");
        return out;
    }

    // --- database -----------------------------------------------------------------------------

    private static void db(Req r, List<String> path) throws Exception {
        String method = r.method;
        String override = r.header("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override.toUpperCase();
        if (method.equals("GET") && String.valueOf(r.header("Accept")).contains("text/event-stream")) {
            stream(r, path);
            return;
        }
        JsonElement result;
        String etag;
        synchronized (Relay.class) {
            switch (method) {
                case "GET" -> result = get(path);
                case "PUT" -> {
                    String match = r.header("if-match");
                    if (match != null && !match.equals(etag(get(path)))) {
                        r.header("ETag", etag(get(path)));
                        r.json(412, o("error", "ETag mismatch"));
                        return;
                    }
                    result = resolve(JsonParser.parseString(r.text()));
                    set(path, result);
                    changed(path, "put", get(path));
                    result = get(path);
                }
                case "PATCH" -> {
                    JsonObject patch = resolve(JsonParser.parseString(r.text())).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
                        List<String> at = new ArrayList<>(path);
                        at.addAll(segments(e.getKey()));
                        set(at, e.getValue());
                    }
                    changed(path, "patch", patch);
                    result = patch;
                }
                case "POST" -> {
                    // Firebase push IDs are 20 characters built from wall-clock time; these come
                    // from System.nanoTime and part of a UUID, so their length differs and they
                    // sort by creation only within one run.
                    String name = "-N" + Long.toString(System.nanoTime(), 36) + UUID.randomUUID().toString().substring(0, 6);
                    List<String> at = new ArrayList<>(path);
                    at.add(name);
                    JsonElement value = resolve(JsonParser.parseString(r.text()));
                    set(at, value);
                    changed(at, "put", get(at));
                    result = o("name", name);
                }
                case "DELETE" -> {
                    set(path, JsonNull.INSTANCE);
                    changed(path, "put", JsonNull.INSTANCE);
                    result = JsonNull.INSTANCE;
                }
                default -> {
                    r.json(405, o("error", "method not allowed"));
                    return;
                }
            }
            etag = etag(get(path));
        }
        if (r.header("X-Firebase-ETag") != null) r.header("ETag", etag);
        if (r.p("print").equals("silent")) r.send(204, null, new byte[0]);
        else r.json(result);
    }

    private static void stream(Req r, List<String> path) throws Exception {
        Listener l = new Listener(String.join("/", path), new LinkedBlockingQueue<>());
        synchronized (Relay.class) {
            listeners.add(l);
            l.events.add(event("put", "/", get(path)));
        }
        r.header("Cache-Control", "no-cache");
        r.ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        r.ex.sendResponseHeaders(200, 0);
        try (OutputStream out = r.ex.getResponseBody()) {
            while (true) {
                String e = l.events.poll(20, TimeUnit.SECONDS);
                if (e == END) return;
                out.write((e == null ? "event: keep-alive\ndata: null\n\n" : e).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (java.io.IOException gone) {
            // the client went away
        } finally {
            listeners.remove(l);
        }
    }

    /** Ends the open streams and empties the database (a new start begins afresh). */
    static synchronized void close() {
        listeners.forEach(l -> l.events.add(END));
        root = new JsonObject();
    }

    /** Tells each stream about a write at path: below or at its location as it was, above it as a new whole value. */
    private static void changed(List<String> path, String kind, JsonElement data) {
        String at = String.join("/", path);
        for (Listener l : listeners) {
            if (l.path.isEmpty() || at.equals(l.path) || at.startsWith(l.path + "/")) {
                l.events.add(event(kind, "/" + at.substring(l.path.length()).replaceFirst("^/", ""), data));
            } else if (at.isEmpty() || l.path.startsWith(at + "/")) {
                l.events.add(event("put", "/", get(segments(l.path))));
            }
        }
    }

    private static String event(String kind, String path, JsonElement data) {
        return "event: " + kind + "\ndata: " + Services.GSON.toJson(o("path", path, "data", data)) + "\n\n";
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(java.net.URLDecoder.decode(s, StandardCharsets.UTF_8));
        return out;
    }

    private static JsonElement get(List<String> path) {
        JsonElement at = root;
        for (String s : path) {
            if (!at.isJsonObject() || !at.getAsJsonObject().has(s)) return JsonNull.INSTANCE;
            at = at.getAsJsonObject().get(s);
        }
        return at.deepCopy();
    }

    /** Firebase tree rules: null deletes, empty objects vanish up to the root. */
    private static void set(List<String> path, JsonElement value) {
        value = prune(value);
        if (path.isEmpty()) {
            root = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            return;
        }
        List<JsonObject> chain = new ArrayList<>();
        JsonObject at = root;
        for (String s : path.subList(0, path.size() - 1)) {
            chain.add(at);
            if (!at.has(s) || !at.get(s).isJsonObject()) {
                if (value.isJsonNull()) return;
                at.add(s, new JsonObject());
            }
            at = at.getAsJsonObject(s);
        }
        chain.add(at);
        String last = path.get(path.size() - 1);
        if (value.isJsonNull()) at.remove(last);
        else at.add(last, value);
        for (int i = chain.size() - 1; i > 0; i--)
            if (chain.get(i).size() == 0) chain.get(i - 1).remove(path.get(i - 1));
    }

    private static JsonElement prune(JsonElement v) {
        if (v == null || v.isJsonNull()) return JsonNull.INSTANCE;
        if (!v.isJsonObject()) return v;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
            JsonElement c = prune(e.getValue());
            if (!c.isJsonNull()) out.add(e.getKey(), c);
        }
        return out.size() == 0 ? JsonNull.INSTANCE : out;
    }

    /** Replaces every {".sv":"timestamp"} with the server's time in integer milliseconds. */
    private static JsonElement resolve(JsonElement v) {
        if (!v.isJsonObject()) return v;
        JsonObject o = v.getAsJsonObject();
        // Any one-key object with .sv becomes a timestamp, including Firebase's
        // {".sv":{"increment":n}}, which Firebase would add instead.
        if (o.size() == 1 && o.has(".sv")) return new JsonPrimitive(System.currentTimeMillis());
        JsonObject out = new JsonObject();
        o.entrySet().forEach(e -> out.add(e.getKey(), resolve(e.getValue())));
        return out;
    }

    private static String etag(JsonElement v) { return Services.md5(Services.GSON.toJson(v)); }
}
