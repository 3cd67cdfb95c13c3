/*
 * Stand-in for the association server (shared/JOBS.md 3.5), for tests and the start command: a
 * plain HTTP server on a loopback address answering ASClient's getnetworkinfo, getsidinfo,
 * getiptoken and gettimezone from what the recorder stand-in holds now. Point the app at
 * getBaseUrl() with ASClient.BASE_URL (or the system property tablo.association_server.url).
 */
package com.raltania.stubs.hosts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AssociationHost {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final RecorderHost mRecorder;
    private final Map<String, String> mDeviceKeys = new ConcurrentHashMap<>();

    /** Binds host:port (port 0 = any free port); answers about the given recorder stand-in. */
    public AssociationHost(String host, int port, RecorderHost recorder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/", this::handle);
        mRecorder = recorder;
    }

    public AssociationHost start() {
        mServer.start();
        return this;
    }

    public void stop() { mServer.stop(0); }

    public int getPort() { return mServer.getAddress().getPort(); }

    /** The value for ASClient.BASE_URL. */
    public String getBaseUrl() { return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/assocserver"; }

    /** The device key a paired client signs getsidinfo with (what the recorder gave it when pairing). */
    public void addDeviceKey(String serverId, String deviceKey) { mDeviceKeys.put(serverId, deviceKey); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonObject info = mRecorder.get("/server/info").getAsJsonObject();
            String serverId = info.get("server_id").getAsString();
            JsonElement reply;
            if (path.endsWith("/getnetworkinfo/")) {
                reply = obj("network", obj("identifier", "loopback", "servers", arr(obj("server_id", serverId, "name", info.get("name"),
                        "version", info.get("version"), "build_number", info.get("build_number"), "local_url", mRecorder.getBaseUrl(),
                        "model", obj("type", info.getAsJsonObject("model").get("type")), "age", 5))));
            } else if (path.endsWith("/getsidinfo/")) {
                JsonArray servers = new JsonArray();
                for (JsonElement s : request.getAsJsonArray("servers")) {
                    JsonObject server = s.getAsJsonObject();
                    String sid = server.get("sid").getAsString();
                    if (!sid.equals(serverId)) continue;
                    String key = mDeviceKeys.get(sid);
                    boolean signed = key != null && hmacMD5(key, sid + "/" + server.get("date").getAsString()).equals(server.get("signature").getAsString());
                    servers.add(!signed ? obj("server_id", sid, "authorization", "unauthorized") : obj("server_id", sid, "authorization", "authorized",
                            "details", obj("name", info.get("name"), "version", info.get("version"), "build_number", info.get("build_number"),
                                    "network", "loopback", "local_url", mRecorder.getBaseUrl(), "age", 5, "remote", obj("availability", "not_enabled"))));
                }
                reply = obj("client_network", "loopback", "servers", servers);
            } else if (path.endsWith("/getiptoken/")) {
                boolean known = request.has("sid") && request.get("sid").getAsString().equals(serverId);
                reply = known ? obj("success", true, "token", UUID.randomUUID().toString(), "date", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()) : obj("success", false);
            } else if (path.endsWith("/gettimezone/")) {
                JsonObject place = mRecorder.postalCode(request.get("postal_code").getAsString());
                if (place == null) {
                    reply = obj("error", obj("message", "Not a valid postal code", "code", 400));
                } else {
                    ZoneId zone = ZoneId.of(place.get("timezone").getAsString());
                    // as TimeZoneResponse reads it: cached = a date, tz_name = the zone ID, tz = its short name
                    reply = obj("cached", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MINUTES).toString().replace(":00Z", "Z"),
                            "utc_offset", place.get("raw_offset"), "does_dst", place.get("dst_offset").getAsInt() != 0,
                            "tz_name", zone.getId(), "tz", zone.getDisplayName(TextStyle.SHORT, Locale.US), "lat_lng", place.get("lat_lng"),
                            "locality", place.get("name"));
                }
            } else {
                send(ex, 404, "{}");
                return;
            }
            send(ex, 200, GSON.toJson(reply));
        } catch (RuntimeException e) {
            send(ex, 400, GSON.toJson(obj("error", obj("message", String.valueOf(e), "code", 400))));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Lower-case hex HMAC-MD5, as the app's HmacMD5.kt signs. */
    static String hmacMD5(String key, String content) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) object.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return object;
    }

    private static JsonArray arr(Object... values) {
        JsonArray array = new JsonArray();
        for (Object value : values) array.add(GSON.toJsonTree(value));
        return array;
    }
}
