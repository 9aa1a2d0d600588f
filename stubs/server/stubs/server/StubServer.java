/*
 * Stand-in replacement of the 24h TV backend JSON API, for development and tests. It is not the real
 * service: it listens on 127.0.0.1, answers the paths the app calls at the root (apiUrl) and under
 * "/v2/" (the provider proxy from GET network + "v2/"), and the older API's paths (ModelMan, see
 * OldApi), from the small data file data.json beside this class, computes each answer from the request, and
 * keeps state changes (users, devices, profiles, favourites, subscriptions, promo keys, payments,
 * playback stats) in memory for the run. No money is ever taken: payments stay unpaid unless a test
 * calls markPaid. It also serves the HLS playlists its stream answers point at, the static_domain
 * icons (/api/icon/...png, plain solid-colour PNGs made in code) and the metrics host (/metrics/).
 * Sign-in codes (POST otps, the older reset2) are printed to the log; there is no SMS.
 *
 * Run: java stubs.server.StubServer [port]   (or -Dstubserver.port=N; default 18080)
 * Data: -Dstubserver.data=/path/data.json, else stubs/server/data.json on the class path, else the
 * file stubs/server/stubs/server/data.json under the working directory.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    static final String TAG = "StubServer";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static HttpServer server;
    private static ExecutorService pool;

    private StubServer() {
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 18080);
        start(port);
        if (System.getenv("STUB_APP_UPDATE") != null) offerUpdate(true);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with fresh state; returns the port. */
    public static synchronized int start(int port) {
        if (server != null) stop();
        try {
            Api.reset(loadData());
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            pool = Executors.newCachedThreadPool();
            server.setExecutor(pool);
            server.createContext("/", StubServer::handle);
            server.start();
            log("listening on http://127.0.0.1:" + port() + "/ (and /v2/)");
            return port();
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot start on port " + port, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        log("stopped");
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    // ---- hooks for tests ------------------------------------------------------------------------

    /** The last sign-in code made by POST otps for the phone (digits only), or null. */
    public static String lastOtp(String phone) {
        return Api.lastOtp(phone.replaceAll("[^0-9]+", ""));
    }

    /** The id of the transaction made last, or null. */
    public static String lastTransaction() {
        return Api.lastTransaction();
    }

    /** Marks a transaction (and its offer) paid and subscribes its user to the offer's packet. */
    public static boolean markPaid(String transactionId) {
        return Api.markPaid(transactionId);
    }

    /** Marks a transaction failed (declined). */
    public static boolean markFailed(String transactionId) {
        return Api.markFailed(transactionId);
    }

    /** Whether GET app offers the newer build of data.json (app_update) rather than the installed one (app). */
    public static void offerUpdate(boolean newer) {
        synchronized (Api.class) {
            Api.newerApp = newer;
        }
    }

    /** The ad tracking hits (VAST impression and events) received so far, as "film/event". */
    public static List<String> adTracking() {
        return Api.adTracking();
    }

    /** The metrics requests (event/playback) received so far, as "kind?query". */
    public static List<String> metrics() {
        return Api.metrics();
    }

    static void log(String text) {
        System.out.println(TAG + ": " + text);
    }

    private static JsonObject loadData() throws IOException {
        String path = System.getProperty("stubserver.data");
        if (path != null) return read(Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8));
        InputStream in = StubServer.class.getResourceAsStream("data.json");
        if (in != null) return read(new InputStreamReader(in, StandardCharsets.UTF_8));
        Path file = Paths.get("stubs", "server", "stubs", "server", "data.json");
        return read(Files.newBufferedReader(file, StandardCharsets.UTF_8));
    }

    private static JsonObject read(Reader reader) throws IOException {
        try (Reader r = reader) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---- request / answer -----------------------------------------------------------------------

    /** An answer in the app's error shape {"status_code","detail","error":{"message"}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object detail;
        /** Fields added at the top of the error body (error_code, amount: read by the app's Message). */
        JsonObject extra;

        ApiError(int status, String message, Object detail) {
            super(message);
            this.status = status;
            this.detail = detail;
        }
    }

    record Answer(int status, String type, byte[] body) {
        static Answer json(int status, Object body) {
            String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
            return new Answer(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Req {
        String method;
        String path;
        List<String> seg;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        JsonElement json;
        String base;
        String remote;
        final List<String> args = new ArrayList<>();

        /** A request value: form/JSON body first, then the query. */
        String p(String key) {
            String v = form.get(key);
            return v != null ? v : query.get(key);
        }

        long pl(String key, long def) {
            String v = p(key);
            try {
                return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Parameter " + key + " must be a number", key);
            }
        }

        String arg(int i) {
            return args.get(i);
        }

        /** Matches "METHOD a/b/*" against the request, collecting the '*' segments into args. */
        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != seg.size()) return false;
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) args.add(seg.get(i));
                else if (!p[i].equals(seg.get(i))) return false;
            }
            return true;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Answer answer;
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod().toUpperCase();
            String raw = ex.getRequestURI().getRawPath();
            req.path = raw;
            List<String> seg = new ArrayList<>();
            for (String s : raw.split("/")) if (!s.isEmpty()) seg.add(decode(s));
            if (!seg.isEmpty() && seg.get(0).equals("v2")) seg.remove(0);
            req.seg = seg;
            parseQuery(ex.getRequestURI().getRawQuery(), req.query);
            String host = ex.getRequestHeaders().getFirst("Host");
            req.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
            req.remote = ex.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = ex.getRequestBody().readAllBytes();
            parseBody(req, new String(body, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("Content-Type"));
            answer = route(req);
        } catch (ApiError e) {
            answer = error(e);
        } catch (RuntimeException | StackOverflowError e) {
            e.printStackTrace();
            answer = error(500, "Internal error: " + e, null);
        }
        log(req.method + " " + req.path + (req.query.isEmpty() ? "" : " " + hideToken(req.query)) + " -> " + answer.status());
        ex.getResponseHeaders().set("Content-Type", answer.type());
        boolean empty = answer.body().length == 0;
        ex.sendResponseHeaders(answer.status(), empty ? -1 : answer.body().length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body());
        }
        ex.close();
    }

    static Answer error(int status, String message, Object detail) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", status);
        o.add("detail", detail == null ? GSON.toJsonTree(message) : GSON.toJsonTree(detail));
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        o.add("error", err);
        return Answer.json(status, o);
    }

    static Answer error(ApiError e) {
        Answer a = error(e.status, e.getMessage(), e.detail);
        if (e.extra == null) return a;
        JsonObject o = JsonParser.parseString(new String(a.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        e.extra.entrySet().forEach(x -> o.add(x.getKey(), x.getValue()));
        return Answer.json(e.status, o);
    }

    private static Answer route(Req req) {
        List<String> s = req.seg;
        if (s.size() >= 3 && s.get(0).equals("api") && s.get(1).equals("icon")) return icon(req);
        if (s.size() == 3 && s.get(0).equals("hls")) return playlist(req, s.get(1), s.get(2));
        if (s.size() == 4 && s.get(0).equals("hls")) return segment();
        if (s.size() == 2 && s.get(0).equals("metrics")) return Api.metric(req, s.get(1));
        if ((s.size() == 2 || s.size() == 3) && s.get(0).equals("vast")) return Api.vast(req);
        synchronized (Api.class) {
            return Api.answer(req);
        }
    }

    // ---- HLS: a small playlist of 6 s segments; live slides with the clock, a channel's archive
    // from ts (?ts=) stays open as it runs on towards live, VOD ends ----

    private static Answer playlist(Req req, String kind, String file) {
        if (!file.endsWith(".m3u8")) throw new ApiError(404, "Not found", req.path);
        String id = file.substring(0, file.length() - 5);
        if (req.query.get("v") == null) return master(req, kind, id);
        boolean channel = kind.equals("live"), live = channel && req.query.get("ts") == null;
        long seq = live ? System.currentTimeMillis() / 6000 - 3 : 0;
        long count = live ? 3 : kind.equals("ad") ? 1 : 5;
        if (kind.equals("vod") && id.matches("\\d+")) {
            synchronized (Api.class) {
                count = Math.max(1, Api.contentDuration(Long.parseLong(id)) / 6);
            }
        }
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n");
        b.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
        if (!channel) b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        else if (!live) b.append("#EXT-X-PLAYLIST-TYPE:EVENT\n");
        for (long i = seq; i < seq + count; i++)
            b.append("#EXTINF:6.0,\n").append(id).append('/').append(i).append(".ts\n");
        if (!channel) b.append("#EXT-X-ENDLIST\n");
        return new Answer(200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The multivariant playlist of a stream: one 720p variant whose codecs it names (so that a player knows the
     * tracks before any segment), and for a channel with several audio languages (data.json "languages") one
     * audio rendition per language, the first the default. Each points at the media playlist (query v=1).
     */
    private static Answer master(Req req, String kind, String id) {
        String query = req.query.get("ts") == null ? "" : "&ts=" + req.query.get("ts");
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        JsonArray languages = null;
        if (kind.equals("live")) {
            synchronized (Api.class) {
                languages = Api.channel(id).getAsJsonArray("languages");
            }
        }
        String audio = "";
        if (languages != null && languages.size() > 1) {
            audio = ",AUDIO=\"audio\"";
            for (int i = 0; i < languages.size(); i++) {
                String lang = languages.get(i).getAsString();
                b.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"").append(lang).append("\",NAME=\"").append(lang)
                        .append("\",DEFAULT=").append(i == 0 ? "YES" : "NO").append(",AUTOSELECT=YES,URI=\"").append(id)
                        .append(".m3u8?v=1&a=").append(lang).append(query).append("\"\n");
            }
        }
        b.append("#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\"").append(audio).append('\n');
        b.append(id).append(".m3u8?v=1").append(query).append('\n');
        return new Answer(200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A segment of MPEG-TS null packets: valid transport stream framing with no programme. */
    private static Answer segment() {
        byte[] ts = new byte[188 * 8];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1F;
            ts[i + 2] = (byte) 0xFF;
            ts[i + 3] = 0x10;
            Arrays.fill(ts, i + 4, i + 188, (byte) 0xFF);
        }
        return new Answer(200, "video/mp2t", ts);
    }

    // ---- static_domain icons and screenshots ({screen prefix}{time}.jpg): plain solid-colour images, colour from the path, size from w/h

    private static Answer icon(Req req) {
        if (!req.path.endsWith(".png") && !req.path.endsWith(".jpg")) throw new ApiError(404, "Not found", req.path);
        int w = clamp(req.query.get("w"), 64);
        return png(req.path, w, clamp(req.query.get("h"), w));
    }

    /** A plain PNG (JPEG for a .jpg key) of w x h in a colour taken from the key ("-w" keys are white). */
    static Answer png(String key, int w, int h) {
        int rgb = key.hashCode() & 0x7F7F7F | 0x404040;
        if (key.endsWith("-w.png")) rgb = 0xF0F0F0;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, key.endsWith(".jpg") ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Answer(200, key.endsWith(".jpg") ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private static int clamp(String v, int def) {
        try {
            return v == null ? def : Math.max(1, Math.min(512, Integer.parseInt(v)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- parsing ---------------------------------------------------------------------------------

    /** The app appends query values without URL encoding, so undecodable values are kept raw. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Form bodies fill form; JSON bodies are kept, and a JSON object's top-level values fill form too. */
    private static void parseBody(Req req, String body, String type) {
        if (body.isBlank()) return;
        String t = type == null ? "" : type.toLowerCase();
        if (t.contains("json") || body.startsWith("{") || body.startsWith("[")) {
            try {
                req.json = JsonParser.parseString(body);
            } catch (RuntimeException e) {
                throw new ApiError(400, "Body is not valid JSON", e.getMessage());
            }
            if (req.json.isJsonObject())
                for (Map.Entry<String, JsonElement> e : req.json.getAsJsonObject().entrySet())
                    req.form.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString()
                            : e.getValue().isJsonNull() ? null : e.getValue().toString());
        } else {
            parseQuery(body, req.form);
        }
    }

    private static String hideToken(Map<String, String> query) {
        return query.toString().replaceAll("access_token=[^,}]*", "access_token=***");
    }
}
