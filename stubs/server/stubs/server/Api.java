/*
 * Part of the stand-in replacement of the 24h TV backend (see StubServer): the API paths, the state
 * kept for the run, and the JSON each answer is built into from the request and data.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.server.StubServer.Answer;
import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Api {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final long DAY = 24 * 3600;
    private static final int CHILD_TYPE = 2, CHILD_AGE = 12;

    private static JsonObject data;
    private static final List<JsonObject> users = new ArrayList<>();
    private static final Map<String, Session> tokens = new HashMap<>();
    private static final Map<String, long[]> otps = new HashMap<>();          // phone -> {code, issued ms}
    private static final Map<String, List<Long>> otpTimes = new HashMap<>();
    private static final Map<String, JsonObject> stats = new LinkedHashMap<>();
    private static final Map<String, JsonObject> offers = new HashMap<>();
    private static final Map<String, JsonObject> transactions = new HashMap<>();
    private static final Set<String> promoUsed = new HashSet<>();
    private static final List<String> metrics = Collections.synchronizedList(new ArrayList<>());
    private static int seq;

    private Api() {
    }

    record Session(JsonObject user, String deviceId) {
    }

    static synchronized void reset(JsonObject loaded) {
        data = loaded;
        List.of(users, promoUsed, metrics).forEach(Collection::clear);
        List.of(tokens, otps, otpTimes, stats, offers, transactions).forEach(Map::clear);
        seq = 1000;
        for (JsonElement e : data.getAsJsonArray("users")) users.add(newUser(e.getAsJsonObject().deepCopy()));
    }

    private static JsonObject newUser(JsonObject u) {
        u.add("devices", new JsonArray());
        u.add("favorites", new JsonArray());
        JsonArray subs = new JsonArray();
        for (JsonElement p : u.getAsJsonArray("packets")) subs.add(subscription(p.getAsInt(), "base", 30));
        u.add("subscriptions", subs);
        return u;
    }

    // ---- routing -------------------------------------------------------------------------------

    static Answer answer(Req r) {
        // paths that need no token
        if (r.is("GET", "users/network")) return ok(network(r));
        if (r.is("POST", "otps")) return otp(r);
        if (r.is("POST", "auth/otp")) return signIn(r);
        if (r.is("POST", "auth/device")) return deviceSignIn(r);
        if (r.is("POST", "users")) return createUser(r);
        if (r.is("GET", "app/update")) return ok(appUpdate(r));
        if (r.is("GET", "pay/*")) return payPage(r);

        Session s = session(r);
        JsonObject u = s.user();
        // user, devices, profiles
        if (r.is("GET", "users/self")) return ok(userJson(u));
        if (r.is("PATCH", "users/self")) return ok(patchUser(r, u));
        if (r.is("GET", "users/self/devices")) return ok(list(u, "devices", d -> deviceJson(r, u, d)));
        if (r.is("POST", "users/self/devices")) return addDevice(r, u);
        if (r.is("GET", "users/self/devices/*")) return ok(deviceJson(r, u, device(u, r.arg(0))));
        if (r.is("PATCH", "users/self/devices/*")) return ok(patchDevice(r, u, device(u, r.arg(0))));
        if (r.is("DELETE", "users/self/devices/*")) return ok(deleteDevice(r, u));
        if (r.is("GET", "profiles/types")) return ok(list(data, "profile_types", t -> profileType(r, t)));
        if (r.is("GET", "users/self/profiles")) return ok(list(u, "profiles", p -> profileJson(r, p)));
        if (r.is("POST", "users/self/profiles")) return Answer.json(201, createProfile(r, u));
        if (r.is("PATCH", "users/self/profiles/*")) return ok(renameProfile(r, u));
        if (r.is("DELETE", "users/self/profiles/*")) return ok(deleteProfile(r, u));
        if (r.is("GET", "users/self/messages")) return ok(list(u, "messages", m -> m));
        if (r.is("DELETE", "users/self/messages/*")) return ok(remove(u.getAsJsonArray("messages"), "id", r.arg(0), "Message"));
        // channels and guide
        if (r.is("GET", "channels")) return ok(channels(r, s, false));
        if (r.is("GET", "users/self/channels")) return ok(channels(r, s, true));
        if (r.is("GET", "channels/categories")) return ok(categories(r, s));
        if (r.is("GET", "channels/*")) return ok(channelJson(r, u, channel(r.arg(0))));
        if (r.is("GET", "channels/*/schedule")) return ok(scheduleDay(r, channel(r.arg(0)), r.p("date")));
        if (r.is("GET", "channels/*/stream")) return ok(channelStream(r, s, channel(r.arg(0))));
        if (r.is("GET", "channels/*/quick_sales_packets")) return ok(quickPackets(r, u, "channels", num(r.arg(0))));
        if (r.is("GET", "programs/*")) return ok(programJson(r, u, (int) num(r.arg(0)) - 1));
        if (r.is("GET", "users/self/programs/recommended")) return ok(recommended(r, s));
        if (r.is("PATCH", "users/self/stat/*")) return ok(patchStat(r, u));
        // favourites
        for (String kind : new String[]{"channels", "videos", "programs"}) {
            if (r.is("GET", "users/self/" + kind + "/favorites")) return ok(favorites(r, u, kind));
            if (r.is("POST", "users/self/" + kind + "/favorites")) return Answer.json(201, addFavorite(r, u, kind));
        }
        if (r.is("DELETE", "users/self/favorites/*")) return ok(deleteFavorite(r, u, r.arg(0)));
        // packets and subscriptions
        if (r.is("GET", "packets")) return ok(list(data, "packets", p -> packetJson(r, u, p, true)));
        if (r.is("GET", "packets/*")) return ok(packetJson(r, u, packet(num(r.arg(0))), true));
        if (r.is("GET", "users/self/subscriptions")) return ok(list(u, "subscriptions", x -> subscriptionJson(r, u, x)));
        if (r.is("POST", "users/self/subscriptions")) return Answer.json(201, subscribe(r, u));
        if (r.is("DELETE", "users/self/subscriptions/*")) return ok(unsubscribe(r, u, num(r.arg(0))));
        // VOD
        if (r.is("GET", "videos")) return ok(videos(r, s, v -> videoJson(r, u, v)));
        if (r.is("GET", "videos/*")) return ok(videoJson(r, u, video(num(r.arg(0)))));
        if (r.is("GET", "videos/*/stream")) return ok(vodStream(r, s, video(num(r.arg(0))), r.pl("episode_id", 0)));
        if (r.is("GET", "videos/*/episodes/*/stream")) return ok(vodStream(r, s, video(num(r.arg(0))), num(r.arg(1))));
        if (r.is("GET", "contents")) return ok(videos(r, s, v -> contentJson(r, u, v)));
        if (r.is("GET", "contents/search")) return ok(contentSearch(r, s));
        if (r.is("GET", "contents/*")) return ok(contentJson(r, u, video(num(r.arg(0)))));
        if (r.is("GET", "libraries")) return ok(list(data, "libraries", l -> libraryJson(r, u, l)));
        if (r.is("GET", "users/self/libraries")) return ok(userLibraries(r, u));
        if (r.is("GET", "libraries/*/contents/*/stream")) return ok(vodStream(r, s, video(num(r.arg(1))), r.pl("episode_id", 0)));
        if (r.is("GET", "libraries/*/quick_sales_packets")) return ok(quickPackets(r, u, "videos", -num(r.arg(0))));
        if (r.is("GET", "search")) return ok(search(r, s));
        // home rows
        if (r.is("GET", "rowsets")) return ok(list(data, "rowsets", x -> rowset(r, x, false)));
        if (r.is("GET", "rowsets/*")) return ok(rowset(r, find(data.getAsJsonArray("rowsets"), "id", r.arg(0), "Rowset"), true));
        if (r.is("GET", "rows/*")) return ok(row(r, s, r.arg(0)));
        // promo keys and payments
        if (r.is("POST", "users/self/promokeys/check")) return ok(checkPromo(r, u));
        if (r.is("POST", "users/self/promokeys")) return Answer.json(201, activatePromo(r, u));
        if (r.is("POST", "users/self/purchases_offer")) return Answer.json(201, offer(r, u));
        if (r.is("GET", "users/self/purchases_offer/*")) return ok(own(offers, u, r.arg(0), "Offer"));
        if (r.is("POST", "users/self/purchases_offer/transaction")) return Answer.json(201, transaction(r, u));
        if (r.is("GET", "users/self/transactions/*")) return ok(transactionInfo(u, r.arg(0)));
        if (r.seg.size() == 4 && r.seg.get(0).equals("billing") && r.seg.get(3).equals("restore")) return ok(r.method.equals("POST") ? new JsonArray()
                : obj("result", false, "is_have_subscriptions", false));
        throw new ApiError(404, "No such API path: " + r.method + " " + String.join("/", r.seg), null);
    }

    private static Answer ok(Object body) {
        return Answer.json(200, body);
    }

    private static Session session(Req r) {
        String token = r.query.get("access_token");
        if (token == null || token.isEmpty()) throw new ApiError(401, "Authorization required", "not_authenticated");
        Session s = tokens.get(token);
        if (s == null) throw new ApiError(401, "Invalid or expired access token", "invalid_token");
        return s;
    }

    // ---- network, sign-in ---------------------------------------------------------------------

    private static JsonObject network(Req r) {
        String token = r.query.get("access_token");
        if (token != null && !token.isEmpty() && !tokens.containsKey(token))
            throw new ApiError(401, "Invalid or expired access token", "invalid_token");
        JsonObject n = data.getAsJsonObject("network").deepCopy();
        JsonObject provider = data.getAsJsonObject("provider").deepCopy();
        provider.addProperty("proxy", r.base);
        provider.getAsJsonObject("landing").addProperty("logo", r.base + "api/icon/provider/" + provider.get("id") + ".png");
        n.add("provider", provider);
        n.addProperty("remote", r.remote);
        n.addProperty("agreement", r.base + "pay/agreement");
        n.addProperty("terms", r.base + "pay/terms");
        n.addProperty("privacy", r.base + "pay/privacy");
        return n;
    }

    private static String phone(Req r) {
        String phone = r.p("phone") == null ? "" : r.p("phone").replaceAll("[^0-9]+", "");
        if (phone.length() < 10) throw new ApiError(400, "Phone number is not valid", "phone");
        return phone;
    }

    private static JsonObject userByPhone(String phone) {
        for (JsonObject u : users) if (str(u, "phone").equals(phone)) return u;
        return null;
    }

    private static Answer otp(Req r) {
        String phone = r.p("phone") == null ? "" : r.p("phone").replaceAll("[^0-9]+", "");
        if (userByPhone(phone) == null) throw new ApiError(404, "No user with this phone number", "user_not_found");
        long now = System.currentTimeMillis();
        List<Long> times = otpTimes.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> now - t > 600_000);
        if (times.size() >= 5) throw new ApiError(403, "Too many codes requested, try again in 10 minutes", "otp_limit");
        times.add(now);
        int len = data.get("otp_length").getAsInt();
        long code = (long) Math.pow(10, len - 1) + RANDOM.nextInt((int) (9 * Math.pow(10, len - 1)));
        otps.put(phone, new long[]{code, now});
        StubServer.log("sign-in code for " + phone + ": " + code);
        return Answer.json(201, obj("phone", phone, "length", len, "expires_in", 300));
    }

    static synchronized String lastOtp(String phone) {
        long[] o = otps.get(phone);
        return o == null ? null : String.valueOf(o[0]);
    }

    private static Answer signIn(Req r) {
        String phone = phone(r);
        long[] o = otps.get(phone);
        if (o == null || !String.valueOf(o[0]).equals(r.p("token")))
            throw new ApiError(400, "Wrong code", "invalid_code");
        if (System.currentTimeMillis() - o[1] > 300_000) throw new ApiError(400, "The code has expired", "code_expired");
        otps.remove(phone);
        return ok(token(userByPhone(phone), null));
    }

    private static JsonObject token(JsonObject user, JsonObject device) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Session(user, device == null ? null : str(device, "id")));
        long expires = Instant.now().getEpochSecond() + data.get("token_days").getAsLong() * DAY;
        return obj("access_token", token, "expires", expires, "device", device);
    }

    private static Answer deviceSignIn(Req r) {
        String id = r.p("device_id");
        for (JsonObject u : users)
            for (JsonElement e : u.getAsJsonArray("devices"))
                if (str(e.getAsJsonObject(), "id").equals(id)) {
                    e.getAsJsonObject().addProperty("login_at", iso(Instant.now()));
                    return ok(token(u, deviceJson(r, u, e.getAsJsonObject())));
                }
        throw new ApiError(401, "The device is not registered", "device_not_found");
    }

    private static Answer createUser(Req r) {
        String phone = phone(r);
        if (userByPhone(phone) != null) throw new ApiError(400, "A user with this phone already exists", "user_exists");
        JsonObject u = obj("id", ++seq, "username", "user" + seq, "phone", phone, "email", null, "parental_code", "0000",
                "timezone", ZONE.getId(), "is_guest", false, "balance", 0);
        JsonArray base = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("packets")) if (bool(p, "base")) base.add(p.getAsJsonObject().get("id"));
        u.add("packets", base);
        JsonArray profiles = new JsonArray();
        profiles.add(obj("id", String.valueOf(++seq), "name", "Main", "type", 1));
        u.add("profiles", profiles);
        u.add("messages", new JsonArray());
        users.add(newUser(u));
        return Answer.json(201, userJson(u));
    }

    private static JsonObject userJson(JsonObject u) {
        JsonObject o = obj("id", u.get("id"), "username", u.get("username"), "phone", u.get("phone"), "email", u.get("email"),
                "is_guest", u.get("is_guest"), "parental_code", u.get("parental_code"), "timezone", u.get("timezone"),
                "timezone_utcoffset", ZoneId.of(str(u, "timezone")).getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
        o.add("provider", data.get("provider"));
        JsonArray accounts = new JsonArray();
        accounts.add(obj("id", u.get("id").getAsLong() * 10, "amount", u.get("balance"), "currency", "RUB"));
        o.add("accounts", accounts);
        JsonArray sources = new JsonArray();
        sources.add(obj("amount", u.get("balance"), "name", "balance"));
        o.add("sources", sources);
        return o;
    }

    private static JsonObject patchUser(Req r, JsonObject u) {
        String code = r.p("parental_code");
        if (code != null && !code.matches("[0-9]{4}")) throw new ApiError(400, "The parental code must be 4 digits", "parental_code");
        for (String k : new String[]{"parental_code", "email", "timezone"}) if (r.p(k) != null) u.addProperty(k, r.p(k));
        return userJson(u);
    }

    private static JsonObject appUpdate(Req r) {
        JsonObject a = data.getAsJsonObject("app").deepCopy();
        a.addProperty("url", r.base + "app/android-tv-" + str(a, "version_name") + ".apk");
        a.addProperty("is_new", r.pl("version", 0) < a.get("version").getAsLong());
        return a;
    }

    private static Answer payPage(Req r) {
        JsonObject t = transactions.get(r.arg(0));
        String text = t == null ? "24h TV stub: " + r.arg(0) : "24h TV stub payment " + r.arg(0) + ": " + str(t, "status")
                + ". This stand-in server takes no money.";
        return new Answer(200, "text/plain; charset=utf-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // ---- devices -----------------------------------------------------------------------------

    private static JsonObject device(JsonObject u, String id) {
        return find(u.getAsJsonArray("devices"), "id", id, "Device");
    }

    private static JsonObject deviceJson(Req r, JsonObject u, JsonObject d) {
        JsonObject o = d.deepCopy();
        String pid = d.has("profile_id") && !d.get("profile_id").isJsonNull() ? str(d, "profile_id") : null;
        JsonObject p = pid == null ? null : findOrNull(u.getAsJsonArray("profiles"), "id", pid);
        o.add("profile", p == null ? JsonNull.INSTANCE : profileJson(r, p));
        return o;
    }

    private static Answer addDevice(Req r, JsonObject u) {
        JsonArray devices = u.getAsJsonArray("devices");
        String serial = r.p("serial");
        if (serial == null || serial.isEmpty()) throw new ApiError(400, "serial is required", "serial");
        for (JsonElement e : devices) if (serial.equals(str(e.getAsJsonObject(), "serial"))) return ok(deviceJson(r, u, e.getAsJsonObject()));
        int limit = data.get("device_limit").getAsInt();
        if (devices.size() >= limit)
            throw new ApiError(400, "Device limit reached: " + limit + " devices are registered. Remove one to add this device.",
                    obj("code", "device_limit", "limit", limit, "count", devices.size()));
        JsonObject d = obj("id", UUID.randomUUID().toString(), "created_at", iso(Instant.now()), "login_at", null,
                "profile_id", null, "settings", null, "notification", null, "interfaces", null);
        applyDevice(r, d);
        devices.add(d);
        return Answer.json(201, deviceJson(r, u, d));
    }

    private static JsonObject patchDevice(Req r, JsonObject u, JsonObject d) {
        String pid = r.p("profile_id");
        if (pid != null && !pid.isEmpty()) find(u.getAsJsonArray("profiles"), "id", pid, "Profile");
        applyDevice(r, d);
        return deviceJson(r, u, d);
    }

    private static void applyDevice(Req r, JsonObject d) {
        for (String k : new String[]{"name", "device_type", "application_type", "serial", "vendor", "model", "version",
                "os_name", "os_version", "profile_id"})
            if (r.form.containsKey(k)) d.addProperty(k, r.form.get(k) == null || r.form.get(k).isEmpty() ? null : r.form.get(k));
        for (String k : new String[]{"settings", "interfaces", "notification"}) {
            if (!r.form.containsKey(k)) continue;
            String v = r.form.get(k);
            try {
                d.add(k, v == null || v.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(v));
            } catch (RuntimeException e) {
                throw new ApiError(400, k + " is not valid JSON", k);
            }
        }
    }

    private static JsonObject deleteDevice(Req r, JsonObject u) {
        JsonObject d = device(u, r.arg(0));
        remove(u.getAsJsonArray("devices"), "id", r.arg(0), "Device");
        tokens.values().removeIf(x -> str(d, "id").equals(x.deviceId()));
        return deviceJson(r, u, d);
    }

    // ---- profiles ----------------------------------------------------------------------------

    private static JsonObject profileType(Req r, JsonObject t) {
        JsonObject o = t.deepCopy();
        o.addProperty("icon", r.base + "api/icon/profile/type-" + t.get("id") + ".png");
        return o;
    }

    private static JsonObject profileJson(Req r, JsonObject p) {
        JsonObject type = find(data.getAsJsonArray("profile_types"), "id", str(p, "type"), "Profile type");
        return obj("id", p.get("id"), "name", p.get("name"), "icon", r.base + "api/icon/profile/" + str(p, "id") + ".png",
                "profile", profileType(r, type));
    }

    private static JsonObject createProfile(Req r, JsonObject u) {
        String type = r.p("profile_type_id") != null ? r.p("profile_type_id") : r.p("type") != null ? r.p("type") : r.p("profile_id");
        if (type == null) throw new ApiError(400, "profile_type_id is required", "profile_type_id");
        JsonObject t = find(data.getAsJsonArray("profile_types"), "id", type, "Profile type");
        JsonArray profiles = u.getAsJsonArray("profiles");
        if (profiles.size() >= 5) throw new ApiError(400, "A user can have at most 5 profiles", "profile_limit");
        String name = r.p("name") != null ? r.p("name") : str(t, "name") + " " + (profiles.size() + 1);
        JsonObject p = obj("id", String.valueOf(++seq), "name", name, "type", t.get("id").getAsInt());
        profiles.add(p);
        return profileJson(r, p);
    }

    private static JsonObject renameProfile(Req r, JsonObject u) {
        JsonObject p = find(u.getAsJsonArray("profiles"), "id", r.arg(0), "Profile");
        String name = r.p("name");
        if (name == null || name.isBlank()) throw new ApiError(400, "The profile name must not be empty", "name");
        p.addProperty("name", name.trim());
        return profileJson(r, p);
    }

    private static JsonObject deleteProfile(Req r, JsonObject u) {
        JsonArray profiles = u.getAsJsonArray("profiles");
        if (profiles.size() == 1) throw new ApiError(400, "The last profile cannot be deleted", "last_profile");
        JsonObject p = remove(profiles, "id", r.arg(0), "Profile");
        for (JsonElement d : u.getAsJsonArray("devices"))
            if (r.arg(0).equals(str(d.getAsJsonObject(), "profile_id"))) d.getAsJsonObject().add("profile_id", JsonNull.INSTANCE);
        return profileJson(r, p);
    }

    /** Age limit of the device's profile: a child profile sees nothing above 12+. */
    private static int maxAge(Session s) {
        if (s.deviceId() == null) return 100;
        JsonObject d = findOrNull(s.user().getAsJsonArray("devices"), "id", s.deviceId());
        if (d == null || !d.has("profile_id") || d.get("profile_id").isJsonNull()) return 100;
        JsonObject p = findOrNull(s.user().getAsJsonArray("profiles"), "id", str(d, "profile_id"));
        return p != null && p.get("type").getAsInt() == CHILD_TYPE ? CHILD_AGE : 100;
    }

    // ---- channels, guide, streams --------------------------------------------------------------

    private static JsonObject channel(String id) {
        return find(data.getAsJsonArray("channels"), "id", id, "Channel");
    }

    private static boolean subscribed(JsonObject u, long packetId) {
        for (JsonElement e : u.getAsJsonArray("subscriptions"))
            if (e.getAsJsonObject().get("packet_id").getAsLong() == packetId) return true;
        return false;
    }

    /** Whether one of the user's subscribed packets holds the item ("channels" or "videos"). */
    private static boolean access(JsonObject u, String kind, long id) {
        for (JsonElement p : data.getAsJsonArray("packets"))
            if (subscribed(u, p.getAsJsonObject().get("id").getAsLong()) && has(p.getAsJsonObject().getAsJsonArray(kind), id)) return true;
        return false;
    }

    private static JsonObject channelJson(Req r, JsonObject u, JsonObject c) {
        String id = str(c, "id"), icon = r.base + "api/icon/channel/" + id;
        JsonArray images = new JsonArray();
        images.add(obj("itype", "blackback", "src", icon + "-b.png"));
        images.add(obj("itype", "whiteback", "src", icon + "-w.png"));
        JsonArray packets = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("packets"))
            if (has(p.getAsJsonObject().getAsJsonArray("channels"), c.get("id").getAsLong())) packets.add(p.getAsJsonObject().get("id"));
        return obj("id", c.get("id"), "num", c.get("num"), "name", c.get("name"), "age", c.get("age"), "ar", "16:9",
                "archived_days", c.get("archived_days"), "hd", c.get("hd"), "icon", icon + ".png", "images", images,
                "cover", obj("bg", icon + "-bg.png", "color_bg", "#1E2A3A", "dark_bg", icon + "-b.png", "light_bg", icon + "-w.png"),
                "favorite", favoriteOf(u, "channels", c.get("id").getAsLong()), "screen_url", r.base + "api/icon/screen/" + id + ".png",
                "category_id", c.get("category"), "packets", packets, "is_available", access(u, "channels", c.get("id").getAsLong()));
    }

    private static JsonArray channels(Req r, Session s, boolean onlyAvailable) {
        JsonArray out = new JsonArray();
        for (JsonObject c : sortedChannels(r)) {
            if (c.get("age").getAsInt() > maxAge(s)) continue;
            if (onlyAvailable && !access(s.user(), "channels", c.get("id").getAsLong())) continue;
            out.add(channelJson(r, s.user(), c));
        }
        return out;
    }

    private static List<JsonObject> sortedChannels(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("channels")) list.add(e.getAsJsonObject());
        String key = "num".equals(r.p("channels_order")) ? "num" : "id";
        list.sort((a, b) -> Long.compare(a.get(key).getAsLong(), b.get(key).getAsLong()));
        return list;
    }

    private static JsonArray categories(Req r, Session s) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject cat = e.getAsJsonObject();
            if (cat.get("age").getAsInt() > maxAge(s)) continue;
            JsonArray chans = new JsonArray();
            for (JsonObject c : sortedChannels(r))
                if (c.get("category").getAsLong() == cat.get("id").getAsLong() && c.get("age").getAsInt() <= maxAge(s))
                    chans.add(channelJson(r, s.user(), c));
            out.add(obj("id", cat.get("id"), "name", cat.get("name"), "age", cat.get("age"),
                    "icon", r.base + "api/icon/cat/" + cat.get("id") + "-w.png", "channels", chans));
        }
        return out;
    }

    private static JsonArray scheduleDay(Req r, JsonObject c, String date) {
        LocalDate day;
        try {
            day = date == null || date.isEmpty() ? LocalDate.now(ZONE) : LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "date must be YYYY-MM-DD", "date");
        }
        JsonArray out = new JsonArray();
        LocalDate today = LocalDate.now(ZONE);
        if (day.isBefore(today.minusDays(c.get("archived_days").getAsInt())) || day.isAfter(today.plusDays(1))) return out;
        JsonArray progs = c.getAsJsonArray("programs");
        long t = day.atStartOfDay(ZONE).toEpochSecond(), end = day.plusDays(1).atStartOfDay(ZONE).toEpochSecond();
        int rot = (int) (day.toEpochDay() % progs.size());
        for (int n = 0; t < end; n++) {
            int pi = progs.get((rot + n) % progs.size()).getAsInt();
            long dur = Math.min(program(pi).get("minutes").getAsLong() * 60, end - t);
            out.add(scheduleItem(r, c, pi, t, dur, n, day));
            t += dur;
        }
        return out;
    }

    private static JsonObject scheduleItem(Req r, JsonObject c, int pi, long start, long dur, int n, LocalDate day) {
        long id = c.get("id").getAsLong() * 1_000_000_000L + start / 60;
        JsonObject p = program(pi);
        JsonObject episode = bool(p, "series") ? obj("id", id, "name", "Episode " + (day.getDayOfYear() + n),
                "description", str(p, "name") + ", episode " + (day.getDayOfYear() + n)) : null;
        ZonedDateTime at = Instant.ofEpochSecond(start).atZone(ZONE);
        long now = Instant.now().getEpochSecond();
        return obj("id", id, "channel_id", c.get("id"), "channel", obj("id", c.get("id"), "name", c.get("name"), "num", c.get("num")),
                "program", programJson(r, null, pi), "episode", episode, "timestamp", start, "duration", dur,
                "date", day.toString(), "time", at.format(DateTimeFormatter.ofPattern("HH:mm")),
                "img", r.base + "api/icon/program/" + (pi + 1) + ".png",
                "is_available", start + dur <= now && start >= now - c.get("archived_days").getAsLong() * DAY);
    }

    private static JsonObject program(int pi) {
        JsonArray ps = data.getAsJsonArray("programs");
        if (pi < 0 || pi >= ps.size()) throw new ApiError(404, "Program not found", String.valueOf(pi + 1));
        return ps.get(pi).getAsJsonObject();
    }

    private static JsonObject programJson(Req r, JsonObject u, int pi) {
        JsonObject p = program(pi);
        String img = r.base + "api/icon/program/" + (pi + 1);
        return obj("id", pi + 1, "name", p.get("name"), "description", str(p, "name") + ": " + str(p, "genre") + ", " + p.get("year"),
                "age", p.get("age"), "year", p.get("year"), "genres", named(p.get("genre")), "countries", new JsonArray(),
                "img", img + ".png", "cover", img + "-c.png", "images", images(img),
                "favorite", u == null ? null : favoriteOf(u, "programs", pi + 1), "rating_imdb", 0, "rating_kinopoisk", 0);
    }

    private static JsonArray recommended(Req r, Session s) {
        JsonArray out = new JsonArray();
        long now = Instant.now().getEpochSecond();
        for (JsonElement c : channels(r, s, true))
            for (JsonElement e : scheduleDay(r, channel(str(c.getAsJsonObject(), "id")), null)) {
                JsonObject it = e.getAsJsonObject();
                long st = it.get("timestamp").getAsLong();
                if (st <= now && now < st + it.get("duration").getAsLong()) out.add(it.get("program"));
            }
        return out;
    }

    private static JsonObject channelStream(Req r, Session s, JsonObject c) {
        long id = c.get("id").getAsLong(), ts = r.pl("ts", 0), now = Instant.now().getEpochSecond();
        if (!access(s.user(), "channels", id))
            throw new ApiError(403, "The channel \"" + str(c, "name") + "\" is not in your packets. Subscribe to watch it.", "no_access");
        if (c.get("age").getAsInt() > maxAge(s)) throw new ApiError(403, "The channel is not available in a child profile", "age");
        if (ts > 0 && (ts > now || ts < now - c.get("archived_days").getAsLong() * DAY))
            throw new ApiError(400, "The recording is not available in the archive", "archive");
        String type = r.p("type") == null ? "hls" : r.p("type");
        String url = r.base + "hls/live/" + id + ".m3u8" + (ts > 0 ? "?ts=" + ts : "");
        JsonObject stat = newStat(s, "channels", id, ts);
        return obj("hls", url, "local", url + (ts > 0 ? "&" : "?") + "q=local", "local_low", url + (ts > 0 ? "&" : "?") + "q=low",
                "type", type, "img", r.base + "api/icon/screen/" + id + ".png", "stat", obj("id", stat.get("id")),
                "history", Boolean.parseBoolean(r.p("history")));
    }

    private static JsonObject newStat(Session s, String kind, long id, long ts) {
        JsonObject st = obj("id", "s" + (++seq), "user_id", s.user().get("id"), "device_id", s.deviceId(), "kind", kind,
                "item_id", id, "ts", ts, "duration", 0, "started_at", iso(Instant.now()));
        stats.put(str(st, "id"), st);
        return st;
    }

    private static JsonObject patchStat(Req r, JsonObject u) {
        JsonObject st = stats.get(r.arg(0));
        if (st == null || st.get("user_id").getAsLong() != u.get("id").getAsLong()) throw new ApiError(404, "Stat not found", r.arg(0));
        long d = r.pl("duration", -1);
        if (d < 0) throw new ApiError(400, "duration is required", "duration");
        st.addProperty("duration", st.get("duration").getAsLong() + d);
        return obj("id", st.get("id"), "duration", st.get("duration"));
    }

    // ---- favourites --------------------------------------------------------------------------

    private static JsonObject favoriteOf(JsonObject u, String kind, long id) {
        for (JsonElement e : u.getAsJsonArray("favorites")) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "kind").equals(kind) && f.get("item_id").getAsLong() == id) return obj("id", f.get("id"), "created_at", f.get("created_at"));
        }
        return null;
    }

    private static JsonElement item(Req r, JsonObject u, String kind, long id) {
        switch (kind) {
            case "channels": return channelJson(r, u, channel(String.valueOf(id)));
            case "videos": return videoJson(r, u, video(id));
            default: return programJson(r, u, (int) id - 1);
        }
    }

    private static JsonArray favorites(Req r, JsonObject u, String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("favorites"))
            if (str(e.getAsJsonObject(), "kind").equals(kind)) out.add(item(r, u, kind, e.getAsJsonObject().get("item_id").getAsLong()));
        return out;
    }

    private static JsonElement addFavorite(Req r, JsonObject u, String kind) {
        String key = kind.substring(0, kind.length() - 1) + "_id";
        long id = r.pl(key, r.pl("id", -1));
        item(r, u, kind, id); // 404 for an unknown item
        if (favoriteOf(u, kind, id) == null)
            u.getAsJsonArray("favorites").add(obj("id", "f" + (++seq), "kind", kind, "item_id", id, "created_at", iso(Instant.now())));
        return item(r, u, kind, id);
    }

    private static JsonElement deleteFavorite(Req r, JsonObject u, String favId) {
        JsonObject f = remove(u.getAsJsonArray("favorites"), "id", favId, "Favourite");
        return item(r, u, str(f, "kind"), f.get("item_id").getAsLong());
    }

    // ---- packets, subscriptions ----------------------------------------------------------------

    private static JsonObject packet(long id) {
        return find(data.getAsJsonArray("packets"), "id", String.valueOf(id), "Packet");
    }

    private static JsonObject packetJson(Req r, JsonObject u, JsonObject p, boolean deep) {
        JsonObject o = obj("id", p.get("id"), "name", p.get("name"), "description", p.get("description"),
                "agreement", r.base + "pay/agreement", "price", p.get("price"), "period", p.get("period"), "base", p.get("base"),
                "is_subscribed", subscribed(u, p.get("id").getAsLong()));
        if (!deep) return o;
        JsonArray chans = new JsonArray(), vids = new JsonArray(), avail = new JsonArray();
        for (JsonElement c : p.getAsJsonArray("channels")) chans.add(channelJson(r, u, channel(c.getAsString())));
        for (JsonElement v : p.getAsJsonArray("videos")) {
            JsonObject vj = video(v.getAsLong());
            vids.add(obj("id", vj.get("id"), "title", vj.get("name"), "img", r.base + "api/icon/video/" + vj.get("id") + ".png"));
        }
        for (JsonElement a : p.getAsJsonArray("available")) avail.add(packetJson(r, u, packet(a.getAsLong()), false));
        o.add("channels", chans);
        o.add("videos", vids);
        o.add("available", avail);
        return o;
    }

    private static JsonObject subscription(long packetId, String type, int days) {
        return obj("id", ++seq, "packet_id", packetId, "type", type, "renew", !type.equals("promo"),
                "start_at", iso(Instant.now()), "end_at", iso(Instant.now().plusSeconds(days * DAY)));
    }

    private static JsonObject subscriptionJson(Req r, JsonObject u, JsonObject x) {
        JsonObject o = x.deepCopy();
        o.add("packet", packetJson(r, u, packet(x.get("packet_id").getAsLong()), true));
        o.addProperty("is_paused", false);
        o.addProperty("allow_delete_paused", false);
        o.addProperty("message", (String) null);
        return o;
    }

    private static JsonArray subscribe(Req r, JsonObject u) {
        List<Long> ids = new ArrayList<>();
        if (r.json != null && r.json.isJsonArray()) {
            for (JsonElement e : r.json.getAsJsonArray())
                ids.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsLong() : e.getAsLong());
        } else ids.add(r.pl("packet_id", r.pl("id", -1)));
        double total = 0;
        for (long id : ids) {
            JsonObject p = packet(id);
            if (subscribed(u, id)) throw new ApiError(400, "You are already subscribed to \"" + str(p, "name") + "\"", "subscribed");
            total += p.get("price").getAsDouble();
        }
        double balance = u.get("balance").getAsDouble();
        if (total > balance)
            throw new ApiError(402, String.format(Locale.US, "Not enough money on the account: %.2f needed, %.2f available", total, balance),
                    obj("code", "payment_required", "amount", total - balance));
        u.addProperty("balance", balance - total);
        JsonArray out = new JsonArray();
        for (long id : ids) {
            JsonObject sub = subscription(id, packet(id).get("price").getAsDouble() > 0 ? "paid" : "free", 30);
            u.getAsJsonArray("subscriptions").add(sub);
            out.add(subscriptionJson(r, u, sub));
        }
        return out;
    }

    private static JsonObject unsubscribe(Req r, JsonObject u, long packetId) {
        JsonObject sub = remove(u.getAsJsonArray("subscriptions"), "packet_id", String.valueOf(packetId), "Subscription");
        return subscriptionJson(r, u, sub);
    }

    /** Packets holding the item that the user has not subscribed to; libraries are passed as -id. */
    private static JsonArray quickPackets(Req r, JsonObject u, String kind, long id) {
        if (id < 0) find(data.getAsJsonArray("libraries"), "id", String.valueOf(-id), "Library");
        else if (kind.equals("channels")) channel(String.valueOf(id));
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("packets")) {
            JsonObject p = e.getAsJsonObject();
            boolean holds = id < 0 ? p.getAsJsonArray("videos").size() > 0 : has(p.getAsJsonArray(kind), id);
            if (!holds || subscribed(u, p.get("id").getAsLong())) continue;
            JsonArray ps = new JsonArray();
            ps.add(packetJson(r, u, p, false));
            out.add(obj("id", p.get("id"), "total_price", p.get("price"), "packets", ps));
        }
        return out;
    }

    // ---- VOD -----------------------------------------------------------------------------------

    private static JsonObject video(long id) {
        return find(data.getAsJsonArray("videos"), "id", String.valueOf(id), "Video");
    }

    private static JsonArray videos(Req r, Session s, java.util.function.Function<JsonObject, JsonElement> fn) {
        JsonArray out = new JsonArray();
        String genre = r.p("genre");
        long offset = r.pl("offset", 0), limit = r.pl("limit", 100), n = 0;
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("age").getAsInt() > maxAge(s)) continue;
            if (genre != null && !v.getAsJsonArray("genres").toString().toLowerCase().contains(genre.toLowerCase())) continue;
            if (n++ >= offset && out.size() < limit) out.add(fn.apply(v));
        }
        return out;
    }

    private static JsonObject history(JsonObject u, long videoId, long episodeId) {
        long seconds = 0;
        for (JsonObject st : stats.values())
            if (st.get("user_id").getAsLong() == u.get("id").getAsLong() && str(st, "kind").equals("videos")
                    && st.get("item_id").getAsLong() == (episodeId > 0 ? episodeId : videoId))
                seconds = Math.max(seconds, st.get("duration").getAsLong());
        return seconds == 0 ? null : obj("seconds", seconds);
    }

    private static JsonArray seasons(Req r, JsonObject u, JsonObject v, JsonArray flat) {
        JsonArray out = new JsonArray();
        if (!v.has("seasons")) return out;
        for (JsonElement se : v.getAsJsonArray("seasons")) {
            int sn = se.getAsJsonObject().get("n").getAsInt(), n = 0;
            JsonArray eps = new JsonArray();
            for (JsonElement ee : se.getAsJsonObject().getAsJsonArray("episodes")) {
                long id = v.get("id").getAsLong() * 1000 + sn * 100 + (++n);
                JsonObject ep = obj("id", id, "title", ee.getAsJsonObject().get("title"), "name", ee.getAsJsonObject().get("title"),
                        "duration", ee.getAsJsonObject().get("duration"), "season", sn, "n", n,
                        "img", r.base + "api/icon/episode/" + id + ".png", "history", history(u, v.get("id").getAsLong(), id));
                eps.add(ep);
                flat.add(ep);
            }
            out.add(obj("id", v.get("id").getAsLong() * 1000 + sn * 100, "n", sn, "episodes", eps));
        }
        return out;
    }

    private static JsonObject videoJson(Req r, JsonObject u, JsonObject v) {
        long id = v.get("id").getAsLong();
        String img = r.base + "api/icon/video/" + id;
        JsonArray episodes = new JsonArray();
        JsonArray seasons = seasons(r, u, v, episodes);
        long duration = v.has("duration") ? v.get("duration").getAsLong() : 0;
        for (JsonElement e : episodes) duration += e.getAsJsonObject().get("duration").getAsLong();
        JsonObject hist = history(u, id, 0);
        return obj("id", id, "name", v.get("name"), "description", v.get("description"), "short_description", v.get("short"),
                "year", v.get("year"), "age", v.get("age"), "duration", duration, "genres", named(v.get("genres")),
                "countries", named(v.get("countries")), "rating_imdb", v.get("imdb"), "rating_kinopoisk", v.get("kp"),
                "img", img + ".png", "images", images(img), "favorite", favoriteOf(u, "videos", id), "packet_id", v.get("packet"),
                "is_available", access(u, "videos", id), "is_series", seasons.size() > 0, "seasons", seasons,
                "episodes", episodes, "history", hist, "is_history", hist != null);
    }

    private static JsonObject contentJson(Req r, JsonObject u, JsonObject v) {
        long id = v.get("id").getAsLong();
        boolean series = v.has("seasons");
        return obj("id", id, "title", v.get("name"), "original", v.get("name"), "description", v.get("description"),
                "short", v.get("short"), "content_type", series ? "series" : "movie", "year", v.get("year"), "age", v.get("age"),
                "images", images(r.base + "api/icon/video/" + id), "genres", named(v.get("genres")), "countries", named(v.get("countries")),
                "favorite", favoriteOf(u, "videos", id), "rating_imdb", v.get("imdb"), "rating_kinopoisk", v.get("kp"),
                "library_id", 1, "is_available", access(u, "videos", id), "history", history(u, id, 0));
    }

    private static JsonObject vodStream(Req r, Session s, JsonObject v, long episodeId) {
        long id = v.get("id").getAsLong();
        if (!access(s.user(), "videos", id))
            throw new ApiError(403, "\"" + str(v, "name") + "\" is not in your packets. Subscribe to watch it.", "no_access");
        if (v.get("age").getAsInt() > maxAge(s)) throw new ApiError(403, "The film is not available in a child profile", "age");
        JsonArray flat = new JsonArray();
        seasons(r, s.user(), v, flat);
        if (flat.size() > 0 && episodeId == 0) episodeId = flat.get(0).getAsJsonObject().get("id").getAsLong();
        if (episodeId > 0 && findOrNull(flat, "id", String.valueOf(episodeId)) == null)
            throw new ApiError(404, "Episode not found", String.valueOf(episodeId));
        JsonObject stat = newStat(s, "videos", episodeId > 0 ? episodeId : id, r.pl("ts", 0));
        JsonObject hist = history(s.user(), id, episodeId);
        return obj("hls", r.base + "hls/vod/" + (episodeId > 0 ? episodeId : id) + ".m3u8", "type", "hls",
                "url", r.base + "hls/vod/" + (episodeId > 0 ? episodeId : id) + ".m3u8", "to", null,
                "history", hist == null ? 0 : hist.get("seconds"), "stat", obj("id", stat.get("id")));
    }

    private static JsonObject libraryJson(Req r, JsonObject u, JsonObject l) {
        long min = Long.MAX_VALUE;
        for (JsonElement p : data.getAsJsonArray("packets"))
            if (p.getAsJsonObject().getAsJsonArray("videos").size() > 0 && p.getAsJsonObject().get("price").getAsLong() > 0)
                min = Math.min(min, p.getAsJsonObject().get("price").getAsLong());
        return obj("id", l.get("id"), "title", l.get("title"), "library_type", l.get("library_type"),
                "logo", r.base + "api/icon/library/" + l.get("id") + ".png", "cover", r.base + "api/icon/library/" + l.get("id") + "-c.png",
                "min_price", min == Long.MAX_VALUE ? 0 : min, "description", str(l, "title") + ": " + l.getAsJsonArray("videos").size() + " titles");
    }

    private static JsonArray userLibraries(Req r, JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement l : data.getAsJsonArray("libraries"))
            for (JsonElement v : l.getAsJsonObject().getAsJsonArray("videos"))
                if (access(u, "videos", v.getAsLong())) {
                    out.add(libraryJson(r, u, l.getAsJsonObject()));
                    break;
                }
        return out;
    }

    private static boolean matches(String name, String text) {
        return name.toLowerCase(Locale.ROOT).contains(text.replace('+', ' ').trim().toLowerCase(Locale.ROOT));
    }

    private static JsonArray search(Req r, Session s) {
        String text = r.p("text") == null ? "" : r.p("text");
        long limit = r.pl("limit", 20);
        JsonArray out = new JsonArray();
        if (text.isBlank()) return out;
        for (JsonElement v : videos(r, s, v -> videoJson(r, s.user(), v)))
            if (out.size() < limit && matches(str(v.getAsJsonObject(), "name"), text))
                out.add(obj("id", v.getAsJsonObject().get("id"), "video", v, "program", null));
        for (int i = 0; i < data.getAsJsonArray("programs").size() && out.size() < limit; i++)
            if (program(i).get("age").getAsInt() <= maxAge(s) && matches(str(program(i), "name"), text))
                out.add(obj("id", 100000 + i + 1, "video", null, "program", programJson(r, s.user(), i)));
        return out;
    }

    private static JsonObject contentSearch(Req r, Session s) {
        String text = r.p("text") == null ? "" : r.p("text");
        JsonArray result = new JsonArray();
        for (JsonElement c : videos(r, s, v -> contentJson(r, s.user(), v)))
            if (!text.isBlank() && result.size() < r.pl("limit", 20) && matches(str(c.getAsJsonObject(), "title"), text)) result.add(c);
        return obj("success", true, "result", result);
    }

    // ---- rows ----------------------------------------------------------------------------------

    private static JsonObject rowset(Req r, JsonObject x, boolean withRows) {
        JsonArray imgs = new JsonArray();
        imgs.add(obj("src", r.base + "api/icon/rowset/" + str(x, "id") + ".png", "type", "icon", "ar", "1:1"));
        JsonObject o = obj("id", x.get("id"), "title", x.get("title"), "description", x.get("title"), "template", x.get("template"),
                "images", imgs, "version", x.get("version"));
        if (withRows) o.add("rows", x.get("rows"));
        return o;
    }

    private static JsonObject row(Req r, Session s, String id) {
        JsonObject row = null;
        for (JsonElement set : data.getAsJsonArray("rowsets"))
            if (row == null) row = findOrNull(set.getAsJsonObject().getAsJsonArray("rows"), "id", id);
        if (row == null) throw new ApiError(404, "Row not found", id);
        JsonObject o = row.deepCopy();
        long limit = r.pl("limit", 100);
        JsonArray items = new JsonArray();
        switch (str(row, "row_type")) {
            case "channels":
            case "contents":
                boolean channels = str(row, "row_type").equals("channels");
                for (JsonElement c : channels ? channels(r, s, true) : videos(r, s, v -> contentJson(r, s.user(), v)))
                    if (items.size() < limit) items.add(c);
                o.add(str(row, "row_type"), items);
                break;
            case "history":
                for (JsonElement v : data.getAsJsonArray("videos")) {
                    JsonObject h = history(s.user(), v.getAsJsonObject().get("id").getAsLong(), 0);
                    JsonObject c = contentJson(r, s.user(), v.getAsJsonObject());
                    long total = v.getAsJsonObject().has("duration") ? v.getAsJsonObject().get("duration").getAsLong() : 0;
                    if (h != null) items.add(obj("id", v.getAsJsonObject().get("id"), "content", c, "seconds", h.get("seconds"),
                            "watch_percentage", total == 0 ? 0 : Math.min(100, h.get("seconds").getAsLong() * 100 / total)));
                }
                o.add("historys", items);
                break;
            default:
                for (JsonElement e : data.getAsJsonArray("packets")) {
                    JsonObject p = e.getAsJsonObject();
                    if (subscribed(s.user(), p.get("id").getAsLong()) || items.size() >= limit) continue;
                    String img = r.base + "api/icon/promo/" + p.get("id");
                    items.add(obj("id", p.get("id"), "name", p.get("name"), "description", p.get("description"),
                            "short_description", String.format(Locale.US, "%s for %s a %s", p.get("name").getAsString(),
                                    p.get("price").getAsString(), p.get("period").getAsString()),
                            "background", img + "-bg.png", "banner", img + ".png", "graphic_title", img + "-t.png",
                            "destination", obj("id", p.get("id"), "type", "packet", "title", p.get("name"), "description", p.get("description"))));
                }
                o.add("promotions", items);
        }
        return o;
    }

    // ---- promo keys ----------------------------------------------------------------------------

    private static JsonObject promo(Req r) {
        String key = r.p("key") == null ? "" : r.p("key").trim().toUpperCase(Locale.ROOT);
        return find(data.getAsJsonArray("promokeys"), "key", key, "Promo key");
    }

    private static JsonObject checkPromo(Req r, JsonObject u) {
        JsonObject k = promo(r);
        boolean used = promoUsed.contains(u.get("id") + ":" + str(k, "key"));
        return obj("check", !used, "is_need_confirm", bool(k, "need_confirm"),
                "confirmation_text", used ? "The key has already been activated" : k.get("confirmation_text"));
    }

    private static JsonObject activatePromo(Req r, JsonObject u) {
        JsonObject k = promo(r);
        if (!promoUsed.add(u.get("id") + ":" + str(k, "key"))) throw new ApiError(400, "The key has already been activated", "used");
        JsonArray ids = new JsonArray();
        for (JsonElement p : k.getAsJsonArray("packets")) {
            if (subscribed(u, p.getAsLong())) continue;
            JsonObject sub = subscription(p.getAsLong(), "promo", k.get("days").getAsInt());
            u.getAsJsonArray("subscriptions").add(sub);
            ids.add(sub.get("id"));
        }
        return obj("description", k.get("description"), "activated_at", iso(Instant.now()), "promo_key", obj("key", k.get("key")),
                "subscriptions", ids);
    }

    // ---- payments: nothing is ever charged here; markPaid is the only way to "complete" ----------

    private static JsonObject offer(Req r, JsonObject u) {
        String type = r.p("purchase_type_id");
        if (type == null) throw new ApiError(400, "purchase_type_id is required", "purchase_type_id");
        JsonObject p = packet(num(type));
        String id = String.valueOf(++seq);
        JsonObject status = obj("id", Long.parseLong(id), "start_at", iso(Instant.now()), "status", "pending",
                "status_description", "Waiting for payment", "version", r.p("offer_version"), "user_id", u.get("id"), "packet_id", p.get("id"));
        offers.put(id, status);
        double price = p.get("price").getAsDouble();
        JsonArray purchases = new JsonArray();
        purchases.add(obj("id", p.get("id"), "amount", price, "title", p.get("name"), "description", p.get("description"),
                "short", p.get("description"), "ptype", "subscription", "is_have_trial", false,
                "is_have_money_on_balance", u.get("balance").getAsDouble() >= price, "paymant_from_balance_message", null));
        JsonArray systems = new JsonArray();
        for (String form : new String[]{"linkedcard", "store"})
            systems.add(obj("payform_shortname", form, "title", form.equals("store") ? "Pay in the store" : "Bank card", "name", form,
                    "purchase_type_id", type, "is_saved_card", false, "description", "Payment for " + str(p, "name"),
                    "button_text", "Pay " + price, "how_to_use", null, "how_to_use_packet", null, "price_change_dialog", null,
                    "data", obj("offer_id", Long.parseLong(id), "purchase_type_id", type, "paysystem_name", form,
                            "paysystem_version", r.p("paysystem_version"), "is_trial", false, "payform_shortname", form)));
        return obj("offer_id", Long.parseLong(id), "offer_status", "pending", "purchases", purchases, "paysystems", systems);
    }

    private static JsonObject own(Map<String, JsonObject> map, JsonObject u, String id, String what) {
        JsonObject o = map.get(id);
        if (o == null || o.get("user_id").getAsLong() != u.get("id").getAsLong()) throw new ApiError(404, what + " not found", id);
        return o;
    }

    private static JsonObject transaction(Req r, JsonObject u) {
        JsonObject offer = own(offers, u, r.p("offer_id") == null ? "" : String.valueOf((long) Double.parseDouble(r.p("offer_id"))), "Offer");
        String tid = String.valueOf(4_000_000_000L + (++seq));
        double amount = packet(offer.get("packet_id").getAsLong()).get("price").getAsDouble();
        transactions.put(tid, obj("transaction_id", tid, "user_id", u.get("id"), "offer_id", offer.get("id"), "amount", amount,
                "status", "new", "status_description", "Waiting for payment", "paysystem", r.p("payform_shortname")));
        return obj("transaction_id", tid, "invoice_id", ++seq, "qrcode_ur", r.base + "pay/" + tid, "full_url", r.base + "pay/" + tid,
                "status_description", "Waiting for payment", "price_change_dialog", null);
    }

    private static JsonObject transactionInfo(JsonObject u, String id) {
        JsonObject t = own(transactions, u, id, "Transaction");
        return obj("transaction_id", t.get("transaction_id"), "amount", t.get("amount"), "status", t.get("status"),
                "status_description", t.get("status_description"));
    }

    static synchronized boolean markPaid(String transactionId) {
        JsonObject t = transactions.get(transactionId);
        if (t == null) return false;
        t.addProperty("status", "complete");
        t.addProperty("status_description", "Paid");
        JsonObject offer = offers.get(str(t, "offer_id"));
        offer.addProperty("status", "complete");
        offer.addProperty("status_description", "Paid");
        for (JsonObject u : users)
            if (u.get("id").getAsLong() == t.get("user_id").getAsLong() && !subscribed(u, offer.get("packet_id").getAsLong()))
                u.getAsJsonArray("subscriptions").add(subscription(offer.get("packet_id").getAsLong(), "paid", 30));
        return true;
    }

    // ---- metrics host --------------------------------------------------------------------------

    static Answer metric(Req r, String kind) {
        if (!kind.equals("event") && !kind.equals("playback")) throw new ApiError(404, "Unknown metric", kind);
        if (r.query.get("did") == null || r.query.get("sig") == null) throw new ApiError(400, "did and sig are required", "sig");
        metrics.add(kind + "?" + r.query);
        return Answer.json(200, obj("result", "ok", "count", metrics.size()));
    }

    static List<String> metrics() {
        synchronized (metrics) {
            return new ArrayList<>(metrics);
        }
    }

    // ---- JSON helpers --------------------------------------------------------------------------

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : StubServer.GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonArray list(JsonObject owner, String key, java.util.function.Function<JsonObject, JsonElement> fn) {
        JsonArray out = new JsonArray();
        for (JsonElement e : owner.getAsJsonArray(key)) out.add(fn.apply(e.getAsJsonObject()));
        return out;
    }

    private static JsonObject findOrNull(JsonArray arr, String key, String value) {
        for (JsonElement e : arr)
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject find(JsonArray arr, String key, String value, String what) {
        JsonObject o = findOrNull(arr, key, value);
        if (o == null) throw new ApiError(404, what + " not found", value);
        return o;
    }

    private static JsonObject remove(JsonArray arr, String key, String value, String what) {
        JsonObject o = find(arr, key, value, what);
        arr.remove(o);
        return o;
    }

    private static boolean has(JsonArray arr, long id) {
        for (JsonElement e : arr) if (e.getAsLong() == id) return true;
        return false;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonElement o, String key) {
        return o.getAsJsonObject().has(key) && o.getAsJsonObject().get(key).getAsBoolean();
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiError(404, "Not found", s);
        }
    }

    /** Genres/countries as [{id,name}]; the id is derived from the name, so it is the same everywhere. */
    private static JsonArray named(JsonElement names) {
        JsonArray out = new JsonArray();
        if (names == null || names.isJsonNull()) return out;
        JsonArray in = names.isJsonArray() ? names.getAsJsonArray() : new JsonArray();
        if (names.isJsonPrimitive()) in.add(names);
        for (JsonElement n : in) out.add(obj("id", Math.abs(n.getAsString().hashCode() % 10000), "name", n));
        return out;
    }

    private static JsonArray images(String base) {
        JsonArray out = new JsonArray();
        out.add(obj("type", "poster", "src", base + ".png", "ar", "2:3"));
        out.add(obj("type", "cover", "src", base + "-c.png", "ar", "16:9"));
        out.add(obj("type", "background", "src", base + "-bg.png", "ar", "16:9"));
        return out;
    }

    private static String iso(Instant t) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t.atZone(ZONE).withNano(0));
    }
}
