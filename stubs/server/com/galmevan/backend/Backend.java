package com.galmevan.backend;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
        public boolean blocked;
        public String model;
        String brand;
        public String type;
        String ip;
        public long lastActivity;
        /** Push messages waiting for this device, each as the data map the push service delivers. */
        final List<Map<String, String>> pushes = new ArrayList<>();

        Device(final String clientId) {
            this.clientId = clientId;
        }
    }

    /**
     * A call of the account, as the phone network reports it; type is incoming, outgoing, missed
     * or blocked, internal marks an app-to-app call.
     */
    public static class Call {
        public final String id;
        public final String number;
        public final String type;
        public final long date;
        public final int duration;
        public final boolean internal;
        final byte[] recording;

        Call(final String id, final String number, final String type, final long date, final int duration,
             final boolean internal, final byte[] recording) {
            this.id = id;
            this.number = number;
            this.type = type;
            this.date = date;
            this.duration = duration;
            this.internal = internal;
            this.recording = recording;
        }
    }

    /**
     * A voicemail left for the account, with its audio.
     */
    public static class Voicemail {
        public final String id;
        public final String from;
        public final String to;
        public String text;
        public final long date;
        public final int duration;
        public boolean read;
        public long readDate;
        final byte[] audio;

        Voicemail(final String id, final String from, final String to, final String text, final long date,
                  final int duration, final byte[] audio) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
            this.date = date;
            this.duration = duration;
            this.audio = audio;
        }
    }

    public static class Account {
        public final String id;
        public volatile int credit;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final JSONObject settings = new JSONObject();
        /** The verified numbers, each as the app reads it; the default one is the caller ID. */
        public final Map<String, JSONObject> numbers = new LinkedHashMap<>();
        public String number;
        public String pin;
        public final List<String> invited = new ArrayList<>();
        /** Newest first. */
        public final List<Call> calls = new ArrayList<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        /** Newest first. */
        public final List<Voicemail> voicemails = new ArrayList<>();
        /** The date after which the app last asked for the voicemails; 0 asks for all. */
        public volatile long voicemailsSince = -1;
        public long creditExpiration;
        /** The store orders already credited. */
        final Set<String> orders = new HashSet<>();
        /** The monthly subscription, as the app registered it; null without one. */
        public JSONObject subscription;
        /** The shared posts already credited. */
        public final Set<String> posts = new HashSet<>();
        /** Calls the phone does not take go to the account's voicemail. */
        public boolean voicemail;
        /** The number the host's calls are forwarded to, or null. */
        public String forwardTo;
        /** The saved address for number purchases, as the app sent it; null until one is saved. */
        public JSONObject address;
        /** The greeting audio of each number. */
        public final Map<String, byte[]> greetings = new HashMap<>();
        /** Verification codes waiting for the number's owner: by number for calls, by request id for SMS. */
        final Map<String, String> callCodes = new HashMap<>();
        final Map<String, String[]> smsCodes = new HashMap<>();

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
        final int twilioErrorCode;

        Refusal(final String code, final String message) {
            this(code, message, 0);
        }

        Refusal(final String code, final String message, final int twilioErrorCode) {
            super(message);
            this.code = code;
            this.twilioErrorCode = twilioErrorCode;
        }
    }

    /** The largest message a push carries; larger ones wait for the device to fetch them. */
    private static final int MAX_PUSH = 3500;

    /** Mobile networks by MCC and MNC: name and country. */
    private static final Map<String, String[]> CARRIERS = new HashMap<>();

    static {
        CARRIERS.put("310260", new String[]{"T-Mobile", "us"});
        CARRIERS.put("311480", new String[]{"Verizon Wireless", "us"});
        CARRIERS.put("310120", new String[]{"Sprint", "us"});
        CARRIERS.put("23410", new String[]{"O2", "gb"});
        CARRIERS.put("26201", new String[]{"Telekom", "de"});
    }

    /** Credits for a shared post. */
    private static final int SHARE_CREDITS = 50;

    /** Price list, in credits a minute: inbound, outbound to fixed lines, outbound to mobiles. */
    private static final Map<String, double[]> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("US", new double[]{0, 1.0, 1.0});
        PRICES.put("GB", new double[]{0.5, 1.5, 3.0});
        PRICES.put("DE", new double[]{0.5, 1.5, 4.0});
        PRICES.put("FR", new double[]{0.5, 1.5, 3.5});
        PRICES.put("AU", new double[]{1.0, 2.5, 5.0});
    }

    /** The line that leaves test voicemails. */
    public static final String TEST_CALLER = "+15005550006";

    /** Countries whose numbers are sold only with an address. */
    private static final Set<String> ADDRESS_COUNTRIES = new HashSet<>(Arrays.asList("DE", "AU", "FR"));

    /** Countries whose numbers are sold only with an identity document, which the app can't send. */
    private static final Set<String> DOCUMENT_COUNTRIES = new HashSet<>(Arrays.asList("BE"));

    private final HttpServer server;
    private final Map<String, Account> accountsBySignIn = new HashMap<>();
    private final Map<String, String> refusedSignIns = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> paths = new ArrayList<>();
    /** Channel payloads too large for a push, by key. */
    private final Map<String, String> payloads = new HashMap<>();
    private String remoteAddress;
    private volatile long lastRequest;
    private int accounts;
    private int calls;
    private int voicemails;
    /** The calls through the calling service, by sid: status, parent call, caller, hang-up mode, feedback. */
    private final Map<String, JSONObject> voiceCalls = new HashMap<>();
    /** The caller-name directory that number lookups read. */
    public final Map<String, String> callerNames = new HashMap<>();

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
     * Whether no request came for the given time.
     */
    public boolean idleFor(final long millis) {
        return System.currentTimeMillis() - lastRequest > millis;
    }

    /**
     * The paths requested so far, in order.
     */
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    /**
     * Another user of the app, who signed up elsewhere with the sign-in token.
     */
    public synchronized Account addAccount(final String signIn) {
        final Account account = new Account("account-" + (++accounts));
        accountsBySignIn.put(signIn, account);
        return account;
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
     * The owner of the number answers the verification call and types the code on the keypad;
     * the right code verifies the number.
     */
    public synchronized boolean answerVerificationCall(final Account account, final String number, final String code)
            throws JSONException {
        if (code == null || !code.equals(account.callCodes.get(number))) {
            return false;
        }
        account.callCodes.remove(number);
        addVerifiedNumber(account, number);
        return true;
    }

    /**
     * The code of the verification SMS last sent to the number, as its owner reads it.
     */
    public synchronized String smsCode(final Account account, final String number) {
        String code = null;
        for (final String[] sent : account.smsCodes.values()) {
            if (sent[0].equals(number)) {
                code = sent[1];
            }
        }
        return code;
    }

    /**
     * A call that the phone network brings to the account, with its recording or null.
     */
    public synchronized Call addCall(final Account account, final String number, final String type, final long date,
                                     final int duration, final boolean internal, final byte[] recording) {
        final Call call = new Call("call-" + (++calls), number, type, date, duration, internal, recording);
        int index = 0;
        while (index < account.calls.size() && account.calls.get(index).date > date) {
            index++;
        }
        account.calls.add(index, call);
        return call;
    }

    /**
     * A caller leaves a voicemail: it is kept with its audio, and each device of the account gets a
     * "voicemail" push.
     */
    public Voicemail leaveVoicemail(final Account account, final String from, final String text,
                                    final int duration, final byte[] audio) throws JSONException {
        return leaveVoicemail(account, from, account.number, text, duration, audio);
    }

    /** A voicemail left on one of the account's numbers. */
    private synchronized Voicemail leaveVoicemail(final Account account, final String from, final String to,
                                                  final String text, final int duration, final byte[] audio)
            throws JSONException {
        final Voicemail voicemail = new Voicemail("vm-" + (++voicemails), from, to, text,
                System.currentTimeMillis(), duration, audio);
        account.voicemails.add(0, voicemail);
        pushVoicemail(account, "voicemail", voicemail);
        return voicemail;
    }

    /**
     * The transcription of a voicemail left without text arrives: the voicemail keeps it, and each
     * device of the account gets a "transcription" push.
     */
    public synchronized void transcribe(final Account account, final Voicemail voicemail, final String text)
            throws JSONException {
        voicemail.text = text;
        pushVoicemail(account, "transcription", voicemail);
    }

    /**
     * The voicemail is played, on a device of the account or elsewhere (the web): it is read, and
     * each device of the account gets a "read_voicemail" push.
     */
    public synchronized void readVoicemail(final Account account, final Voicemail voicemail) throws JSONException {
        markRead(voicemail);
        push(account, new JSONObject().put("type", "read_voicemail").put("id", voicemail.id));
    }

    /**
     * All voicemails are marked read, on a device of the account or elsewhere: each device of the
     * account gets a "read_voicemail_all" push.
     */
    public synchronized void readAllVoicemails(final Account account) throws JSONException {
        for (final Voicemail voicemail : account.voicemails) {
            markRead(voicemail);
        }
        push(account, new JSONObject().put("type", "read_voicemail_all"));
    }

    private void pushVoicemail(final Account account, final String type, final Voicemail voicemail)
            throws JSONException {
        push(account, new JSONObject().put("type", type).put("voicemail", new JSONObject().put("id", voicemail.id)
                .put("from", voicemail.from).put("text", voicemail.text)));
    }

    /** Queues the message for each device of the account. */
    private static void push(final Account account, final JSONObject message) {
        for (final Device device : account.devices.values()) {
            final Map<String, String> data = new HashMap<>();
            data.put("message", message.toString());
            device.pushes.add(data);
        }
    }

    /**
     * A call for the account's app, from a phone number or from another user's app ("client:" and
     * its handle): the calling service keeps the inbound call and rings each device of the account
     * with an invite for a leg of it. Returns the leg's sid.
     */
    public synchronized String ringApp(final Account account, final String from) throws JSONException {
        final String parent = "CA-in-" + voiceCalls.size();
        voiceCalls.put(parent, new JSONObject().put("sid", parent).put("status", "IN_PROGRESS").put("from", from)
                .put("account", account.id));
        return invite(parent);
    }

    /** The caller hangs up: the inbound call ends, and its ringing leg is cancelled on the devices. */
    public synchronized void hangUpCaller(final String leg) throws JSONException {
        final JSONObject call = voiceCalls.get(leg);
        call.put("status", "canceled");
        voiceCalls.get(call.getString("parentCallSid")).put("status", "completed");
        pushInvite(call, "twilio.voice.cancel");
    }

    /** A call through the calling service as it stands: status, parent call, hang-up mode, feedback. */
    public synchronized JSONObject voiceCall(final String sid) {
        return voiceCalls.get(sid);
    }

    private String invite(final String parent) throws JSONException {
        final JSONObject inbound = voiceCalls.get(parent);
        final String leg = "CA-leg-" + voiceCalls.size();
        final JSONObject call = new JSONObject().put("sid", leg).put("status", "queued").put("parentCallSid", parent)
                .put("from", inbound.getString("from")).put("account", inbound.getString("account"));
        final double[] rates = PRICES.get(region(inbound.getString("from")));
        if (rates != null) {
            call.put("rate", (int) Math.ceil(rates[0]));
        }
        voiceCalls.put(leg, call);
        pushInvite(call, "twilio.voice.call");
        return leg;
    }

    private void pushInvite(final JSONObject call, final String type) throws JSONException {
        for (final Account account : accountsBySignIn.values()) {
            if (account.id.equals(call.getString("account"))) {
                for (final Device device : account.devices.values()) {
                    final Map<String, String> data = new HashMap<>();
                    data.put("twi_message_type", type);
                    data.put("twi_call_sid", call.getString("sid"));
                    data.put("twi_from", call.getString("from"));
                    data.put("twi_to", "client:" + account.id);
                    device.pushes.add(data);
                }
            }
        }
    }

    private static String region(final String number) {
        try {
            return PhoneNumberUtil.getInstance().getRegionCodeForNumber(parse(number));
        } catch (final Refusal e) {
            return null;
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
        remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
        lastRequest = System.currentTimeMillis();
        final Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        final byte[] body = read(exchange.getRequestBody());
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final boolean json = contentType != null && contentType.startsWith("application/json");
        if (!json) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }

        if (path.startsWith("/recordings/")) {
            serveRecording(exchange, path.substring("/recordings/".length()));
            return;
        }
        if (path.startsWith("/voicemails/")) {
            byte[] audio = null;
            for (final Account account : accountsBySignIn.values()) {
                for (final Voicemail voicemail : account.voicemails) {
                    if (path.equals("/voicemails/" + voicemail.id + ".mp3")) {
                        audio = voicemail.audio;
                    }
                }
            }
            serveAudio(exchange, audio);
            return;
        }
        if (path.startsWith("/greetings/")) {
            serveAudio(exchange, tone());
            return;
        }
        JSONObject answer;
        try {
            final JSONObject request = json && body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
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
            } else if ("/api/channel/send".equals(path)) {
                answer = sendToClients(params);
            } else if (path.startsWith("/api/channel/retrieve/")) {
                session(params.get("token"));
                final String payload = payloads.get(path.substring("/api/channel/retrieve/".length()));
                if (payload == null) {
                    throw new Refusal("not_found", "No such message");
                }
                answer = new JSONObject().put("data", new JSONObject(payload));
            } else if ("/api/account/devices".equals(path)) {
                answer = devices(session(params.get("token")).account);
            } else if ("/api/account/device/reset".equals(path)) {
                answer = resetDevice(params);
            } else if ("/api/account/device/block".equals(path) || "/api/account/device/unblock".equals(path)) {
                answer = blockDevice(params, path.endsWith("/block"));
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
            } else if ("/api/twilio/verify".equals(path)) {
                answer = verifyByCall(params);
            } else if ("/api/account/verify/sms".equals(path)) {
                answer = "GET".equals(exchange.getRequestMethod()) ? sendSmsCode(params) : checkSmsCode(params);
            } else if ("/api/account/number/update".equals(path)) {
                answer = updateNumber(params);
            } else if ("/api/account/number/delete".equals(path)) {
                answer = deleteNumber(params);
            } else if ("/api/twilio/numbers".equals(path)) {
                answer = new JSONObject().put("numbers", availableNumbers(params));
            } else if ("/api/twilio/number/buy".equals(path)) {
                answer = buyNumber(params);
            } else if ("/api/twilio/address".equals(path)) {
                answer = saveAddress(params);
            } else if ("/api/voicemail/greeting/upload".equals(path)) {
                answer = uploadGreeting(params);
            } else if ("/api/voicemail/greeting".equals(path)) {
                serveAudio(exchange, session(params.get("token")).account.greetings.get(params.get("number")));
                return;
            } else if ("/api/voicemail/retrieve".equals(path)) {
                answer = retrieveVoicemails(params);
            } else if (path.startsWith("/api/voicemail/delete/")) {
                answer = deleteVoicemail(params, path.substring("/api/voicemail/delete/".length()));
            } else if ("/api/voicemail/read/all".equals(path)) {
                readAllVoicemails(session(params.get("token")).account);
                answer = new JSONObject();
            } else if (path.startsWith("/api/voicemail/read/")) {
                readVoicemail(session(params.get("token")).account,
                        voicemail(params, path.substring("/api/voicemail/read/".length())));
                answer = new JSONObject();
            } else if ("/api/twilio/voicemail/test".equals(path)) {
                answer = testVoicemail(params);
            } else if ("/api/account/credits".equals(path)) {
                answer = addCredits(params);
            } else if ("/api/account/credits/facebook".equals(path) || "/api/account/credits/twitter".equals(path)) {
                answer = creditPost(params, path.endsWith("facebook") ? "facebook" : "twitter");
            } else if ("/api/account/subscription".equals(path)) {
                final Account account = session(params.get("token")).account;
                answer = new JSONObject().put("subscription", account.subscription);
            } else if ("/api/account/subscription/update".equals(path)) {
                answer = updateSubscription(params);
            } else if ("/api/account/subscription/remove".equals(path)) {
                answer = removeSubscription(params);
            } else if ("/api/price/countries".equals(path)) {
                session(params.get("token"));
                final JSONObject countries = new JSONObject();
                for (final String country : PRICES.keySet()) {
                    countries.put(country, new JSONObject().put("name", new Locale("", country).getDisplayCountry(Locale.ENGLISH)));
                }
                answer = new JSONObject().put("countries", countries);
            } else if ("/api/price/country".equals(path)) {
                answer = price(params);
            } else if (path.startsWith("/api/lookup/carrier/")) {
                session(params.get("token"));
                final String[] carrier = CARRIERS.get(path.substring("/api/lookup/carrier/".length()));
                if (carrier == null) {
                    throw new Refusal("carrier_not_found", "Unknown network");
                }
                answer = new JSONObject().put("network", carrier[0]).put("iso", carrier[1]);
            } else if ("/api/account/voicemail".equals(path)) {
                answer = voicemailNumbers(params);
            } else if ("/api/account/voicemail/enable".equals(path) || "/api/account/voicemail/disable".equals(path)) {
                session(params.get("token")).account.voicemail = path.endsWith("/enable");
                answer = new JSONObject();
            } else if ("/api/account/forward/enable".equals(path)) {
                session(params.get("token")).account.forwardTo = validNumber(params.get("number"));
                answer = new JSONObject();
            } else if ("/api/account/forward/disable".equals(path)) {
                // This one path names the account token "access_token".
                session(params.get("access_token")).account.forwardTo = null;
                answer = new JSONObject();
            } else if ("/api/contacts/upload".equals(path)) {
                answer = uploadContacts(params, body);
            } else if ("/api/twilio/token".equals(path)) {
                // An access token for the calling service, valid for ttl minutes.
                final Account account = session(params.get("token")).account;
                final long ttl = Long.parseLong(params.getOrDefault("ttl", "60"));
                answer = new JSONObject().put("token", "voice-" + account.id + "-" + UUID.randomUUID())
                        .put("expires", System.currentTimeMillis() + ttl * 60000);
            } else if (path.matches("/api/twilio/call/(hold|resume|hangup)")) {
                answer = voiceCallCommand(path.substring("/api/twilio/call/".length()), params);
            } else if (path.startsWith("/api/twilio/call/")) {
                final Account account = session(params.get("token")).account;
                answer = new JSONObject().put("call", voiceCall(account, path.substring("/api/twilio/call/".length())));
            } else if (path.startsWith("/api/twilio/feedback/")) {
                session(params.get("token"));
                final String sid = path.substring("/api/twilio/feedback/".length());
                voiceCalls.computeIfAbsent(sid, key -> new JSONObject()).put("score", Integer.parseInt(params.get("score")))
                        .put("issue", params.get("issue"));
                answer = new JSONObject();
            } else if ("/api/twilio/handle".equals(path) || "/api/twilio/number".equals(path)) {
                answer = appUser(params);
            } else if ("/api/price".equals(path)) {
                answer = numberRate(params.getOrDefault("number", ""));
            } else if (path.startsWith("/api/lookup/")) {
                session(params.get("token"));
                final String name = callerNames.get(path.substring("/api/lookup/".length()));
                if (name == null) {
                    throw new Refusal("not_found", "No name for this number");
                }
                answer = new JSONObject().put("name", name);
            } else if ("/api/account/calls".equals(path)) {
                answer = calls(params);
            } else if ("/api/account/call/delete".equals(path)) {
                answer = deleteCalls(params);
            } else if ("/api/account/contact/stats".equals(path)) {
                answer = contactStats(params);
            } else if ("/api/blocked/numbers/list".equals(path)) {
                answer = new JSONObject().put("numbers", new JSONArray(session(params.get("token")).account.blocked));
            } else if ("/api/blocked/numbers/add".equals(path)) {
                answer = block(params);
            } else if ("/api/blocked/numbers/delete".equals(path)) {
                answer = unblock(params);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (!answer.has("status")) {
                answer.put("status", "OK");
            }
        } catch (final Refusal refusal) {
            answer = ko(refusal.code, refusal.getMessage(), refusal.twilioErrorCode);
        } catch (final JSONException e) {
            answer = ko("invalid_request", e.getMessage(), 0);
        }

        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ko(final String code, final String error, final int twilioErrorCode) {
        final Map<String, Object> answer = new HashMap<>();
        answer.put("status", "KO");
        answer.put("error_code", code);
        answer.put("error", error);
        if (twilioErrorCode != 0) {
            answer.put("twilio_error_code", twilioErrorCode);
        }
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
        session.device.lastActivity = System.currentTimeMillis();
        session.device.ip = remoteAddress;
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
        if (device.blocked) {
            throw new Refusal("device_blocked", "This device is blocked");
        }
        device.name = deviceJson.optString("name");
        device.registration = deviceJson.optString("registration");
        device.host = "true".equals(request.optString("host"));
        device.model = deviceJson.optString("model");
        device.brand = deviceJson.optString("brand");
        device.type = deviceJson.optString("type");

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
        // The phone's calls are forwarded, to the voicemail or on to a number.
        session.put("call_forwarding", account.voicemail || account.forwardTo != null);
        session.put("subscription", account.subscription);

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
        answer.put("subscription", session.account.subscription == null ? 0 : session.account.subscription.getInt("credits"));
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

    /**
     * Host to clients: the message goes to the other devices of the account, or to the one named
     * by client_id; a message too large for a push waits under a key that the push names.
     */
    private JSONObject sendToClients(final Map<String, String> params) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        final String message = params.get("message");
        if (isEmpty(message)) {
            throw new Refusal("invalid_request", "Message is required");
        }
        new JSONObject(message);
        final Map<String, String> push = new HashMap<>();
        if (message.length() > MAX_PUSH) {
            final String key = UUID.randomUUID().toString();
            payloads.put(key, message);
            push.put("message", new JSONObject().put("type", "retrieve").put("key", key).toString());
        } else {
            push.put("message", message);
        }
        for (final Device device : session.account.devices.values()) {
            if (device != session.device && !device.blocked
                    && (isEmpty(params.get("client_id")) || device.clientId.equals(params.get("client_id")))) {
                device.pushes.add(new HashMap<>(push));
            }
        }
        return new JSONObject();
    }

    private JSONObject devices(final Account account) throws JSONException {
        final JSONArray devices = new JSONArray();
        for (final Device device : account.devices.values()) {
            devices.put(new JSONObject().put("id", device.clientId).put("name", device.name).put("ip", device.ip)
                    .put("model", device.model).put("brand", device.brand).put("type", device.type)
                    .put("host", device.host).put("blocked", device.blocked).put("last_activity", device.lastActivity));
        }
        return new JSONObject().put("devices", devices);
    }

    private Device otherDevice(final Session session, final String clientId) throws Refusal {
        final Device device = session.account.devices.get(clientId);
        if (device == null) {
            throw new Refusal("device_not_found", "No such device");
        }
        if (device == session.device) {
            throw new Refusal("permission_denied", "Not this device");
        }
        return device;
    }

    private void endSessions(final Device device) {
        for (final Session other : sessions.values()) {
            if (other.device == device) {
                other.ended = true;
            }
        }
    }

    /**
     * Logs another device out: its session ends and it is told to reset.
     */
    private JSONObject resetDevice(final Map<String, String> params) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        final Device device = otherDevice(session, params.get("client_id"));
        endSessions(device);
        final Map<String, String> push = new HashMap<>();
        push.put("message", new JSONObject().put("type", "reset").toString());
        device.pushes.add(push);
        device.registration = null;
        return devices(session.account);
    }

    private JSONObject blockDevice(final Map<String, String> params, final boolean block) throws Refusal, JSONException {
        final Session session = session(params.get("token"));
        final Device device = otherDevice(session, params.get("client_id"));
        device.blocked = block;
        if (block) {
            endSessions(device);
        }
        return devices(session.account);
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
            throw new Refusal("verified_number_required", "Verify this number first");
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

    /**
     * A page of calls, newest first: those before a date, or those since one.
     */
    private JSONObject calls(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
        final long before = Long.parseLong(params.getOrDefault("before", String.valueOf(Long.MAX_VALUE)));
        final long since = Long.parseLong(params.getOrDefault("since", "0"));
        final JSONArray calls = new JSONArray();
        for (final Call call : account.calls) {
            if (call.date < before && call.date > since && calls.length() < limit) {
                final JSONObject json = new JSONObject();
                json.put("id", call.id);
                json.put("call_id", "sid-" + call.id);
                json.put("number", call.number);
                json.put("type", call.type);
                json.put("date", call.date);
                json.put("duration", call.duration);
                json.put("internal", call.internal);
                json.put("credits", call.internal ? 0 : Math.ceil(call.duration / 60.0));
                json.putOpt("name", callerNames.get(call.number));
                if (call.recording != null) {
                    json.put("recording", url() + "/recordings/" + call.id + ".mp3");
                }
                calls.put(json);
            }
        }
        return new JSONObject().put("calls", calls);
    }

    private JSONObject deleteCalls(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final List<String> ids = new ArrayList<>();
        for (final String id : params.getOrDefault("call_id", "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            throw new Refusal("invalid_request", "No call to delete");
        }
        account.calls.removeIf(call -> ids.contains(call.id));
        return new JSONObject();
    }

    private JSONObject contactStats(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final Map<String, Integer> stats = new HashMap<>();
        for (final Call call : account.calls) {
            if (call.number.equals(params.get("number"))) {
                final String kind = (call.internal ? "yelo_" : "call_")
                        + ("incoming".equals(call.type) ? "in" : "outgoing".equals(call.type) ? "out" : "missed");
                stats.merge(kind, 1, Integer::sum);
                stats.merge(kind + "_duration", call.duration, Integer::sum);
            }
        }
        for (final Voicemail voicemail : account.voicemails) {
            if (voicemail.from.equals(params.get("number"))) {
                stats.merge("voicemails", 1, Integer::sum);
                stats.merge("voicemails_duration", voicemail.duration, Integer::sum);
            }
        }
        return new JSONObject(stats);
    }

    private JSONObject block(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String number = params.get("number");
        if (number == null || !number.matches("\\+?[0-9]{3,15}")) {
            throw new Refusal("invalid_number", "Invalid number");
        }
        account.blocked.add(number);
        return new JSONObject();
    }

    private JSONObject unblock(final Map<String, String> params) throws Refusal, JSONException {
        if (!session(params.get("token")).account.blocked.remove(params.get("number"))) {
            throw new Refusal("number_not_blocked", "This number is not blocked");
        }
        return new JSONObject();
    }

    private void serveRecording(final HttpExchange exchange, final String name) throws IOException {
        byte[] recording = null;
        for (final Account account : accountsBySignIn.values()) {
            for (final Call call : account.calls) {
                if (name.equals(call.id + ".mp3")) {
                    recording = call.recording;
                }
            }
        }
        serveAudio(exchange, recording);
    }

    /**
     * A stock greeting: half a second of a 440 Hz tone, as 8 kHz 16-bit mono WAV.
     */
    public static byte[] tone() {
        final int samples = 4000;
        final ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    private static void serveAudio(final HttpExchange exchange, final byte[] recording) throws IOException {
        if (recording == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, recording.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(recording);
        }
    }

    private static String validNumber(final String number) throws Refusal {
        if (number == null || !number.matches("\\+[1-9][0-9]{6,14}")) {
            throw new Refusal("invalid_number", "Invalid number");
        }
        return number;
    }

    private static String code() {
        return String.valueOf(100000 + (int) (Math.random() * 900000));
    }

    /**
     * Calls the number with a code to type, unless the account has verified it already.
     */
    private JSONObject verifyByCall(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String number = validNumber(params.get("number"));
        final JSONObject answer = new JSONObject();
        if (account.numbers.containsKey(number)) {
            return answer.put("verification_status", "success");
        }
        final String code = code();
        account.callCodes.put(number, code);
        return answer.put("verification_status", "calling").put("verification_code", code);
    }

    private JSONObject sendSmsCode(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String number = validNumber(params.get("number"));
        if (isEmpty(params.get("request_id"))) {
            throw new Refusal("invalid_request", "A request id is required");
        }
        account.smsCodes.put(params.get("request_id"), new String[]{number, code()});
        return new JSONObject();
    }

    private JSONObject checkSmsCode(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String[] sent = account.smsCodes.get(params.get("request_id"));
        if (sent == null || !sent[1].equals(params.get("code"))) {
            throw new Refusal("invalid_code", "Wrong code");
        }
        account.smsCodes.remove(params.get("request_id"));
        addVerifiedNumber(account, sent[0]);
        return new JSONObject();
    }

    private JSONObject ownNumber(final Account account, final String number) throws Refusal {
        final JSONObject item = account.numbers.get(number);
        if (item == null) {
            throw new Refusal("number_not_found", "Not a number of this account");
        }
        return item;
    }

    private JSONObject updateNumber(final Map<String, String> params) throws Refusal, JSONException {
        final JSONObject item = ownNumber(session(params.get("token")).account, params.get("number"));
        final String title = params.getOrDefault("title", "");
        if (title.length() > 256) {
            throw new Refusal("invalid_title", "The title is too long");
        }
        item.put("title", title);
        item.put("language", params.getOrDefault("language", "none"));
        if (params.containsKey("auto_update")) {
            item.put("auto_update", Boolean.parseBoolean(params.get("auto_update")));
        }
        return new JSONObject();
    }

    private JSONObject deleteNumber(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        ownNumber(account, params.get("number"));
        if (params.get("number").equals(account.number)) {
            throw new Refusal("permission_denied", "The caller ID can't be deleted");
        }
        account.numbers.remove(params.get("number"));
        return new JSONObject();
    }

    /**
     * Numbers for sale in a country, made from its numbering plan, but for those the account owns;
     * 100 credits a month each.
     */
    private JSONArray availableNumbers(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String country = params.getOrDefault("country", "").toUpperCase();
        final com.google.i18n.phonenumbers.PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        final Phonenumber.PhoneNumber example =
                util.getExampleNumberForType(country, PhoneNumberUtil.PhoneNumberType.FIXED_LINE);
        if (example == null) {
            throw new Refusal("invalid_country", "No numbers for this country");
        }
        final String first = util.format(example, PhoneNumberUtil.PhoneNumberFormat.E164);
        final JSONArray numbers = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            final String number = first.substring(0, first.length() - 1) + i;
            if (account.numbers.containsKey(number)) {
                continue;
            }
            final JSONObject item = new JSONObject();
            item.put("number", number);
            item.put("price", 100);
            item.put("region", params.getOrDefault("city", params.getOrDefault("region", country)));
            numbers.put(item);
        }
        return numbers;
    }

    /**
     * Buys a number for a month, from now: its credit_update is the time it was paid for. Numbers of
     * the countries in ADDRESS_COUNTRIES need a saved address, those in DOCUMENT_COUNTRIES a document.
     */
    private JSONObject buyNumber(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final String number = validNumber(params.get("number"));
        final String country = PhoneNumberUtil.getInstance().getRegionCodeForNumber(parse(number));
        boolean forSale = false;
        final Map<String, String> query = new HashMap<>(params);
        query.put("country", country == null ? "" : country);
        final JSONArray available = availableNumbers(query);
        for (int i = 0; i < available.length(); i++) {
            forSale |= available.getJSONObject(i).getString("number").equals(number);
        }
        if (!forSale || account.numbers.containsKey(number)) {
            throw new Refusal("number_not_available", "This number is not for sale");
        }
        if (account.credit < 100) {
            throw new Refusal("insufficient_credits", "Not enough credits");
        }
        if (DOCUMENT_COUNTRIES.contains(country)) {
            throw new Refusal("document_required", "An identity document is required for this number", 21650);
        }
        if (ADDRESS_COUNTRIES.contains(country) && account.address == null) {
            throw new Refusal("address_required", "An address is required for this number", 21615);
        }
        account.credit -= 100;
        addVerifiedNumber(account, number);
        account.numbers.get(number).put("voip", true).put("auto_update", true)
                .put("credit_update", System.currentTimeMillis());
        return new JSONObject();
    }

    private static Phonenumber.PhoneNumber parse(final String number) throws Refusal {
        try {
            return PhoneNumberUtil.getInstance().parse(number, null);
        } catch (final NumberParseException e) {
            throw new Refusal("invalid_number", "Invalid number");
        }
    }

    private JSONObject saveAddress(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        for (final String field : new String[]{"name", "street", "city", "postalCode", "country"}) {
            if (isEmpty(params.get(field))) {
                throw new Refusal("invalid_address", "The address needs " + field);
            }
        }
        account.address = new JSONObject(params).put("id", "address-" + account.id);
        account.address.remove("token");
        return new JSONObject().put("id", account.address.getString("id"));
    }

    private JSONObject uploadGreeting(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final JSONObject item = ownNumber(account, params.get("number"));
        if (isEmpty(params.get("data"))) {
            throw new Refusal("invalid_request", "No greeting audio");
        }
        account.greetings.put(params.get("number"), Base64.getDecoder().decode(params.get("data")));
        item.put("greeting", params.getOrDefault("type", "audio/mp3"));
        return new JSONObject();
    }

    private JSONObject retrieveVoicemails(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final long since = Long.parseLong(params.getOrDefault("since", "0"));
        account.voicemailsSince = since;
        final JSONArray list = new JSONArray();
        for (final Voicemail voicemail : account.voicemails) {
            if (voicemail.date > since) {
                list.put(new JSONObject().put("id", voicemail.id).put("from", voicemail.from).put("to", voicemail.to)
                        .put("text", voicemail.text).put("date", voicemail.date).put("duration", voicemail.duration)
                        .put("read", voicemail.read).put("read_date", voicemail.readDate)
                        .put("recording", url() + "/voicemails/" + voicemail.id + ".mp3"));
            }
        }
        return new JSONObject().put("voicemails", list);
    }

    private Voicemail voicemail(final Map<String, String> params, final String id) throws Refusal {
        for (final Voicemail voicemail : session(params.get("token")).account.voicemails) {
            if (voicemail.id.equals(id)) {
                return voicemail;
            }
        }
        throw new Refusal("voicemail_not_found", "No such voicemail");
    }

    private static void markRead(final Voicemail voicemail) {
        if (!voicemail.read) {
            voicemail.read = true;
            voicemail.readDate = System.currentTimeMillis();
        }
    }

    private JSONObject deleteVoicemail(final Map<String, String> params, final String id) throws Refusal {
        session(params.get("token")).account.voicemails.remove(voicemail(params, id));
        return new JSONObject();
    }

    /**
     * Calls the account's number from the test line; with forwarding on, the call ends in a
     * voicemail.
     */
    private JSONObject testVoicemail(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        if (!account.numbers.containsKey(params.get("number"))) {
            throw new Refusal("number_not_found", "Verify this number first");
        }
        leaveVoicemail(account, TEST_CALLER, params.get("number"), "This is a test voicemail.", 1, tone());
        return new JSONObject();
    }

    private static int skuCredits(final String sku, final String prefix) throws Refusal {
        if (sku != null && sku.startsWith(prefix)) {
            final int credits = Integer.parseInt(sku.substring(prefix.length()));
            if (Arrays.asList(100, 200, 500, 1000, 2000, 5000).contains(credits)) {
                return credits;
            }
        }
        throw new Refusal("invalid_sku", "Unknown product " + sku);
    }

    /**
     * Credits a store purchase of a credit pack, once per order.
     */
    private JSONObject addCredits(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final int credits = skuCredits(params.get("sku"), "credits_");
        if (isEmpty(params.get("order")) || isEmpty(params.get("guid"))) {
            throw new Refusal("invalid_request", "The purchase is incomplete");
        }
        if (!account.orders.add(params.get("order"))) {
            throw new Refusal("duplicate_order", "This purchase was credited already");
        }
        account.credit += credits;
        account.creditExpiration = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        return new JSONObject().put("credit", account.credit).put("credit_expiration", account.creditExpiration);
    }

    /**
     * Credits a post shared on Facebook or Twitter, once per post; the next share pays after a week.
     */
    private JSONObject creditPost(final Map<String, String> params, final String network) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        // Without a post id the handle's latest post is the one shared.
        final String post = isEmpty(params.get("post")) || "0".equals(params.get("post"))
                ? (isEmpty(params.get("handle")) ? null : "@" + params.get("handle")) : params.get("post");
        if (post == null) {
            throw new Refusal("invalid_request", "No post");
        }
        final long ttl = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        if (!account.posts.add(network + ":" + post)) {
            return ko("permission_denied", "This post was credited already", 0).put("ttl", ttl);
        }
        account.credit += SHARE_CREDITS;
        return new JSONObject().put("ttl", ttl).put("credit", account.credit);
    }

    private JSONObject updateSubscription(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final int credits = skuCredits(params.get("subscription_type"), "subscription_monthly_");
        if (isEmpty(params.get("subscription_order"))) {
            throw new Refusal("invalid_request", "The subscription has no order");
        }
        account.subscription = new JSONObject().put("id", params.get("subscription_order"))
                .put("type", params.get("subscription_type")).put("credits", credits)
                .put("time", Long.parseLong(params.getOrDefault("subscription_time", "0")))
                .put("number", params.getOrDefault("subscription_number", ""));
        return new JSONObject().put("subscription", account.subscription);
    }

    private JSONObject removeSubscription(final Map<String, String> params) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        if (account.subscription == null || !account.subscription.getString("id").equals(params.get("subscription_order"))) {
            throw new Refusal("subscription_not_found", "No such subscription");
        }
        account.subscription = null;
        return new JSONObject();
    }

    /**
     * A call through the calling service; a sid that it did not ring is a call that the account's
     * app placed, in progress, with the app's handle as its caller.
     */
    private JSONObject voiceCall(final Account account, final String sid) throws JSONException {
        if (!voiceCalls.containsKey(sid)) {
            voiceCalls.put(sid, new JSONObject().put("sid", sid).put("status", "IN_PROGRESS").put("rate", 1)
                    .put("from", "client:" + account.id).put("account", account.id));
        }
        return voiceCalls.get(sid);
    }

    /**
     * Hold parks the inbound call and ends the app's leg; resume rings the devices with a new leg of
     * it; hangup (the leg or the inbound call, with the reply mode the caller hears) ends both.
     */
    private JSONObject voiceCallCommand(final String command, final Map<String, String> params)
            throws Refusal, JSONException {
        final JSONObject call = voiceCall(session(params.get("token")).account, params.getOrDefault("callSid", ""));
        final JSONObject inbound = call.has("parentCallSid") ? voiceCalls.get(call.getString("parentCallSid")) : call;
        if ("resume".equals(command)) {
            return new JSONObject().put("callSid", invite(inbound.getString("sid")));
        }
        // The app's leg ends: a ringing one stops ringing, a connected one hangs up.
        pushInvite(call, "twilio.voice.cancel");
        call.put("status", "completed");
        if ("hold".equals(command)) {
            inbound.put("hold", true);
        } else {
            inbound.put("status", "completed").put("hangup_mode", params.get("mode"));
        }
        return new JSONObject();
    }

    /** The app user behind a number (its handle), or the number behind a handle. */
    private JSONObject appUser(final Map<String, String> params) throws Refusal, JSONException {
        session(params.get("token"));
        for (final Account account : accountsBySignIn.values()) {
            if (account.numbers.containsKey(params.get("number")) || account.id.equals(params.get("handle"))) {
                return new JSONObject().put("handle", account.id).put("number", account.number);
            }
        }
        throw new Refusal("not_found", "This number has no app user");
    }

    /** The outbound rate to a number, in whole credits a minute: mobiles and fixed lines of its country. */
    private static JSONObject numberRate(final String number) throws Refusal, JSONException {
        final Phonenumber.PhoneNumber parsed = parse(number);
        final double[] rates = PRICES.get(PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed));
        if (rates == null) {
            throw new Refusal("invalid_number", "No rate for this number");
        }
        final boolean mobile = PhoneNumberUtil.getInstance().getNumberType(parsed) == PhoneNumberUtil.PhoneNumberType.MOBILE;
        return new JSONObject().put("rate", (int) Math.ceil(rates[mobile ? 2 : 1]));
    }

    /**
     * A country's prices in credits a minute: calls in, and calls out by number prefix.
     */
    private JSONObject price(final Map<String, String> params) throws Refusal, JSONException {
        session(params.get("token"));
        final double[] rates = PRICES.get(params.getOrDefault("country", "").toUpperCase());
        if (rates == null) {
            throw new Refusal("invalid_country", "No prices for this country");
        }
        final String code = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(params.get("country").toUpperCase()));
        final JSONArray outbound = new JSONArray()
                .put(new JSONObject().put("prefix", code).put("rate", rates[1]))
                .put(new JSONObject().put("prefix", code + "7").put("rate", rates[2]));
        return new JSONObject().put("inbound", rates[0]).put("outbound", outbound);
    }

    /**
     * The voicemail access number of the country, which the phone forwards its calls to.
     */
    private JSONObject voicemailNumbers(final Map<String, String> params) throws Refusal, JSONException {
        session(params.get("token"));
        final String country = params.getOrDefault("country", "").toUpperCase();
        final Phonenumber.PhoneNumber example = PhoneNumberUtil.getInstance().getExampleNumberForType(country,
                PhoneNumberUtil.PhoneNumberType.FIXED_LINE);
        final JSONArray numbers = new JSONArray();
        if (example != null && PRICES.containsKey(country)) {
            final String number = PhoneNumberUtil.getInstance().format(example, PhoneNumberUtil.PhoneNumberFormat.E164);
            numbers.put(number.substring(0, number.length() - 1) + "9");
        }
        return new JSONObject().put("numbers", numbers).put("available", numbers.length() > 0)
                .put("unavailable_url", url() + "/voicemail-unavailable");
    }

    /**
     * The uploaded address book's numbers that app users verified.
     */
    private JSONObject uploadContacts(final Map<String, String> params, final byte[] body) throws Refusal, JSONException {
        final Account account = session(params.get("token")).account;
        final JSONArray contacts = new JSONArray(new String(body, StandardCharsets.UTF_8));
        final JSONArray users = new JSONArray();
        for (int i = 0; i < contacts.length(); i++) {
            final JSONObject contact = contacts.getJSONObject(i);
            for (final Account other : accountsBySignIn.values()) {
                if (other != account && other.numbers.containsKey(contact.optString("number"))) {
                    users.put(new JSONObject().put("number", contact.getString("number")).put("name", contact.optString("name")));
                }
            }
        }
        return new JSONObject().put("contacts", users);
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
