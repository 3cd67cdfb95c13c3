/*
 * Stand-in for the account-link provider (AccountLinkAPI, shared/JOBS.md 3.5), for tests and the
 * start command: a plain HTTP server on a loopback address answering cloud/resolve, cloud/info,
 * account/link with its poll and resolve, and the HMAC-signed account/services that names the
 * recorder stand-in. A link turns linked when confirm(pin) is called (what the user does on the
 * provider's web page); resolving it hands out a key pair the recorder stand-in then accepts.
 * Point the app at getApiUrl() with the system property tablo.account_link.url.
 */
package com.raltania.stubs.hosts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountLinkHost {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern LINK = Pattern.compile("/cloud/account/link/([^/]+)(/resolve)?");

    private final HttpServer mServer;
    private final RecorderHost mRecorder;
    private final Map<String, JsonObject> mLinks = new ConcurrentHashMap<>();
    private final Map<String, String> mKeys = new ConcurrentHashMap<>();

    /** Binds host:port (port 0 = any free port); links accounts to the given recorder stand-in. */
    public AccountLinkHost(String host, int port, RecorderHost recorder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/", this::handle);
        mRecorder = recorder;
    }

    public AccountLinkHost start() {
        mServer.start();
        return this;
    }

    public void stop() { mServer.stop(0); }

    public int getPort() { return mServer.getAddress().getPort(); }

    private String base() { return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + getPort(); }

    /** The value for tablo.account_link.url (AccountLinkAPI's API URL). */
    public String getApiUrl() { return base() + "/as"; }

    /** The user enters the PIN on the provider's page: the link with that PIN becomes linked. */
    public boolean confirm(String pin) {
        for (JsonObject link : mLinks.values()) {
            synchronized (link) {
                if (link.get("pin").getAsString().equals(pin) && Instant.parse(link.get("expires").getAsString()).isAfter(Instant.now())) {
                    link.addProperty("linked", true);
                    return true;
                }
            }
        }
        return false;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher link = LINK.matcher(path);
            if (method.equals("POST") && path.equals("/as/cloud/resolve")) {
                send(ex, 200, obj("name", "Stand-in Cloud", "url", base() + "/cloud"));
            } else if (method.equals("GET") && path.equals("/cloud/cloud/info")) {
                send(ex, 200, obj("name", "Stand-in Cloud", "password_reset_url", base() + "/reset", "signup_url", base() + "/signup"));
            } else if (method.equals("POST") && path.equals("/cloud/account/link")) {
                String id = UUID.randomUUID().toString();
                String pin = String.format("%06d", (int) (Math.random() * 1_000_000));
                JsonObject created = obj("id", id, "pin", pin, "refresh", 2, "linked", false,
                        "expires", Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString(), "url", base() + "/link/");
                mLinks.put(id, created);
                send(ex, 200, created);
            } else if (link.matches() && mLinks.containsKey(link.group(1))) {
                JsonObject found = mLinks.get(link.group(1));
                synchronized (found) {
                    if (link.group(2) == null && method.equals("GET")) {
                        send(ex, 200, found);
                    } else if (link.group(2) != null && method.equals("POST") && found.get("linked").getAsBoolean()) {
                        String access = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
                        mKeys.put(access, secret);
                        mRecorder.addKeys(access, secret);
                        mLinks.remove(link.group(1));
                        send(ex, 200, obj("access_key", access, "secret_key", secret));
                    } else {
                        send(ex, 400, obj("error", "not_linked"));
                    }
                }
            } else if (method.equals("GET") && path.equals("/cloud/account/services")) {
                if (!signed(ex, path)) {
                    send(ex, 401, obj("error", "unauthorized"));
                } else {
                    send(ex, 200, obj("cloud", obj("server", obj("server_id", mRecorder.getServerId(), "name", mRecorder.getName(), "url", mRecorder.getBaseUrl()))));
                }
            } else {
                send(ex, 404, obj("error", "not_found"));
            }
        } finally {
            ex.close();
        }
    }

    private boolean signed(HttpExchange ex, String path) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String date = ex.getRequestHeaders().getFirst("Date");
        String[] parts = authorization == null ? new String[0] : authorization.split(":");
        String secret = parts.length == 3 && parts[0].equals("tablo") ? mKeys.get(parts[1]) : null;
        return secret != null && date != null && RecorderHost.sign(secret, "GET", path, "", date).equals(parts[2]);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) object.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return object;
    }
}
