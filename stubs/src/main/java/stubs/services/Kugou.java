// Stand-in: Kugou (web and Lite sign-in, gateway, search, song info, lyrics, home page) over the stand-in catalog.
package stubs.services;

import static stubs.services.Services.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import stubs.services.Services.Lst;
import stubs.services.Services.Req;
import stubs.services.Services.Track;

final class Kugou {
    static final String UID = "3000001";
    static final String NICK = "酷狗团子";
    private static final long LIST_BASE = 9000;
    /** The KRC file format's XOR mask (as KugouLyrics reads it). */
    private static final int[] KRC_MASK = {64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, 206, 210, 110, 105};

    static String token(String uid) { return Services.sign("kugou:" + uid); }

    static void handle(Req r) throws Exception {
        String h = r.host;
        JsonObject body = r.json();
        String uid = body.has("userid") ? body.get("userid").getAsString() : r.p("userid");
        String tok = body.has("token") ? body.get("token").getAsString() : r.p("token");
        // Only the one built-in account counts as signed in; any other userid or token is treated
        // as signed out, unlike the real service with its many accounts.
        boolean in = uid.equals(UID) && tok.equals(token(UID));
        switch (h.substring(0, h.indexOf('.')) + r.path) {
            case "login-user/v2/qrcode" -> {
                // The sign-in dialog shows the web and the Lite QR side by side; the stand-in "scans" one of them:
                // the web one, or the Lite one (appid 3116) with -Dstubs.kugou.login=lite.
                Services.Qr q = Services.newQr("kg");
                q.hold = r.p("appid").equals("3116") != System.getProperty("stubs.kugou.login", "web").equals("lite");
                String key = q.key;
                r.json(o("status", 1, "error_code", 0, "data", o("qrcode", key, "qrcode_img", Services.dataPng(Services.qr(key)))));
            }
            case "login-user/v2/get_userinfo_qrcode" -> {
                int state = Services.poll(r.p("qrcode"));
                JsonObject d = o("status", new int[] {0, 1, 2, 4}[state]);
                if (state >= Services.SCANNED) { d.addProperty("nickname", NICK); d.addProperty("pic", avatar()); }
                if (state == Services.CONFIRMED) { d.addProperty("userid", Long.parseLong(UID)); d.addProperty("token", token(UID)); }
                r.json(o("status", 1, "error_code", 0, "data", d));
            }
            case "loginservice/v1/login_by_token_get" -> {
                // The token itself travels encrypted for the service's own key; the stand-in answers by userid.
                if (!r.p("userid").equals(UID)) { r.json(o("status", 0, "error_code", 20018, "data", "unknown user")); return; }
                String t = token(UID), pic = URLEncoder.encode(avatar(), StandardCharsets.UTF_8);
                r.header("Set-Cookie", "KuGoo=KugooID=" + UID + "&NickName=" + URLEncoder.encode(NICK, StandardCharsets.UTF_8)
                    + "&Pic=" + pic + "&RegState=1&t=" + t + "&a_id=1014&UserName=dango" + UID + "; Domain=.kugou.com; Path=/");
                r.header("Set-Cookie", "KugooPic=" + pic + "; Domain=.kugou.com; Path=/");
                r.header("Set-Cookie", "kg_dfid=" + Services.sign("dfid").substring(0, 24) + "; Domain=.kugou.com; Path=/");
                r.json(o("status", 1, "error_code", 0, "data", o("userid", Long.parseLong(UID), "token", t, "nickname", NICK, "pic", avatar(),
                    "is_vip", 0, "vip_type", 0)));
            }
            case "wwwapi/play/songinfo", "wwwapiretry/play/songinfo" -> {
                Track t = byHash(r.p("hash"));
                if (!in) { r.json(o("status", 0, "err_code", 20010, "data", new JsonArray())); return; }
                if (t == null) { r.json(o("status", 0, "err_code", 20028, "data", new JsonArray())); return; }
                r.json(o("status", 1, "err_code", 0, "data", o("hash", t.hash(), "timelength", t.previewMs(), "song_name", t.title,
                    "author_name", t.artistLine("、"), "album_name", t.album, "img", cover(t, "400"), "sizable_cover", cover(t, "{size}"),
                    "play_url", url(t), "play_backup_url", url(t), "is_free_part", t.vip ? 1 : 0, "privilege", t.vip ? 10 : 8)));
            }
            case "m/app/i/getSongInfo.php" -> {
                Track t = byHash(r.p("hash"));
                if (t == null) { r.json(o("status", 0, "errcode", 30020, "error", "no such song")); return; }
                r.json(o("status", 1, "errcode", 0, "hash", t.hash(), "songName", t.title, "singerName", t.artistLine("、"),
                    "url", url(t), "extName", "mp3", "timeLength", t.previewMs() / 1000, "fileSize", Services.audio(t.playable()).length,
                    "album_img", cover(t, "{size}"), "imgUrl", cover(t, "{size}"), "privilege", t.vip ? 10 : 8));
            }
            case "msearchretry/api/v3/search/song", "mobilecdn/api/v3/search/song" -> {
                List<Track> found = Services.search(r.p("keyword"));
                long size = r.num("pagesize", 30), page = Math.max(1, r.num("page", 1));
                r.json(o("status", 1, "errcode", 0, "error", "", "data", o("total", found.size(), "info", songs(Services.page(found, (page - 1) * size, size)))));
            }
            case "lyrics/search" -> {
                Track t = byHash(r.p("hash"));
                r.json(o("status", 200, "info", "OK", "errcode", 200, "candidates", t == null ? List.of()
                    : List.of(o("id", String.valueOf(t.n), "accesskey", Services.sign("krc:" + t.n), "song", t.title, "singer", t.artistLine("、"),
                        "duration", t.ms(), "krctype", 2))));
            }
            case "lyrics/download" -> {
                Track t = Services.track(x -> String.valueOf(x.n).equals(r.p("id")) && Services.sign("krc:" + x.n).equals(r.p("accesskey")));
                if (t == null) { r.json(o("status", 404, "info", "no such lyric")); return; }
                boolean krc = r.p("fmt").equals("krc");
                String content = krc ? krc(t) : Base64.getEncoder().encodeToString(Services.lrc(t, false).getBytes(StandardCharsets.UTF_8));
                r.json(o("status", 200, "info", "OK", "fmt", krc ? "krc" : "lrc", "charset", "utf8", "contenttype", 0, "content", content));
            }
            case "www/", "www/index.html" -> r.html(homepage());
            case "gateway/cloudlist.service/v8/get_all_list" -> {
                if (!in) { fail(r, 20018); return; }
                List<Lst> mine = Services.lists("playlists");
                long size = num(body, "pagesize", 50), page = Math.max(1, num(body, "page", 1));
                r.json(ok(o("info", Services.page(mine, (page - 1) * size, size).stream().map(l -> o("listid", LIST_BASE + l.g, "name", l.name,
                    "count", l.items.size(), "pic", cover(l, "{size}"), "is_def", l.liked ? 2 : 0, "type", l.owned ? 0 : 1, "is_del", 0)).toList(),
                    "list_count", mine.stream().filter(l -> l.owned).count(), "collect_count", mine.stream().filter(l -> !l.owned).count())));
            }
            case "gateway/cloudlist.service/v4/get_list_all_file" -> {
                Lst l = Services.list(num(body, "listid", -1) - LIST_BASE);
                if (!in) { fail(r, 20018); return; }
                if (l == null || !l.kind.equals("playlists")) { fail(r, 20001); return; }
                long size = num(body, "pagesize", 50), page = Math.max(1, num(body, "page", 1));
                r.json(ok(o("info", songs(Services.page(l.items, (page - 1) * size, size)), "count", l.items.size())));
            }
            case "gateway/ocean/v6/rank/list" -> r.json(ok(o("info", Services.lists("charts").stream().map(l -> o("rankid", LIST_BASE + l.g,
                "rankname", l.name, "count", l.items.size(), "imgurl", cover(l, "{size}"))).toList(), "total", Services.lists("charts").size())));
            case "gateway/ocean/v6/rank/song" -> {
                Lst l = Services.list(r.num("rankid", -1) - LIST_BASE);
                if (l == null || !l.kind.equals("charts")) { fail(r, 20001); return; }
                long size = r.num("pagesize", 50), page = Math.max(1, r.num("page", 1));
                r.json(ok(o("info", songs(Services.page(l.items, (page - 1) * size, size)), "total", l.items.size())));
            }
            case "gateway/v5/url" -> {
                Track t = byHash(r.p("hash"));
                if (!in) { fail(r, 20010); return; }
                r.json(ok(t == null ? o("url", List.of()) : o("hash", t.hash(), "url", List.of(url(t)), "backupUrl", List.of(url(t)),
                    "timelength", t.previewMs(), "extname", "mp3", "fileSize", Services.audio(t.playable()).length)));
            }
            // Unpaid: the daily claim grants nothing.
            case "gateway/youth/v1/recharge/receive_vip_listen_song" -> r.json(in ? ok(o("is_vip", 0, "vip_end_time", "")) : o("status", 0, "error_code", 20018));
            default -> {
                // Every membership query reports no VIP, whatever the account asks.
                if (h.startsWith("kugouvip.")) r.json(ok(o("is_vip", 0, "vip_type", 0, "svip_level", 0)));
                else r.json(404, o("status", 0, "error_code", 404, "error", "stand-in: no such endpoint " + r.path));
            }
        }
    }

