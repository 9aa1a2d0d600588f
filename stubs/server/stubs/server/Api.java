/*
 * Part of the stand-in replacement of the 24h TV backend (see StubServer): the API paths, the state
 * kept for the run, and the JSON each answer is built into from the request and data.json. Each
 * path and field name follows the client's request code and Gson models (ag.a24h.api.**,
 * ag.common.models via ModelMan for the older API).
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

import java.nio.charset.StandardCharsets;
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
import java.util.function.Function;

final class Api {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final long DAY = 24 * 3600, EP = 1000, PROG = 100000, SCHED = 1_000_000_000L;
    private static final int CHILD_TYPE = 2, CHILD_AGE = 12;

    static JsonObject data;
    private static final List<JsonObject> users = new ArrayList<>();
    private static final Map<String, Session> tokens = new HashMap<>();
    private static final Map<String, long[]> otps = new HashMap<>();          // phone -> {code, issued ms}
    private static final Map<String, List<Long>> otpTimes = new HashMap<>();
    static final Map<String, String> smsIds = new HashMap<>();                 // old API reset2: sms_id -> phone
    private static final Map<String, JsonObject> stats = new LinkedHashMap<>();
    private static final Map<String, JsonObject> offers = new HashMap<>();
    private static final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    private static final Set<String> promoUsed = new HashSet<>();
    private static final List<String> metrics = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> adTracking = Collections.synchronizedList(new ArrayList<>());
    private static int seq;
    /** Whether GET app answers the newer build (data.json "app_update") instead of the installed one ("app"). */
    static boolean newerApp;

    /** The request being answered (answers run one at a time, under the class lock): its session, user and base URL. */
    private static Req R;
    private static Session S;
    static JsonObject U;
    static String B;

    private Api() {
    }

    /** A signed-in session; profile[0] is the profile chosen without a device (profiles/{id}/select). */
    record Session(JsonObject user, String deviceId, String[] profile) {
    }

    static synchronized void reset(JsonObject loaded) {
        data = loaded;
        List.of(users, promoUsed, metrics, adTracking).forEach(Collection::clear);
        List.of(tokens, otps, otpTimes, smsIds, stats, offers, transactions).forEach(Map::clear);
        seq = 1000;
        newerApp = false;
        for (JsonElement e : data.getAsJsonArray("users")) users.add(newUser(e.getAsJsonObject().deepCopy()));
    }

    private static JsonObject newUser(JsonObject u) {
        u.add("devices", new JsonArray());
        u.add("favorites", new JsonArray());
        if (!u.has("cards")) u.add("cards", new JsonArray());
        JsonArray subs = new JsonArray();
        for (JsonElement p : u.getAsJsonArray("packets")) subs.add(subscription(p.getAsInt(), "base", 30));
        u.add("subscriptions", subs);
        return u;
    }

    // ---- routing -------------------------------------------------------------------------------

    static Answer answer(Req r) {
        R = r;
        B = r.base;
        S = null;
        U = null;
        String token = r.query.get("access_token");
        if (token != null && !token.isEmpty()) {
            S = tokens.get(token);
            U = S == null ? null : S.user();
        }
        // paths that need no token
        if (r.is("GET", "network")) return ok(network());
        if (r.is("POST", "otps")) return otp(r);
        if (r.is("POST", "auth/otp")) return signIn(r);
        if (r.is("POST", "auth/login")) return login(r);
        if (r.is("POST", "auth/device")) return deviceSignIn(r);
        if (r.is("POST", "users")) return createUser(r);
        if (r.is("GET", "app")) return ok(appUpdate(r));
        if (r.is("GET", "pay/*")) return payPage(r);
        if (r.is("GET", "pay/*/qrcode")) return StubServer.png(r.path, 256, 256); // the pay page's QR code
        if (r.is("GET", "app/*") && r.arg(0).endsWith(".apk"))
            return new Answer(200, "application/vnd.android.package-archive", ("stand-in package " + r.arg(0)).getBytes(StandardCharsets.UTF_8));
        if (r.is("GET", "vod/*/screens")) return ok(screens(num(r.arg(0))));
        if (r.is("GET", "public/filters/*")) return ok(filter(num(r.arg(0)), true));
        Answer old = OldApi.answer(r);
        if (old != null) return old;

        session();
        // user, devices, profiles
        if (r.is("GET", "users/self")) return ok(userJson(U));
        if (r.is("PATCH", "users/self")) return ok(patchUser(r));
        if (r.is("GET", "users/self/balance")) return ok(obj("balance", U.get("balance")));
        if (r.is("GET", "users/self/devices")) return ok(list(U, "devices", Api::deviceJson));
        if (r.is("POST", "users/self/devices")) return addDevice(r);
        if (r.is("GET", "users/self/devices/*")) return ok(deviceJson(device(r.arg(0))));
        if (r.is("PATCH", "users/self/devices/*")) return ok(patchDevice(r, device(r.arg(0))));
        if (r.is("DELETE", "users/self/devices/*")) return ok(deleteDevice(r));
        if (r.is("GET", "profiles")) return ok(list(data, "profile_types", Api::profileType));
        if (r.is("GET", "users/self/profiles")) return ok(list(U, "profiles", Api::profileJson));
        if (r.is("POST", "users/self/profiles")) return Answer.json(201, createProfile(r));
        if (r.is("POST", "users/self/profiles/*/select")) return ok(selectProfile(r.arg(0)));
        if (r.is("PATCH", "users/self/profiles/*")) return ok(renameProfile(r));
        if (r.is("DELETE", "users/self/profiles/*")) return ok(deleteProfile(r));
        if (r.is("GET", "users/self/messages")) return ok(list(U, "messages", m -> m));
        if (r.is("DELETE", "users/self/messages/*")) return ok(remove(U.getAsJsonArray("messages"), "id", r.arg(0), "Message"));
        if (r.is("GET", "platform/configuration")) return ok(configuration());
        if (r.is("GET", "platform/resources")) return ok(resources());
        // channels and guide
        if (r.is("GET", "channels")) return ok(channels(false));
        if (r.is("GET", "users/self/channels")) return ok(channels(true));
        if (r.is("GET", "users/self/channels/favorites")) return ok(favorites("channels"));
        if (r.is("GET", "users/self/channels/recommended")) return ok(recommendedChannels());
        if (r.is("GET", "channels/categories")) return ok(categories());
        if (r.is("GET", "channels/*")) return ok(channelJson(channel(r.arg(0))));
        if (r.is("GET", "channels/*/schedule")) return ok(scheduleDay(channel(r.arg(0)), r.p("date")));
        if (r.is("GET", "channels/*/schedules/current")) return ok(currentSchedule(channel(r.arg(0)), r.pl("ts", 0)));
        if (r.is("GET", "channels/*/stream")) return ok(channelStream(r, channel(r.arg(0))));
        if (r.is("GET", "channels/*/quick_sales_packets")) return ok(quickPackets("channels", num(r.arg(0)), false));
        if (r.is("GET", "channels/*/purchasepacket_short")) return ok(idsShort("channels", num(r.arg(0))));
        if (r.is("GET", "schedules/*")) return ok(scheduleById(r.arg(0)));
        if (r.is("GET", "programs/filters")) return ok(topFilter(TOP_PROGRAMS));
        if (r.is("GET", "programs/*")) return ok(programJson((int) num(r.arg(0)) - 1));
        if (r.is("GET", "programs/*/schedules")) return ok(programSchedules((int) num(r.arg(0)) - 1));
        if (r.is("GET", "users/self/programs/recommended")) return ok(page(recommendedPrograms(), r.pl("offset", 0), 100));
        if (r.is("PATCH", "users/self/stat/*")) return ok(patchStat(r));
        // favourites
        if (r.is("POST", "users/self/favorites")) return Answer.json(201, addFavorite(r));
        if (r.is("DELETE", "users/self/favorites/*")) return ok(deleteFavorite(r.arg(0)));
        if (r.is("GET", "users/self/favorites/contents/*")) return ok(favoriteOrNotFound(num(r.arg(0))));
        // packets, subscriptions, purchases
        if (r.is("GET", "packets")) return ok(list(data, "packets", p -> packetJson(p, true, false)));
        if (r.is("GET", "packets/*")) return ok(packetJson(packet(num(r.arg(0))), true, false));
        if (r.is("GET", "users/self/subscriptions")) return ok(list(U, "subscriptions", Api::subscriptionJson));
        if (r.is("POST", "users/self/subscriptions")) return Answer.json(201, subscribe(r));
        if (r.is("DELETE", "users/self/subscriptions/*")) return ok(unsubscribe(num(r.arg(0))));
        if (r.is("GET", "purchases")) return ok(purchases());
        if (r.is("GET", "purchases/*/periods")) return ok(periods(packet(num(r.arg(0)))));
        if (r.is("POST", "users/self/purchases")) return Answer.json(201, buyFromBalance(r));
        // VOD
        if (r.is("GET", "videos/filters")) return ok(topFilter(TOP_VIDEOS));
        if (r.is("GET", "videos/*")) return ok(videoJson(video(num(r.arg(0)))));
        if (r.is("GET", "users/self/videos/recommended")) return ok(recommendedVideos(r.pl("limit", 20)));
        if (r.is("GET", "videos/*/stream")) return ok(vodStream(r, video(num(r.arg(0))), 0, false));
        if (r.is("GET", "videos/*/episodes/*/stream")) return ok(vodStream(r, video(num(r.arg(0))), num(r.arg(1)), false));
        if (r.is("GET", "trailers/*/stream")) return ok(trailerStream(r.arg(0)));
        if (r.is("GET", "contents/search")) return ok(obj("success", true, "result", contentSearch(r)));
        if (r.is("GET", "contents/*")) return ok(contentJson(num(r.arg(0))));
        if (r.is("GET", "contents/*/schedules")) return ok(contentSchedules(num(r.arg(0))));
        if (r.is("GET", "contents/*/similar")) return ok(similar(num(r.arg(0))));
        if (r.is("GET", "contents/*/episodes")) return ok(episodes(num(r.arg(0))));
        if (r.is("GET", "contents/*/sources")) return ok(obj("catchups", catchups(num(r.arg(0)))));
        if (r.is("GET", "contents/*/quick_sales_packets")) return ok(quickPackets("videos", videoOf(num(r.arg(0))), true));
        if (r.is("GET", "contents/*/purchasepacket_short")) return ok(idsShort("videos", videoOf(num(r.arg(0)))));
        if (r.is("GET", "users/self/contents/*/metadata")) return ok(metadata(num(r.arg(0))));
        if (r.is("GET", "libraries")) return ok(list(data, "libraries", Api::libraryJson));
        if (r.is("GET", "users/self/libraries")) return ok(userLibraries());
        if (r.is("GET", "libraries/*/contents/*/stream")) return ok(libraryStream(r, library(r.arg(0)), num(r.arg(1))));
        if (r.is("GET", "libraries/*/quick_sales_packets")) return ok(quickPackets("videos", -num(library(r.arg(0)).get("id").getAsString()), true));
        if (r.is("GET", "libraries/*/purchasepacket_short")) return ok(idsShort("videos", -num(library(r.arg(0)).get("id").getAsString())));
        if (r.is("GET", "filters")) return ok(topFilters(false));
        if (r.is("GET", "filters/main")) return ok(topFilters(true));
        if (r.is("GET", "filters/*")) return ok(filter(num(r.arg(0)), true));
        if (r.is("GET", "filters/*/programs")) return ok(filterItems(num(r.arg(0)), "programs", r.pl("page", 1), 20));
        if (r.is("GET", "filters/*/videos")) return ok(filterItems(num(r.arg(0)), "videos", r.pl("page", 1), r.pl("limit", 21)));
        if (r.is("GET", "search")) return ok(search(r));
        if (r.is("GET", "search/contents")) return ok(obj("id", "search", "title", r.p("text"), "contents", contentSearch(r)));
        if (r.is("GET", "search/top")) return ok(searchTop());
        if (r.is("GET", "external/*/*")) return ok(external(r.arg(0), num(r.arg(1))));
        // home rows, promotions
        if (r.is("GET", "rowsets")) return ok(list(data, "rowsets", x -> rowset(x, false)));
        if (r.is("GET", "rowsets/search")) return ok(searchRowset());
        if (r.is("GET", "rowsets/*")) return ok(rowset(find(data.getAsJsonArray("rowsets"), "id", r.arg(0), "Rowset"), true));
        if (r.is("GET", "rows/*")) return ok(row(r, r.arg(0)));
        if (r.is("GET", "promotions")) return ok(promotions(100));
        // promo keys and payments
        if (r.is("POST", "users/self/promokeys/check")) return ok(checkPromo(r));
        if (r.is("POST", "users/self/promokeys")) return Answer.json(201, activatePromo(r));
        if (r.is("POST", "users/self/purchases_offer")) return Answer.json(201, offer(r));
        if (r.is("GET", "users/self/purchases_offer/*")) return ok(own(offers, r.arg(0), "Offer"));
        if (r.is("POST", "users/self/purchases_offer/transaction")) return Answer.json(201, offerTransaction(r));
        if (r.is("GET", "users/self/transactions/*")) return ok(transactionJson(own(transactions, r.arg(0), "Transaction")));
        if (r.is("GET", "users/self/transactions/*/qrcode")) return StubServer.png(r.path + own(transactions, r.arg(0), "Transaction").get("status"), 256, 256);
        if (r.is("GET", "users/self/accounts/*/payforms")) return ok(payForms(account(r.arg(0))));
        if (r.is("POST", "users/self/accounts/*/payments")) return Answer.json(201, accountPayment(r, account(r.arg(0)), r.p("payform_id")));
        if (r.is("POST", "users/self/accounts/*/rebill")) return Answer.json(201, accountPayment(r, account(r.arg(0)), "rebill"));
        if (r.is("GET", "billing/paysystem/googleplay/check")) return ok(obj("purchase_token", storeToken(r.p("purchase_type_id"))));
        if (r.is("POST", "billing/paysystem/googleplay/client")) return ok(googlePlay(r, true));
        if (r.is("POST", "billing/paysystem/googleplay/restore")) return ok(googlePlay(r, false));
        if (r.is("POST", "billing/paysystem/*/restore")) return ok(restored(r.arg(0)));
        if (r.is("GET", "billing/paysystem/*/restore")) return ok(obj("result", true, "is_have_subscriptions", restored(r.arg(0)).size() > 0));
        throw new ApiError(404, "No such API path: " + r.method + " " + String.join("/", r.seg), null);
    }

    static Answer ok(Object body) { return Answer.json(200, body); }

    static Session session() {
        String token = R.query.get("access_token");
        if (token == null || token.isEmpty()) throw new ApiError(401, "Authorization required", "not_authenticated");
        if (S == null) throw new ApiError(401, "Invalid or expired access token", "invalid_token");
        return S;
    }

    // ---- network, sign-in ---------------------------------------------------------------------

    private static JsonObject network() {
        String token = R.query.get("access_token");
        if (token != null && !token.isEmpty() && S == null) throw new ApiError(401, "Invalid or expired access token", "invalid_token");
        JsonObject n = data.getAsJsonObject("network").deepCopy();
        n.add("provider", provider(U));
        n.addProperty("remote", R.remote);
        for (String doc : new String[]{"agreement", "terms", "privacy"}) n.addProperty(doc, B + "pay/" + doc);
        return n;
    }

    /**
     * The provider, with what the user's own provider has otherwise (data.json: a user of a provider that sells purchases);
     * its proxy is this server, which the app then uses as proxy + "v2/".
     */
    private static JsonObject provider(JsonObject u) {
        JsonObject p = data.getAsJsonObject("provider").deepCopy();
        if (u != null && u.has("provider")) u.getAsJsonObject("provider").entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        p.addProperty("proxy", B);
        p.getAsJsonObject("landing").addProperty("logo", B + "api/icon/provider/" + p.get("id") + ".png");
        return p;
    }

    static String phone(Req r) {
        String phone = r.p("phone") == null ? "" : r.p("phone").replaceAll("[^0-9]+", "");
        if (phone.length() < 10) throw new ApiError(400, "Phone number is not valid", "phone");
        return phone;
    }

    static JsonObject userByPhone(String phone) {
        for (JsonObject u : users) if (!phone.isEmpty() && str(u, "phone").equals(phone)) return u;
        return null;
    }

    /** Makes a sign-in code for the phone and prints it to the log (there is no SMS here). */
    static long newCode(String phone, String what) {
        long now = System.currentTimeMillis();
        List<Long> times = otpTimes.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> now - t > 600_000);
        if (times.size() >= 5) throw new ApiError(403, "Too many codes requested, try again in 10 minutes", "otp_limit");
        times.add(now);
        int len = data.get("otp_length").getAsInt();
        long code = (long) Math.pow(10, len - 1) + RANDOM.nextInt((int) (9 * Math.pow(10, len - 1)));
        otps.put(phone, new long[]{code, now});
        StubServer.log(what + " for " + phone + ": " + code);
        return code;
    }

    private static Answer otp(Req r) {
        String phone = r.p("phone") == null ? "" : r.p("phone").replaceAll("[^0-9]+", "");
        if (userByPhone(phone) == null) throw new ApiError(404, "No user with this phone number", "user_not_found");
        newCode(phone, "sign-in code");
        return Answer.json(201, obj("phone", phone, "length", data.get("otp_length"), "expires_in", 300));
    }

    static synchronized String lastOtp(String phone) {
        long[] o = otps.get(phone);
        return o == null ? null : String.valueOf(o[0]);
    }

    private static Answer signIn(Req r) {
        String phone = phone(r);
        long[] o = otps.get(phone);
        if (o == null || !String.valueOf(o[0]).equals(r.p("token"))) throw new ApiError(400, "Wrong code", "invalid_code");
        if (System.currentTimeMillis() - o[1] > 300_000) throw new ApiError(400, "The code has expired", "code_expired");
        otps.remove(phone);
        return ok(token(userByPhone(phone), null));
    }

    /** login = R.string.app_pref ("prv{prv}_" with the provider id) + phone; the password is the user's. */
    private static Answer login(Req r) {
        String login = r.p("login") == null ? "" : r.p("login");
        String phone = login.substring(login.lastIndexOf('_') + 1).replaceAll("[^0-9]+", "");
        JsonObject u = userByPhone(phone);
        if (u == null || !str(u, "password").equals(r.p("password"))) throw new ApiError(400, "Wrong login or password", "invalid_credentials");
        return ok(token(u, null));
    }

    static JsonObject token(JsonObject user, JsonObject device) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Session(user, device == null ? null : str(device, "id"), new String[1]));
        long expires = Instant.now().getEpochSecond() + data.get("token_days").getAsLong() * DAY;
        return obj("access_token", token, "expires", expires, "device", device);
    }

    static void logout(String token) {
        tokens.remove(token);
    }

    private static Answer deviceSignIn(Req r) {
        String id = r.p("device_id");
        for (JsonObject u : users)
            for (JsonElement e : u.getAsJsonArray("devices"))
                if (str(e.getAsJsonObject(), "id").equals(id)) {
                    e.getAsJsonObject().addProperty("login_at", iso(Instant.now()));
                    U = u;
                    return ok(token(u, deviceJson(e.getAsJsonObject())));
                }
        // a network that lets guests in signs an unknown device in as a guest: an account of its own, this device on it
        if (!bool(data.getAsJsonObject("network"), "is_guest_allowed") || id == null || id.isEmpty())
            throw new ApiError(401, "The device is not registered", "device_not_found");
        JsonObject u = newAccount("guest_" + id, null, true);
        u.getAsJsonArray("devices").add(obj("id", id, "serial", id, "created_at", iso(Instant.now()), "login_at", iso(Instant.now()),
                "profile_id", null, "settings", new JsonObject(), "notification", null, "interfaces", new JsonArray()));
        U = u;
        return ok(token(u, deviceJson(u.getAsJsonArray("devices").get(0).getAsJsonObject())));
    }

    private static Answer createUser(Req r) {
        String phone = phone(r);
        if (userByPhone(phone) != null) throw new ApiError(400, "A user with this phone already exists", "user_exists");
        return Answer.json(201, userJson(newAccount("prv" + data.getAsJsonObject("provider").get("id") + "_" + phone, phone, false)));
    }

    /** A new account with the base packets and one adult profile. */
    private static JsonObject newAccount(String username, String phone, boolean guest) {
        JsonObject u = obj("id", ++seq, "username", username, "phone", phone,
                "email", null, "password", String.valueOf(100000 + RANDOM.nextInt(900000)), "parental_code", "0000",
                "timezone", ZONE.getId(), "is_guest", guest, "balance", 0);
        JsonArray base = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("packets")) if (bool(p, "base")) base.add(p.getAsJsonObject().get("id"));
        u.add("packets", base);
        JsonArray profiles = new JsonArray();
        profiles.add(obj("id", String.valueOf(++seq), "name", "Main", "type", 1));
        u.add("profiles", profiles);
        u.add("messages", new JsonArray());
        users.add(newUser(u));
        return u;
    }

    private static JsonObject userJson(JsonObject u) {
        JsonObject o = obj("id", u.get("id"), "username", u.get("username"), "phone", u.get("phone"), "email", u.get("email"),
                "is_guest", u.get("is_guest"), "parental_code", u.get("parental_code"), "timezone", u.get("timezone"),
                "timezone_utcoffset", ZoneId.of(str(u, "timezone")).getRules().getOffset(Instant.now()).getTotalSeconds() / 60,
                "provider", provider(u), "cards", u.get("cards"));
        JsonArray accounts = new JsonArray();
        accounts.add(obj("id", String.valueOf(u.get("id").getAsLong() * 10), "amount", u.get("balance"), "currency", "RUB"));
        o.add("accounts", accounts);
        JsonArray sources = new JsonArray();
        sources.add(obj("amount", u.get("balance").getAsString(), "name", "balance"));
        o.add("sources", sources);
        return o;
    }

    private static JsonObject patchUser(Req r) {
        String code = r.p("parental_code");
        if (code != null && !code.matches("[0-9]{4}")) throw new ApiError(400, "The parental code must be 4 digits", "parental_code");
        if (r.p("phone") != null) {
            String phone = phone(r);
            JsonObject other = userByPhone(phone);
            if (other != null && other != U) throw new ApiError(400, "A user with this phone already exists", "user_exists");
            U.addProperty("phone", phone);
        }
        if (r.p("timezone") != null) {
            try {
                ZoneId.of(r.p("timezone"));
            } catch (RuntimeException e) {
                throw new ApiError(400, "Unknown time zone", "timezone");
            }
        }
        for (String k : new String[]{"parental_code", "email", "timezone"}) if (r.p(k) != null) U.addProperty(k, r.p(k));
        return userJson(U);
    }

    private static JsonObject appUpdate(Req r) {
        JsonObject a = data.getAsJsonObject(newerApp ? "app_update" : "app").deepCopy();
        a.addProperty("url", B + "app/" + r.p("application_type") + "-" + str(a, "version_name") + ".apk");
        return a;
    }

    /** Text pages: the network's agreement/terms/privacy, and a transaction's pay page. */
    private static Answer payPage(Req r) {
        JsonObject t = transactions.get(r.arg(0));
        String name = data.getAsJsonObject("provider").get("name").getAsString();
        String text = t != null ? name + " payment " + r.arg(0) + ": " + str(t, "status_description") + " (" + t.get("amount")
                + "). This stand-in server takes no money." : name + " " + r.arg(0) + ": the service is provided as described in the "
                + r.arg(0) + " of " + name + ". This is a development stand-in, not a contract.";
        return new Answer(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject configuration() {
        JsonObject c = data.getAsJsonObject("configuration").deepCopy();
        c.addProperty("catchup_blackout_mattress_url", B + "hls/vod/blackout.m3u8");
        c.addProperty("catchup_blackout_mattress_screenshot_url", B + "api/icon/blackout.png");
        c.addProperty("can_choose_timezone", U.get("timezone") != null);
        return c;
    }

    private static JsonObject resources() {
        JsonObject images = new JsonObject(), fte = new JsonObject();
        for (JsonElement c : data.getAsJsonArray("channels"))
            if (bool(c, "hd")) images.add("hd", scale(B + "api/icon/overlay/hd.png", 40, 24));
        int n = 0;
        for (JsonElement step : data.getAsJsonArray("fte")) fte.add(String.valueOf(++n), scale(B + "api/icon/fte/" + step.getAsString() + ".png", 1920, 1080));
        return obj("images", images, "hotfix_fte", fte, "purchase_status", data.get("purchase_status"));
    }

    // ---- devices -----------------------------------------------------------------------------

    private static JsonObject device(String id) { return find(U.getAsJsonArray("devices"), "id", id, "Device"); }

    private static JsonObject deviceJson(JsonObject d) {
        JsonObject o = d.deepCopy();
        String pid = d.has("profile_id") && !d.get("profile_id").isJsonNull() ? str(d, "profile_id") : null;
        JsonObject p = pid == null ? null : findOrNull(U.getAsJsonArray("profiles"), "id", pid);
        o.add("profile", p == null ? JsonNull.INSTANCE : profileJson(p));
        return o;
    }

    private static Answer addDevice(Req r) {
        JsonArray devices = U.getAsJsonArray("devices");
        String serial = r.p("serial");
        if (serial == null || serial.isEmpty()) throw new ApiError(400, "serial is required", "serial");
        for (JsonElement e : devices) if (serial.equals(str(e.getAsJsonObject(), "serial"))) return ok(deviceJson(e.getAsJsonObject()));
        int limit = data.get("device_limit").getAsInt();
        if (devices.size() >= limit)
            throw new ApiError(400, "Device limit reached: " + limit + " devices are registered. Remove one to add this device.",
                    obj("code", "device_limit", "limit", limit, "count", devices.size()));
        // the device is added from a signed-in session: that is its first login (the device list shows login_at)
        JsonObject d = obj("id", UUID.randomUUID().toString(), "created_at", iso(Instant.now()), "login_at", iso(Instant.now()),
                "profile_id", null, "settings", new JsonObject(), "notification", null, "interfaces", new JsonArray());
        applyDevice(r, d);
        devices.add(d);
        return Answer.json(201, deviceJson(d));
    }

    private static JsonObject patchDevice(Req r, JsonObject d) {
        String pid = r.p("profile_id");
        if (pid != null && !pid.isEmpty()) find(U.getAsJsonArray("profiles"), "id", pid, "Profile");
        applyDevice(r, d);
        return deviceJson(d);
    }

    private static void applyDevice(Req r, JsonObject d) {
        for (String k : new String[]{"name", "device_type", "application_type", "serial", "vendor", "model", "version",
                "os_name", "os_version", "profile_id"})
            if (r.form.containsKey(k)) d.addProperty(k, r.form.get(k) == null || r.form.get(k).isEmpty() ? null : r.form.get(k));
        for (String k : new String[]{"settings", "interfaces", "notification"}) {
            if (!r.form.containsKey(k)) continue;
            String v = r.form.get(k);
            try {
                JsonElement e = v == null || v.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(v);
                if (!e.isJsonNull() && !(k.equals("interfaces") ? e.isJsonArray() : e.isJsonObject())) throw new IllegalStateException(k);
                d.add(k, e);
            } catch (RuntimeException e) {
                throw new ApiError(400, k + " is not valid JSON of the right kind", k);
            }
        }
    }

    private static JsonObject deleteDevice(Req r) {
        JsonObject d = device(r.arg(0));
        remove(U.getAsJsonArray("devices"), "id", r.arg(0), "Device");
        tokens.values().removeIf(x -> str(d, "id").equals(x.deviceId()));
        return deviceJson(d);
    }

    // ---- profiles ----------------------------------------------------------------------------

    private static JsonObject profileType(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.addProperty("icon", B + "api/icon/profile/type-" + t.get("id") + ".png");
        return o;
    }

    private static JsonObject profileJson(JsonObject p) {
        JsonObject type = find(data.getAsJsonArray("profile_types"), "id", str(p, "type"), "Profile type");
        return obj("id", p.get("id"), "name", p.get("name"), "icon", B + "api/icon/profile/" + str(p, "id") + ".png",
                "profile", profileType(type));
    }

    private static JsonObject createProfile(Req r) {
        String type = r.p("profile_id");
        if (type == null) throw new ApiError(400, "profile_id (the profile type) is required", "profile_id");
        JsonObject t = find(data.getAsJsonArray("profile_types"), "id", type, "Profile type");
        JsonArray profiles = U.getAsJsonArray("profiles");
        if (profiles.size() >= 5) throw new ApiError(400, "A user can have at most 5 profiles", "profile_limit");
        String name = r.p("name") != null ? r.p("name") : str(t, "name") + " " + (profiles.size() + 1);
        JsonObject p = obj("id", String.valueOf(++seq), "name", name, "type", t.get("id").getAsInt());
        profiles.add(p);
        return profileJson(p);
    }

    /** Binds the profile to the session's device (or to the session when it has none). */
    private static JsonObject selectProfile(String id) {
        JsonObject p = find(U.getAsJsonArray("profiles"), "id", id, "Profile");
        JsonObject d = S.deviceId() == null ? null : findOrNull(U.getAsJsonArray("devices"), "id", S.deviceId());
        if (d != null) d.addProperty("profile_id", id);
        else S.profile()[0] = id;
        return profileJson(p);
    }

    private static JsonObject renameProfile(Req r) {
        JsonObject p = find(U.getAsJsonArray("profiles"), "id", r.arg(0), "Profile");
        String name = r.p("name");
        if (name == null || name.isBlank()) throw new ApiError(400, "The profile name must not be empty", "name");
        p.addProperty("name", name.trim());
        return profileJson(p);
    }

    private static JsonObject deleteProfile(Req r) {
        JsonArray profiles = U.getAsJsonArray("profiles");
        if (profiles.size() == 1) throw new ApiError(400, "The last profile cannot be deleted", "last_profile");
        JsonObject p = remove(profiles, "id", r.arg(0), "Profile");
        for (JsonElement d : U.getAsJsonArray("devices"))
            if (r.arg(0).equals(str(d.getAsJsonObject(), "profile_id"))) d.getAsJsonObject().add("profile_id", JsonNull.INSTANCE);
        return profileJson(p);
    }

    /** Age limit of the session's profile: a child profile sees nothing above 12+. */
    static int maxAge() {
        if (S == null) return 100;
        String pid = S.profile()[0];
        JsonObject d = S.deviceId() == null ? null : findOrNull(U.getAsJsonArray("devices"), "id", S.deviceId());
        if (d != null && d.has("profile_id") && !d.get("profile_id").isJsonNull()) pid = str(d, "profile_id");
        JsonObject p = pid == null ? null : findOrNull(U.getAsJsonArray("profiles"), "id", pid);
        return p != null && p.get("type").getAsInt() == CHILD_TYPE ? CHILD_AGE : 100;
    }

    // ---- channels, guide, streams --------------------------------------------------------------

    static JsonObject channel(String id) { return find(data.getAsJsonArray("channels"), "id", id, "Channel"); }

    static boolean subscribed(JsonObject u, long packetId) {
        if (u == null) return false;
        for (JsonElement e : u.getAsJsonArray("subscriptions"))
            if (e.getAsJsonObject().get("packet_id").getAsLong() == packetId) return true;
        return false;
    }

    /** Whether one of the user's subscribed packets holds the item ("channels" or "videos"). */
    static boolean access(String kind, long id) {
        for (JsonElement p : data.getAsJsonArray("packets"))
            if (subscribed(U, p.getAsJsonObject().get("id").getAsLong()) && has(p.getAsJsonObject().getAsJsonArray(kind), id)) return true;
        return false;
    }

    /** Channel JSON in the shape of models.Channel, v3.ChannelList and v3.UsersChannel together. */
    private static JsonObject channelJson(JsonObject c) {
        String id = str(c, "id"), icon = B + "api/icon/channel/" + id;
        JsonArray images = new JsonArray();
        images.add(obj("itype", "blackback", "src", icon + "-b.png"));
        images.add(obj("itype", "whiteback", "src", icon + "-w.png"));
        long cid = c.get("id").getAsLong();
        boolean available = access("channels", cid);
        return obj("id", c.get("id"), "num", c.get("num"), "name", c.get("name"), "age", c.get("age"), "ar", "16:9",
                "archived_days", c.get("archived_days"), "available_archived_days", available ? c.get("archived_days").getAsInt() : 0,
                "hd", c.get("hd"), "is_hd", c.get("hd"), "overlay", bool(c, "hd") ? "hd" : null, "audio_codec", "aac",
                "icon", icon + ".png", "images", images,
                "cover", obj("bg", icon + "-bg.png", "color_bg", icon + "-c.png", "dark_bg", icon + "-b.png", "light_bg", icon + "-w.png"),
                "favorite", favoriteOf("channels", cid), "screen_url", B + "api/icon/screen/" + id + "/",
                "category_id", c.get("category"), "is_available", available);
    }

    private static JsonArray channels(boolean onlyAvailable) {
        JsonArray out = new JsonArray();
        for (JsonObject c : sortedChannels()) {
            if (c.get("age").getAsInt() > maxAge()) continue;
            if (onlyAvailable && !access("channels", c.get("id").getAsLong())) continue;
            out.add(channelJson(c));
        }
        return out;
    }

    static List<JsonObject> sortedChannels() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("channels")) list.add(e.getAsJsonObject());
        String key = "num".equals(R.p("channels_order")) ? "num" : "id";
        list.sort((a, b) -> Long.compare(a.get(key).getAsLong(), b.get(key).getAsLong()));
        return list;
    }

    private static JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject cat = e.getAsJsonObject();
            if (cat.get("age").getAsInt() > maxAge()) continue;
            JsonArray chans = new JsonArray();
            for (JsonObject c : sortedChannels())
                if (c.get("category").getAsLong() == cat.get("id").getAsLong() && c.get("age").getAsInt() <= maxAge())
                    chans.add(channelJson(c));
            out.add(obj("id", cat.get("id"), "name", cat.get("name"), "age", cat.get("age"),
                    "icon", B + "api/icon/cat/" + cat.get("id") + "-w.png", "channels", chans));
        }
        return out;
    }

    /** Channels the user can watch, the ones showing an adult-free programme now first. */
    private static JsonArray recommendedChannels() {
        JsonArray out = new JsonArray();
        for (JsonElement c : channels(true)) if (nowOn(channel(str(c.getAsJsonObject(), "id"))) != null) out.add(c);
        return out;
    }

    /** A channel's guide for a day: its programmes in turn, rotated by the day, from midnight to midnight. */
    static LocalDate today() { return LocalDate.now(ZONE); }

    static List<long[]> airings(JsonObject c, LocalDate day) {
        List<long[]> out = new ArrayList<>();
        LocalDate today = today();
        if (day.isBefore(today.minusDays(c.get("archived_days").getAsInt())) || day.isAfter(today.plusDays(1))) return out;
        JsonArray progs = c.getAsJsonArray("programs");
        long t = day.atStartOfDay(ZONE).toEpochSecond(), end = day.plusDays(1).atStartOfDay(ZONE).toEpochSecond();
        int rot = (int) (day.toEpochDay() % progs.size());
        for (int n = 0; t < end; n++) {
            int pi = progs.get((rot + n) % progs.size()).getAsInt();
            long dur = Math.min(program(pi).get("minutes").getAsLong() * 60, end - t);
            out.add(new long[]{pi, t, dur, n});
            t += dur;
        }
        return out;
    }

    private static LocalDate day(String date) {
        try {
            return date == null || date.isEmpty() ? today() : LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "date must be YYYY-MM-DD", "date");
        }
    }

    static JsonArray scheduleDay(JsonObject c, String date) {
        JsonArray out = new JsonArray();
        LocalDate d = day(date);
        for (long[] a : airings(c, d)) out.add(scheduleItem(c, a, d));
        return out;
    }

    private static long[] nowOn(JsonObject c) {
        long now = Instant.now().getEpochSecond();
        for (long[] a : airings(c, today())) if (a[1] <= now && now < a[1] + a[2]) return a;
        return null;
    }

    private static JsonObject scheduleItem(JsonObject c, long[] a, LocalDate day) {
        int pi = (int) a[0];
        long start = a[1], dur = a[2], id = c.get("id").getAsLong() * SCHED + start / 60;
        JsonObject p = program(pi);
        int series = day.getDayOfYear() + (int) a[3];
        JsonObject episode = bool(p, "series") ? obj("id", id, "name", "Episode " + series,
                "description", str(p, "name") + ", episode " + series, "series", series) : null;
        long now = Instant.now().getEpochSecond();
        JsonObject hist = historyOf("programs", id);
        return obj("id", String.valueOf(id), "channel_id", c.get("id"), "channel", obj("id", c.get("id"), "name", c.get("name"), "num", c.get("num")),
                "program", programJson(pi), "episode", episode, "timestamp", start, "duration", dur,
                "date", day.toString(), "time", Instant.ofEpochSecond(start).atZone(ZONE).format(DateTimeFormatter.ofPattern("HH:mm")),
                "img", image(B + "api/icon/program/" + (pi + 1) + ".png", "cover", "16:9"), "history", hist,
                "is_available", start + dur <= now && start >= now - c.get("archived_days").getAsLong() * DAY);
    }

    /** Schedule ids are channel * 1e9 + start minute, so an id names its channel and start. */
    private static JsonObject scheduleById(String sid) {
        long id = num(sid);
        JsonObject c = channel(String.valueOf(id / SCHED));
        LocalDate d = Instant.ofEpochSecond(id % SCHED * 60).atZone(ZONE).toLocalDate();
        for (long[] a : airings(c, d)) if (a[1] / 60 == id % SCHED) return scheduleItem(c, a, d);
        throw new ApiError(404, "Schedule not found", sid);
    }

    private static JsonObject currentSchedule(JsonObject c, long ts) {
        long at = ts > 0 ? ts : Instant.now().getEpochSecond();
        LocalDate d = Instant.ofEpochSecond(at).atZone(ZONE).toLocalDate();
        for (long[] a : airings(c, d))
            if (a[1] <= at && at < a[1] + a[2]) {
                long id = c.get("id").getAsLong() * SCHED + a[1] / 60;
                JsonObject hist = historyOf("programs", id);
                JsonArray hs = new JsonArray();
                if (hist != null) hs.add(hist);
                return obj("id", String.valueOf(id), "channel_id", c.get("id"), "timestamp", a[1], "duration", a[2],
                        "content", contentJson(PROG + a[0] + 1), "content_episode", null, "history", hs, "blackouts", new JsonArray());
            }
        throw new ApiError(404, "Nothing is on the channel at that time", String.valueOf(at));
    }

    /** Airings of a programme within the archive and the next day, over all channels the profile may see. */
    private static JsonArray programSchedules(int pi) {
        program(pi);
        JsonArray out = new JsonArray();
        for (JsonObject c : sortedChannels()) {
            if (c.get("age").getAsInt() > maxAge()) continue;
            for (int back = c.get("archived_days").getAsInt(); back >= -1; back--) {
                LocalDate d = today().minusDays(back);
                for (long[] a : airings(c, d)) if (a[0] == pi) out.add(scheduleItem(c, a, d));
            }
        }
        return out;
    }

    static JsonObject program(int pi) {
        JsonArray ps = data.getAsJsonArray("programs");
        if (pi < 0 || pi >= ps.size()) throw new ApiError(404, "Program not found", String.valueOf(pi + 1));
        return ps.get(pi).getAsJsonObject();
    }

    private static JsonObject programJson(int pi) {
        JsonObject p = program(pi);
        String img = B + "api/icon/program/" + (pi + 1);
        return obj("id", pi + 1, "name", p.get("name"), "description", str(p, "name") + ": " + str(p, "genre") + ", " + p.get("year"),
                "short", p.get("genre"), "age", p.get("age"), "year", p.get("year"), "genres", named(p.get("genre")),
                "countries", new JsonArray(), "img", img + ".png", "cover", img + "-c.png", "images", images(img),
                "favorite", favoriteOf("programs", pi + 1), "rating_imdb", 0, "rating_kinopoisk", 0);
    }

    /** Programmes on now on the channels the user can watch. */
    private static JsonArray recommendedPrograms() {
        JsonArray out = new JsonArray();
        for (JsonElement c : channels(true)) {
            long[] a = nowOn(channel(str(c.getAsJsonObject(), "id")));
            if (a != null && program((int) a[0]).get("age").getAsInt() <= maxAge()) out.add(programJson((int) a[0]));
        }
        return out;
    }

    private static JsonObject channelStream(Req r, JsonObject c) {
        long id = c.get("id").getAsLong(), ts = r.pl("ts", 0), now = Instant.now().getEpochSecond();
        if (!access("channels", id))
            throw needed("The channel \"" + str(c, "name") + "\" is not in your packets. Subscribe to watch it.");
        if (c.get("age").getAsInt() > maxAge()) throw new ApiError(403, "The channel is not available in a child profile", "age");
        if (ts > 0 && (ts > now || ts < now - c.get("archived_days").getAsLong() * DAY))
            throw new ApiError(400, "The recording is not available in the archive", "archive");
        String url = B + "hls/live/" + id + ".m3u8" + (ts > 0 ? "?ts=" + ts : "");
        JsonObject stat = newStat("channels", id, ts);
        String type = r.p("type") == null ? "hls" : r.p("type");
        return obj("hls", url, "local", url + (ts > 0 ? "&" : "?") + "q=local", "local_low", url + (ts > 0 ? "&" : "?") + "q=low",
                "type", type, "img", B + "api/icon/screen/" + id + "/", "screenshot_url", B + "api/icon/screen/" + id + "/",
                "stat", obj("id", stat.get("id")), "drm", null, "ad_links", null);
    }

    /** 403 with error_code Subscription_needed, which Library.startPlayBack turns into the offer to subscribe. */
    private static ApiError needed(String message) {
        ApiError e = new ApiError(403, message, "no_access");
        e.extra = obj("error_code", "Subscription_needed");
        return e;
    }

    private static JsonObject newStat(String kind, long id, long ts) {
        JsonObject st = obj("id", "s" + (++seq), "user_id", U.get("id"), "device_id", S.deviceId(), "kind", kind,
                "item_id", id, "ts", ts, "duration", 0, "seconds", -1, "started_at", iso(Instant.now()));
        stats.put(str(st, "id"), st);
        return st;
    }

    /** duration is the time played so far (the client sends the running total); seconds (VOD) sets the playback position kept as history. */
    private static JsonObject patchStat(Req r) {
        JsonObject st = stats.get(r.arg(0));
        if (st == null || st.get("user_id").getAsLong() != U.get("id").getAsLong()) throw new ApiError(404, "Stat not found", r.arg(0));
        long d = r.pl("duration", -1), pos = r.pl("seconds", -1);
        if (d < 0 && pos < 0) throw new ApiError(400, "duration or seconds is required", "duration");
        if (d >= 0) st.addProperty("duration", d);
        if (pos >= 0) st.addProperty("seconds", pos);
        return obj("id", st.get("id"), "duration", st.get("duration"), "stat", obj("id", st.get("id")),
                "history", historyOf(str(st, "kind"), st.get("item_id").getAsLong()));
    }

    /** Viewing history of an item ({id, seconds}): the last position, else the watched time. */
    static JsonObject historyOf(String kind, long itemId) {
        if (U == null) return null;
        long seconds = -1;
        for (JsonObject st : stats.values())
            if (st.get("user_id").getAsLong() == U.get("id").getAsLong() && str(st, "kind").equals(kind) && st.get("item_id").getAsLong() == itemId)
                seconds = st.get("seconds").getAsLong() >= 0 ? st.get("seconds").getAsLong() : Math.max(seconds, st.get("duration").getAsLong());
        return seconds <= 0 ? null : obj("id", itemId, "seconds", seconds);
    }

    // ---- favourites --------------------------------------------------------------------------

    private static JsonObject favoriteOf(String kind, long id) {
        if (U == null) return null;
        for (JsonElement e : U.getAsJsonArray("favorites")) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "kind").equals(kind) && f.get("item_id").getAsLong() == id) return obj("id", f.get("id"), "created_at", f.get("created_at"));
        }
        return null;
    }

    private static JsonElement item(String kind, long id) {
        switch (kind) {
            case "channels": return channelJson(channel(String.valueOf(id)));
            case "videos": return videoJson(video(id));
            case "contents": return contentJson(id);
            default: return programJson((int) id - 1);
        }
    }

    private static JsonArray favorites(String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement e : U.getAsJsonArray("favorites"))
            if (str(e.getAsJsonObject(), "kind").equals(kind)) out.add(item(kind, e.getAsJsonObject().get("item_id").getAsLong()));
        return out;
    }

    /** POST users/self/favorites with one of channel_id, program_id, content_id, video_id; answers the item. */
    private static JsonElement addFavorite(Req r) {
        for (String kind : new String[]{"channels", "programs", "contents", "videos"}) {
            long id = r.pl(kind.substring(0, kind.length() - 1) + "_id", -1);
            if (id < 0) continue;
            item(kind, id); // 404 for an unknown item
            if (favoriteOf(kind, id) == null)
                U.getAsJsonArray("favorites").add(obj("id", "f" + (++seq), "kind", kind, "item_id", id, "created_at", iso(Instant.now())));
            return item(kind, id);
        }
        throw new ApiError(400, "channel_id, program_id, content_id or video_id is required", "id");
    }

    private static JsonElement deleteFavorite(String favId) {
        JsonObject f = remove(U.getAsJsonArray("favorites"), "id", favId, "Favourite");
        return item(str(f, "kind"), f.get("item_id").getAsLong());
    }

    private static JsonObject favoriteOrNotFound(long contentId) {
        contentJson(contentId);
        JsonObject f = favoriteOf("contents", contentId);
        if (f == null) throw new ApiError(404, "The content is not in the favourites", String.valueOf(contentId));
        return f;
    }

    // ---- packets, subscriptions ----------------------------------------------------------------

    static JsonObject packet(long id) { return find(data.getAsJsonArray("packets"), "id", String.valueOf(id), "Packet"); }

    private static JsonObject period(String p) {
        return obj("days", p.equals("day") ? 1 : p.equals("week") ? 7 : 0, "months", p.equals("month") ? 1 : 0, "years", p.equals("year") ? 1 : 0);
    }

    /**
     * A packet as models.Packet / Subscription.Packet (period "month", channels, videos), or with
     * billing set as billing.Packet (a PayProduct: period {days,months,years}, short_description, design).
     */
    static JsonObject packetJson(JsonObject p, boolean deep, boolean billing) {
        String img = B + "api/icon/packet/" + p.get("id");
        JsonObject o = obj("id", p.get("id"), "name", p.get("name"), "description", p.get("description"),
                "agreement", bool(p, "no_agreement") ? null : B + "pay/agreement", "price", p.get("price"), "base", p.get("base"),
                "is_subscribed", subscribed(U, p.get("id").getAsLong()));
        if (billing) {
            o.add("period", period(str(p, "period")));
            o.addProperty("short_description", str(p, "description"));
            o.add("design", obj("background_tv", img + "-bg.png", "small_background_tv", img + "-sbg.png", "logo", scale(img + ".png", 120, 60),
                    "mini_logo", scale(img + "-m.png", 40, 20), "corner_badge", null, "special_features", null));
        } else o.add("period", p.get("period"));
        JsonArray avail = new JsonArray();
        for (JsonElement a : p.getAsJsonArray("available")) avail.add(packetJson(packet(a.getAsLong()), false, billing));
        o.add("available", avail);
        if (!deep || billing) return o;
        JsonArray chans = new JsonArray(), vids = new JsonArray();
        for (JsonElement c : p.getAsJsonArray("channels")) chans.add(channelJson(channel(c.getAsString())));
        // the sources (libraries) the packet's videos are in: the client compares their ids with a video's source
        for (JsonElement l : data.getAsJsonArray("libraries"))
            if (has(l.getAsJsonObject().getAsJsonArray("videos"), p.getAsJsonArray("videos"))) {
                JsonObject lj = l.getAsJsonObject();
                vids.add(obj("id", lj.get("id"), "title", lj.get("title"), "img", B + "api/icon/library/" + lj.get("id") + ".png"));
            }
        o.add("channels", chans);
        o.add("videos", vids);
        return o;
    }

    static JsonObject subscription(long packetId, String type, int days) {
        return obj("id", ++seq, "packet_id", packetId, "type", type, "renew", !type.equals("promo"),
                "start_at", iso(Instant.now()), "end_at", iso(Instant.now().plusSeconds(days * DAY)));
    }

    private static JsonObject subscriptionJson(JsonObject x) {
        JsonObject o = x.deepCopy();
        o.add("packet", packetJson(packet(x.get("packet_id").getAsLong()), true, true));
        o.addProperty("is_paused", false);
        o.addProperty("allow_delete_paused", false);
        o.addProperty("message", (String) null);
        return o;
    }

    /** Subscribes from the balance: packet_id, or packets "1,2"; 402 when the balance is short. Answers all subscriptions. */
    private static JsonArray subscribe(Req r) {
        List<Long> ids = new ArrayList<>();
        if (r.p("packets") != null) for (String s : r.p("packets").split(",")) if (!s.isBlank()) ids.add(num(s.trim()));
        if (r.p("packet_id") != null) ids.add(r.pl("packet_id", -1));
        if (ids.isEmpty()) throw new ApiError(400, "packet_id or packets is required", "packet_id");
        chargeAndSubscribe(ids);
        return list(U, "subscriptions", Api::subscriptionJson);
    }

    static void chargeAndSubscribe(List<Long> ids) {
        double total = 0;
        for (long id : ids) {
            JsonObject p = packet(id);
            if (subscribed(U, id)) throw new ApiError(400, "You are already subscribed to \"" + str(p, "name") + "\"", "subscribed");
            total += p.get("price").getAsDouble();
        }
        double balance = U.get("balance").getAsDouble();
        if (total > balance) {
            ApiError e = new ApiError(402, String.format(Locale.US, "Not enough money on the account: %.2f needed, %.2f available",
                    total, balance), obj("code", "payment_required", "amount", total - balance));
            e.extra = obj("error_code", "payment_required", "amount", total - balance);
            throw e;
        }
        U.addProperty("balance", balance - total);
        for (long id : ids) U.getAsJsonArray("subscriptions").add(subscription(id, packet(id).get("price").getAsDouble() > 0 ? "paid" : "free", 30));
    }

    private static JsonArray unsubscribe(long packetId) {
        remove(U.getAsJsonArray("subscriptions"), "packet_id", String.valueOf(packetId), "Subscription");
        return list(U, "subscriptions", Api::subscriptionJson);
    }

    /** Packets holding the item that the user has not subscribed to; libraries are passed as -id. */
    private static JsonArray quickPackets(String kind, long id, boolean billing) {
        if (kind.equals("channels")) channel(String.valueOf(id));
        JsonArray out = new JsonArray();
        for (JsonObject p : sellers(kind, id)) {
            JsonArray ps = new JsonArray();
            ps.add(packetJson(p, false, billing));
            out.add(obj("id", p.get("id"), "total_price", p.get("price"), "packets", ps));
        }
        return out;
    }

    private static List<JsonObject> sellers(String kind, long id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("packets")) {
            JsonObject p = e.getAsJsonObject();
            boolean holds = id < 0 ? has(find(data.getAsJsonArray("libraries"), "id", String.valueOf(-id), "Library").getAsJsonArray("videos"), p.getAsJsonArray("videos"))
                    : has(p.getAsJsonArray(kind), id);
            if (holds && !subscribed(U, p.get("id").getAsLong())) out.add(p);
        }
        return out;
    }

    /** billing.IdsShort[]: the purchases (packet ids) that open the item. */
    private static JsonArray idsShort(String kind, long id) {
        if (kind.equals("channels")) channel(String.valueOf(id));
        JsonArray out = new JsonArray();
        for (JsonObject p : sellers(kind, id)) out.add(obj("id", p.get("id"), "not_all_episodes_available", false));
        return out;
    }

    /** Purchase types of a packet: one per period, id = packet * 100 + months, with its store product. */
    private static JsonArray periods(JsonObject p) {
        JsonArray types = new JsonArray(), out = new JsonArray();
        types.add(purchaseType(p));
        out.add(obj("purchase_types", types));
        return out;
    }

    private static JsonObject purchaseType(JsonObject p) {
        JsonArray stores = new JsonArray();
        stores.add(obj("store_source", obj("name", "googleplay"), "external_id", "tv.stub.packet." + p.get("id")));
        return obj("id", String.valueOf(p.get("id").getAsLong() * 100 + 1), "amount", p.get("price"), "period", period(str(p, "period")),
                "store_sources", stores);
    }

    /**
     * v3.Purchase[]: the packets on sale (not the base ones) as a provider that sells purchases has them, each with the
     * user's state of it (what they may do, their subscription and purchase).
     */
    private static JsonArray purchases() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("packets")) {
            if (bool(e, "base")) continue;
            JsonObject p = e.getAsJsonObject(), o = packetJson(p, false, true), sub = null;
            for (JsonElement s : U.getAsJsonArray("subscriptions")) if (s.getAsJsonObject().get("packet_id").equals(p.get("id"))) sub = s.getAsJsonObject();
            boolean renew = sub != null && bool(sub, "renew");
            o.add("actions", StubServer.GSON.toJsonTree(new String[]{sub == null ? "can_subscribe" : renew ? "can_unsubscribe" : "can_enable_renew"}));
            o.add("subscription", sub == null ? JsonNull.INSTANCE : obj("id", sub.get("id"), "next_pay_at", renew ? sub.get("end_at") : null, "end_at", sub.get("end_at")));
            o.add("user_purchase", sub == null ? JsonNull.INSTANCE : obj("id", sub.get("id").getAsString(), "purchase_type", purchaseType(p)));
            out.add(o);
        }
        return out;
    }

    /** A purchase type id is packet * 100 + months; a plain packet id is taken as it is. */
    private static JsonObject packetOfType(String type) {
        if (type == null) throw new ApiError(400, "purchase_type_id is required", "purchase_type_id");
        long t = (long) Double.parseDouble(type);
        return packet(t >= 100 ? t / 100 : t);
    }

    private static JsonObject buyFromBalance(Req r) {
        JsonObject p = packetOfType(r.p("purchase_type_id"));
        chargeAndSubscribe(List.of(p.get("id").getAsLong()));
        return obj("id", String.valueOf(++seq), "purchase_type", purchaseType(p));
    }

    // ---- VOD -----------------------------------------------------------------------------------

    static JsonObject video(long id) { return find(data.getAsJsonArray("videos"), "id", String.valueOf(id), "Video"); }

    /** The video a content id belongs to: a video id, or an episode id (video * 1000 + season * 100 + n). */
    private static long videoOf(long contentId) {
        return video(contentId >= EP && contentId < PROG ? contentId / EP : contentId).get("id").getAsLong();
    }

    private static JsonArray page(JsonArray all, long offset, long limit) {
        JsonArray out = new JsonArray();
        for (int i = (int) Math.max(0, offset); i < all.size() && out.size() < limit; i++) out.add(all.get(i));
        return out;
    }

    /** The videos the profile may see, as fn makes them. */
    static JsonArray videos(Function<JsonObject, JsonElement> fn) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("videos"))
            if (e.getAsJsonObject().get("age").getAsInt() <= maxAge()) out.add(fn.apply(e.getAsJsonObject()));
        return out;
    }

    /** Videos started and not finished first, then the rest that the user can watch. */
    private static JsonArray recommendedVideos(long limit) {
        JsonArray started = new JsonArray(), rest = new JsonArray();
        for (JsonElement v : videos(Api::videoJson))
            if (v.getAsJsonObject().get("history").isJsonNull()) { if (bool(v, "is_available")) rest.add(v); } else started.add(v);
        started.addAll(rest);
        return page(started, 0, limit);
    }

    /** Episodes of a series as {id, title, duration, season, n}. */
    static List<JsonObject> episodeList(JsonObject v) {
        List<JsonObject> out = new ArrayList<>();
        if (!v.has("seasons")) return out;
        for (JsonElement se : v.getAsJsonArray("seasons")) {
            int sn = se.getAsJsonObject().get("n").getAsInt(), n = 0;
            for (JsonElement ee : se.getAsJsonObject().getAsJsonArray("episodes"))
                out.add(obj("id", v.get("id").getAsLong() * EP + sn * 100 + (++n), "title", ee.getAsJsonObject().get("title"),
                        "duration", ee.getAsJsonObject().get("duration"), "season", sn, "n", n));
        }
        return out;
    }

    private static long duration(JsonObject v) {
        long d = v.has("duration") ? v.get("duration").getAsLong() : 0;
        for (JsonObject e : episodeList(v)) d += e.get("duration").getAsLong();
        return d;
    }

    private static JsonObject videoJson(JsonObject v) {
        long id = v.get("id").getAsLong();
        String img = B + "api/icon/video/" + id;
        JsonArray episodes = new JsonArray();
        for (JsonObject e : episodeList(v)) {
            e.addProperty("img", B + "api/icon/episode/" + e.get("id") + ".png");
            e.add("history", historyOf("videos", e.get("id").getAsLong()));
            episodes.add(e);
        }
        JsonObject lib = libraryOf(id);
        return obj("id", id, "name", v.get("name"), "description", v.get("description"), "short", v.get("short"),
                "year", v.get("year"), "age", v.get("age"), "duration", duration(v), "genres", named(v.get("genres")),
                "countries", named(v.get("countries")), "rating_imdb", v.get("imdb"), "rating_kinopoisk", v.get("kp"),
                "img", img + ".png", "images", images(img), "favorite", favoriteOf("videos", id),
                "source", lib == null ? null : obj("id", lib.get("id"), "name", lib.get("title"), "img", B + "api/icon/library/" + lib.get("id") + ".png"),
                "is_available", access("videos", id), "episodes", episodes, "history", historyOf("videos", id));
    }

    private static JsonObject libraryOf(long videoId) {
        for (JsonElement l : data.getAsJsonArray("libraries"))
            if (has(l.getAsJsonObject().getAsJsonArray("videos"), videoId)) return l.getAsJsonObject();
        return null;
    }

    /** Content JSON (models.Content and contents.Content) for a video, an episode or a programme (100000 + id). */
    static JsonObject contentJson(long id) {
        if (id > PROG) {
            int pi = (int) (id - PROG - 1);
            JsonObject p = program(pi);
            String img = B + "api/icon/program/" + (pi + 1);
            return obj("id", String.valueOf(id), "title", p.get("name"), "original", p.get("name"), "description", programJson(pi).get("description"),
                    "short", p.get("genre"), "content_type", bool(p, "series") ? "series" : "program", "year", p.get("year"), "age", p.get("age"),
                    "duration", p.get("minutes").getAsLong() * 60, "images", images(img), "genres", named(p.get("genre")),
                    "countries", new JsonArray(), "persons", new JsonArray(), "trailers", new JsonArray(), "favorite", favoriteOf("contents", id),
                    "rating_imdb", 0, "rating_kinopoisk", 0, "history", historyOf("programs", id), "is_available", true,
                    "sources", obj("catchups", catchups(id, false)));
        }
        JsonObject v = video(videoOf(id));
        long vid = v.get("id").getAsLong();
        JsonObject ep = null;
        if (id != vid) ep = findOrNull(jsonArray(episodeList(v)), "id", String.valueOf(id));
        if (id != vid && ep == null) throw new ApiError(404, "Episode not found", String.valueOf(id));
        JsonObject lib = libraryOf(vid);
        JsonArray trailers = new JsonArray();
        if (ep == null) trailers.add(obj("id", "t" + vid, "title", str(v, "name") + ": trailer"));
        JsonObject hist = historyOf("videos", id);
        // a series holds its seasons (id: video * 1000 + season * 100, next to their episodes')
        JsonArray seasons = new JsonArray();
        if (ep == null && v.has("seasons"))
            for (JsonElement se : v.getAsJsonArray("seasons")) {
                int sn = se.getAsJsonObject().get("n").getAsInt();
                seasons.add(obj("id", String.valueOf(vid * EP + sn * 100), "title", "Season " + sn, "content_type", "season", "season", sn));
            }
        return obj("id", String.valueOf(id), "title", ep == null ? v.get("name") : ep.get("title"), "original", v.get("name"), "contents", seasons,
                "subtitle", ep == null ? null : str(v, "name") + ", season " + ep.get("season"),
                "description", v.get("description"), "short", v.get("short"),
                "content_type", ep != null ? "episode" : v.has("seasons") ? "series" : "movie", "year", v.get("year"), "age", v.get("age"),
                "duration", ep == null ? duration(v) : ep.get("duration").getAsLong(), "season", ep == null ? 0 : ep.get("season").getAsInt(),
                "series", ep == null ? 0 : ep.get("n").getAsInt(), "library_id", lib == null ? 0 : lib.get("id").getAsLong(),
                "images", images(B + "api/icon/" + (ep == null ? "video/" : "episode/") + id), "genres", named(v.get("genres")),
                "countries", named(v.get("countries")), "persons", new JsonArray(), "trailers", trailers,
                "favorite", favoriteOf("contents", id), "rating_imdb", v.get("imdb"), "rating_kinopoisk", v.get("kp"),
                "is_available", access("videos", vid), "history", hist == null ? null : historyJson(id, hist, false));
    }

    /** models.History: {id, seconds, watch_percentage} and, for rows, the content itself. */
    private static JsonObject historyJson(long contentId, JsonObject hist, boolean withContent) {
        long total = contentDuration(contentId);
        JsonObject lib = contentId > PROG ? null : libraryOf(videoOf(contentId));
        JsonObject o = obj("id", String.valueOf(contentId), "seconds", hist.get("seconds"),
                "watch_percentage", total == 0 ? 0 : Math.min(100, hist.get("seconds").getAsLong() * 100 / total));
        if (!withContent) return o;
        boolean episode = contentId >= EP && contentId < PROG;
        o.add("content", contentJson(episode ? videoOf(contentId) : contentId));
        o.add("content_episode", episode ? contentJson(contentId) : null);
        o.add("library", lib == null ? null : libraryJson(lib));
        return o;
    }

    static long contentDuration(long id) {
        if (id > PROG) return program((int) (id - PROG - 1)).get("minutes").getAsLong() * 60;
        JsonObject v = video(videoOf(id));
        if (id == v.get("id").getAsLong()) return duration(v);
        JsonObject ep = findOrNull(jsonArray(episodeList(v)), "id", String.valueOf(id));
        return ep == null ? 0 : ep.get("duration").getAsLong();
    }

    private static JsonArray episodes(long contentId) {
        JsonArray out = new JsonArray();
        if (contentId > PROG) {
            // a programme of the air has no episodes of its own
            contentJson(contentId);
            return out;
        }
        for (JsonObject e : episodeList(video(videoOf(contentId)))) out.add(contentJson(e.get("id").getAsLong()));
        return out;
    }

    /** Other contents that share a genre with this one. */
    private static JsonArray similar(long contentId) {
        JsonObject c = contentJson(contentId);
        JsonArray out = new JsonArray();
        for (JsonElement v : videos(v -> contentJson(v.get("id").getAsLong())))
            if (!str(v.getAsJsonObject(), "id").equals(str(c, "id")))
                for (JsonElement g : v.getAsJsonObject().getAsJsonArray("genres"))
                    if (c.getAsJsonArray("genres").contains(g) && !out.contains(v)) out.add(v);
        return out;
    }

    /** Airings in the archive of a programme content; films are not on the air. */
    private static JsonArray catchups(long contentId) {
        return catchups(contentId, true);
    }

    /** The airings, each with its content or (inside a content's own "sources") without. */
    private static JsonArray catchups(long contentId, boolean withContent) {
        JsonArray out = new JsonArray();
        if (contentId <= PROG) {
            contentJson(contentId);
            return out;
        }
        long now = Instant.now().getEpochSecond();
        for (JsonElement s : programSchedules((int) (contentId - PROG - 1))) {
            JsonObject it = s.getAsJsonObject();
            if (it.get("timestamp").getAsLong() + it.get("duration").getAsLong() <= now && bool(it, "is_available"))
                out.add(obj("channel_id", it.get("channel_id"), "start_at", it.get("timestamp"), "content", withContent ? contentJson(contentId) : null));
        }
        return out;
    }

    private static JsonArray contentSchedules(long contentId) {
        return contentId > PROG ? programSchedules((int) (contentId - PROG - 1)) : new JsonArray();
    }

    private static JsonObject metadata(long contentId) {
        JsonObject c = contentJson(contentId);
        boolean program = contentId > PROG;
        JsonArray catchups = program ? catchups(contentId) : new JsonArray();
        JsonObject using = program ? (catchups.size() == 0 ? null : obj("library_id", 0, "channel_id", catchups.get(0).getAsJsonObject().get("channel_id"),
                "start_at", catchups.get(0).getAsJsonObject().get("start_at"), "content", null))
                : obj("library_id", c.get("library_id"), "channel_id", 0, "start_at", 0, "content", null);
        // available: there is something to play it from (a library, an archive showing); purchased: the user's packets open it
        boolean available = program ? using != null : c.get("library_id").getAsLong() != 0;
        boolean purchased = program ? using != null : access("videos", videoOf(contentId));
        JsonObject h = historyOf(program ? "programs" : "videos", contentId);
        return obj("is_available", available, "is_purchased", purchased, "favorite", favoriteOf("contents", contentId),
                "history", h, "stream_using", using);
    }

    private static JsonObject vodStream(Req r, JsonObject v, long episodeId, boolean full) {
        long id = v.get("id").getAsLong();
        if (!access("videos", id))
            throw needed("\"" + str(v, "name") + "\" is not in your packets. Subscribe to watch it.");
        if (v.get("age").getAsInt() > maxAge()) throw new ApiError(403, "The film is not available in a child profile", "age");
        List<JsonObject> eps = episodeList(v);
        if (!eps.isEmpty() && episodeId == 0) episodeId = eps.get(0).get("id").getAsLong();
        if (episodeId > 0 && findOrNull(jsonArray(eps), "id", String.valueOf(episodeId)) == null)
            throw new ApiError(404, "Episode not found", String.valueOf(episodeId));
        long item = episodeId > 0 ? episodeId : id;
        JsonObject stat = newStat("videos", item, r.pl("ts", 0));
        String url = B + "hls/vod/" + item + ".m3u8";
        JsonObject o = obj("hls", url, "type", "hls", "to", duration(v), "history", historyOf("videos", item), "stat", obj("id", stat.get("id")));
        if (full) {
            o.addProperty("img", B + "api/icon/screen/v" + item + "/");
            o.addProperty("screenshot_url", B + "api/icon/screen/v" + item + "/");
            o.addProperty("screenshot_timings", B + "vod/" + item + "/screens");
            o.add("pack_shots", new JsonArray());
            for (String k : new String[]{"hls_mbr", "local", "local_low", "drm", "ad_links"}) o.add(k, JsonNull.INSTANCE);
            if (v.has("ad")) { // a film with a pre-roll: the ad server's (vast/) one linear ad before it
                JsonArray pre = new JsonArray();
                pre.add(obj("url", B + "vast/" + id, "aliases", new JsonObject()));
                o.add("ad_links", obj("pre_roll", pre, "post_roll", new JsonArray(), "middle_roll", new JsonArray(), "post_pause_roll", new JsonArray(),
                        "period", 600, "middle_roll_period", Integer.MAX_VALUE, "max_advertising", 1, "allow_disable", false, "log_vast", false));
            }
        }
        return o;
    }

    private static JsonObject libraryStream(Req r, JsonObject lib, long contentId) {
        long vid = videoOf(contentId);
        if (!has(lib.getAsJsonArray("videos"), vid)) throw new ApiError(404, "The content is not in this library", String.valueOf(contentId));
        return vodStream(r, video(vid), contentId == vid ? 0 : contentId, true);
    }

    /** Seek points (every 10 s) of the screenshots of a VOD item. */
    private static JsonObject screens(long item) {
        contentJson(item);
        long total = contentDuration(item);
        JsonArray points = new JsonArray();
        for (long t = 0; t < total; t += 10) points.add(t);
        return obj("seek_points", points);
    }

    private static JsonObject trailerStream(String id) {
        if (!id.startsWith("t")) throw new ApiError(404, "Trailer not found", id);
        JsonObject v = video(num(id.substring(1)));
        return obj("hls", B + "hls/trailer/" + v.get("id") + ".m3u8", "hls_mbr", null, "img", B + "api/icon/screen/t" + v.get("id") + "/",
                "stat", null);
    }

    private static JsonObject library(String id) { return find(data.getAsJsonArray("libraries"), "id", id, "Library"); }

    private static JsonObject libraryJson(JsonObject l) {
        long min = Long.MAX_VALUE;
        for (JsonElement p : data.getAsJsonArray("packets"))
            if (has(l.getAsJsonArray("videos"), p.getAsJsonObject().getAsJsonArray("videos")) && p.getAsJsonObject().get("price").getAsLong() > 0)
                min = Math.min(min, p.getAsJsonObject().get("price").getAsLong());
        String img = B + "api/icon/library/" + l.get("id");
        return obj("id", l.get("id"), "title", l.get("title"), "library_type", l.get("library_type"), "logo", scale(img + ".png", 200, 80),
                "cover", obj("bg", img + "-c.png", "color_bg", "#202020"), "min_price", min == Long.MAX_VALUE ? 0 : min,
                "description", str(l, "title") + ": " + l.getAsJsonArray("videos").size() + " titles");
    }

    private static JsonArray userLibraries() {
        JsonArray out = new JsonArray();
        for (JsonElement l : data.getAsJsonArray("libraries"))
            for (JsonElement v : l.getAsJsonObject().getAsJsonArray("videos"))
                if (access("videos", v.getAsLong())) {
                    out.add(libraryJson(l.getAsJsonObject()));
                    break;
                }
        return out;
    }

    // ---- filters (genres of programmes and videos) ---------------------------------------------

    private static final long TOP_PROGRAMS = 1, TOP_VIDEOS = 2;

    /** Genre filters of "programs" (id 10000 + the genre id) or "videos" (20000 + the genre id). */
    private static JsonArray genreFilters(String kind) {
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonElement gs = e.getAsJsonObject().get(kind.equals("videos") ? "genres" : "genre");
            for (JsonElement g : named(gs))
                if (seen.add(str(g.getAsJsonObject(), "name"))) {
                    long id = (kind.equals("videos") ? 20000 : 10000) + g.getAsJsonObject().get("id").getAsLong();
                    out.add(obj("id", id, "name", g.getAsJsonObject().get("name"), "type", single(kind), "template", kind.equals("videos") ? "content-v" : "content-h",
                            "image", B + "api/icon/filter/" + id + "-w.png"));
                }
        }
        return out;
    }

    /** programs/filters, videos/filters: the top filter of the kind with its genres (the client finds a genre's top filter there). */
    private static JsonArray topFilter(long id) {
        JsonArray out = new JsonArray();
        out.add(filter(id, false));
        return out;
    }

    /** The client's filter type: "program" or "video" (Filter.type), of the data kind "programs" or "videos". */
    private static String single(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    /**
     * filters: the two top filters. filters/main: the rows of the start page (data.json "home", in order; ScrollFragment's
     * HomeAdapter picks each row's list by type): the top filters where a row names one, else the row itself, promo rows
     * with their banners.
     */
    private static JsonArray topFilters(boolean main) {
        JsonArray out = new JsonArray();
        if (!main) {
            for (long id : new long[]{TOP_PROGRAMS, TOP_VIDEOS}) out.add(filter(id, false));
            return out;
        }
        for (JsonElement e : data.getAsJsonArray("home")) out.add(homeRow(e.getAsJsonObject(), false));
        return out;
    }

    /** A start page row; a promo row with its banners (promo_wides or promo_standarts) when withItems. */
    private static JsonObject homeRow(JsonObject row, boolean withItems) {
        long id = row.get("id").getAsLong();
        if (id == TOP_PROGRAMS || id == TOP_VIDEOS) return filter(id, withItems);
        JsonObject f = obj("id", id, "name", row.get("name"), "type", row.get("type"),
                "template", row.has("template") ? row.get("template") : row.get("type"), "image", B + "api/icon/filter/" + id + "-w.png");
        if (withItems && row.has("promos")) {
            boolean wide = str(row, "type").equals("promo_wide");
            JsonArray promos = new JsonArray();
            int n = 0;
            for (JsonElement e : row.getAsJsonArray("promos")) {
                JsonObject d = e.getAsJsonObject();
                String type = str(d, "type");
                long target = d.get("id").getAsLong();
                String title = promoTitle(type, target);
                JsonArray imgs = new JsonArray();
                imgs.add(image(B + "api/icon/promo/" + id + "-" + (++n) + (wide ? "-wide.png" : ".png"), "wide", wide ? "32:9" : "16:9"));
                promos.add(obj("id", id * 100 + n, "title", title, "images", imgs,
                        "destination", obj("id", target, "type", type, "timestamp", 0, "src", null, "title", title, "description", null)));
            }
            f.add(wide ? "promo_wides" : "promo_standarts", promos);
        }
        return f;
    }

    /** The name of what a banner opens (404 for an id data.json doesn't hold). */
    private static String promoTitle(String type, long id) {
        switch (type) {
            case "video": return str(video(id), "name");
            case "channel": return str(channel(String.valueOf(id)), "name");
            case "program": return str(program((int) id - 1), "name");
            case "packet": return str(packet(id), "name");
            case "filter": return str(filter(id, false), "name");
            default: throw new ApiError(400, "Unknown destination type", type);
        }
    }

    private static JsonObject filter(long id, boolean withItems) {
        String kind = null;
        JsonObject f = null;
        for (String rows : new String[]{"home", "banners"}) // banners: the widget's promo filters
            for (JsonElement e : data.getAsJsonArray(rows))
                if (e.getAsJsonObject().get("id").getAsLong() == id && id != TOP_PROGRAMS && id != TOP_VIDEOS)
                    return homeRow(e.getAsJsonObject(), withItems);
        if (id == TOP_PROGRAMS || id == TOP_VIDEOS) {
            kind = id == TOP_PROGRAMS ? "programs" : "videos";
            f = obj("id", id, "name", id == TOP_PROGRAMS ? "TV shows" : "Films and series", "type", single(kind), "template", "content-h",
                    "image", B + "api/icon/filter/" + id + "-w.png");
            // its genre list begins with the filter itself, all of its programmes or videos
            JsonArray genres = new JsonArray();
            genres.add(f.deepCopy());
            genres.addAll(genreFilters(kind));
            f.add("filters", genres);
        } else for (String k : new String[]{"programs", "videos"})
            for (JsonElement g : genreFilters(k))
                if (g.getAsJsonObject().get("id").getAsLong() == id) {
                    f = g.getAsJsonObject();
                    kind = k;
                }
        if (f == null) throw new ApiError(404, "Filter not found", String.valueOf(id));
        if (withItems) f.add(kind, filterItems(id, kind, 1, 20));
        return f;
    }

    private static JsonArray filterItems(long id, String kind, long page, long limit) {
        JsonObject f = id == TOP_PROGRAMS || id == TOP_VIDEOS ? null : filter(id, false);
        if (f != null && !str(f, "type").equals(single(kind))) return new JsonArray();
        JsonArray all = new JsonArray();
        if (kind.equals("videos")) {
            for (JsonElement v : videos(Api::videoJson))
                if (f == null || v.getAsJsonObject().getAsJsonArray("genres").toString().contains("\"" + str(f, "name") + "\"")) all.add(v);
        } else for (int i = 0; i < data.getAsJsonArray("programs").size(); i++)
            if (program(i).get("age").getAsInt() <= maxAge() && (f == null || str(program(i), "genre").equals(str(f, "name")))) all.add(programJson(i));
        return page(all, (Math.max(1, page) - 1) * limit, limit);
    }

    // ---- search, external links ----------------------------------------------------------------

    private static boolean matches(String name, String text) {
        return name.toLowerCase(Locale.ROOT).contains(text.replace("%2B", "+").replace('+', ' ').trim().toLowerCase(Locale.ROOT));
    }

    private static JsonArray search(Req r) {
        String text = r.p("text") == null ? "" : r.p("text");
        long limit = r.pl("limit", 20);
        JsonArray out = new JsonArray();
        if (text.isBlank()) return out;
        for (JsonElement v : videos(Api::videoJson))
            if (out.size() < limit && matches(str(v.getAsJsonObject(), "name"), text))
                out.add(obj("id", v.getAsJsonObject().get("id"), "video", v, "program", null));
        for (int i = 0; i < data.getAsJsonArray("programs").size() && out.size() < limit; i++)
            if (program(i).get("age").getAsInt() <= maxAge() && matches(str(program(i), "name"), text))
                out.add(obj("id", PROG + i + 1, "video", null, "program", programJson(i)));
        return out;
    }

    private static JsonArray contentSearch(Req r) {
        String text = r.p("text") == null ? "" : r.p("text");
        JsonArray all = new JsonArray();
        if (text.isBlank()) return all;
        for (JsonElement c : videos(v -> contentJson(v.get("id").getAsLong()))) if (matches(str(c.getAsJsonObject(), "title"), text)) all.add(c);
        for (int i = 0; i < data.getAsJsonArray("programs").size(); i++)
            if (program(i).get("age").getAsInt() <= maxAge() && matches(str(program(i), "name"), text)) all.add(contentJson(PROG + i + 1));
        return page(all, r.pl("offset", 0), r.pl("limit", 20));
    }

    /** Most searched: the best rated titles first. */
    private static JsonArray searchTop() {
        List<JsonObject> vs = new ArrayList<>();
        for (JsonElement v : data.getAsJsonArray("videos")) if (v.getAsJsonObject().get("age").getAsInt() <= maxAge()) vs.add(v.getAsJsonObject());
        vs.sort((a, b) -> Double.compare(b.get("imdb").getAsDouble(), a.get("imdb").getAsDouble()));
        JsonArray out = new JsonArray();
        for (JsonObject v : vs) out.add(obj("id", v.get("id"), "text", v.get("name"), "title", v.get("name")));
        return out;
    }

    /** Where an item of the older catalogue lives now: the content and the home row that shows it. */
    private static JsonObject external(String type, long id) {
        long content;
        String rowType;
        switch (type) {
            case "videos": content = video(id).get("id").getAsLong(); rowType = "contents"; break;
            case "programs": program((int) id - 1); content = PROG + id; rowType = "channels"; break;
            case "filters": filter(id, false); content = 0; rowType = "contents"; break;
            default: throw new ApiError(404, "Unknown external type", type);
        }
        for (JsonElement set : data.getAsJsonArray("rowsets"))
            for (JsonElement row : set.getAsJsonObject().getAsJsonArray("rows"))
                if (str(row.getAsJsonObject(), "row_type").equals(rowType))
                    return obj("content_id", content == 0 ? null : String.valueOf(content), "row_id", row.getAsJsonObject().get("id"),
                            "rowset_id", set.getAsJsonObject().get("id"));
        throw new ApiError(404, "No row shows it", String.valueOf(id));
    }

    // ---- rows, promotions ----------------------------------------------------------------------

    private static JsonObject rowset(JsonObject x, boolean withRows) {
        JsonArray imgs = new JsonArray();
        imgs.add(image(B + "api/icon/rowset/" + str(x, "id") + ".png", "icon", "1:1"));
        JsonObject o = obj("id", x.get("id"), "title", x.get("title"), "description", x.get("title"), "template", x.get("template"),
                "images", imgs, "version", R.p("version") != null ? R.p("version") : x.get("version").getAsString());
        if (withRows) o.add("rows", x.get("rows"));
        return o;
    }

    /** The search row set, which the client adds to the list itself: the rows of contents, which rows/{id}?text= searches. */
    private static JsonObject searchRowset() {
        JsonArray rows = new JsonArray();
        for (JsonElement set : data.getAsJsonArray("rowsets"))
            for (JsonElement row : set.getAsJsonObject().getAsJsonArray("rows"))
                if (str(row.getAsJsonObject(), "row_type").equals("contents")) rows.add(row);
        JsonObject o = obj("id", "search", "title", "Search", "template", "search", "images", new JsonArray());
        o.add("rows", rows);
        return o;
    }

    private static JsonObject row(Req r, String id) {
        JsonObject row = null;
        for (JsonElement set : data.getAsJsonArray("rowsets"))
            if (row == null) row = findOrNull(set.getAsJsonObject().getAsJsonArray("rows"), "id", id);
        if (row == null) throw new ApiError(404, "Row not found", id);
        JsonObject o = row.deepCopy();
        long offset = r.pl("offset", 0), limit = r.pl("limit", 100);
        JsonArray items = new JsonArray();
        switch (str(row, "row_type")) {
            case "channels": o.add("channels", page(channels(true), offset, limit)); break;
            case "contents": o.add("contents", r.p("text") != null ? contentSearch(r) : page(videos(v -> contentJson(v.get("id").getAsLong())), offset, limit)); break;
            case "history":
                for (JsonObject st : stats.values())
                    if (st.get("user_id").getAsLong() == U.get("id").getAsLong() && str(st, "kind").equals("videos")) {
                        long item = st.get("item_id").getAsLong();
                        boolean seen = false;
                        for (JsonElement h : items) seen |= str(h.getAsJsonObject(), "id").equals(String.valueOf(item));
                        JsonObject h = historyOf("videos", item);
                        if (!seen && h != null) items.add(historyJson(item, h, true));
                    }
                o.add("historys", page(items, offset, limit));
                break;
            default: o.add("promotions", page(promotions(1000), offset, limit));
        }
        return o;
    }

    /** Offers of the packets the user has not subscribed to. */
    private static JsonArray promotions(long limit) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("packets")) {
            JsonObject p = e.getAsJsonObject();
            if (subscribed(U, p.get("id").getAsLong()) || out.size() >= limit) continue;
            String img = B + "api/icon/promo/" + p.get("id");
            JsonArray imgs = new JsonArray();
            imgs.add(image(img + ".png", "banner", "16:9"));
            out.add(obj("id", p.get("id"), "title", p.get("name"), "description", p.get("description"),
                    "short", String.format(Locale.US, "%s for %s a %s", str(p, "name"), str(p, "price"), str(p, "period")),
                    "banner", img + ".png", "images", imgs, "background", scale(img + "-bg.png", 1920, 1080),
                    "graphic_title", scale(img + "-t.png", 600, 120), "unfocused_btn_icon", scale(img + "-b.png", 48, 48),
                    "destination", obj("id", p.get("id"), "type", "packet", "timestamp", 0, "src", null, "title", p.get("name"),
                            "description", p.get("description"))));
        }
        return out;
    }

    // ---- promo keys ----------------------------------------------------------------------------

    private static JsonObject promo(Req r) {
        String key = r.p("key") == null ? "" : r.p("key").trim().toUpperCase(Locale.ROOT);
        return find(data.getAsJsonArray("promokeys"), "key", key, "Promo key");
    }

    private static JsonObject checkPromo(Req r) {
        JsonObject k = promo(r);
        boolean used = promoUsed.contains(U.get("id") + ":" + str(k, "key"));
        return obj("check", !used, "is_need_confirm", bool(k, "need_confirm"),
                "confirmation_text", used ? "The key has already been activated" : k.get("confirmation_text"));
    }

    private static JsonObject activatePromo(Req r) {
        JsonObject k = promo(r);
        if (bool(U, "is_guest")) {
            ApiError e = new ApiError(403, "Sign in to activate a promo key", "guest");
            e.extra = obj("error_code", "Promo_key_for_guest_not_allowed");
            throw e;
        }
        if (!promoUsed.add(U.get("id") + ":" + str(k, "key"))) throw new ApiError(400, "The key has already been activated", "used");
        JsonArray ids = new JsonArray();
        for (JsonElement p : k.getAsJsonArray("packets")) {
            if (subscribed(U, p.getAsLong())) continue;
            JsonObject sub = subscription(p.getAsLong(), "promo", k.get("days").getAsInt());
            U.getAsJsonArray("subscriptions").add(sub);
            ids.add(sub.get("id"));
        }
        return obj("description", k.get("description"), "activated_at", iso(Instant.now()), "promo_key", obj("key", k.get("key")),
                "subscriptions", ids);
    }

    // ---- payments: nothing is ever charged here; markPaid is the only way to "complete" ----------

    private static JsonObject offer(Req r) {
        JsonObject p = packetOfType(r.p("purchase_type_id"));
        String type = r.p("purchase_type_id"), id = String.valueOf(++seq);
        offers.put(id, obj("id", Long.parseLong(id), "start_at", iso(Instant.now()), "status", "pending",
                "status_description", "Waiting for payment", "version", r.p("offer_version"), "user_id", U.get("id"), "packet_id", p.get("id")));
        double price = p.get("price").getAsDouble();
        JsonArray purchases = new JsonArray();
        purchases.add(obj("id", type, "amount", price, "title", p.get("name"), "description", p.get("description"),
                "short", p.get("description"), "ptype", "subscription", "period", period(str(p, "period")), "trial_period", null,
                "is_have_trial", false, "next_payment", null, "is_have_money_on_balance", U.get("balance").getAsDouble() >= price,
                "paymant_from_balance_message", null));
        JsonArray systems = new JsonArray(), forms = data.getAsJsonArray("payforms").deepCopy();
        JsonObject d = S.deviceId() == null ? null : findOrNull(U.getAsJsonArray("devices"), "id", S.deviceId());
        for (JsonElement f : data.getAsJsonArray("stores")) // the device's own store, where its vendor has one
            if (d != null && f.getAsJsonObject().getAsJsonArray("vendors").contains(d.get("vendor"))) forms.add(f);
        for (JsonElement f : forms) {
            String form = str(f.getAsJsonObject(), "id"), name = f.getAsJsonObject().has("name") ? str(f.getAsJsonObject(), "name") : form;
            systems.add(obj("payform_shortname", form, "title", f.getAsJsonObject().get("title"), "name", name,
                    "purchase_type_id", type, "is_saved_card", false, "description", "Payment for " + str(p, "name"),
                    "button_text", f.getAsJsonObject().get("button_text"), "how_to_use", f.getAsJsonObject().get("how_to_use"), "how_to_use_packet", null,
                    "price_change_dialog", null, "data", obj("offer_id", Long.parseLong(id), "purchase_type_id", type, "paysystem_name", name,
                            "paysystem_version", r.p("paysystem_version"), "is_trial", false, "payform_shortname", form)));
        }
        return obj("offer_id", Long.parseLong(id), "offer_status", "pending", "purchases", purchases, "paysystems", systems);
    }

    private static JsonObject own(Map<String, JsonObject> map, String id, String what) {
        JsonObject o = map.get(id);
        if (o == null || o.get("user_id").getAsLong() != U.get("id").getAsLong()) throw new ApiError(404, what + " not found", id);
        return o;
    }

    /** A new unpaid transaction; offer/packet, or an amount for the account. */
    private static JsonObject newTransaction(double amount, Long offerId, Long packetId, String paysystem) {
        String tid = String.valueOf(4_000_000_000L + (++seq));
        JsonObject t = obj("id", tid, "transaction_id", tid, "user_id", U.get("id"), "offer_id", offerId, "packet_id", packetId, "amount", amount,
                "status", "in_progress", "status_description", "Waiting for payment", "paysystem", paysystem, "invoice_id", ++seq);
        transactions.put(tid, t);
        return transactionJson(t);
    }

    /** One transaction in the shapes of PurchaseOffer.Transaction / TransactionSbol / TransactionInfo / Users.Account.Transaction. */
    private static JsonObject transactionJson(JsonObject t) {
        String tid = str(t, "id");
        JsonObject o = obj("id", tid, "transaction_id", tid, "invoice_id", t.get("invoice_id"), "amount", t.get("amount"),
                "status", t.get("status"), "status_description", t.get("status_description"),
                "qrcode_ur", B + "pay/" + tid + "/qrcode", "full_url", B + "pay/" + tid, "price_change_dialog", null);
        JsonObject inner = o.deepCopy();
        o.add("transaction", inner);
        return o;
    }

    private static JsonObject offerTransaction(Req r) {
        String oid = r.p("offer_id");
        JsonObject offer = own(offers, oid == null ? "" : String.valueOf((long) Double.parseDouble(oid)), "Offer");
        double amount = packet(offer.get("packet_id").getAsLong()).get("price").getAsDouble();
        return newTransaction(amount, offer.get("id").getAsLong(), offer.get("packet_id").getAsLong(), r.p("payform_shortname"));
    }

    private static JsonObject account(String id) {
        if (!id.equals(String.valueOf(U.get("id").getAsLong() * 10))) throw new ApiError(404, "Account not found", id);
        return U;
    }

    private static JsonArray payForms(JsonObject u) {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : data.getAsJsonArray("payforms")) {
            JsonObject f = e.getAsJsonObject();
            JsonArray forms = new JsonArray();
            forms.add(obj("shortname", f.get("shortname"), "params", obj("paysystem_shortname", f.get("id"))));
            out.add(obj("id", f.get("id"), "index", i++, "is_active", true, "title", f.get("title"), "description", f.get("description"),
                    "payforms", forms, "background_image", B + "api/icon/payform/" + str(f, "id") + ".png", "how_to_use", f.get("how_to_use"),
                    "how_to_use_packet", null, "button_text", f.get("button_text")));
        }
        return out;
    }

    /** A top-up of the account (payform, card or phone) or a rebill; answered as Users.Account.PayInfo. */
    private static JsonObject accountPayment(Req r, JsonObject u, String form) {
        double amount = r.pl("amount", 0) > 0 ? Double.parseDouble(r.p("amount")) : 0;
        if (amount <= 0) throw new ApiError(400, "amount must be above 0", "amount");
        if (r.p("payform_id") != null) find(data.getAsJsonArray("payforms"), "id", r.p("payform_id"), "Pay form");
        if (r.p("card_id") != null) find(u.getAsJsonArray("cards"), "id", r.p("card_id"), "Linked card");
        JsonObject t = newTransaction(amount, null, null, form == null ? "account" : form);
        return obj("transaction", obj("id", t.get("id"), "status", t.get("status")), "url", t.get("full_url"), "full_url", t.get("full_url"));
    }

    private static String storeToken(String purchaseType) {
        JsonObject p = packetOfType(purchaseType);
        for (JsonObject t : transactions.values())
            if (t.get("user_id").getAsLong() == U.get("id").getAsLong() && "googleplay".equals(str(t, "paysystem"))
                    && p.get("id").equals(t.get("packet_id"))) return str(t, "purchase_token");
        return null;
    }

    /** Google Play purchases sent by the app: each becomes a transaction (unpaid until markPaid); client answers the first. */
    private static JsonElement googlePlay(Req r, boolean client) {
        JsonArray out = new JsonArray();
        if (r.json == null || !r.json.isJsonArray()) throw new ApiError(400, "A JSON array of purchases is expected", "body");
        for (JsonElement e : r.json.getAsJsonArray()) {
            String product = str(e.getAsJsonObject(), "productId"), token = str(e.getAsJsonObject(), "purchaseToken");
            JsonObject p = null;
            for (JsonElement x : data.getAsJsonArray("packets"))
                if (product.equals("tv.stub.packet." + x.getAsJsonObject().get("id"))) p = x.getAsJsonObject();
            if (p == null) throw new ApiError(404, "Unknown product", product);
            JsonObject known = null;
            for (JsonObject t : transactions.values()) if (token.equals(str(t, "purchase_token"))) known = t;
            if (known == null) {
                JsonObject t = newTransaction(p.get("price").getAsDouble(), null, p.get("id").getAsLong(), "googleplay");
                known = transactions.get(str(t, "id"));
                known.addProperty("purchase_token", token);
            }
            out.add(transactionJson(known));
        }
        if (client && out.size() == 0) throw new ApiError(400, "No purchases sent", "body");
        return client ? out.get(0) : out;
    }

    /** Complete transactions of the user through the pay system. */
    private static JsonArray restored(String paysystem) {
        JsonArray out = new JsonArray();
        for (JsonObject t : transactions.values())
            if (t.get("user_id").getAsLong() == U.get("id").getAsLong() && paysystem.equals(str(t, "paysystem")) && "complete".equals(str(t, "status")))
                out.add(transactionJson(t));
        return out;
    }

    static synchronized String lastTransaction() {
        String id = null;
        for (String t : transactions.keySet()) id = t;
        return id;
    }

    /** Marks a transaction paid: its offer completes and its packet is subscribed, or the amount goes to the balance. */
    static synchronized boolean markPaid(String transactionId) {
        JsonObject t = transactions.get(transactionId);
        if (t == null) return false;
        t.addProperty("status", "complete");
        t.addProperty("status_description", "Paid");
        JsonObject offer = t.get("offer_id").isJsonNull() ? null : offers.get(str(t, "offer_id"));
        if (offer != null) {
            offer.addProperty("status", "complete");
            offer.addProperty("status_description", "Paid");
        }
        for (JsonObject u : users) {
            if (u.get("id").getAsLong() != t.get("user_id").getAsLong()) continue;
            if (t.get("packet_id").isJsonNull()) u.addProperty("balance", u.get("balance").getAsDouble() + t.get("amount").getAsDouble());
            else if (!subscribed(u, t.get("packet_id").getAsLong())) u.getAsJsonArray("subscriptions").add(subscription(t.get("packet_id").getAsLong(), "paid", 30));
        }
        return true;
    }

    /** Marks a transaction failed, as a declined payment leaves it. */
    static synchronized boolean markFailed(String transactionId) {
        JsonObject t = transactions.get(transactionId);
        if (t == null) return false;
        t.addProperty("status", "error");
        t.addProperty("status_description", "Declined");
        return true;
    }

    // ---- metrics host --------------------------------------------------------------------------

    static Answer metric(Req r, String kind) {
        if (!kind.equals("event") && !kind.equals("playback")) throw new ApiError(404, "Unknown metric", kind);
        if (r.query.get("did") == null || r.query.get("sig") == null) throw new ApiError(400, "did and sig are required", "sig");
        metrics.add(kind + "?" + r.query);
        return Answer.json(200, obj("result", "ok", "count", metrics.size()));
    }

    /**
     * The ad server's part (it stands in for an outside VAST server): vast/{film} answers a VAST 3.0 document with one
     * linear ad of 6 s on its own stream (hls/ad/{film}.m3u8) whose impression and tracking come back to vast/{film}/{event};
     * each such hit is kept, as "{film}/{event}".
     */
    static Answer vast(Req r) {
        if (r.seg.size() == 3) {
            adTracking.add(r.seg.get(1) + "/" + r.seg.get(2));
            return new Answer(200, "text/plain", new byte[0]);
        }
        String id = r.seg.get(1), back = r.base + "vast/" + id + "/";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"ad" + id + "\"><InLine>"
                + "<AdSystem>stub</AdSystem><AdTitle>Pre-roll of film " + id + "</AdTitle><Impression>" + back + "impression</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:06</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">" + back + "start</Tracking><Tracking event=\"complete\">" + back + "complete</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"streaming\" type=\"application/x-mpegURL\" width=\"1280\" height=\"720\">"
                + r.base + "hls/ad/" + id + ".m3u8</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        return new Answer(200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    static List<String> adTracking() {
        synchronized (adTracking) {
            return new ArrayList<>(adTracking);
        }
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

    static JsonArray list(JsonObject owner, String key, Function<JsonObject, JsonElement> fn) {
        JsonArray out = new JsonArray();
        for (JsonElement e : owner.getAsJsonArray(key)) out.add(fn.apply(e.getAsJsonObject()));
        return out;
    }

    private static JsonArray jsonArray(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    static JsonObject findOrNull(JsonArray arr, String key, String value) {
        for (JsonElement e : arr)
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject find(JsonArray arr, String key, String value, String what) {
        JsonObject o = findOrNull(arr, key, value);
        if (o == null) throw new ApiError(404, what + " not found", value);
        return o;
    }

    private static JsonObject remove(JsonArray arr, String key, String value, String what) {
        JsonObject o = find(arr, key, value, what);
        arr.remove(o);
        return o;
    }

    static boolean has(JsonArray arr, long id) {
        for (JsonElement e : arr) if (e.getAsLong() == id) return true;
        return false;
    }

    /** Whether the two id lists share an id. */
    private static boolean has(JsonArray a, JsonArray b) {
        for (JsonElement e : b) if (has(a, e.getAsLong())) return true;
        return false;
    }

    static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }

    static boolean bool(JsonElement o, String key) {
        return o.getAsJsonObject().has(key) && !o.getAsJsonObject().get(key).isJsonNull() && o.getAsJsonObject().get(key).getAsBoolean();
    }

    static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ApiError(404, "Not found", s);
        }
    }

    /** Genres/countries as [{id,name}]; the id is derived from the name, so it is the same everywhere. */
    static JsonArray named(JsonElement names) {
        JsonArray out = new JsonArray();
        if (names == null || names.isJsonNull()) return out;
        JsonArray in = names.isJsonArray() ? names.getAsJsonArray() : new JsonArray();
        if (names.isJsonPrimitive()) in.add(names);
        for (JsonElement n : in) out.add(obj("id", Math.abs(n.getAsString().hashCode() % 10000), "name", n));
        return out;
    }

    /** system.Image and system.ImageScale. */
    private static JsonObject image(String src, String type, String ar) { return obj("src", src, "type", type, "ar", ar); }

    private static JsonObject scale(String src, int w, int h) { return obj("src", src, "tv_width_pt", w, "tv_height_pt", h); }

    private static JsonArray images(String base) {
        JsonArray out = new JsonArray();
        out.add(image(base + ".png", "poster", "2:3"));
        out.add(image(base + "-c.png", "cover", "16:9"));
        out.add(image(base + "-bg.png", "background", "16:9"));
        return out;
    }

    static String iso(Instant t) { return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t.atZone(ZONE).withNano(0)); }

    static ZonedDateTime at(long epoch) { return Instant.ofEpochSecond(epoch).atZone(ZONE); }
}
