// Stand-in: QQ Music (u.y.qq.com musicu.fcg, c.y.qq.com, c6.y.qq.com, covers and stream hosts) over the stand-in catalog.
package stubs.services;

import static stubs.services.Services.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import stubs.services.Services.Lst;
import stubs.services.Services.Req;
import stubs.services.Services.Track;

final class Qq {
    static final String UIN = "2000001";
    static final String NICK = "QQ团子";
    private static final long LIST_BASE = 8000;

    /** A musickey: issue time and a digest of (uin, time), so the stand-in can check it after a restart. */
    static String key(String uin) {
        long at = System.currentTimeMillis() / 1000;
        return "Q_H_L_5" + at + "x" + Services.sign("qq:" + uin + ":" + at);
    }

    /**
     * Only the digest is checked: the issue time in the key is never compared with the
     * keyExpiresIn that Login reports, so a key issued here never expires.
     */
    static boolean valid(String uin, String key) {
        int x = key.indexOf('x');
        return key.startsWith("Q_H_L_5") && x > 7 && key.substring(x + 1).equals(Services.sign("qq:" + uin + ":" + key.substring(7, x)));
    }

    static String encUin(String uin) { return "oKdango" + Services.sign("enc:" + uin).substring(0, 12); }

    static void handle(Req r) throws Exception {
        switch (r.path) {
            case "/cgi-bin/musicu.fcg", "/cgi-bin/musics.fcg" -> musicu(r);
            case "/soso/fcgi-bin/client_search_cp" -> {
                List<Track> found = Services.search(r.p("w"));
                long n = r.num("n", 20), p = Math.max(1, r.num("p", 1));
                r.json(o("code", 0, "subcode", 0, "data", o("keyword", r.p("w"), "song", o("list", songs(Services.page(found, (p - 1) * n, n)),
                    "curnum", Services.page(found, (p - 1) * n, n).size(), "curpage", p, "totalnum", found.size()))));
            }
            case "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> {
                Track t = Services.track(x -> x.mid().equals(r.p("songmid")));
                if (t == null) { r.json(o("retcode", -1901, "code", -1901, "subcode", -1901)); return; }
                boolean plain = r.p("nobase64").equals("1");
                String lrc = Services.lrc(t, false), trans = Services.translated(t) ? Services.lrc(t, true) : "";
                r.json(o("retcode", 0, "code", 0, "subcode", 0, "lyric", plain ? lrc : b64(lrc), "trans", plain ? trans : b64(trans)));
            }
            case "/rsc/fcgi-bin/fcg_get_profile_homepage.fcg" -> r.json(r.p("userid").equals(UIN)
                ? o("code", 0, "data", o("creator", o("encrypt_uin", encUin(UIN), "nick", NICK, "headpic", avatar(), "uin", UIN)))
                : o("code", 1000, "msg", "no such user"));
            default -> r.json(404, o("code", 404, "msg", "stand-in: no such endpoint " + r.path));
        }
    }

    private static void musicu(Req r) throws Exception {
        JsonObject body = r.json(), comm = body.has("comm") ? body.getAsJsonObject("comm") : new JsonObject();
        String uin = text(comm, "uin").isEmpty() ? r.cookie("qqmusic_uin") : text(comm, "uin");
        String key = text(comm, "authst").isEmpty() ? r.cookie("qqmusic_key") : text(comm, "authst");
        boolean in = valid(uin, key);
        JsonObject out = o("code", 0, "ts", System.currentTimeMillis());
        for (String name : body.keySet()) {
            if (name.equals("comm") || !body.get(name).isJsonObject()) continue;
            JsonObject req = body.getAsJsonObject(name);
            JsonObject param = req.has("param") && req.get("param").isJsonObject() ? req.getAsJsonObject("param") : new JsonObject();
            JsonObject data = call(r, text(req, "module") + "/" + text(req, "method"), param, in ? uin : null);
            int code = data.has("$code") ? data.remove("$code").getAsInt() : 0;
            out.add(name, code == 0 ? o("code", 0, "data", data) : o("code", code));
        }
        r.json(out);
    }

    /** One module/method call; a "$code" member makes it fail with that code. */
    private static JsonObject call(Req r, String what, JsonObject p, String user) {
        switch (what) {
            case "music.login.LoginServer/CreateQRCode" -> {
                String id = Services.newQr("qq").key;
                return o("qrcodeID", id, "qrcode", Services.dataPng(Services.qr(id)), "expireTime", 180);
            }
            case "music.login.LoginServer/Login" -> {
                String uin = p.has("refresh_key") ? text(p, "str_musicid") : text(p, "musicid");
                boolean ok = p.has("refresh_key")
                    ? text(p, "refresh_key").equals(Services.sign("refresh:" + uin)) && valid(uin, text(p, "musickey"))
                    : valid(uin, text(p, "token"));
                if (!ok) return o("$code", 1000);
                String fresh = key(uin);
                r.header("Set-Cookie", "qqmusic_uin=" + uin + "; Domain=.qq.com; Path=/; Secure");
                r.header("Set-Cookie", "qqmusic_key=" + fresh + "; Domain=.qq.com; Path=/; Secure");
                JsonObject d = profile(uin);
                for (var e : o("musicid", Long.parseLong(uin), "str_musicid", uin, "musickey", fresh, "loginType", 2,
                    "refresh_key", Services.sign("refresh:" + uin), "refresh_token", Services.sign("token:" + uin),
                    "openid", "dango-open-" + uin, "unionid", "dango-union-" + uin,
                    "musickeyCreateTime", System.currentTimeMillis() / 1000, "keyExpiresIn", 259200).entrySet()) d.add(e.getKey(), e.getValue());
                return d;
            }
            case "music.UserInfo.userInfoServer/GetLoginUserInfo" -> {
                return user == null ? o("$code", 1000) : profile(user);
            }
            case "music.playlist.PlaylistSquare/GetRecommendFeed" -> {
                List<Lst> rec = Services.page(Services.lists("recommend"), p.has("From") ? p.get("From").getAsLong() : 0,
                    p.has("Size") ? p.get("Size").getAsLong() : 30);
                return o("List", rec.stream().map(l -> o("Playlist", o("basic", o("tid", LIST_BASE + l.g, "title", l.name,
                    "song_cnt", l.items.size(), "cover", o("default_url", cover(l), "medium_url", cover(l)),
                    "creator", o("nick", "QQ音乐"))))).toList(), "FromLimit", 0);
            }
            case "music.musicToplist.Toplist/GetAll" -> {
                return o("group", List.of(o("groupId", 0, "groupName", "巅峰榜", "toplist", Services.lists("charts").stream()
                    .map(l -> o("topId", LIST_BASE + l.g, "title", l.name, "totalNum", l.items.size(),
                        "frontPicUrl", cover(l), "headPicUrl", cover(l))).toList())));
            }
            case "music.musicasset.PlaylistBaseRead/GetPlaylistByUin" -> {
                if (user == null || !text(p, "uin").equals(user)) return o("$code", 1000);
                return o("v_playlist", Services.lists("playlists").stream().filter(l -> l.owned).map(l -> o("tid", LIST_BASE + l.g,
                    "dirId", l.liked ? 201 : l.g + 1, "dirName", l.name, "songNum", l.items.size(), "picUrl", cover(l))).toList());
            }
            case "music.musicasset.PlaylistFavRead/CgiGetPlaylistFavInfo" -> {
                if (user == null || !text(p, "uin").equals(encUin(user))) return o("$code", 1000);
                List<Lst> fav = Services.lists("playlists").stream().filter(l -> !l.owned).toList();
                long off = p.has("offset") ? p.get("offset").getAsLong() : 0, size = p.has("size") ? p.get("size").getAsLong() : 100;
                return o("v_list", Services.page(fav, off, size).stream().map(l -> o("tid", LIST_BASE + l.g, "name", l.name,
                    "songnum", l.items.size(), "logo", cover(l), "nickname", "QQ音乐")).toList(),
                    "hasmore", off + size < fav.size() ? 1 : 0, "total", fav.size());
            }
            case "music.musicToplist.Toplist/GetDetail" -> {
                Lst l = Services.list(p.get("topId").getAsLong() - LIST_BASE);
                if (l == null || !l.kind.equals("charts")) return o("$code", 2000);
                List<Track> part = Services.page(l.items, num(p, "offset", 0), num(p, "num", 100));
                return o("data", o("topId", LIST_BASE + l.g, "title", l.name, "totalNum", l.items.size()), "songInfoList", songs(part));
            }
            case "music.srfDissInfo.DissInfo/CgiGetDiss" -> {
                long id = num(p, "disstid", 0);
                Lst l = id == 0 && num(p, "dirid", 0) == 201 ? (text(p, "enc_host_uin").equals(encUin(UIN)) ? Services.liked() : null)
                    : Services.list(id - LIST_BASE);
                if (l == null) return o("$code", 4000);
                long begin = num(p, "song_begin", 0), count = num(p, "song_num", 100);
                return o("code", 0, "dirinfo", o("id", LIST_BASE + l.g, "title", l.name, "songnum", l.items.size(), "picurl", cover(l)),
                    "songlist", songs(Services.page(l.items, begin, count)), "total_song_num", l.items.size(),
                    "hasmore", begin + count < l.items.size() ? 1 : 0);
            }
            case "music.musichallSong.PlayLyricInfo/GetPlayLyricInfo" -> {
                Track t = Services.track(x -> x.mid().equals(text(p, "songMid")));
                if (t == null) return o("$code", 2000);
                String qrc = Services.timed(t, (s, d) -> "[" + s + "," + d + "]", (ls, s, d, w) -> w + "(" + s + "," + d + ")");
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><QrcInfos><LyricInfo LyricCount=\"1\"><Lyric_1 LyricType=\"1\" LyricContent=\""
                    + escape("[ti:" + t.title + "]\n[ar:" + t.artistLine("/") + "]\n" + qrc) + "\"/></LyricInfo></QrcInfos>";
                return o("songID", t.n, "songName", t.title, "crypt", 1, "qrc", 1, "lyric", zhex(xml),
                    "trans", Services.translated(t) ? zhex(Services.lrc(t, true)) : "");
            }
            case "music.vkey.GetVkey/UrlGetVkey", "vkey.GetVkeyServer/CgiGetVkey" -> {
                JsonArray info = new JsonArray();
                JsonArray files = p.has("filename") ? p.getAsJsonArray("filename") : new JsonArray();
                JsonArray mids = p.has("songmid") ? p.getAsJsonArray("songmid") : new JsonArray();
                for (int i = 0; i < mids.size(); i++) {
                    String mid = mids.get(i).getAsString(), file = i < files.size() ? files.get(i).getAsString() : "";
                    Track t = Services.track(x -> x.mid().equals(mid));
                    // Unpaid: a VIP song gets no file (104003), as the service answers non-members.
                    boolean ok = t != null && !t.vip && file.matches("M[58]00" + t.media() + "\\.mp3");
                    info.add(o("songmid", mid, "filename", file, "result", ok ? 0 : 104003,
                        "purl", ok ? file + "?guid=" + text(p, "guid") + "&vkey=" + Services.sign("vkey:" + mid) + "&uin=" + text(p, "uin") + "&fromtag=66" : ""));
                }
                return o("sip", List.of("https://ws.stream.qqmusic.qq.com/", "https://isure.stream.qqmusic.qq.com/"),
                    "midurlinfo", info, "expiration", 80400);
            }
            case "music.pf_song_detail_svr/get_song_detail_yqq" -> {
                Track t = Services.track(x -> x.mid().equals(text(p, "song_mid")));
                if (t == null) return o("$code", 2000);
                return o("track_info", songs(List.of(t)).get(0));
            }
            default -> {
                return o("$code", 500001);
            }
        }
    }

    private static JsonObject profile(String uin) {
        return o("musicid", Long.parseLong(uin), "str_musicid", uin, "nick", NICK, "headurl", avatar(), "encrypt_uin", encUin(uin),
            "info", o("base", o("nick", NICK, "headurl", avatar(), "encryptUin", encUin(uin))), "vip", o("isVip", 0));
    }

    static JsonArray songs(List<Track> ts) {
        JsonArray a = new JsonArray();
        for (Track t : ts) {
            List<JsonObject> singers = new ArrayList<>();
            t.artists.forEach(n -> singers.add(o("mid", "004S" + Services.md5(n).substring(0, 10), "name", n)));
            a.add(o("songid", t.n, "id", t.n, "songmid", t.mid(), "mid", t.mid(), "songname", t.title, "title", t.title, "name", t.title,
                "singer", singers, "interval", t.ms() / 1000, "albummid", t.albumMid(), "albumname", t.album,
                "album", o("mid", t.albumMid(), "name", t.album), "strMediaMid", t.media(), "file", o("media_mid", t.media()),
                "pay", o("payplay", t.vip ? 1 : 0)));
        }
        return a;
    }

    private static String cover(Track t) { return "https://y.gtimg.cn/music/photo_new/T002R300x300M000" + t.albumMid() + ".jpg"; }
    private static String cover(Lst l) { return "https://y.gtimg.cn/music/photo_new/T002R300x300M000pl-" + l.key + ".jpg"; }
    private static String avatar() { return "https://y.gtimg.cn/music/photo_new/T001R300x300M000avatar" + UIN + ".jpg"; }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\n", "&#10;");
    }

    /** The crypt=1 form the client decodes: hex of zlib-deflated UTF-8. */
    private static String zhex(String s) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(out)) { z.write(s.getBytes(StandardCharsets.UTF_8)); }
            return HexFormat.of().withUpperCase().formatHex(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) { return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    private static long num(JsonObject o, String k, long def) { try { return o.get(k).getAsLong(); } catch (Exception e) { return def; } }

    static String text(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
