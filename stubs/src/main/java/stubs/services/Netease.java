// Stand-in: NetEase Cloud Music (music.163.com and its *.126.net media hosts) over the stand-in catalog.
package stubs.services;

import static stubs.services.Services.a;
import static stubs.services.Services.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import stubs.services.Services.Lst;
import stubs.services.Services.Req;
import stubs.services.Services.Track;

final class Netease {
    static final long UID = 10001;
    static final String NICK = "团子听众";
    private static final long LIST_BASE = 7000;
    private static final Set<Long> liked = new LinkedHashSet<>();
    /**
     * The weapi QR poll's key is inside the encrypted body, which the stand-in does not read: a poll
     * is taken to be about the key issued last (one sign-in at a time).
     */
    private static volatile String lastKey;
    private static int fm;

    static String musicU() { return "dango" + Services.sign("netease:" + UID); }

    static void handle(Req r) throws Exception {
        boolean in = r.cookie("MUSIC_U").equals(musicU());
        // Unlike the service, whose weapi and eapi bodies are encrypted, this stub routes those
        // prefixes to the same plain /api/ handlers and reads ordinary parameters.
        String p = r.path.replaceFirst("^/(weapi|eapi)/", "/api/").replaceFirst("/$", "");
        switch (p) {
            case "/api/login/qrcode/unikey" -> {
                lastKey = Services.newQr("").key;
                r.json(o("code", 200, "unikey", lastKey));
            }
            case "/api/login/qrcode/client/login" -> {
                int state = Services.poll(lastKey);
                if (state == Services.CONFIRMED) {
                    String csrf = Services.sign("csrf:" + UID);
                    for (String c : List.of("MUSIC_U=" + musicU(), "__csrf=" + csrf, "MUSIC_A_T=" + Services.sign("a:" + UID),
                        "MUSIC_R_T=" + Services.sign("r:" + UID), "NMTID=" + Services.sign("nmtid")))
                        r.header("Set-Cookie", c + "; Max-Age=1296000; Expires=Sat, 01 Jan 2039 00:00:00 GMT; Path=/; Domain=.music.163.com");
                }
                int code = new int[] {800, 801, 802, 803}[state];
                r.json(o("code", code, "message", new String[] {"二维码不存在或已过期", "等待扫码", "授权中", "授权登陆成功"}[state],
                    "nickname", state >= Services.SCANNED ? NICK : null, "avatarUrl", state >= Services.SCANNED ? avatar() : null));
            }
            case "/api/cloudsearch/pc", "/api/cloudsearch/get/web", "/api/search/get", "/api/search/get/web" -> {
                List<Track> found = Services.search(r.p("s").isEmpty() ? r.p("keywords") : r.p("s"));
                r.json(o("code", 200, "result", o("songs", songs(Services.page(found, r.num("offset", 0), r.num("limit", 30))),
                    "songCount", found.size(), "hasMore", r.num("offset", 0) + r.num("limit", 30) < found.size())));
            }
            case "/api/song/enhance/player/url/v1", "/api/song/enhance/player/url" -> {
                JsonArray data = new JsonArray();
                for (long id : ids(r.p("ids"))) {
                    Track t = byId(id);
                    if (t == null || t.substitute > 0) { data.add(o("id", id, "url", null, "code", 404, "freeTrialInfo", null)); continue; }
                    byte[] mp3 = Services.audio(t.playable());
                    data.add(o("id", id, "url", "https://m701.music.126.net/dango/" + t.playable() + "/" + id + ".mp3",
                        "br", 64000, "size", mp3.length, "md5", Services.md5(t.playable()), "code", 200, "type", "mp3",
                        "fee", t.vip ? 1 : 8, "payed", 0, "time", t.previewMs(),
                        "freeTrialInfo", t.vip ? o("start", 0, "end", t.previewMs() / 1000) : null,
                        "gain", -2.0 - t.n % 4, "peak", 0.92));
                }
                r.json(o("code", 200, "data", data));
            }
            case "/api/v6/playlist/detail", "/api/v3/playlist/detail", "/api/playlist/detail" -> {
                Lst l = list(r.num("id", -1));
                if (l == null) { r.json(o("code", 404, "msg", "playlist not found")); return; }
                List<Track> items = items(l);
                JsonObject pl = playlist(l);
                pl.add("tracks", songs(Services.page(items, 0, r.num("n", 1000))));
                pl.add("trackIds", a(items.stream().map(t -> o("id", t.neteaseId(), "v", 1)).toList()));
                r.json(o("code", 200, "playlist", pl, "privileges", privileges(items)));
            }
            case "/api/v3/song/detail", "/api/song/detail" -> {
                List<Track> found = new ArrayList<>();
                String c = r.p("c");
                if (!c.isEmpty()) {
                    for (JsonElement e : JsonParser.parseString(c).getAsJsonArray()) {
                        Track t = byId(e.getAsJsonObject().get("id").getAsLong());
                        if (t != null) found.add(t);
                    }
                } else for (long id : ids(r.p("ids"))) { Track t = byId(id); if (t != null) found.add(t); }
                r.json(o("code", 200, "songs", songs(found), "privileges", privileges(found)));
            }
            case "/api/playlist/track/all" -> {
                Lst l = list(r.num("id", -1));
                if (l == null) { r.json(o("code", 404, "msg", "playlist not found")); return; }
                List<Track> part = Services.page(items(l), r.num("offset", 0), r.num("limit", 1000));
                r.json(o("code", 200, "songs", songs(part), "privileges", privileges(part)));
            }
            case "/api/user/playlist" -> {
                List<JsonObject> mine = r.num("uid", -1) == UID
                    ? Services.lists("playlists").stream().map(Netease::playlist).toList() : List.of();
                r.json(o("code", 200, "playlist", Services.page(mine, r.num("offset", 0), r.num("limit", 30)),
                    "more", r.num("offset", 0) + r.num("limit", 30) < mine.size()));
            }
            case "/api/personalized/playlist" -> r.json(o("code", 200, "hasTaste", false, "category", 0, "result",
                Services.page(Services.lists("recommend"), 0, r.num("limit", 30)).stream()
                    .map(l -> o("id", LIST_BASE + l.g, "name", l.name, "picUrl", cover(l), "trackCount", l.items.size(),
                        "playCount", 1000 * (l.g + 1), "copywriter", "")).toList()));
            case "/api/toplist" -> r.json(o("code", 200, "list", Services.lists("charts").stream().map(Netease::playlist).toList()));
            case "/api/v3/discovery/recommend/songs", "/api/v2/discovery/recommend/songs" -> {
                if (!in) { r.json(o("code", 301, "msg", "需要登录")); return; }
                List<Track> daily = new ArrayList<>(Services.tracks);
                // Daily songs are the whole catalog rotated by the count of whole days since the
                // epoch, so every caller gets the same order on a given day; the service instead
                // picks songs for the signed-in user.
                java.util.Collections.rotate(daily, (int) (System.currentTimeMillis() / 86_400_000L % daily.size()));
                r.json(o("code", 200, "data", o("dailySongs", songs(daily), "recommendReasons", new JsonArray())));
            }
            case "/api/v1/radio/get" -> {
                if (!in) { r.json(o("code", 301, "msg", "需要登录")); return; }
                List<Track> next = new ArrayList<>();
                // The FM cursor just walks the catalog three tracks per call and wraps at its end,
                // with no per-user choice.
                synchronized (Netease.class) { for (int i = 0; i < 3; i++) next.add(Services.tracks.get(fm++ % Services.tracks.size())); }
                r.json(o("code", 200, "popAdjust", false, "data", songs(next)));
            }
            case "/api/song/like/get" -> {
                if (!in) { r.json(o("code", 301, "msg", "需要登录")); return; }
                r.json(o("code", 200, "checkPoint", System.currentTimeMillis(), "ids", new ArrayList<>(likedIds())));
            }
            case "/api/radio/like", "/api/song/like" -> {
                if (!in) { r.json(o("code", 301, "msg", "需要登录")); return; }
                long id = r.num("trackId", r.num("id", -1));
                if (byId(id) == null) { r.json(o("code", 404, "msg", "no such song")); return; }
                synchronized (liked) {
                    likedIds();
                    if (!r.p("like").equals("false")) liked.add(id); else liked.remove(id);
                }
                r.json(o("code", 200, "playlistId", LIST_BASE + Services.liked().g));
            }
            case "/api/song/lyric", "/api/song/lyric/v1" -> {
                Track t = byId(r.num("id", -1));
                if (t == null) { r.json(o("code", 200, "nolyric", true)); return; }
                r.json(o("code", 200, "lrc", o("version", 1, "lyric", Services.lrc(t, false)),
                    "tlyric", o("version", 1, "lyric", Services.translated(t) ? Services.lrc(t, true) : ""),
                    "yrc", o("version", 1, "lyric", Services.timed(t, (s, d) -> "[" + s + "," + d + "]",
                        (ls, s, d, w) -> "(" + s + "," + d + ",0)" + w))));
            }
            case "/api/nuser/account/get", "/api/w/nuser/account/get" -> r.json(o("code", 200,
                "account", in ? o("id", UID, "userName", "dango_" + UID, "type", 1, "vipType", 0) : null,
                "profile", in ? profile() : null));
            case "/api/logout" -> {
                r.header("Set-Cookie", "MUSIC_U=; Max-Age=0; Path=/; Domain=.music.163.com");
                r.json(o("code", 200));
            }
            default -> r.json(404, o("code", 404, "msg", "stand-in: no such endpoint " + r.path));
        }
    }

