/*
 * Part of the stand-in replacement of the 24h TV backend (see StubServer): the older API that the
 * ag.common.models classes call through ag.common.tools.ModelMan (GET "epg/category", "vod/vodvideo",
 * ...), answered from the same data and state as the current API in Api.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubs.server.StubServer.Answer;
import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static stubs.server.Api.*;

final class OldApi {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private OldApi() {
    }

    /** The answer for an older-API path, or null when the path is not one. */
    static Answer answer(Req r) {
        if (!r.method.equals("GET")) return null;
        String path = String.join("/", r.seg);
        switch (path) {
            case "servertime": return ok(message(0, "ok", String.valueOf(Instant.now().getEpochSecond()), null));
            case "login": return ok(login(r));
            case "reset2": return ok(reset(r));
            case "check": return ok(smsIds.containsKey(r.p("sms_id")) ? message(0, "ok", "delivered", r.p("sms_id"))
                    : message(1, "error", "Unknown sms_id", null));
            case "access": return ok(accessInfo(r));
            default:
        }
        if (!List.of("logout", "epg/category", "profile/channels3", "epg/epgguide", "epg/hcat", "epg/epgproduct", "epg/epggenre-hcategory",
                "paysystem/search", "payment/search", "payment/create", "payment/delete", "payment/cont", "tariffs/search", "profile/url",
                "vod/vodgenres", "vod/vodserials", "vod/vodvideo").contains(path)) return null;
        session();
        JsonObject u = U;
        switch (path) {
            case "logout":
                Api.logout(r.query.get("access_token"));
                return ok(message(0, "ok", "", null));
            case "epg/category": return ok(catalog());
            case "profile/channels3": return ok(channels(true));
            case "epg/epgguide": return ok(guide(r));
            case "epg/hcat": return ok(hcat());
            case "epg/epgproduct": return ok(products(r));
            case "epg/epggenre-hcategory": {
                JsonArray out = new JsonArray();
                for (JsonElement g : hcat())
                    if (r.p("hcat_id") == null || str(g.getAsJsonObject(), "id").equals(r.p("hcat_id")))
                        out.add(obj("id", g.getAsJsonObject().get("id"), "name", g.getAsJsonObject().get("name"), "tms", 0, "hgenre", g,
                                "hcat_id", g.getAsJsonObject().get("id")));
                return ok(out);
            }
            case "paysystem/search": {
                JsonArray out = new JsonArray();
                int n = 0;
                for (JsonElement f : data.getAsJsonArray("payforms")) out.add(obj("id", ++n, "name", f.getAsJsonObject().get("title")));
                return ok(out);
            }
            case "payment/search": return ok(list(u, "subscriptions", x -> obj("id", x.get("id"), "name", packet(x.get("packet_id").getAsLong()).get("name"),
                    "tp", x.get("packet_id"), "status", 1, "start", x.get("start_at"), "finish", x.get("end_at"),
                    "repeated", bool(x, "renew") ? 1 : 0, "amedia", 0)));
            case "payment/create": return ok(paymentCreate(r));
            case "payment/delete": {
                long id = r.pl("tariffs_id", -1);
                JsonObject sub = findOrNull(u.getAsJsonArray("subscriptions"), "packet_id", String.valueOf(id));
                if (sub == null) return ok(obj("id", 1, "msg", "The tariff is not connected"));
                u.getAsJsonArray("subscriptions").remove(sub);
                return ok(obj("id", 0, "msg", ""));
            }
            case "payment/cont": {
                double sum = 0;
                for (JsonElement x : u.getAsJsonArray("subscriptions"))
                    if (bool(x, "renew")) sum += packet(x.getAsJsonObject().get("packet_id").getAsLong()).get("price").getAsDouble();
                return ok(obj("sum", (int) Math.round(sum)));
            }
            case "tariffs/search": return ok(list(data, "packets", p -> {
                JsonArray chans = new JsonArray();
                for (JsonElement c : p.getAsJsonArray("channels")) chans.add(channelJson(channel(c.getAsString())));
                return obj("id", p.get("id"), "name", p.get("name"), "price", p.get("price"), "base", bool(p, "base") ? 1 : 0, "amedia", 0,
                        "channels", chans);
            }));
            case "profile/url": return ok(url(r));
            case "vod/vodgenres": return ok(vodGenres());
            case "vod/vodserials": return ok(serials(r));
            default: return ok(vodVideos(r));
        }
    }

    private static JsonObject message(int code, String res, String message, String data) {
        return obj("err_code", code, "res", res, "message", message, "data", data);
    }

    private static JsonObject login(Req r) {
        JsonObject u = userByPhone(r.p("phone") == null ? "" : r.p("phone").replaceAll("[^0-9]+", ""));
        if (u == null || !str(u, "password").equals(r.p("password"))) return message(1, "error", "Wrong phone or password", null);
        return message(0, "ok", "", str(token(u, null), "access_token"));
    }

    /** A new password is made for the phone and "sent": printed to the log, as the sign-in codes are. */
    private static JsonObject reset(Req r) {
        String phone = phone(r);
        JsonObject u = userByPhone(phone);
        if (u == null) return message(1, "error", "No user with this phone number", null);
        u.addProperty("password", String.valueOf(newCode(phone, "new password")));
        String id = String.valueOf(smsIds.size() + 1);
        smsIds.put(id, phone);
        return message(0, "ok", "The new password has been sent", id);
    }

    private static JsonObject accessInfo(Req r) {
        String token = r.query.get("access_token");
        boolean ok = U != null;
        return obj("access", ok, "res", ok ? "ok" : "no_access", "geo", "", "token", ok ? token : null, "proxy", B,
                "ip", r.remote, "mbr_id", 0);
    }

    private static JsonObject image(String url, int w, int h) {
        return obj("name", url.substring(url.lastIndexOf('/') + 1), "size", 0, "ext", "png", "storage", "icon", "h", h, "w", w,
                "url", url, "v", 1, "file", null);
    }

    private static JsonObject channelJson(JsonObject c) {
        String icon = B + "api/icon/channel/" + str(c, "id");
        return obj("id", c.get("id"), "name", c.get("name"), "priorety", c.get("num"), "age", c.get("age"),
                "img", image(icon + ".png", 64, 64), "logo", image(icon + "-w.png", 128, 64), "bigimg", image(icon + "-bg.png", 640, 360),
                "ascpectRatio", 177);
    }

    private static JsonArray channels(boolean onlyAvailable) {
        JsonArray out = new JsonArray();
        for (JsonObject c : sortedChannels())
            if (c.get("age").getAsInt() <= maxAge() && (!onlyAvailable || access("channels", c.get("id").getAsLong()))) out.add(channelJson(c));
        return out;
    }

    private static JsonArray catalog() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject cat = e.getAsJsonObject();
            if (cat.get("age").getAsInt() > maxAge()) continue;
            JsonArray chans = new JsonArray();
            for (JsonElement c : channels(false))
                if (channel(str(c.getAsJsonObject(), "id")).get("category").getAsLong() == cat.get("id").getAsLong()) chans.add(c);
            String icon = B + "api/icon/cat/" + cat.get("id");
            out.add(obj("id", cat.get("id"), "name", cat.get("name"), "priorety", cat.get("id"), "logo", image(icon + "-w.png", 64, 64),
                    "dune", image(icon + ".png", 64, 64), "channels", chans));
        }
        return out;
    }

    private static JsonObject guideItem(JsonObject c, long[] a) {
        int pi = (int) a[0];
        JsonObject p = program(pi);
        return obj("id", String.valueOf(c.get("id").getAsLong() * 1_000_000_000L + a[1] / 60), "channels_id", c.get("id"), "product_id", pi + 1,
                "name", p.get("name"), "start", at(a[1]).format(TIME), "stop", at(a[1] + a[2]).format(TIME), "tm", a[1], "etm", a[1] + a[2],
                "s", 0, "e", 0, "desc", str(p, "name") + ": " + str(p, "genre"), "descshort", p.get("genre"), "age", p.get("age"),
                "year", p.get("year"), "kinopoisk", 0, "imdb", 0, "subtitle", bool(p, "series") ? "Episode " + (a[3] + 1) : "",
                "descsubtitle", "", "img", image(B + "api/icon/program/" + (pi + 1) + ".png", 320, 180));
    }

    /** The guide of a channel for a date, or the airings of a product (programme) today. */
    private static JsonArray guide(Req r) {
        JsonArray out = new JsonArray();
        if (r.p("channels_id") != null) {
            JsonObject c = channel(r.p("channels_id"));
            LocalDate d = r.p("date") == null || r.p("date").isEmpty() ? today() : LocalDate.parse(r.p("date").substring(0, 10));
            for (long[] a : airings(c, d)) out.add(guideItem(c, a));
        } else {
            long product = r.pl("product_id", 0);
            for (JsonObject c : sortedChannels())
                if (c.get("age").getAsInt() <= maxAge()) for (long[] a : airings(c, today())) if (a[0] + 1 == product) out.add(guideItem(c, a));
        }
        return out;
    }

    /** Programme categories: the genres of the programmes. */
    private static JsonArray hcat() {
        JsonArray out = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("programs"))
            for (JsonElement g : named(p.getAsJsonObject().get("genre"))) if (!out.contains(g)) out.add(g);
        return out;
    }

    private static JsonArray products(Req r) {
        String genre = r.p("vcat_id") != null ? r.p("vcat_id") : r.p("hgenre");
        List<JsonObject> all = new ArrayList<>();
        JsonArray ps = data.getAsJsonArray("programs");
        for (int i = 0; i < ps.size(); i++) {
            JsonObject p = ps.get(i).getAsJsonObject();
            if (p.get("age").getAsInt() > maxAge()) continue;
            if (r.p("id") != null && !r.p("id").equals(String.valueOf(i + 1))) continue;
            if (r.p("search") != null && !str(p, "name").toLowerCase().contains(r.p("search").toLowerCase())) continue;
            if (genre != null && !str(named(p.get("genre")).get(0).getAsJsonObject(), "id").equals(genre)) continue;
            String img = B + "api/icon/program/" + (i + 1);
            JsonArray imgs = new JsonArray();
            imgs.add(image(img + "-c.png", 640, 360));
            all.add(obj("id", i + 1, "name", p.get("name"), "age", p.get("age"), "year", p.get("year"), "desc", str(p, "name") + ": " + str(p, "genre"),
                    "descshort", p.get("genre"), "img", image(img + ".png", 320, 180), "images", imgs, "imdb", 0, "kinopoisk", 0,
                    "tms", 0, "country", null, "production", null, "persons", new JsonArray()));
        }
        JsonArray out = new JsonArray();
        all.forEach(out::add);
        return out;
    }

    /** Subscribes from the balance; a Msg with id above 0 carries the text to show. */
    private static JsonObject paymentCreate(Req r) {
        try {
            chargeAndSubscribe(List.of(r.pl("tariffs_id", -1)));
            return obj("id", 0, "msg", "");
        } catch (ApiError e) {
            if (e.status == 404) throw e;
            return obj("id", 1, "msg", e.getMessage());
        }
    }

    /** The stream of a channel, live for position 0, else from the unix time position. */
    private static JsonObject url(Req r) {
        JsonObject c = channel(r.p("channels_id"));
        long id = c.get("id").getAsLong(), ts = r.pl("position", 0), now = Instant.now().getEpochSecond();
        if (!access("channels", id) || c.get("age").getAsInt() > maxAge()) throw new ApiError(403, "The channel is not in your tariffs", "no_access");
        if (ts > 0 && (ts > now || ts < now - c.get("archived_days").getAsLong() * 24 * 3600))
            throw new ApiError(400, "The recording is not available in the archive", "archive");
        String url = B + "hls/live/" + id + ".m3u8" + (ts > 0 ? "?ts=" + ts : "");
        String sep = ts > 0 ? "&" : "?";
        return obj("hls", url, "local", url + sep + "q=local", "compress", url + sep + "q=low");
    }

    private static JsonArray vodGenres() {
        JsonArray out = new JsonArray();
        for (JsonElement v : data.getAsJsonArray("videos"))
            for (JsonElement g : named(v.getAsJsonObject().get("genres"))) if (!out.contains(g)) out.add(g);
        return out;
    }

    private static JsonArray serials(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (!v.has("seasons") || v.get("age").getAsInt() > maxAge()) continue;
            if (r.p("vodGenres_id") != null && !named(v.get("genres")).toString().contains("\"id\":" + r.p("vodGenres_id") + ",")) continue;
            JsonArray seasons = new JsonArray();
            for (JsonElement s : v.getAsJsonArray("seasons")) {
                int n = s.getAsJsonObject().get("n").getAsInt();
                seasons.add(obj("id", v.get("id").getAsLong() * 1000 + n * 100, "name", "Season " + n, "description", str(v, "name") + ", season " + n,
                        "vodSerials_id", v.get("id")));
            }
            out.add(obj("id", v.get("id"), "name", v.get("name"), "description", v.get("description"), "age", v.get("age"), "year", v.get("year"),
                    "img16x9", image(B + "api/icon/video/" + v.get("id") + "-c.png", 640, 360), "seasons", seasons));
        }
        return out;
    }

    /** Episodes of a season (vodSeason_id) or of a serial (vodSerials_id), in order; the url only when the user has access. */
    private static JsonArray vodVideos(Req r) {
        long season = r.pl("vodSeason_id", 0), serial = season > 0 ? season / 1000 : r.pl("vodSerials_id", 0);
        JsonObject v = video(serial);
        boolean open = access("videos", serial) && v.get("age").getAsInt() <= maxAge();
        JsonArray out = new JsonArray();
        for (JsonObject e : episodeList(v)) {
            long sid = serial * 1000 + e.get("season").getAsLong() * 100;
            if (season > 0 && sid != season) continue;
            String url = B + "hls/vod/" + e.get("id") + ".m3u8";
            out.add(obj("id", e.get("id"), "name", e.get("title"), "n", e.get("n"), "dr", e.get("duration"),
                    "img", image(B + "api/icon/episode/" + e.get("id") + ".png", 320, 180), "url", open ? url : null,
                    "stopurl", null, "stopcadr", B + "api/icon/episode/" + e.get("id") + "-c.png", "vodSeason_id", sid));
        }
        return out;
    }
}