    private static JsonObject ok(JsonObject data) { return o("status", 1, "error_code", 0, "errcode", 0, "data", data); }
    private static void fail(Req r, int code) throws Exception { r.json(o("status", 0, "error_code", code, "data", null)); }

    static JsonArray songs(List<Track> ts) {
        return Services.a(ts.stream().map(t -> o("hash", t.hash(), "filename", t.artistLine("、") + " - " + t.title, "songname", t.title,
            "singername", t.artistLine("、"), "singerinfo", t.artists.stream().map(n -> o("name", n)).toList(),
            "duration", t.ms() / 1000, "timelen", t.ms(), "album_id", String.valueOf(5500 + t.albumIndex), "album_name", t.album,
            "album_sizable_cover", cover(t, "{size}"), "trans_param", o("union_cover", cover(t, "{size}")),
            "privilege", t.vip ? 10 : 8, "pay_type", t.vip ? 3 : 0)).toList());
    }

    private static Track byHash(String hash) { return Services.track(t -> t.hash().equalsIgnoreCase(hash)); }
    private static String url(Track t) { return "https://webfs.kugou.com/dango/" + t.playable() + "/" + t.hash() + ".mp3"; }
    private static String cover(Track t, String size) { return "https://imge.kugou.com/stdmusic/" + size + "/" + t.albumMid() + ".jpg"; }
    private static String cover(Lst l, String size) { return "https://imge.kugou.com/stdmusic/" + size + "/pl-" + l.key + ".jpg"; }
    private static String avatar() { return "https://imge.kugou.com/kugouicon/165/avatar" + UID + ".jpg"; }
    private static long num(JsonObject o, String k, long def) { try { return o.get(k).getAsLong(); } catch (Exception e) { return def; } }

