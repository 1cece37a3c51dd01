package com.galmevan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's web backend, which can't be had here: plain Java, in memory, on
 * 127.0.0.1 at a free port. It serves the paths the app calls, computing each answer from the
 * request and the accounts it keeps. Errors go out as HTTP 200 with {"status":"KO",...}, as the
 * app expects. The sign-in service itself is not rebuilt: a sign-in token that the web sign-in
 * gave the app is taken as the user's identity, unless {@link #refuseSignIn} was called for it.
 */
public class Backend {

    /**
     * A device of an account, known by the client id the app sends.
     */
    public static class Device {
        public final String clientId;
        public String name;
        public String registration;
        public boolean host;
        /** Push messages waiting for this device, each as the data map the push service delivers. */
        final List<Map<String, String>> pushes = new ArrayList<>();

        Device(final String clientId) {
            this.clientId = clientId;
        }
    }

    public static class Account {
        public final String id;
        public int credit;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final JSONObject settings = new JSONObject();
        /** The verified numbers, each as the app reads it; the default one is the caller ID. */
        public final Map<String, JSONObject> numbers = new LinkedHashMap<>();
        public String number;
        public String pin;
        public final List<String> invited = new ArrayList<>();

        Account(final String id) {
            this.id = id;
            try {
                settings.put("facebook_notifications", true);
                settings.put("call_recording", false);
                settings.put("voicemail_emails", true);
                settings.put("call_activity_emails", true);
            } catch (final JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean hasHost() {
            for (final Device device : devices.values()) {
                if (device.host) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An account token, given to one device at a login; a later login of that device or its
     * logout ends it.
     */
    private static class Session {
        final Account account;
        final Device device;
        boolean ended;

        Session(final Account account, final Device device) {
            this.account = account;
            this.device = device;
        }
    }

    /**
     * Thrown to answer a request with {"status":"KO"}.
     */
    private static class Refusal extends Exception {
        final String code;

        Refusal(final String code, final String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accountsBySignIn = new HashMap<>();
    private final Map<String, String> refusedSignIns = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> paths = new ArrayList<>();
    private int accounts;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start() throws IOException {
        return new Backend();
    }

    /**
     * The address for the app's setting galmevan.server.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The sign-in service turns this sign-in token down from now on.
     */
    public synchronized void refuseSignIn(final String accessToken, final String error) {
        refusedSignIns.put(accessToken, error);
    }

    public synchronized Account accountForSignIn(final String accessToken) {
        return accountsBySignIn.get(accessToken);
    }

    /**
     * The paths requested so far, in order.
     */
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    /**
     * Another device of the account, such as a host phone that signed in elsewhere.
     */
    public synchronized Device addDevice(final Account account, final String clientId, final boolean host) {
        final Device device = device(account, clientId);
        device.host = host;
        return device;
    }

    /**
     * A number the account proved it owns; the first one becomes the caller ID.
     */
    public synchronized void addVerifiedNumber(final Account account, final String number) throws JSONException {
        final JSONObject item = new JSONObject();
        item.put("id", "number-" + (account.numbers.size() + 1));
        item.put("number", number);
        item.put("title", number);
        item.put("date", System.currentTimeMillis());
        account.numbers.put(number, item);
        if (account.number == null) {
            account.number = number;
        }
    }

    /**
     * Hands out the push messages waiting for the device, as the push service would deliver them.
     */
    public synchronized List<Map<String, String>> takePushes(final Device device) {
        final List<Map<String, String>> pushes = new ArrayList<>(device.pushes);
        device.pushes.clear();
        return pushes;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        paths.add(path);
        final Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        final byte[] body = read(exchange.getRequestBody());
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final boolean json = contentType != null && contentType.startsWith("application/json");
        if (!json) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }

        JSONObject answer;
        try {
            final JSONObject request = json ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
            if ("/api/account/create".equals(path)) {
                answer = create(params);
            } else if ("/api/account/login".equals(path) && request != null) {
                answer = login(request);
            } else if ("/api/account/logout".equals(path)) {
                answer = logout(params);
            } else if ("/api/account/device/update".equals(path)) {
                answer = updateDevice(params);
            } else if ("/api/account/credit".equals(path)) {
                answer = credit(params);
            } else if ("/api/account/settings".equals(path) && request != null) {
                answer = settings(params, request);
            } else if ("/api/channel/send/host".equals(path)) {
                answer = sendToHost(params);
            } else if ("/api/account/verified_numbers".equals(path)) {
                answer = verifiedNumbers(params);
            } else if ("/api/account/number".equals(path)) {
                answer = defaultNumber(params);
            } else if ("/api/account/pin".equals(path)) {
                answer = pin(params);
            } else if ("/api/account/pin/reset".equals(path)) {
                answer = resetPin(params);
            } else if ("/api/invite".equals(path)) {
                answer = invite(params);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            answer.put("status", "OK");
        } catch (final Refusal refusal) {
            answer = ko(refusal.code, refusal.getMessage());
        } catch (final JSONException e) {
            answer = ko("invalid_request", e.getMessage());
        }

        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ko(final String code, final String error) {
        final Map<String, Object> answer = new HashMap<>();
        answer.put("status", "KO");
        answer.put("error_code", code);
        answer.put("error", error);
        return new JSONObject(answer);
    }

    private Account signedIn(final String type, final String accessToken) throws Refusal {
        if (isEmpty(type) || isEmpty(accessToken)) {
            throw new Refusal("invalid_credentials", "Sign in first");
        }
        final String refused = refusedSignIns.get(accessToken);
        if (refused != null) {
            throw new Refusal("invalid_credentials", refused);
        }
        return accountsBySignIn.get(accessToken);
    }

    private Device device(final Account account, final String clientId) {
        Device device = account.devices.get(clientId);
        if (device == null) {
            device = new Device(clientId);
            account.devices.put(clientId, device);
        }
        return device;
    }

    private Session session(final String token) throws Refusal {
        final Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new Refusal("token_not_found", "Unknown session");
        }
        if (session.ended) {
            throw new Refusal("token_expired", "The session has ended");
        }
        return session;
    }

    private JSONObject create(final Map<String, String> params) throws Refusal, JSONException {
        if (isEmpty(params.get("application")) || isEmpty(params.get("client_id"))) {
            throw new Refusal("invalid_request", "Application and device are required");
        }
        final String accessToken = params.get("access_token");
        Account account = signedIn(params.get("type"), accessToken);
        if (account == null) {
            account = new Account("account-" + (++accounts));
            accountsBySignIn.put(accessToken, account);
        }
        device(account, params.get("client_id")).host = "true".equals(params.get("host"));

        final JSONObject answer = new JSONObject();
        answer.put("account_id", account.id);
        answer.put("master_channel", "master-" + account.id);
        answer.put("client_channel", "client-" + account.id);
        answer.put("twilio", account.id);
        answer.put("credit", account.credit);
        return answer;
    }

    private JSONObject login(final JSONObject request) throws Refusal, JSONException {
        final String oldToken = request.optString("token", null);
        if (oldToken != null) {
            session(oldToken);
        }
        final Account account = signedIn(request.optString("type"), request.optString("access_token", null));
        if (account == null) {
            throw new Refusal("account_not_found", "No account for this sign-in");
        }
        final JSONObject deviceJson = request.optJSONObject("device");
        if (deviceJson == null || isEmpty(deviceJson.optString("id"))) {
            throw new Refusal("invalid_request", "Device is required");
        }
        final Device device = device(account, deviceJson.optString("id"));
        device.name = deviceJson.optString("name");
        device.registration = deviceJson.optString("registration");
        device.host = "true".equals(request.optString("host"));

        // One account token per device: the one given before ends now.
        for (final Session session : sessions.values()) {
            if (session.device == device) {
                session.ended = true;
            }
        }
        final String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(account, device));

        final JSONObject session = new JSONObject();
        session.put("account_id", account.id);
        session.put("credit", account.credit);
        session.put("twilio", account.id);
        session.put("host", account.hasHost());
        session.put("verified_numbers", numbers(account));
        session.put("number", account.number == null ? "" : account.number);
        session.put("settings", new JSONObject(account.settings.toString()));
        session.put("pin", account.pin != null);

        final JSONObject answer = new JSONObject();
        answer.put("token", token);
        answer.put("session", session);
        return answer;
    }

    private JSONObject logout(final Map<String, String> params) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        session.ended = true;
        session.device.registration = null;
        return new JSONObject();
    }

    private JSONObject updateDevice(final Map<String, String> params) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        if (isEmpty(params.get("registration"))) {
            throw new Refusal("invalid_request", "Registration is required");
        }
        session.device.registration = params.get("registration");
        session.device.name = params.get("name");
        return new JSONObject();
    }

    private JSONObject credit(final Map<String, String> params) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        final JSONObject answer = new JSONObject();
        answer.put("credit", session.account.credit);
        answer.put("subscription", 0);
        return answer;
    }

    private JSONObject settings(final Map<String, String> params, final JSONObject request) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        for (final Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            if (!(request.get(key) instanceof Boolean)) {
                throw new Refusal("invalid_request", "Settings are on or off: " + key);
            }
            account.settings.put(key, request.getBoolean(key));
        }
        final JSONObject answer = new JSONObject();
        answer.put("settings", new JSONObject(account.settings.toString()));
        return answer;
    }

    /**
     * Queues the message for each host device of the account, with the key it was sent under.
     */
    private JSONObject sendToHost(final Map<String, String> params) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        if (isEmpty(params.get("message")) || isEmpty(params.get("key"))) {
            throw new Refusal("invalid_request", "Message and key are required");
        }
        new JSONObject(params.get("message"));
        if (!session.account.hasHost()) {
            throw new Refusal("no_host", "The account has no host device");
        }
        for (final Device device : session.account.devices.values()) {
            if (device.host && device != session.device) {
                final Map<String, String> push = new HashMap<>();
                push.put("message", params.get("message"));
                push.put("key", params.get("key"));
                device.pushes.add(push);
            }
        }
        return new JSONObject();
    }