    private static Set<Long> likedIds() {
        synchronized (liked) {
            if (liked.isEmpty()) Services.liked().items.forEach(t -> liked.add(t.neteaseId()));
            return new LinkedHashSet<>(liked);
        }
    }

    private static Lst list(long id) { return Services.list(id - LIST_BASE); }

    /** The liked list follows the likes made through the API. */
    private static List<Track> items(Lst l) {
        if (!l.liked) return l.items;
        List<Track> out = new ArrayList<>();
        for (long id : likedIds()) out.add(byId(id));
        return out;
    }

    private static JsonObject playlist(Lst l) {
        List<Track> items = items(l);
        return o("id", LIST_BASE + l.g, "name", l.name, "coverImgUrl", cover(l), "trackCount", items.size(),
            "specialType", l.liked ? 5 : l.kind.equals("charts") ? 10 : 0, "subscribed", l.kind.equals("playlists") && !l.owned,
            "userId", l.kind.equals("playlists") && l.owned ? UID : 1, "playCount", 100 * (l.g + 1),
            "creator", o("userId", l.kind.equals("playlists") && l.owned ? UID : 1, "nickname", l.owned ? NICK : "云音乐"));
    }

    private static JsonArray privileges(List<Track> ts) {
        return a(ts.stream().map(t -> o("id", t.neteaseId(), "fee", t.vip ? 1 : 8, "payed", 0, "st", 0, "pl", t.vip ? 0 : 128000,
            "maxbr", 128000, "freeTrialPrivilege", o("resConsumable", false, "userConsumable", false))).toList());
    }