    /** The KRC file: "krc1", then the zlib-deflated text XOR-masked; base64 of all that. */
    private static String krc(Track t) throws Exception {
        JsonArray trans = new JsonArray();
        t.lrc.forEach(e -> trans.add(Services.a(List.of(e.getAsJsonArray().size() > 2 ? e.getAsJsonArray().get(2).getAsString() : ""))));
        String language = Base64.getEncoder().encodeToString(Services.GSON.toJson(o("content", List.of(o("language", 0, "type", 1,
            "lyricContent", trans)), "version", 1)).getBytes(StandardCharsets.UTF_8));
        String text = "[id:$00000000]\n[ar:" + t.artistLine("、") + "]\n[ti:" + t.title + "]\n[hash:" + t.hash() + "]\n[total:" + t.ms()
            + "]\n[offset:0]\n" + (Services.translated(t) ? "[language:" + language + "]\n" : "")
            + Services.timed(t, (s, d) -> "[" + s + "," + d + "]", (ls, s, d, w) -> "<" + (s - ls) + "," + d + ",0>" + w);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(z)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        byte[] packed = z.toByteArray();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write("krc1".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < packed.length; i++) all.write(packed[i] ^ KRC_MASK[i % KRC_MASK.length]);
        return Base64.getEncoder().encodeToString(all.toByteArray());
    }

    /** The home page's "new releases" block as the web page carries it: rows of song JSON in dataobj attributes. */
    private static String homepage() {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>酷狗音乐</title></head><body>\n<!-- 新歌首发新 -->\n"
            + "<div class=\"newSong\"><img _src=\"https://imge.kugou.com/stdmusic/300/homepage-new.jpg\" alt=\"\"><ul>\n");
        List<Track> fresh = Services.lists("charts").stream().filter(l -> l.key.equals("new")).findFirst().orElseThrow().items;
        for (int i = 0; i < fresh.size(); i += 3) {
            String json = Services.GSON.toJson(songs(fresh.subList(i, Math.min(fresh.size(), i + 3))));
            b.append("<li dataobj='").append(json.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;")).append("'></li>\n");
        }
        return b.append("</ul></div>\n<!-- /新歌首发 -->\n</body></html>\n").toString();
    }
}