    private static JSONArray numbers(final Account account) throws JSONException {
        final JSONArray numbers = new JSONArray();
        for (final JSONObject item : account.numbers.values()) {
            numbers.put(new JSONObject(item.toString()).put("default", item.getString("number").equals(account.number)));
        }
        return numbers;
    }

    private JSONObject verifiedNumbers(final Map<String, String> params) throws Refusal, JSONException {
        final JSONObject answer = new JSONObject();
        answer.put("numbers", numbers(session(params.get("token")).account));
        return answer;
    }

    private JSONObject defaultNumber(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        if (!account.numbers.containsKey(params.get("number"))) {
            throw new Refusal("number_not_verified", "Verify this number first");
        }
        account.number = params.get("number");
        return new JSONObject();
    }

    private JSONObject pin(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String pin = params.get("pin");
        if (pin == null || !pin.matches("[0-9]{4}")) {
            throw new Refusal("invalid_pin", "A PIN has four digits");
        }
        if (account.pin != null && !account.pin.equals(params.get("old_pin"))) {
            throw new Refusal("pin_mismatch", "The old PIN does not match");
        }
        account.pin = pin;
        return new JSONObject();
    }

    /**
     * Clears the PIN; the user sets a new one after following the link sent to the address.
     */
    private JSONObject resetPin(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String email = params.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("invalid_email", "Invalid e-mail address");
        }
        account.pin = null;
        return new JSONObject();
    }

    private JSONObject invite(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String number = params.get("number");
        if (number == null || !number.matches("\\+[0-9]{6,15}")) {
            throw new Refusal("invalid_number", "Invalid number");
        }
        account.invited.add(number);
        return new JSONObject();
    }

    private static Map<String, String> parseForm(final String form) throws IOException {
        final Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (final String pair : form.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