    static JsonArray songs(List<Track> ts) {
        return a(ts.stream().map(t -> o("id", t.neteaseId(), "name", t.title,
            "ar", t.artists.stream().map(n -> o("id", 90000 + Math.abs(n.hashCode() % 1000), "name", n)).toList(),
            "al", o("id", 38000 + t.albumIndex, "name", t.album, "picUrl", cover(t)),
            "dt", t.ms(), "fee", t.vip ? 1 : 8, "st", 0, "mv", 0, "pop", 100,
            "noCopyrightRcmd", t.substitute > 0 ? o("songId", Services.tracks.get(t.substitute - 1).neteaseId(), "type", 1) : null)).toList());
    }

    private static String cover(Track t) { return "https://p1.music.126.net/dango/" + t.albumMid() + ".jpg"; }
    private static String cover(Lst l) { return "https://p1.music.126.net/dango/pl-" + l.key + ".jpg"; }
    static String avatar() { return "https://p1.music.126.net/dango/avatar" + UID + ".jpg"; }

    private static JsonObject profile() {
        return o("userId", UID, "nickname", NICK, "avatarUrl", avatar(), "vipType", 0, "userType", 0, "signature", "stand-in user");
    }

    private static Track byId(long id) { return Services.track(t -> t.neteaseId() == id); }

    private static List<Long> ids(String raw) {
        List<Long> out = new ArrayList<>();
        for (String s : raw.replaceAll("[\\[\\]\"\\s]", "").split(","))
            if (!s.isEmpty()) try { out.add(Long.parseLong(s)); } catch (NumberFormatException ignored) { }
        return out;
    }
}
