/*
 * Stand-in for the recorder device (the box on the LAN the app opens), for tests and the start
 * command: a plain HTTP server on a loopback address answering the REST API the app calls
 * (shared/JOBS.md 3.1), the notification stream (3.2, server-sent events) and the media it plays
 * (3.4: an HLS playlist per playback session, a recording's as long as the recording and with a
 * BIF of thumbnails, /stream/sample/playlist.m3u8 for the paywall-video setting, and /images/{id}). It checks the
 * HMAC Authorization header as RestAPIAuthenticator signs it. State lives in memory, seeded from
 * recorder-seed.json beside this file; a change the app makes shows in later reads and is announced
 * on /notifications/stream.
 */
package com.raltania.stubs.hosts;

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

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class RecorderHost {

    /** The placeholder keys RestAPIAuthenticator signs with. */
    public static final String DEFAULT_ACCESS_KEY = "YOUR_ACCESS_KEY";
    public static final String DEFAULT_SECRET_KEY = "YOUR_SECRET_KEY";

    private static final String SEED = "recorder-seed.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final List<String> SHOW_PREFIXES = List.of("/guide/series/", "/guide/movies/", "/guide/sports/", "/guide/programs/");

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final JsonObject mSeed;
    private final long mNow;
    private final Map<String, String> mKeys = new ConcurrentHashMap<>();
    /**
     * Resources, objects and sessions live only in these maps. Recordings, settings and scans are
     * lost when the host stops, and the seed is read afresh on the next start. A real recorder
     * keeps its recordings and settings on its drive.
     */
    private final Map<String, JsonElement> mResources = new HashMap<>();
    private final TreeMap<String, JsonObject> mObjects = new TreeMap<>();
    private final Map<String, JsonObject> mSessions = new HashMap<>();
    private final List<BlockingQueue<String>> mListeners = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private int mNextId = 9000;
    private int mUpdateSteps;
    private boolean mStreamsStalled;
    private String mFailing;

    /** Binds host:port (port 0 = any free port), seeded from recorder-seed.json. */
    public RecorderHost(String host, int port) throws IOException {
        this(host, port, readSeed());
    }

    public RecorderHost(String host, int port, JsonObject seed) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "recorder-host");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mKeys.put(DEFAULT_ACCESS_KEY, DEFAULT_SECRET_KEY);
        mSeed = seed;
        // The clock is rounded down to the half hour when the host is built. Every seeded airing
        // and recording is placed at that time plus the seed's "hours", so the guide moves with
        // each start of the host, while a real recorder's guide holds the broadcast times of the
        // listings it downloads. Example: built at 14:47 gives 14:30, and an airing with hours 1.5
        // starts at 16:00.
        mNow = System.currentTimeMillis() / (HOUR / 2) * (HOUR / 2);
        load();
    }

    public RecorderHost start() {
        mServer.start();
        return this;
    }

    public void stop() {
        for (BlockingQueue<String> listener : mListeners) listener.offer("");
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public String getHost() { return mServer.getAddress().getAddress().getHostAddress(); }

    public int getPort() { return mServer.getAddress().getPort(); }

    public String getBaseUrl() { return "http://" + getHost() + ":" + getPort(); }

    public synchronized String getServerId() { return info().get("server_id").getAsString(); }

    public synchronized String getName() { return info().get("name").getAsString(); }

    /** "METHOD path" of every request served so far, in order. */
    public List<String> getRequests() { return new ArrayList<>(mRequests); }

    /** Playback sessions open now (made by a watch, not yet deleted). */
    public synchronized int getSessionCount() { return mSessions.size(); }

    /** What a GET of the path answers now (a resource or an object), or null. */
    public synchronized JsonElement get(String path) {
        return mResources.containsKey(path) ? copy(path) : render(path);
    }

    /** The seed's place for a postal code (name, timezone, offsets, lat_lng), or null. */
    public JsonObject postalCode(String postalCode) {
        JsonObject place = mSeed.getAsJsonObject("postal_codes").getAsJsonObject(postalCode);
        return place == null ? null : place.deepCopy();
    }

    /** Lets a second key pair sign requests too (the account-link provider hands one out). */
    public void addKeys(String accessKey, String secretKey) { mKeys.put(accessKey, secretKey); }

    /** The open playback sessions (token, expires, playlist_url, _keepalives = keepalives received). */
    public synchronized List<JsonObject> getSessions() {
        return mSessions.values().stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    // Knobs the tests set //

    public synchronized void setSetupCompleted(boolean completed) { setInfo("setup_completed", new JsonPrimitive(completed)); }

    /** As a recorder failing one kind of request ("METHOD path", e.g. a full disk): answered 500 until set to null. */
    public synchronized void setFailing(String request) { mFailing = request; }

    /** As a recorder slow to serve its streams (a tuner still locking on, a busy disk): segments are answered once it is false again. */
    public synchronized void setStreamsStalled(boolean stalled) {
        mStreamsStalled = stalled;
        notifyAll();
    }

    /** false: no guide data yet; after a channel scan is committed each read of the status downloads half of it. */
    public synchronized void setGuideSeeded(boolean seeded) {
        resource("/server/guide/status").addProperty("guide_seeded", seeded);
        resource("/server/guide/status").add("download_progress", seeded ? JsonNull.INSTANCE : new JsonPrimitive(0.0));
        refreshResources("/server/guide/status");
    }

    /** As before the first channel scan: no channels (nor their airings) committed. */
    public synchronized void clearChannels() {
        for (JsonObject channel : select(o -> o.get("path").getAsString().startsWith("/guide/channels/"))) {
            String channelPath = channel.get("path").getAsString();
            deleteAll(guideAirings().stream().filter(a -> a.getAsJsonObject("airing_details").get("channel_path").getAsString().equals(channelPath)).collect(Collectors.toList()));
            remove(channelPath);
        }
        refreshCollections("/guide/channels");
    }

    public synchronized void setVersion(String version) { setInfo("version", new JsonPrimitive(version)); }

    /** ready, maintenance or software_updating. */
    public synchronized void setAvailability(String availability) { setInfo("availability", new JsonPrimitive(availability)); }

    /** tablo or tablo_hdmi. */
    public synchronized void setProduct(String product) { setInfo("product", new JsonPrimitive(product)); }

    public synchronized void setDrive(int index, boolean connected, String formatState, String busyState) {
        JsonObject drive = mResources.get("/server/harddrives").getAsJsonArray().get(index).getAsJsonObject();
        drive.addProperty("connected", connected);
        drive.addProperty("format_state", formatState);
        drive.addProperty("busy_state", busyState);
        refreshResources("/server/harddrives");
    }

    /** kind: guide, cloud_dvr or comskip; state: active, trial, grace, expired, pending, available or unavailable. */
    public synchronized void setSubscriptionState(String kind, String state) {
        JsonObject subscription = subscription(kind);
        subscription.addProperty("state", state);
        subscription.add("expires", state.equals("expired") || state.equals("unavailable") ? JsonNull.INSTANCE : new JsonPrimitive(time(mNow + 30 * 24 * HOUR)));
        refreshResources("/account/subscription");
    }

    /** Guide data not downloaded yet (progress 0..1), or seeded again with null. */
    public synchronized void setGuideDownloadProgress(Float progress) {
        resource("/server/guide/status").addProperty("guide_seeded", progress == null);
        resource("/server/guide/status").addProperty("download_progress", progress);
        refreshResources("/server/guide/status");
    }

    /** A firmware release the next update check finds; null for none. */
    public synchronized void setAvailableUpdate(String version) {
        mResources.get("/server/update/info").getAsJsonObject().add("_offer", version == null ? JsonNull.INSTANCE : new JsonPrimitive(version));
    }

    /** As if another client set the guide show's schedule rule ("all", "new" or "none"). */
    public synchronized void setScheduleRule(String showPath, String rule) { patchObject(showPath, obj("schedule", obj("rule", rule))); }

    /** As if another client padded the guide airing (seconds; a negative start begins earlier). */
    public synchronized void setAiringOffsets(String airingPath, int start, int end) { patchObject(airingPath, obj("schedule", obj("offsets", offsets("airing", start, end)))); }

    /** As a recorder with that many tuners: more airings to record at once than tuners puts the later ones in conflict. */
    public synchronized void setTuners(int count) {
        info().getAsJsonObject("model").addProperty("tuners", count);
        JsonArray tuners = new JsonArray();
        for (int t = 0; t < count; t++) tuners.add(obj("in_use", false, "channel", null, "recording", null));
        mResources.put("/server/tuners", tuners);
        refreshResources("/server/info", "/server/tuners");
        markConflicts();
    }

    // Seed //

    public static JsonObject readSeed() throws IOException {
        InputStream in = RecorderHost.class.getResourceAsStream(SEED);
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); in == null && dir != null; dir = dir.getParentFile()) {
            File file = new File(dir, "stubs/hosts/com/raltania/stubs/hosts/" + SEED);
            if (file.isFile()) in = new FileInputStream(file);
        }
        if (in == null) throw new FileNotFoundException(SEED);
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private void load() {
        JsonObject info = mSeed.getAsJsonObject("server").deepCopy();
        info.addProperty("local_address", getHost());
        mResources.put("/server/info", info);
        mResources.put("/server/capabilities", obj("capabilities", mSeed.get("capabilities").deepCopy()));
        mResources.put("/settings/info", mSeed.get("settings").deepCopy());
        mResources.put("/server/location", mSeed.get("location").deepCopy());
        mResources.put("/server/harddrives", mSeed.get("harddrives").deepCopy());
        JsonArray tuners = new JsonArray();
        for (int t = 0; t < info.getAsJsonObject("model").get("tuners").getAsInt(); t++) tuners.add(obj("in_use", false, "channel", null, "recording", null));
        mResources.put("/server/tuners", tuners);
        mResources.put("/server/guide/status", obj("guide_seeded", true, "last_update", time(mNow - HOUR), "limit", time(mNow + 14 * 24 * HOUR), "download_progress", null));
        mResources.put("/server/update/info", obj("state", "none", "available_update", null, "last_checked_date", time(mNow), "last_update", null,
                "current_step", null, "sequence", arr("downloading", "installing", "rebooting")));
        mResources.put("/server/update/progress", obj("download_progress", 0, "install_progress", 0));
        JsonObject account = mSeed.getAsJsonObject("subscription").deepCopy();
        for (JsonElement s : account.getAsJsonArray("subscriptions")) {
            JsonObject subscription = s.getAsJsonObject();
            JsonElement days = subscription.remove("expires_days");
            subscription.add("expires", days == null ? JsonNull.INSTANCE : new JsonPrimitive(time(mNow + days.getAsLong() * 24 * HOUR)));
        }
        mResources.put("/account/subscription", account);
        mResources.put("/channels/info", obj("committed_scan", null));
        mResources.put("/account/locast/info", obj("state", "login_required"));
        for (JsonElement q : mSeed.getAsJsonArray("qualities")) {
            JsonObject quality = q.getAsJsonObject();
            put(obj("path", "/settings/recording_qualities/" + quality.get("id").getAsInt(), "name", quality.get("name"),
                    "recommended", quality.get("recommended"), "available", true));
        }
        for (JsonElement c : mSeed.getAsJsonArray("channels")) addChannel(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
        for (JsonElement e : mSeed.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            int id = s.get("id").getAsInt();
            String path = "/guide/series/" + id;
            put(show(path, "series", obj("title", s.get("title"), "description", s.get("description"), "orig_air_date", s.get("orig_air_date"),
                    "episode_runtime", s.get("episode_runtime"), "genres", s.get("genres"), "cast", s.get("cast")), s));
            for (JsonElement ep : s.getAsJsonArray("episodes")) {
                JsonObject episode = ep.getAsJsonObject();
                int season = opt(episode, "season", 0);
                String seasonPath = "/guide/series/seasons/" + (id * 100 + season);
                if (!mObjects.containsKey(seasonPath)) put(obj("path", seasonPath, "series_path", path, "season", obj("number", season)));
                JsonObject airing = airing("/guide/series/episodes/" + episode.get("id").getAsInt(), "series_path", path, episode);
                airing.addProperty("season_path", seasonPath);
                airing.add("episode", obj("title", episode.get("title"), "description", episode.get("description"), "number", episode.get("number"),
                        "season_number", season, "orig_air_date", null));
                put(airing);
            }
        }
        for (JsonElement e : mSeed.getAsJsonArray("movies")) {
            JsonObject m = e.getAsJsonObject();
            String path = "/guide/movies/" + m.get("id").getAsInt();
            put(show(path, "movie", obj("title", m.get("title"), "plot", m.get("plot"), "release_year", m.get("release_year"), "film_rating", m.get("film_rating"),
                    "quality_rating", m.get("quality_rating"), "genres", m.get("genres"), "cast", m.get("cast")), m));
            for (JsonElement a : m.getAsJsonArray("airings")) {
                JsonObject airing = airing("/guide/movies/airings/" + a.getAsJsonObject().get("id").getAsInt(), "movie_path", path, a.getAsJsonObject());
                airing.add("movie_airing", new JsonObject());
                put(airing);
            }
        }
        for (JsonElement e : mSeed.getAsJsonArray("sports")) {
            JsonObject s = e.getAsJsonObject();
            String path = "/guide/sports/" + s.get("id").getAsInt();
            put(show(path, "sport", obj("title", s.get("title"), "description", s.get("description")), s));
            for (JsonElement ev : s.getAsJsonArray("events")) {
                JsonObject event = ev.getAsJsonObject();
                JsonObject airing = airing("/guide/sports/events/" + event.get("id").getAsInt(), "sport_path", path, event);
                airing.add("event", obj("title", event.get("title"), "description", event.get("description"), "season", event.get("season"),
                        "season_type", event.get("season_type"), "venue", event.get("venue"), "home_team_id", event.get("home_team_id"), "teams", event.get("teams")));
                put(airing);
            }
        }
        for (JsonElement r : mSeed.getAsJsonArray("recordings")) addRecording(r.getAsJsonObject());
    }

    private void addChannel(int id, JsonObject c) {
        JsonObject channel = channel(c);
        put(obj("path", "/guide/channels/" + id, "channel", channel));
        put(obj("path", "/recordings/channels/" + id, "channel", channel.deepCopy()));
    }

    private static JsonObject channel(JsonObject c) {
        return obj("call_sign", c.get("call_sign"), "major", c.get("major"), "minor", c.get("minor"), "network", c.get("network"),
                "resolution", c.get("resolution"), "source", "ota");
    }

    private JsonObject show(String path, String key, JsonObject inner, JsonObject seed) {
        if (seed.has("image")) {
            JsonObject image = obj("image_id", seed.get("image"), "has_title", true);
            inner.add("thumbnail_image", image);
            inner.add("cover_image", image.deepCopy());
            inner.add("background_image", image.deepCopy());
        }
        return obj("path", path, key, inner, "schedule_rule", "none",
                "schedule", obj("rule", "none", "channel_path", null, "offsets", offsets("none", 0, 0)), "keep", obj("rule", "none", "count", null));
    }

    private JsonObject airing(String path, String showKey, String showPath, JsonObject seed) {
        long start = mNow + Math.round(seed.get("hours").getAsDouble() * HOUR);
        JsonArray qualifiers = seed.has("qualifiers") ? seed.getAsJsonArray("qualifiers").deepCopy() : new JsonArray();
        return obj("path", path, showKey, showPath, "_show", showPath, "_start", start,
                "airing_details", obj("channel_path", "/guide/channels/" + seed.get("channel").getAsInt(), "datetime", time(start), "duration", seed.get("duration")),
                "schedule", obj("state", "none", "skip_reason", "none", "qualifier", "none", "offsets", null), "qualifiers", qualifiers);
    }

    private void addRecording(JsonObject r) {
        String showPath, airingPath, key;
        JsonObject guideShow, inner;
        int channel = r.get("channel").getAsInt();
        JsonObject data = obj("title", r.get("title"), "description", r.get("description"), "number", r.get("number"), "season_number", r.get("season"));
        if (r.has("series")) {
            showPath = "/recordings/series/" + r.get("series").getAsInt();
            airingPath = "/recordings/series/episodes/" + r.get("id").getAsInt();
            guideShow = mObjects.get("/guide/series/" + r.get("series").getAsInt());
            key = "series";
        } else if (r.has("movie")) {
            showPath = "/recordings/movies/" + r.get("movie").getAsInt();
            airingPath = "/recordings/movies/airings/" + r.get("id").getAsInt();
            guideShow = mObjects.get("/guide/movies/" + r.get("movie").getAsInt());
            key = "movie";
        } else {
            showPath = "/recordings/sports/" + r.get("sport").getAsInt();
            airingPath = "/recordings/sports/events/" + r.get("id").getAsInt();
            guideShow = mObjects.get("/guide/sports/" + r.get("sport").getAsInt());
            key = "sport";
        }
        if (!mObjects.containsKey(showPath)) {
            inner = guideShow.getAsJsonObject(key).deepCopy();
            guideShow.addProperty("recordings_path", showPath);
            put(obj("path", showPath, "guide_path", guideShow.get("path"), key, inner, "keep", guideShow.get("keep").deepCopy(), "user_info", obj("up_next", null)));
        }
        long start = mNow + Math.round(r.get("hours").getAsDouble() * HOUR);
        String state = r.has("state") ? r.get("state").getAsString() : "finished";
        // The video details are fixed here, not read off a recording: always 1280 by 720 with AAC
        // audio, and a size of 600 bytes per second of duration. So a 1800 s recording reports
        // 1,080,000 bytes, far below what a real half-hour recording takes.
        JsonObject airing = obj("path", airingPath, "_show", showPath, "_start", start,
                "airing_details", obj("channel_path", "/recordings/channels/" + channel, "datetime", time(start), "duration", r.get("duration")),
                "user_info", obj("position", opt(r, "position", 0), "watched", r.has("watched") && r.get("watched").getAsBoolean(),
                        "protected", r.has("protected") && r.get("protected").getAsBoolean()),
                "video_details", obj("state", state, "clean", true, "cloud", false, "uploading", false,
                        "error", r.has("error") ? obj("details", r.get("error")) : null, "warnings", new JsonArray(),
                        "duration", r.get("duration"), "width", 1280, "height", 720, "audio", "aac", "size", r.get("duration").getAsInt() * 600,
                        "airing_offsets", offsets("none", 0, 0), "schedule_offsets", obj("start", 0, "end", 0), "comskip", obj("state", "none", "error", null)),
                "snapshot_image", obj("image_id", r.get("id"), "has_title", false));
        if (key.equals("series")) {
            int season = opt(r, "season", 0);
            String seasonPath = "/recordings/series/seasons/" + (id(showPath) * 100 + season);
            if (!mObjects.containsKey(seasonPath)) put(obj("path", seasonPath, "series_path", showPath, "season", obj("number", season)));
            airing.addProperty("series_path", showPath);
            airing.addProperty("season_path", seasonPath);
            airing.add("episode", data);
        } else if (key.equals("movie")) {
            airing.addProperty("movie_path", showPath);
            airing.add("movie_airing", data);
        } else {
            airing.addProperty("sport_path", showPath);
            airing.add("event", data);
        }
        put(airing);
        if (state.equals("recording")) {
            JsonObject tuner = freeTuner();
            if (tuner != null) {
                tuner.addProperty("in_use", true);
                tuner.addProperty("channel", "/guide/channels/" + channel);
                tuner.addProperty("recording", airingPath);
            }
        }
    }

    // HTTP //

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mRequests.add(method + " " + path);
            if (method.equals("GET") && (path.startsWith("/images/") || path.startsWith("/stream/"))) {
                media(ex, path);
                return;
            }
            boolean open = method.equals("GET") && path.equals("/server/info");
            if (!open && !authorized(ex, method, path, body)) {
                send(ex, 401, "application/json", error("unauthorized").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/notifications/stream")) {
                stream(ex);
                return;
            }
            JsonElement reply;
            synchronized (this) {
                if ((method + " " + path).equals(mFailing)) throw new HostError(500, "server_error");
                reply = route(method, path, query(ex.getRequestURI().getRawQuery()), body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body));
            }
            send(ex, 200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (HostError e) {
            send(ex, e.status, "application/json", GSON.toJson(obj("error", obj("code", e.getMessage(), "details", e.details))).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "application/json", error(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex, String method, String path, String body) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String date = ex.getRequestHeaders().getFirst("Date");
        if (authorization == null || date == null) return false;
        String[] parts = authorization.split(":");
        String secret = parts.length == 3 && parts[0].equals("tablo") ? mKeys.get(parts[1]) : null;
        return secret != null && sign(secret, method, path, body, date).equals(parts[2]);
    }

    /** The signature RestAPIAuthenticator puts in "tablo:<access key>:<signature>". */
    public static String sign(String secretKey, String method, String path, String body, String date) {
        try {
            String bodyHash = body.isEmpty() ? "" : hex(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(secretKey.getBytes(), "HmacMD5"));
            return hex(mac.doFinal((method + "\n" + path + "\n" + bodyHash + "\n" + date).getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.US);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static String rot13(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) sb.append(c >= 'a' && c <= 'z' ? (char) ('a' + (c - 'a' + 13) % 26) : c >= 'A' && c <= 'Z' ? (char) ('A' + (c - 'A' + 13) % 26) : c);
        return sb.toString();
    }

    private static String error(String code) { return GSON.toJson(obj("error", obj("code", code))); }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).replace("[]", "");
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static final class HostError extends RuntimeException {
        final int status;
        final String details;

        HostError(int status, String code) {
            this(status, code, null);
        }

        HostError(int status, String code, String details) {
            super(code);
            this.status = status;
            this.details = details;
        }
    }

    private static final Pattern ACTION = Pattern.compile("(/[a-z_/]+/\\d+|/player/sessions/[^/]+)/(watch|stop|delete|keepalive|commit)");

    private JsonElement route(String method, String path, Map<String, List<String>> q, JsonElement body) {
        Matcher action = ACTION.matcher(path);
        if (action.matches() && method.equals("POST")) return action(action.group(1), action.group(2), body);
        if (method.equals("GET")) {
            if (path.equals("/server/update/progress")) return updateProgress();
            if (path.equals("/server/guide/status")) advanceGuide();
            if (mResources.containsKey(path)) return copy(path);
            JsonObject object = render(path);
            if (object != null) return object;
            if (path.startsWith("/views/")) return view(path, q);
            return list(path, q);
        }
        if (method.equals("POST")) {
            switch (path) {
                case "/batch": {
                    JsonObject batch = new JsonObject();
                    for (JsonElement p : body.getAsJsonArray()) batch.add(p.getAsString(), orNull(render(p.getAsString())));
                    return batch;
                }
                case "/server/update/check": return updateCheck();
                case "/server/update/start": return updateStart();
                case "/server/guide/refresh":
                    // A refresh only stamps last_update with the present time and announces it. No
                    // guide data is fetched and no airing changes, as they would when a real
                    // recorder downloads listings.
                    resource("/server/guide/status").addProperty("last_update", time(System.currentTimeMillis()));
                    refreshResources("/server/guide/status");
                    return new JsonObject();
                case "/server/harddrives/format": {
                    // Formatting is done at once: the drive is authorised, ready and at zero usage
                    // within the same request, and the recordings already held stay in place.
                    // Formatting a real drive takes time and erases what was on it.
                    JsonObject drive = mResources.get("/server/harddrives").getAsJsonArray().get(body.getAsJsonObject().get("index").getAsInt()).getAsJsonObject();
                    drive.addProperty("format_state", "authorized");
                    drive.addProperty("busy_state", "ready");
                    drive.addProperty("usage_mib", 0);
                    refreshResources("/server/harddrives");
                    return new JsonObject();
                }
                case "/server/location/resolve": {
                    String code = body.getAsJsonObject().getAsJsonObject("postal").get("postal_code").getAsString();
                    JsonObject place = place(code);
                    return obj("location", obj("name", place.get("name"), "postal_code", code),
                            "timezone", obj("name", place.get("timezone"), "raw_offset", place.get("raw_offset"), "dst_offset", place.get("dst_offset")));
                }
                case "/account/subscription/refresh":
                    refreshResources("/account/subscription");
                    return new JsonObject();
                case "/account/subscription/perform_action": return performAction(body.getAsJsonObject());
                case "/account/locast/sign_in": {
                    // Only the seed's account signs in; the password comes ROT13-encoded.
                    JsonObject sent = body.getAsJsonObject().getAsJsonObject("account"), account = mSeed.getAsJsonObject("locast");
                    if (!sent.get("username").equals(account.get("username")) || !rot13(sent.get("password").getAsString()).equals(account.get("password").getAsString()))
                        throw new HostError(401, "authentication_failed");
                    mResources.put("/account/locast/info", obj("state", "ready", "account", obj("username", sent.get("username"))));
                    refreshResources("/account/locast/info");
                    return mResources.get("/account/locast/info").deepCopy();
                }
                case "/account/locast/sign_out":
                    mResources.put("/account/locast/info", obj("state", "login_required"));
                    refreshResources("/account/locast/info");
                    return new JsonObject();
                case "/channels/scans": return createScan();
                case "/guide/programs": return saveProgram(null, body.getAsJsonObject());
                case "/maint/upload_logs": return new JsonObject();
            }
        }
        if (method.equals("PATCH")) {
            switch (path) {
                case "/server/info":
                    setInfo("name", body.getAsJsonObject().get("name"));
                    return info().deepCopy();
                case "/settings/info":
                    for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                        if (!resource("/settings/info").has(e.getKey())) throw new HostError(400, "unknown_setting");
                        resource("/settings/info").add(e.getKey(), e.getValue());
                    }
                    refreshResources("/settings/info");
                    return mResources.get("/settings/info").deepCopy();
                case "/server/location": return patchLocation(body.getAsJsonObject());
            }
            if (mObjects.containsKey(path)) return patchObject(path, body.getAsJsonObject());
        }
        if (method.equals("DELETE")) {
            if (path.startsWith("/player/sessions/")) {
                closeSession(path.substring("/player/sessions/".length()));
                return new JsonObject();
            }
            if (path.startsWith("/guide/programs/") && mObjects.containsKey(path)) {
                deleteAll(airingsOf(path));
                remove(path);
                markConflicts();
                return new JsonObject();
            }
            if (path.startsWith("/recordings/") && mObjects.containsKey(path) && mObjects.get(path).has("video_details")) {
                deleteAll(List.of(mObjects.get(path)));
                return new JsonObject();
            }
        }
        throw new HostError(404, "not_found");
    }

    private JsonElement action(String path, String action, JsonElement body) {
        switch (action) {
            case "keepalive": {
                JsonObject session = mSessions.get(path.substring("/player/sessions/".length()));
                if (session == null) throw new HostError(404, "not_found");
                session.addProperty("expires", time(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)));
                session.addProperty("_keepalives", session.has("_keepalives") ? session.get("_keepalives").getAsInt() + 1 : 1);
                return strip(session);
            }
            case "watch": return watch(path);
            case "stop": {
                JsonObject airing = object(path);
                JsonObject video = airing.getAsJsonObject("video_details");
                if (!video.get("state").getAsString().equals("recording")) throw new HostError(400, "not_recording");
                video.addProperty("state", "finished");
                for (JsonElement t : mResources.get("/server/tuners").getAsJsonArray()) {
                    JsonObject tuner = t.getAsJsonObject();
                    if (path.equals(str(tuner.get("recording")))) freeUp(tuner);
                }
                refreshObjects(path, airing.get("_show").getAsString());
                refreshResources("/server/tuners");
                return new JsonObject();
            }
            case "delete": {
                String filter = body.getAsJsonObject().get("filter").getAsString();
                object(path);
                deleteAll(airingsOf(path).stream().filter(a -> {
                    JsonObject user = a.getAsJsonObject("user_info");
                    switch (filter) {
                        case "watched": return user.get("watched").getAsBoolean() && !user.get("protected").getAsBoolean();
                        case "failed": return a.getAsJsonObject("video_details").get("state").getAsString().equals("failed");
                        default: return !user.get("protected").getAsBoolean();
                    }
                }).collect(Collectors.toList()));
                return new JsonObject();
            }
            case "commit": return commitScan(path, body.getAsJsonArray());
        }
        throw new HostError(404, "not_found");
    }

    // Resources //

    private JsonObject info() { return resource("/server/info"); }

    private JsonElement copy(String path) {
        JsonElement resource = mResources.get(path);
        return resource.isJsonObject() ? strip(resource.getAsJsonObject()) : resource.deepCopy();
    }

    private JsonObject resource(String path) { return mResources.get(path).getAsJsonObject(); }

    private void setInfo(String key, JsonElement value) {
        info().add(key, value);
        refreshResources("/server/info");
    }

    private JsonObject subscription(String kind) {
        for (JsonElement s : resource("/account/subscription").getAsJsonArray("subscriptions")) {
            if (s.getAsJsonObject().get("kind").getAsString().equals(kind)) return s.getAsJsonObject();
        }
        throw new HostError(404, "no_such_subscription");
    }

    private JsonObject performAction(JsonObject body) {
        String action = body.get("action").getAsString();
        JsonObject subscription = subscription(body.get("kind").getAsString());
        if (!subscription.getAsJsonArray("actions").contains(new JsonPrimitive(action))) throw new HostError(400, "action_not_offered");
        List<String> kinds = action.equals("start_guide_data_cloud_dvr_trial") ? List.of("guide", "cloud_dvr") : List.of("cloud_dvr");
        for (String kind : kinds) {
            subscription(kind).addProperty("state", "trial");
            subscription(kind).addProperty("expires", time(System.currentTimeMillis() + 30 * 24 * HOUR));
            subscription(kind).add("actions", new JsonArray());
        }
        refreshResources("/account/subscription");
        return resource("/account/subscription").deepCopy();
    }

    private JsonObject place(String postalCode) {
        JsonObject place = postalCode(postalCode);
        if (place == null) throw new HostError(400, "invalid_postal_code");
        return place;
    }

    private JsonObject patchLocation(JsonObject body) {
        JsonObject location = resource("/server/location");
        if (body.has("location")) {
            String code = body.getAsJsonObject("location").get("postal_code").getAsString();
            location.add("location", obj("postal_code", code, "name", place(code).get("name")));
        }
        if (body.has("timezone")) {
            location.add("timezone", obj("name", body.getAsJsonObject("timezone").get("name")));
            info().add("timezone", body.getAsJsonObject("timezone").get("name"));
            refreshResources("/server/info");
        }
        refreshResources("/server/location");
        return location.deepCopy();
    }

    private JsonObject updateCheck() {
        JsonObject update = resource("/server/update/info");
        update.addProperty("last_checked_date", time(System.currentTimeMillis()));
        JsonElement offer = update.get("_offer");
        if (offer != null && !offer.isJsonNull() && update.get("state").getAsString().equals("none")) {
            // The release notes and the size of 120 are made up here, whereas a real recorder
            // reports the notes and size of the release it found.
            String notes = "Stand-in release " + offer.getAsString();
            update.add("available_update", obj("release_date", time(mNow - 24 * HOUR), "version", offer, "identifier", "release-" + offer.getAsString(),
                    "release_notes", notes, "size", 120));
            update.addProperty("state", "available");
            update.add("details", obj("version", offer, "release_notes", notes));
        }
        refreshResources("/server/update/info");
        return strip(update);
    }

    private JsonObject updateStart() {
        JsonObject update = resource("/server/update/info");
        if (update.get("available_update").isJsonNull()) throw new HostError(400, "no_update_available");
        update.addProperty("state", "downloading");
        update.addProperty("current_step", 0);
        mUpdateSteps = 0;
        setInfo("availability", new JsonPrimitive("software_updating"));
        refreshResources("/server/update/info");
        return strip(update);
    }

    /** Each read moves a running update one step on: half the download, all of it, half the install, done. */
    private JsonObject updateProgress() {
        JsonObject update = resource("/server/update/info");
        String state = update.get("state").getAsString();
        if (state.equals("downloading") || state.equals("installing")) {
            // Progress moves only when the app reads it, one step per read, not with time as a
            // real download and install would. Reads 1 to 4 give download 0.5, 1, 1, 1 and install
            // 0, 0, 0.5, 1. The state turns to installing at the second read and the update
            // finishes at the fourth.
            mUpdateSteps++;
            resource("/server/update/progress").addProperty("download_progress", Math.min(1.0, mUpdateSteps / 2.0));
            resource("/server/update/progress").addProperty("install_progress", Math.max(0.0, Math.min(1.0, (mUpdateSteps - 2) / 2.0)));
            if (mUpdateSteps == 2) {
                update.addProperty("state", "installing");
                update.addProperty("current_step", 1);
            } else if (mUpdateSteps >= 4) {
                JsonObject release = update.getAsJsonObject("available_update");
                update.add("last_update", obj("date", time(System.currentTimeMillis()), "version", release.get("version"),
                        "identifier", release.get("identifier"), "release_notes", release.get("release_notes"), "error", null));
                update.add("available_update", JsonNull.INSTANCE);
                update.add("current_step", JsonNull.INSTANCE);
                update.add("_offer", JsonNull.INSTANCE);
                update.remove("details");
                update.addProperty("state", "none");
                info().add("version", release.get("version"));
                info().addProperty("availability", "ready");
                refreshResources("/server/info");
            }
            refreshResources("/server/update/info");
        }
        return resource("/server/update/progress").deepCopy();
    }

    // Objects //

    private void put(JsonObject object) { mObjects.put(object.get("path").getAsString(), object); }

    private JsonObject object(String path) {
        JsonObject object = mObjects.get(path);
        if (object == null) throw new HostError(404, "not_found");
        return object;
    }

    /** The object as the app reads it: a copy with the counts worked out now. */
    private JsonObject render(String path) {
        if (path.equals("/tuner_devices/1")) return tunerDevice();
        JsonObject stored = mObjects.get(path);
        if (stored == null) return null;
        JsonObject object = strip(stored);
        if (isShow(path) && path.startsWith("/guide/")) {
            object.add("show_counts", guideCounts(airingsOf(path)));
        } else if (isShow(path)) {
            List<JsonObject> airings = airingsOf(path);
            object.add("show_counts", recordedCounts(airings));
            object.add("user_info", obj("up_next", airings.stream().filter(a -> !a.getAsJsonObject("user_info").get("watched").getAsBoolean())
                    .map(a -> a.get("path").getAsString()).findFirst().orElse(null)));
        } else if (path.startsWith("/guide/series/seasons/")) {
            object.add("season_counts", guideCounts(select(a -> path.equals(str(a.get("season_path"))) && a.has("airing_details") && !a.has("video_details"))));
        } else if (path.startsWith("/recordings/series/seasons/")) {
            object.add("season_counts", recordedCounts(select(a -> path.equals(str(a.get("season_path"))) && a.has("video_details"))));
        }
        return object;
    }

    private static JsonObject strip(JsonObject stored) {
        JsonObject object = stored.deepCopy();
        object.keySet().removeIf(k -> k.startsWith("_"));
        return object;
    }

    private static boolean isShow(String path) {
        String prefix = path.substring(0, path.lastIndexOf('/') + 1);
        return SHOW_PREFIXES.contains(prefix) || SHOW_PREFIXES.contains(prefix.replace("/recordings/", "/guide/"));
    }

    private JsonObject guideCounts(List<JsonObject> airings) {
        List<JsonObject> coming = airings.stream().filter(a -> end(a) > System.currentTimeMillis()).collect(Collectors.toList());
        return obj("airing_count", coming.size(), "scheduled_count", coming.stream().filter(a -> state(a).equals("scheduled")).count(),
                "conflicted_count", coming.stream().filter(a -> state(a).equals("conflict")).count());
    }

    private static JsonObject recordedCounts(List<JsonObject> airings) {
        int unwatched = 0, protect = 0, both = 0, failed = 0;
        for (JsonObject a : airings) {
            JsonObject user = a.getAsJsonObject("user_info");
            boolean watched = user.get("watched").getAsBoolean(), isProtected = user.get("protected").getAsBoolean();
            if (!watched) unwatched++;
            if (isProtected) protect++;
            if (watched && isProtected) both++;
            if (a.getAsJsonObject("video_details").get("state").getAsString().equals("failed")) failed++;
        }
        return obj("airing_count", airings.size(), "unwatched_count", unwatched, "protected_count", protect,
                "watched_and_protected_count", both, "failed_count", failed);
    }

    private List<JsonObject> select(Predicate<JsonObject> predicate) {
        return mObjects.values().stream().filter(predicate).sorted(Comparator.comparingLong(RecorderHost::start)).collect(Collectors.toList());
    }

    private List<JsonObject> airingsOf(String showPath) { return select(a -> showPath.equals(str(a.get("_show")))); }

    private List<JsonObject> guideAirings() { return select(a -> a.has("_show") && a.get("_show").getAsString().startsWith("/guide/")); }

    private List<JsonObject> recordedAirings() { return select(a -> a.has("video_details")); }

    private static long start(JsonObject airing) { return airing.has("_start") ? airing.get("_start").getAsLong() : 0; }

    private static long end(JsonObject airing) { return start(airing) + airing.getAsJsonObject("airing_details").get("duration").getAsLong() * 1000; }

    private static String state(JsonObject airing) { return airing.getAsJsonObject("schedule").get("state").getAsString(); }

    private JsonObject patchObject(String path, JsonObject body) {
        JsonObject object = object(path);
        if (object.has("video_details")) {
            JsonObject user = object.getAsJsonObject("user_info");
            if (body.has("watched")) user.add("watched", body.get("watched"));
            if (body.has("protected")) user.add("protected", body.get("protected"));
            if (body.has("position")) user.add("position", body.get("position"));
            refreshObjects(path, object.get("_show").getAsString());
            refreshCollections(object.get("_show").getAsString());
            return render(path);
        }
        if (path.startsWith("/guide/programs/") && body.has("config")) return saveProgram(path, body);
        if (isShow(path) && path.startsWith("/recordings/")) {
            if (body.has("keep")) object.add("keep", body.get("keep"));
            String guidePath = str(object.get("guide_path"));
            if (body.has("schedule") && guidePath != null) patchObject(guidePath, obj("schedule", body.get("schedule")));
            refreshObjects(path);
            return render(path);
        }
        if (isShow(path)) {
            if (body.has("keep")) object.add("keep", body.get("keep"));
            refreshObjects(path);
            if (body.has("schedule")) {
                JsonElement s = body.get("schedule");
                JsonObject schedule = object.getAsJsonObject("schedule");
                if (s.isJsonPrimitive()) s = obj("rule", s);
                for (Map.Entry<String, JsonElement> e : s.getAsJsonObject().entrySet()) schedule.add(e.getKey(), e.getValue());
                object.add("schedule_rule", schedule.get("rule"));
                applyRule(path);
            }
            return render(path);
        }
        if (object.has("schedule")) {
            if (body.has("scheduled")) {
                object.addProperty("_user", body.get("scheduled").getAsBoolean());
                applyRule(object.get("_show").getAsString());
            }
            if (body.has("schedule")) {
                object.getAsJsonObject("schedule").add("offsets", body.getAsJsonObject("schedule").get("offsets"));
                markConflicts();
            }
            refreshObjects(path);
            return render(path);
        }
        throw new HostError(400, "not_editable");
    }

    /** Sets each airing's schedule state from the show's rule and the user's choices. */
    private void applyRule(String showPath) {
        String rule = object(showPath).getAsJsonObject("schedule").get("rule").getAsString();
        List<String> changed = new ArrayList<>(List.of(showPath));
        for (JsonObject airing : airingsOf(showPath)) {
            boolean byShow = rule.equals("all") || (rule.equals("new") && airing.getAsJsonArray("qualifiers").contains(new JsonPrimitive("new")));
            JsonElement user = airing.get("_user");
            boolean scheduled = user != null ? user.getAsBoolean() : byShow;
            String state = scheduled ? "scheduled" : (byShow ? "unscheduled" : "none");
            String qualifier = user != null ? "user" : (byShow ? "show" : "none");
            JsonObject schedule = airing.getAsJsonObject("schedule");
            if (!schedule.get("state").getAsString().equals(state) || !schedule.get("qualifier").getAsString().equals(qualifier)) {
                schedule.addProperty("state", state);
                schedule.addProperty("qualifier", qualifier);
                // A scheduled airing carries its padding, the show's until the airing gets its own.
                if (scheduled && schedule.get("offsets").isJsonNull()) schedule.add("offsets", object(showPath).getAsJsonObject("schedule").get("offsets").deepCopy());
                changed.add(airing.get("path").getAsString());
            }
        }
        refreshObjects(changed.toArray(new String[0]));
        refreshCollections(showPath);
        markConflicts();
    }

    /**
     * Coming airings to record, taken by padded start: one that starts while the ones kept before it
     * hold every tuner is in conflict, the others are scheduled.
     */
    private void markConflicts() {
        int tuners = info().getAsJsonObject("model").get("tuners").getAsInt();
        List<JsonObject> kept = new ArrayList<>();
        Set<String> changed = new LinkedHashSet<>();
        for (JsonObject airing : guideAirings().stream().filter(a -> List.of("scheduled", "conflict").contains(state(a)) && paddedEnd(a) > System.currentTimeMillis())
                .sorted(Comparator.comparingLong(RecorderHost::paddedStart)).collect(Collectors.toList())) {
            long busy = kept.stream().filter(k -> paddedEnd(k) > paddedStart(airing)).count();
            String state = busy < tuners ? "scheduled" : "conflict";
            if (busy < tuners) kept.add(airing);
            if (!state(airing).equals(state)) {
                airing.getAsJsonObject("schedule").addProperty("state", state);
                changed.add(airing.get("path").getAsString());
                changed.add(airing.get("_show").getAsString());
            }
        }
        if (changed.isEmpty()) return;
        refreshObjects(changed.toArray(new String[0]));
        refreshCollections("/views/guide/upcoming");
    }

    private static long paddedStart(JsonObject airing) { return start(airing) + offset(airing, "start"); }

    private static long paddedEnd(JsonObject airing) { return end(airing) + offset(airing, "end"); }

    private static long offset(JsonObject airing, String side) {
        JsonElement offsets = airing.getAsJsonObject("schedule").get("offsets");
        return offsets == null || offsets.isJsonNull() ? 0 : offsets.getAsJsonObject().get(side).getAsLong() * 1000;
    }

    private JsonObject saveProgram(String path, JsonObject body) {
        JsonObject config = body.getAsJsonObject("config").deepCopy();
        String kind = config.get("kind").getAsString();
        JsonObject when = config.getAsJsonObject(kind);
        String zone = resource("/server/location").getAsJsonObject("timezone").get("name").getAsString();
        if (!when.has("timezone")) when.addProperty("timezone", zone);
        ZoneId tz = ZoneId.of(when.get("timezone").getAsString());
        String channelPath = config.get("channel_path").getAsString();
        object(channelPath);
        List<Long> starts = new ArrayList<>();
        int hour = when.get("hour").getAsInt(), minute = when.get("minute").getAsInt();
        if (kind.equals("once")) {
            starts.add(ZonedDateTime.of(when.get("year").getAsInt(), when.get("month").getAsInt(), when.get("day").getAsInt(), hour, minute, 0, 0, tz).toInstant().toEpochMilli());
        } else {
            Set<String> days = new TreeSet<>();
            for (JsonElement d : when.getAsJsonArray("days")) days.add(d.getAsString());
            LocalDate today = LocalDate.now(tz);
            for (int i = 0; i < 7; i++) {
                LocalDate day = today.plusDays(i);
                if (days.contains(day.getDayOfWeek().name().toLowerCase(Locale.US))) starts.add(day.atTime(hour, minute).atZone(tz).toInstant().toEpochMilli());
            }
        }
        boolean created = path == null;
        if (created) path = "/guide/programs/" + mNextId++;
        JsonObject program = obj("path", path, "program", obj("title", config.get("title")), "config", config, "schedule_rule", "all",
                "schedule", obj("rule", "all", "channel_path", channelPath, "offsets", offsets("none", 0, 0)),
                "keep", body.has("keep") ? body.get("keep") : obj("rule", "none", "count", null));
        JsonObject old = mObjects.get(path);
        if (old != null) {
            program.add("schedule", old.get("schedule"));
            program.add("schedule_rule", old.get("schedule_rule"));
            deleteAll(airingsOf(path));
        }
        put(program);
        for (long start : starts) {
            put(obj("path", "/guide/programs/airings/" + mNextId++, "program_path", path, "_show", path, "_start", start,
                    "airing_details", obj("channel_path", channelPath, "datetime", time(start), "duration", config.get("duration")),
                    "schedule", obj("state", "none", "skip_reason", "none", "qualifier", "none", "offsets", null), "qualifiers", new JsonArray()));
        }
        applyRule(path);
        refreshCollections("/guide/programs");
        return render(path);
    }

    /** Deletes airings (and a recorded show left with none), announcing the purge. */
    private void deleteAll(List<JsonObject> airings) {
        Set<String> shows = new LinkedHashSet<>();
        for (JsonObject airing : airings) {
            shows.add(airing.get("_show").getAsString());
            remove(airing.get("path").getAsString());
        }
        for (String show : shows) {
            if (show.startsWith("/recordings/") && airingsOf(show).isEmpty()) {
                String guidePath = str(object(show).get("guide_path"));
                if (guidePath != null && mObjects.containsKey(guidePath)) {
                    mObjects.get(guidePath).remove("recordings_path");
                    refreshObjects(guidePath);
                }
                remove(show);
            } else if (mObjects.containsKey(show)) {
                refreshObjects(show);
            }
            refreshCollections(show);
        }
    }

    private void remove(String path) {
        mObjects.remove(path);
        notify("purge_objects", List.of(path));
    }

    // Lists and views //

    private static final Pattern SHOW_LIST = Pattern.compile("(/(?:guide|recordings)/(?:series|series/seasons|movies|sports|programs)/\\d+)/(seasons|episodes|airings|events)");

    private JsonArray list(String path, Map<String, List<String>> q) {
        Matcher m = SHOW_LIST.matcher(path);
        if (m.matches()) {
            String owner = m.group(1);
            object(owner);
            if (m.group(2).equals("seasons")) {
                return paths(select(o -> owner.equals(str(o.get("series_path"))) && o.has("season")));
            }
            Predicate<JsonObject> of = owner.contains("/seasons/") ? a -> owner.equals(str(a.get("season_path"))) : a -> owner.equals(str(a.get("_show")));
            return paths(filterAirings(select(of.and(a -> a.has("airing_details"))), q));
        }
        switch (path) {
            case "/guide/channels":
            case "/guide/channels/search": {
                List<JsonObject> airings = filterAirings(guideAirings(), q);
                Set<String> used = airings.stream().map(a -> a.getAsJsonObject("airing_details").get("channel_path").getAsString()).collect(Collectors.toSet());
                boolean all = (!q.containsKey("kind") || q.get("kind").contains("program")) && !q.containsKey("show");
                return paths(select(o -> o.get("path").getAsString().startsWith("/guide/channels/") && (all || used.contains(o.get("path").getAsString()))));
            }
            case "/guide/genres": {
                Set<String> genres = new TreeSet<>();
                for (JsonObject show : shows("/guide/", q)) {
                    JsonObject inner = inner(show);
                    if (inner.has("genres") && inner.get("genres").isJsonArray()) inner.getAsJsonArray("genres").forEach(g -> genres.add(g.getAsString()));
                }
                return GSON.toJsonTree(genres).getAsJsonArray();
            }
            case "/guide/airings": return paths(filterAirings(guideAirings(), q));
            case "/recordings/shows":
            case "/recordings/series": return paths(shows(path.equals("/recordings/series") ? "/recordings/series/" : "/recordings/", q));
            case "/settings/recording_qualities":
            case "/settings/recording_qualities/recordings":
            case "/settings/recording_qualities/live": return paths(select(o -> o.get("path").getAsString().startsWith("/settings/recording_qualities/")));
            case "/tuner_devices": return arr("/tuner_devices/1");
        }
        Matcher scan = Pattern.compile("(/channels/scans/\\d+)/discovered").matcher(path);
        if (scan.matches()) return discovered(scan.group(1));
        throw new HostError(404, "not_found");
    }

    private JsonArray view(String path, Map<String, List<String>> q) {
        switch (path) {
            case "/views/guide/shows": return letterSections(shows("/guide/", q));
            case "/views/guide/series": return letterSections(shows("/guide/series/", q));
            case "/views/guide/movies": return letterSections(shows("/guide/movies/", q));
            case "/views/guide/sports": return letterSections(shows("/guide/sports/", q));
            case "/views/recordings/shows": return letterSections(shows("/recordings/", q));
            case "/views/recordings/series": return letterSections(shows("/recordings/series/", q));
            case "/views/recordings/movies": return letterSections(shows("/recordings/movies/", q));
            case "/views/recordings/sports": return letterSections(shows("/recordings/sports/", q));
            case "/views/guide/upcoming": {
                String wanted = q.containsKey("state") && q.get("state").get(0).equals("conflicted") ? "conflict" : "scheduled";
                return dateSections(guideAirings().stream().filter(a -> end(a) > System.currentTimeMillis() && state(a).equals(wanted)).collect(Collectors.toList()), false);
            }
            case "/views/recordings/recent": return dateSections(filterAirings(recordedAirings(), q), true);
            case "/views/guide/airings_by_channel": {
                List<JsonObject> airings = filterAirings(guideAirings(), q);
                JsonArray sections = new JsonArray();
                for (JsonObject channel : select(o -> o.get("path").getAsString().startsWith("/guide/channels/"))) {
                    String channelPath = channel.get("path").getAsString();
                    if (q.containsKey("channels") && !q.get("channels").contains(String.valueOf(id(channelPath)))) continue;
                    sections.add(obj("key", channelPath, "contents", paths(airings.stream()
                            .filter(a -> a.getAsJsonObject("airing_details").get("channel_path").getAsString().equals(channelPath)).collect(Collectors.toList()))));
                }
                return sections;
            }
        }
        Matcher m = Pattern.compile("/views/(guide|recordings)/series/(\\d+)/(episodes|episodes_by_season)").matcher(path);
        if (m.matches()) {
            String series = "/" + m.group(1) + "/series/" + m.group(2);
            object(series);
            Map<String, JsonArray> bySeason = new LinkedHashMap<>();
            for (JsonObject a : filterAirings(airingsOf(series), q)) bySeason.computeIfAbsent(a.get("season_path").getAsString(), k -> new JsonArray()).add(a.get("path"));
            JsonArray sections = new JsonArray();
            bySeason.forEach((season, contents) -> sections.add(obj("key", season, "contents", contents)));
            return sections;
        }
        throw new HostError(404, "not_found");
    }

    /** Shows under the prefix that have airings left after the query's filters, by title. */
    private List<JsonObject> shows(String prefix, Map<String, List<String>> q) {
        boolean guide = prefix.startsWith("/guide/");
        List<JsonObject> airings = filterAirings(guide ? guideAirings() : recordedAirings(), q);
        if (guide) airings.removeIf(a -> end(a) <= System.currentTimeMillis());
        Set<String> showPaths = airings.stream().map(a -> a.get("_show").getAsString()).filter(s -> s.startsWith(prefix)).collect(Collectors.toSet());
        String program = q.containsKey("program") ? q.get("program").get(0) : "all";
        return mObjects.values().stream().filter(o -> showPaths.contains(o.get("path").getAsString()))
                .filter(o -> program.equals("all") || program.equals(o.has("schedule_rule") && o.get("schedule_rule").getAsString().equals("none") ? "none" : "scheduled"))
                .sorted(Comparator.comparing(o -> inner(o).get("title").getAsString().toLowerCase(Locale.US))).collect(Collectors.toList());
    }

    private static JsonObject inner(JsonObject show) {
        for (String key : List.of("series", "movie", "sport", "program")) if (show.has(key) && show.get(key).isJsonObject()) return show.getAsJsonObject(key);
        return new JsonObject();
    }

    private List<JsonObject> filterAirings(List<JsonObject> airings, Map<String, List<String>> q) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject a : airings) {
            JsonObject details = a.getAsJsonObject("airing_details");
            String show = a.get("_show").getAsString();
            JsonObject showInner = inner(mObjects.getOrDefault(show, new JsonObject()));
            if (q.containsKey("start")) {
                long from = parseTime(q.get("start").get(0));
                long to = from + Long.parseLong(q.getOrDefault("duration", List.of("86400")).get(0)) * 1000;
                if (start(a) >= to || end(a) <= from) continue;
            }
            if (q.containsKey("kind")) {
                String kind = q.get("kind").get(0);
                if (!show.contains("/" + (kind.equals("program") ? "programs" : kind) + "/")) continue;
            }
            if (q.containsKey("channels") && !q.get("channels").contains(String.valueOf(id(details.get("channel_path").getAsString())))) continue;
            if (q.containsKey("channel") && !q.get("channel").contains(String.valueOf(id(details.get("channel_path").getAsString())))) continue;
            if (q.containsKey("watched") && a.has("user_info") && a.getAsJsonObject("user_info").get("watched").getAsBoolean() != q.get("watched").get(0).equals("1")) continue;
            if (q.containsKey("state")) {
                String wanted = q.get("state").get(0).equals("conflicted") ? "conflict" : "scheduled";
                if (!a.has("schedule") || !state(a).equals(wanted)) continue;
            }
            if (q.containsKey("genre") && !(showInner.has("genres") && showInner.getAsJsonArray("genres").contains(new JsonPrimitive(q.get("genre").get(0))))) continue;
            if (q.containsKey("qualifier") && !qualifies(a, q.get("qualifier").get(0))) continue;
            JsonElement rating = showInner.get("quality_rating");
            boolean rated = rating != null && !rating.isJsonNull();
            if (q.containsKey("minrating") && !(rated ? rating.getAsInt() >= Integer.parseInt(q.get("minrating").get(0)) : isTrue(q, "unrated"))) continue;
            if (q.containsKey("maxrating") && !(rated ? rating.getAsInt() <= Integer.parseInt(q.get("maxrating").get(0)) : isTrue(q, "unrated"))) continue;
            if (q.containsKey("show") && !q.get("show").contains(show)) continue;
            result.add(a);
        }
        return result;
    }

    private static boolean isTrue(Map<String, List<String>> q, String key) { return q.containsKey(key) && List.of("true", "1").contains(q.get(key).get(0)); }

    private boolean qualifies(JsonObject airing, String qualifier) {
        JsonArray qualifiers = airing.has("qualifiers") ? airing.getAsJsonArray("qualifiers") : new JsonArray();
        switch (qualifier) {
            case "premiering":
                return qualifiers.contains(new JsonPrimitive("premiere")) || qualifiers.contains(new JsonPrimitive("series_premiere"))
                        || qualifiers.contains(new JsonPrimitive("season_premiere"));
            case "primetime": {
                int hour = Instant.ofEpochMilli(start(airing)).atZone(zone()).getHour();
                return hour >= 19 && hour < 23;
            }
            default: return qualifiers.contains(new JsonPrimitive(qualifier));
        }
    }

    private ZoneId zone() { return ZoneId.of(resource("/server/location").getAsJsonObject("timezone").get("name").getAsString()); }

    private static JsonArray letterSections(List<JsonObject> shows) {
        Map<String, JsonArray> sections = new LinkedHashMap<>();
        for (JsonObject show : shows) {
            char c = Character.toLowerCase(inner(show).get("title").getAsString().charAt(0));
            sections.computeIfAbsent(c >= 'a' && c <= 'z' ? String.valueOf(c) : "#", k -> new JsonArray()).add(show.get("path"));
        }
        JsonArray result = new JsonArray();
        new TreeMap<>(sections).forEach((key, contents) -> result.add(obj("key", key, "contents", contents)));
        return result;
    }

    private static JsonArray dateSections(List<JsonObject> airings, boolean newestFirst) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, JsonArray> sections = newestFirst ? new TreeMap<>(Comparator.reverseOrder()) : new TreeMap<>();
        List<JsonObject> ordered = new ArrayList<>(airings);
        if (newestFirst) ordered.sort(Comparator.<JsonObject>comparingLong(RecorderHost::start).reversed());
        for (JsonObject a : ordered) sections.computeIfAbsent(day.format(new Date(start(a))), k -> new JsonArray()).add(a.get("path"));
        JsonArray result = new JsonArray();
        sections.forEach((key, contents) -> result.add(obj("key", key, "contents", contents)));
        return result;
    }

    private static JsonArray paths(Collection<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject o : objects) array.add(o.get("path"));
        return array;
    }

    // Channel scans //

    private JsonObject createScan() {
        String scanPath = "/channels/scans/" + mNextId++;
        put(obj("path", scanPath, "postal_code", resource("/server/location").getAsJsonObject("location").get("postal_code"),
                "datetime", time(System.currentTimeMillis()), "completed", false, "progress", 0.0));
        // It finds the seed's channels on the air; those already in the lineup come selected, the others new.
        for (JsonElement e : mSeed.getAsJsonArray("on_air")) {
            JsonObject found = e.getAsJsonObject();
            boolean isNew = select(o -> o.get("path").getAsString().startsWith("/guide/channels/")
                    && o.getAsJsonObject("channel").get("call_sign").equals(found.get("call_sign"))).isEmpty();
            String physical = "/channels/physical/" + found.get("physical").getAsInt();
            put(obj("path", physical, "number", found.get("physical")));
            put(obj("path", "/channels/scans/discovered/" + mNextId++, "_scan", scanPath, "channel", channel(found),
                    "physical_channel_path", physical, "selected", !isNew, "recommended", !isNew, "new", isNew, "strength", found.get("strength")));
        }
        refreshCollections("/channels/scans");
        runScan(scanPath);
        return render(scanPath);
    }

    /** A guide download runs once channels are committed; when it is done a recorder in setup reports setup complete. */
    private void advanceGuide() {
        JsonObject guide = resource("/server/guide/status");
        if (guide.get("guide_seeded").getAsBoolean() || resource("/channels/info").get("committed_scan").isJsonNull()) return;
        // The guide download advances per read of the status, by half each time, not on its own
        // time as a real download does. So the second read after a committed scan finishes it and
        // sets setup_completed.
        double progress = Math.min(1.0, guide.get("download_progress").getAsDouble() + 0.5);
        guide.addProperty("download_progress", progress);
        if (progress >= 1.0) {
            guide.addProperty("guide_seeded", true);
            guide.addProperty("last_update", time(System.currentTimeMillis()));
            guide.add("download_progress", JsonNull.INSTANCE);
            setInfo("setup_completed", new JsonPrimitive(true));
        }
        refreshResources("/server/guide/status");
    }

    /** A running scan moves half way on every 300 ms, telling the clients each time; it is done at the second step. */
    private void runScan(String scanPath) {
        // The scan runs on a pool thread and completes after two 300 ms steps, about 0.6 s in all,
        // far quicker than a scan of real broadcast frequencies.
        mExecutor.execute(() -> {
            try {
                do Thread.sleep(300); while (advanceScan(scanPath));
            } catch (InterruptedException stopped) {
                // the host stopped
            }
        });
    }

    /** Returns whether the scan goes on. */
    private synchronized boolean advanceScan(String scanPath) {
        JsonObject scan = mObjects.get(scanPath);
        double progress = Math.min(1.0, scan.get("progress").getAsDouble() + 0.5);
        scan.addProperty("progress", progress);
        scan.addProperty("completed", progress >= 1.0);
        refreshObjects(scanPath);
        return progress < 1.0;
    }

    private JsonArray discovered(String scanPath) {
        object(scanPath);
        return paths(select(o -> scanPath.equals(str(o.get("_scan")))));
    }

    private JsonObject commitScan(String scanPath, JsonArray chosen) {
        object(scanPath);
        Set<String> keep = new LinkedHashSet<>();
        for (JsonElement p : chosen) {
            JsonObject found = object(p.getAsString());
            JsonObject channel = found.getAsJsonObject("channel");
            JsonObject existing = select(o -> o.get("path").getAsString().startsWith("/guide/channels/")
                    && o.getAsJsonObject("channel").get("call_sign").equals(channel.get("call_sign"))).stream().findFirst().orElse(null);
            if (existing == null) {
                int id = mNextId++;
                addChannel(id, channel);
                keep.add("/guide/channels/" + id);
            } else {
                keep.add(existing.get("path").getAsString());
            }
        }
        for (JsonObject channel : select(o -> o.get("path").getAsString().startsWith("/guide/channels/"))) {
            String channelPath = channel.get("path").getAsString();
            if (keep.contains(channelPath)) continue;
            deleteAll(guideAirings().stream().filter(a -> a.getAsJsonObject("airing_details").get("channel_path").getAsString().equals(channelPath)).collect(Collectors.toList()));
            remove(channelPath);
        }
        resource("/channels/info").addProperty("committed_scan", scanPath);
        refreshResources("/channels/info");
        refreshCollections("/guide/channels");
        return new JsonObject();
    }

    // Playback //

    private JsonObject watch(String path) {
        JsonObject watched = object(path);
        int tuner = -1;
        if (path.startsWith("/guide/channels/")) {
            tuner = freeTunerIndex();
            if (tuner < 0) throw new HostError(503, "playback_failed", "no_tuner_available");
        } else if (!watched.has("video_details")) {
            throw new HostError(400, "not_watchable");
        }
        String token = UUID.randomUUID().toString();
        JsonObject session = obj("token", token, "playlist_url", getBaseUrl() + "/stream/" + token + "/playlist.m3u8",
                "expires", time(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)), "keepalive", 60,
                "bif_url_hd", tuner < 0 ? getBaseUrl() + "/stream/" + token + "/hd.bif" : null);
        // A recording's playlist gets one 2-second segment for each two seconds of its duration,
        // with at least three, so a 1800 s recording lists 900 segments. A live channel has no
        // video details and keeps the default of three.
        if (watched.has("video_details")) session.addProperty("_segments", Math.max(3, watched.getAsJsonObject("video_details").get("duration").getAsInt() / 2));
        if (tuner >= 0) {
            JsonObject state = mResources.get("/server/tuners").getAsJsonArray().get(tuner).getAsJsonObject();
            state.addProperty("in_use", true);
            state.addProperty("channel", path);
            session.addProperty("_tuner", tuner);
            refreshResources("/server/tuners");
        }
        mSessions.put(token, session);
        return strip(session);
    }

    private void closeSession(String token) {
        JsonObject session = mSessions.remove(token);
        if (session == null) throw new HostError(404, "not_found");
        if (session.has("_tuner")) {
            freeUp(mResources.get("/server/tuners").getAsJsonArray().get(session.get("_tuner").getAsInt()).getAsJsonObject());
            refreshResources("/server/tuners");
        }
    }

    private JsonObject freeTuner() {
        int index = freeTunerIndex();
        return index < 0 ? null : mResources.get("/server/tuners").getAsJsonArray().get(index).getAsJsonObject();
    }

    private int freeTunerIndex() {
        JsonArray tuners = mResources.get("/server/tuners").getAsJsonArray();
        for (int i = 0; i < tuners.size(); i++) if (!tuners.get(i).getAsJsonObject().get("in_use").getAsBoolean()) return i;
        return -1;
    }

    /** The one internal tuner device, read off the tuner states. */
    private JsonObject tunerDevice() {
        JsonArray tuners = new JsonArray();
        JsonArray states = mResources.get("/server/tuners").getAsJsonArray();
        for (int i = 0; i < states.size(); i++) {
            JsonObject state = states.get(i).getAsJsonObject();
            tuners.add(obj("path", "/tuner_devices/" + (101 + i), "in_use", state.get("in_use"), "user_preemptable", true, "recording_path", state.get("recording"),
                    "guide_channel_path", state.get("channel"), "discovered_channel_path", null, "physical_channel_path", null, "tuners", new JsonArray()));
        }
        return obj("path", "/tuner_devices/1", "name", "Internal tuners", "type", "internal", "state", "online", "tuners", tuners);
    }

    private static void freeUp(JsonObject tuner) {
        tuner.addProperty("in_use", false);
        tuner.add("channel", JsonNull.INSTANCE);
        tuner.add("recording", JsonNull.INSTANCE);
    }

    private void media(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (path.startsWith("/images/") && parts.length == 3 && parts[2].matches("\\d+")) {
            // Any numeric id gets an image, whether or not the seed names it. The image is one
            // flat colour, never real artwork.
            send(ex, 200, "image/png", solidImage(Integer.parseInt(parts[2]), "png"));
            return;
        }
        boolean live;
        int segments = 3;
        synchronized (this) {
            live = parts.length == 4 && (parts[2].equals("sample") || mSessions.containsKey(parts[2]));
            if (live && mSessions.containsKey(parts[2]) && mSessions.get(parts[2]).has("_segments")) segments = mSessions.get(parts[2]).get("_segments").getAsInt();
        }
        if (!live) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (parts[3].equals("playlist.m3u8")) {
            // Every playlist, live channel and sample included, is a finished one ending in
            // EXT-X-ENDLIST. Live TV here plays a few seconds and stops, where a real live stream
            // keeps growing.
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int s = 0; s < segments; s++) playlist.append("#EXTINF:2.0,\n").append(s).append(".ts\n");
            send(ex, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII));
        } else if (parts[3].equals("hd.bif")) {
            send(ex, 200, "application/octet-stream", bif(segments * 2));
        } else {
            synchronized (this) {
                while (mStreamsStalled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // Each segment is the same 1504 bytes: eight 188-byte packets with a few header bytes
            // and filler, carrying no picture or sound, so nothing the player gets comes from a
            // recording.
            byte[] segment = new byte[188 * 8];
            for (int p = 0; p < 8; p++) {
                Arrays.fill(segment, p * 188, (p + 1) * 188, (byte) 0xFF);
                segment[p * 188] = 0x47;
                segment[p * 188 + 1] = 0x1F;
                segment[p * 188 + 3] = 0x10;
            }
            send(ex, 200, "video/mp2t", segment);
        }
    }

    /** A small image of one solid colour, its hue picked by n (twelve hues), in the given ImageIO format. */
    private static byte[] solidImage(int n, String format) throws IOException {
        BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        // The hue repeats every twelve ids: id 25 gives 25 % 12 = 1, a hue of 1/12, the same
        // colour as ids 1 and 13.
        Color color = Color.getHSBColor((n % 12) / 12f, 0.5f, 0.8f);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 18; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A BIF (the thumbnail index the player reads): a solid JPEG frame of its own colour every 10 s of the media (at most 100). */
    private static byte[] bif(int seconds) throws IOException {
        // Frames are spaced at least 10 s apart and widened so there are at most 100. Example:
        // 1800 s gives step max(10, 1899 / 100) = 18 and frames at 0, 18 … 1782, 100 in all. Each
        // frame is a flat colour, not a picture taken from the video.
        int step = Math.max(10, (seconds + 99) / 100);
        List<byte[]> frames = new ArrayList<>();
        for (int t = 0; t < seconds; t += step) frames.add(solidImage(frames.size(), "jpg"));
        int offset = 64 + 8 * (frames.size() + 1);
        ByteBuffer bif = ByteBuffer.allocate(offset + frames.stream().mapToInt(f -> f.length).sum());
        bif.putLong(0x894249460D0A1A0AL).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(frames.size()).putInt(1000).put(new byte[44]);
        for (int i = 0; i < frames.size(); offset += frames.get(i++).length) bif.putInt(i * step).putInt(offset);
        bif.putInt(-1).putInt(offset);
        frames.forEach(bif::put);
        return bif.array();
    }

    // Notification stream //

    private void stream(HttpExchange ex) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        mListeners.add(queue);
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(": open\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String event = queue.poll(10, TimeUnit.SECONDS);
                if (event != null && event.isEmpty()) break;
                out.write((event == null ? ": keepalive\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException ignored) {
            // the app closed the stream, or the host stopped
        } finally {
            mListeners.remove(queue);
        }
    }

    private void notify(String event, Collection<String> paths) {
        String message = "event: " + event + "\ndata: " + GSON.toJson(paths) + "\n\n";
        for (BlockingQueue<String> listener : mListeners) listener.offer(message);
    }

    private void refreshResources(String... paths) { notify("refresh_resources", List.of(paths)); }

    private void refreshObjects(String... paths) { notify("refresh_objects", new LinkedHashSet<>(List.of(paths))); }

    /** Announces the collections an object under this show (or prefix) appears in. */
    private void refreshCollections(String owner) {
        Set<String> collections = new LinkedHashSet<>();
        if (owner.startsWith("/recordings/")) {
            collections.addAll(List.of("/recordings/shows", "/recordings/series", "/views/recordings/shows", "/views/recordings/series",
                    "/views/recordings/movies", "/views/recordings/sports", "/views/recordings/recent"));
        } else {
            collections.addAll(List.of("/guide/airings", "/guide/channels", "/views/guide/upcoming", "/views/guide/airings_by_channel", "/views/guide/shows",
                    "/views/guide/series", "/views/guide/movies", "/views/guide/sports"));
        }
        Matcher m = Pattern.compile("/(guide|recordings)/(series|movies|sports|programs)/(\\d+)").matcher(owner);
        if (m.matches()) {
            String kind = m.group(2);
            collections.add(owner + (kind.equals("series") ? "/episodes" : kind.equals("sports") ? "/events" : "/airings"));
            if (kind.equals("series")) {
                collections.add(owner + "/seasons");
                collections.add("/views/" + m.group(1) + "/series/" + m.group(3) + (m.group(1).equals("guide") ? "/episodes" : "/episodes_by_season"));
                for (JsonObject season : select(o -> owner.equals(str(o.get("series_path"))) && o.has("season"))) collections.add(season.get("path").getAsString() + "/episodes");
            }
        } else {
            collections.add(owner);
        }
        notify("refresh_collections", collections);
    }

    // JSON helpers //

    private static JsonObject obj(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) object.add((String) keyValues[i], element(keyValues[i + 1]));
        return object;
    }

    private static JsonArray arr(Object... values) {
        JsonArray array = new JsonArray();
        for (Object value : values) array.add(element(value));
        return array;
    }

    private static JsonElement element(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return GSON.toJsonTree(value);
    }

    private static JsonElement orNull(JsonElement element) { return element == null ? JsonNull.INSTANCE : element; }

    private static String str(JsonElement element) { return element == null || element.isJsonNull() ? null : element.getAsString(); }

    private static int opt(JsonObject object, String key, int fallback) { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback; }

    private static int id(String path) { return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)); }

    private static JsonObject offsets(String source, int start, int end) { return obj("source", source, "start", start, "end", end); }

    private static String time(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private static long parseTime(String text) {
        for (String pattern : List.of("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ssZ")) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text).getTime();
            } catch (java.text.ParseException ignored) {
                // next pattern
            }
        }
        throw new HostError(400, "bad_date");
    }
}
