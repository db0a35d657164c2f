// Stand-in for the app's API server: answers the routes of the app's WebConstants from seed.json and from what the app sends.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The API server of the app, run in the test JVM (or alone through {@link #main}) on {@link #BASE_URL}, the
 * value of the app's {@code serverUrl} setting. Every route of WebConstants is a POST answered with a JSON object;
 * GET serves the placeholder images, the privacy page and the stored media. State lives in memory: the
 * data file's content (times made absolute at load), issued tokens, uploaded bytes and what was received.
 */
public final class ApiServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18089;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;
    /** The data file, relative to the project root (Maven's working directory for tests). */
    public static final String SEED_PATH = "stubs/server/java/stubs/server/seed.json";
    /** The server's date format on the wire, always UTC. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String ALL_NOTIFICATIONS = "all_notifications";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** Key in System properties of the running server's closer, so a server started by another class
     *  loader of this JVM (another Robolectric sandbox) is stopped before this one takes the port. */
    private static final String RUNNING_KEY = "stubs.server.ApiServer.running";
    private static final Pattern OFFSET = Pattern.compile("[+-](\\d+[dhms])+");
    private static final Pattern OFFSET_PART = Pattern.compile("(\\d+)([dhms])");

    private static final Map<String, Integer> ROUTES = new HashMap<>();

    static {
        String[] paths = {
                "1", "/oauth/token", "2", "/api/me", "3", "/api/caregiver/cared", "4", "/api/cared/caregivers",
                "5", "/api/cared/notifications", "8", "/api/notifications", "10", "/api/push/subscribe",
                "11", "/api/push/unsubscribe", "13", "/api/cared/photos/upload", "14", "/api/cared/audio/upload",
                "15", "/api/cared/devices", "16", "/api/cared/text", "17", "/api/cared/photos",
                "18", "/api/cared/photos/delete", "19", "/api/cared/audio", "20", "/api/cared/audio/delete",
                "21", "/api/cared/photos/annotation", "22", "/api/devices/locations", "23", "/api/devices/locate",
                "24", "/api/password/forgot", "25", "/api/devices/sms"};
        for (int i = 0; i < paths.length; i += 2) {
            ROUTES.put(paths[i + 1], Integer.parseInt(paths[i]));
        }
    }

    /** One request as the server received it. */
    public static final class Received {
        /** The API type of the path (1..25), or 0 for any other URL. */
        public final int type;
        public final String method;
        public final String path;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        /** The JSON body; for multipart, each text field as a string and each file part as
         *  {"filename", "content_type", "size"}. Empty for GET. */
        public final JSONObject body;
        /** The HTTP status answered. */
        public final int status;

        Received(int type, String method, String path, Map<String, String> headers, JSONObject body, int status) {
            this.type = type;
            this.method = method;
            this.path = path;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
            this.status = status;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return method + " " + path + " (" + type + ") -> " + status + " " + body;
        }
    }

    private static ApiServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final AutoCloseable closer;

    private JSONObject data;
    /** access token → {"kind": "user"|"app", "user_id"} */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Part> media = new HashMap<>();
    private final List<Received> received = new ArrayList<>();
    /** API type → HTTP status to answer its next request with (failNext). */
    private final Map<Integer, Integer> failures = new HashMap<>();
    private long sequence;

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized ApiServer start() {
        Object current = System.getProperties().get(RUNNING_KEY);
        if (running != null && current == running.closer) {
            return running;
        }
        if (current instanceof AutoCloseable) {
            try {
                ((AutoCloseable) current).close();
            } catch (Exception ignored) {
            }
        }
        if (running != null) {
            running.stop();
        }
        try {
            running = new ApiServer();
        } catch (IOException e) {
            throw new IllegalStateException("The API stand-in cannot listen on " + BASE_URL, e);
        }
        System.getProperties().put(RUNNING_KEY, running.closer);
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("API stand-in listening on " + BASE_URL);
        Thread.currentThread().join();
    }

    private ApiServer() throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(HOST, PORT), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        closer = this::stop;
    }

    private void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ test-facing API

    /** Reloads the data file and drops every token, upload, received request and asked failure. */
    public synchronized void reset() {
        data = loadSeed();
        tokens.clear();
        media.clear();
        received.clear();
        failures.clear();
        sequence = 1000;
    }

    /** Every request received since the last reset, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The last request of that API type, or null. */
    public synchronized Received last(int type) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).type == type) {
                return received.get(i);
            }
        }
        return null;
    }

    /** A copy of the live state: the data file's content as changed since, plus "push" {topic: [tokens]},
     *  "texts", "sms" and "password_resets" (lists of what types 10/11, 16, 25 and 24 recorded). */
    public synchronized JSONObject data() {
        return copy(data);
    }

    /** Issues a password-grant token for that account, as type 1 would, and returns the Authorization
     *  value the app stores ("Bearer &lt;token&gt;"). */
    public synchronized String issueToken(String email) {
        JSONObject account = accountByEmail(email);
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return "Bearer " + issue("user", account.optString("id"));
    }

    /** The user JSON that type 2 answers for that account (what the app stores as its user). */
    public synchronized JSONObject user(String email) {
        JSONObject account = accountByEmail(email);
        return account == null ? null : userJson(account);
    }

    /** Changes the live state in place, for a situation the data file lacks (a device removed, a
     *  notification posted by someone else); reset() undoes it. */
    public synchronized void edit(java.util.function.Consumer<JSONObject> change) {
        change.accept(data);
    }

    /** Answers the next request of that API type with that HTTP status and an error, changing nothing. */
    public synchronized void failNext(int type, int status) {
        failures.put(type, status);
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class Request {
        final Map<String, String> headers;
        final JSONObject body;
        final Map<String, Part> files;

        Request(Map<String, String> headers, JSONObject body, Map<String, Part> files) {
            this.headers = headers;
            this.body = body;
            this.files = files;
        }

        String header(String name) {
            return headers.get(name);
        }

        String text(String key) {
            return body.isNull(key) ? "" : body.optString(key, "");
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;

        Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Reply json(int status, JSONObject o) {
            return new Reply(status, JSON_TYPE, o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An answer other than 200, with {"err": message}. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
                }
            }
            Integer type = ROUTES.get(path);
            JSONObject logged = new JSONObject();
            synchronized (this) {
                try {
                    if (type != null) {
                        if (!"POST".equals(method)) {
                            throw new ApiError(405, "POST only");
                        }
                        Request request = parse(headers, raw);
                        logged = request.body;
                        if (failures.containsKey(type)) {
                            throw new ApiError(failures.remove(type), "failure asked for by the test");
                        }
                        reply = Reply.json(200, api(type, request));
                    } else if ("GET".equals(method)) {
                        reply = resource(path);
                    } else {
                        throw new ApiError(404, "no route " + method + " " + path);
                    }
                } catch (ApiError e) {
                    reply = Reply.json(e.status, error(e.getMessage()));
                } catch (RuntimeException e) {
                    reply = Reply.json(500, error(String.valueOf(e)));
                }
                received.add(new Received(type == null ? 0 : type, method, path, headers, copy(logged), reply.status));
            }
        } catch (Exception e) {
            reply = Reply.json(500, error(String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        if (reply.bytes.length > 0) {
            exchange.getResponseBody().write(reply.bytes);
        }
        exchange.close();
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        put(o, "err", message);
        return o;
    }

    private static Request parse(Map<String, String> headers, byte[] raw) {
        String contentType = headers.getOrDefault("content-type", "");
        if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Map<String, Part> files = new LinkedHashMap<>();
            JSONObject fields = new JSONObject();
            for (Part part : parseMultipart(contentType, raw)) {
                if (part.filename == null) {
                    put(fields, part.name, new String(part.bytes, StandardCharsets.UTF_8));
                } else {
                    files.put(part.name, part);
                    JSONObject file = new JSONObject();
                    put(file, "filename", part.filename);
                    put(file, "content_type", part.contentType);
                    put(file, "size", part.bytes.length);
                    put(fields, part.name, file);
                }
            }
            return new Request(headers, fields, files);
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            return new Request(headers, text.isEmpty() ? new JSONObject() : new JSONObject(text), new HashMap<>());
        } catch (JSONException e) {
            throw new ApiError(400, "the body is not a JSON object");
        }
    }

    private static List<Part> parseMultipart(String contentType, byte[] raw) {
        Matcher m = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!m.find()) {
            throw new ApiError(400, "multipart without boundary");
        }
        byte[] delimiter = ("--" + m.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(raw, delimiter, 0);
        if (pos < 0) {
            throw new ApiError(400, "multipart boundary not found");
        }
        pos += delimiter.length;
        while (pos + 1 < raw.length && !(raw[pos] == '-' && raw[pos + 1] == '-')) {
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) {
                throw new ApiError(400, "malformed multipart part");
            }
            String name = null;
            String filename = null;
            String type = "application/octet-stream";
            for (String line : new String(raw, pos, headersEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            int start = headersEnd + 4;
            int end = indexOf(raw, next, start);
            if (end < 0 || name == null) {
                throw new ApiError(400, "malformed multipart part");
            }
            byte[] bytes = new byte[end - start];
            System.arraycopy(raw, start, bytes, 0, bytes.length);
            parts.add(new Part(name, filename, type, bytes));
            pos = end + next.length;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ API routes

    private JSONObject api(int type, Request r) {
        JSONObject out = new JSONObject();
        if (type == 1) {
            return token(r);
        }
        if (type == 24) {
            requireToken(r, "app");
            JSONObject account = accountByEmail(r.text("email"));
            if (account == null) {
                throw new ApiError(404, "unknown e-mail");
            }
            JSONObject reset = new JSONObject();
            put(reset, "email", account.optString("email"));
            put(reset, "requested_at", now());
            append(data, "password_resets", reset);
            return out;
        }
        JSONObject user = account(requireToken(r, "user").optString("user_id"));
        String userId = user.optString("id");
        switch (type) {
            case 2:
                put(out, "user", userJson(user));
                return out;
            case 3: {
                if (!userId.equals(r.text("caregiver_id"))) {
                    throw new ApiError(403, "not your account");
                }
                JSONArray set = new JSONArray();
                for (JSONObject cared : objects(data.optJSONArray("cared"))) {
                    if (contains(cared.optJSONArray("caregivers"), userId)) {
                        JSONObject item = new JSONObject();
                        for (String key : new String[]{"id", "first_name", "last_name", "caredLabel"}) {
                            if (cared.has(key)) {
                                put(item, key, cared.opt(key));
                            }
                        }
                        set.put(item);
                    }
                }
                put(out, "caredSet", set);
                return out;
            }
            case 4: {
                JSONArray set = new JSONArray();
                for (String id : strings(cared(r, user).optJSONArray("caregivers"))) {
                    JSONObject caregiver = accountOrNull(id);
                    if (caregiver == null) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    put(item, "id", caregiver.optString("id"));
                    put(item, "first_name", caregiver.optString("first_name"));
                    put(item, "last_name", caregiver.optString("last_name"));
                    set.put(item);
                }
                put(out, "caregiverSet", set);
                return out;
            }
            case 5:
                put(out, "notifications", notifications(cared(r, user), r));
                return out;
            case 8:
                addNotification(cared(r, user), r);
                return out;
            case 10:
            case 11: {
                String token = r.text("token");
                String topic = r.text("topic");
                if (token.isEmpty() || topic.isEmpty()) {
                    throw new ApiError(400, "token and topic are required");
                }
                JSONObject push = data.optJSONObject("push");
                List<String> tokens = strings(push.optJSONArray(topic));
                tokens.remove(token);
                if (type == 10) {
                    tokens.add(token);
                }
                put(push, topic, new JSONArray(tokens));
                return out;
            }
            case 13:
            case 14:
                upload(cared(r, user), r, type == 13);
                return out;
            case 15: {
                JSONArray devices = new JSONArray();
                for (JSONObject device : objects(cared(r, user).optJSONArray("devices"))) {
                    JSONObject d = copy(device);
                    List<JSONObject> history = history(d.optString("id"));
                    if (!history.isEmpty()) {
                        put(d, "last_location", history.get(history.size() - 1));
                    }
                    devices.put(d);
                }
                put(out, "devices", devices);
                return out;
            }
            case 16: {
                JSONObject cared = cared(r, user);
                String message = r.text("message");
                if (message.isEmpty()) {
                    throw new ApiError(400, "message is required");
                }
                JSONObject media = firstDevice(cared, "CTV");
                if (media == null) {
                    throw new ApiError(409, "no media device for this person");
                }
                JSONObject text = new JSONObject();
                put(text, "id", String.valueOf(++sequence));
                put(text, "cared_id", cared.optString("id"));
                put(text, "device_id", media.optString("id"));
                put(text, "from_id", userId);
                put(text, "message", message);
                put(text, "sent_at", now());
                append(data, "texts", text);
                return out;
            }
            case 17:
                put(out, "photoList", mediaList(cared(r, user), true));
                return out;
            case 19:
                put(out, "audioMessageList", mediaList(cared(r, user), false));
                return out;
            case 18:
            case 20: {
                JSONObject cared = cared(r, user);
                String module = type == 18 ? r.text("mediaModule_id") : "";
                JSONObject[] found = findMedia(cared, type == 18, module, r.text("fileName"));
                JSONArray kept = new JSONArray();
                for (JSONObject item : objects(found[0].optJSONArray(type == 18 ? "photos" : "audioMessages"))) {
                    if (item != found[1]) {
                        kept.put(item);
                    }
                }
                put(found[0], type == 18 ? "photos" : "audioMessages", kept);
                media.remove(found[1].optString("name"));
                return out;
            }
            case 21: {
                JSONObject[] found = findMedia(cared(r, user), true, r.text("cleftvusbId"), r.text("fileName"));
                String annotation = r.text("annotation");
                put(found[1], "annotation", annotation.isEmpty() ? JSONObject.NULL : annotation);
                return out;
            }
            case 22: {
                deviceFor(r.text("id"), user);
                Date start = parseDate(r.text("start_date"), "start_date");
                Date end = parseDate(r.text("end_date"), "end_date");
                JSONArray locations = new JSONArray();
                for (JSONObject point : history(r.text("id"))) {
                    Date time = parseDate(point.optString("TIME"), "TIME");
                    if (!time.before(start) && !time.after(end)) {
                        locations.put(point);
                    }
                }
                put(out, "locations", locations);
                return out;
            }
            case 23:
                locate(deviceFor(r.text("id"), user));
                return out;
            case 25: {
                JSONObject device = deviceFor(r.text("webObjectId"), user);
                if (!"TW".equals(device.optString("type"))) {
                    throw new ApiError(409, "not a transmitter");
                }
                if (r.text("smsType").isEmpty()) {
                    throw new ApiError(400, "smsType is required");
                }
                JSONObject sms = new JSONObject();
                put(sms, "id", String.valueOf(++sequence));
                put(sms, "device_id", device.optString("id"));
                put(sms, "smsType", r.text("smsType"));
                JSONObject dataSet = device.optJSONObject("data_set");
                if (dataSet != null && dataSet.has("phone_number")) {
                    put(sms, "phone_number", dataSet.optString("phone_number"));
                }
                put(sms, "sent_at", now());
                append(data, "sms", sms);
                return out;
            }
            default:
                throw new ApiError(404, "no route");
        }
    }

    private JSONObject token(Request r) {
        JSONObject client = data.optJSONObject("client");
        String expected = client.optString("id") + ":" + client.optString("secret");
        String basic = r.header("authorization");
        String given = null;
        if (basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                given = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!expected.equals(given)) {
            throw new ApiError(401, "invalid_client");
        }
        String grant = r.text("grant_type");
        String token;
        if ("password".equals(grant)) {
            JSONObject account = accountByEmail(r.text("username"));
            if (account == null || !account.has("password")
                    || !account.optString("password").equals(r.text("password"))) {
                throw new ApiError(400, "invalid_grant");
            }
            token = issue("user", account.optString("id"));
        } else if ("client_credentials".equals(grant)) {
            token = issue("app", "");
        } else {
            throw new ApiError(400, "unsupported_grant_type");
        }
        JSONObject out = new JSONObject();
        put(out, "token_type", "Bearer");
        put(out, "access_token", token);
        return out;
    }

    private String issue(String kind, String userId) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        JSONObject t = new JSONObject();
        put(t, "kind", kind);
        put(t, "user_id", userId);
        tokens.put(token, t);
        return token;
    }

    private JSONObject requireToken(Request r, String kind) {
        String header = r.header("authorization");
        if (header == null || header.trim().isEmpty()) {
            throw new ApiError(401, "missing token");
        }
        String[] parts = header.trim().split("\\s+");
        JSONObject token = parts.length == 2 && parts[0].equalsIgnoreCase("Bearer") ? tokens.get(parts[1]) : null;
        if (token == null) {
            throw new ApiError(401, "unknown token");
        }
        if (!kind.equals(token.optString("kind"))) {
            throw new ApiError(401, "this route needs the " + kind + " token");
        }
        return token;
    }

    private JSONArray notifications(JSONObject cared, Request r) {
        String category = r.text("notification_types");
        List<String> types = null;
        if (!ALL_NOTIFICATIONS.equals(category)) {
            JSONArray listed = data.optJSONObject("notification_categories").optJSONArray(category);
            if (listed == null) {
                throw new ApiError(400, "unknown notification_types " + category);
            }
            types = strings(listed);
        }
        List<JSONObject> all = objects(cared.optJSONArray("notifications"));
        List<JSONObject> kept = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (types == null || types.contains(all.get(i).optString("type"))) {
                kept.add(all.get(i));
            }
        }
        // newest first; among equal times, the later entry of the list first
        kept.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        int offset = Math.max(0, r.body.optInt("offset", 0));
        int limit = r.body.optInt("limit", 25);
        if (limit <= 0) {
            limit = 25;
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < kept.size() && i < offset + limit; i++) {
            page.put(kept.get(i));
        }
        return page;
    }

    private void addNotification(JSONObject cared, Request r) {
        String type = r.text("type");
        if (type.isEmpty()) {
            throw new ApiError(400, "type is required");
        }
        JSONObject n = new JSONObject();
        put(n, "id", String.valueOf(++sequence));
        put(n, "type", type);
        put(n, "created_at", now());
        put(n, "issuer_label", r.text("from_label"));
        put(n, "from_id", r.text("from_id"));
        String message = r.text("message");
        if (message.isEmpty()) {
            message = data.optJSONObject("notification_texts").optString(type, "");
        }
        put(n, "message", message);
        if (!r.text("to_label").isEmpty()) {
            put(n, "addressee_label", r.text("to_label"));
        }
        if (!r.text("to_id").isEmpty()) {
            put(n, "to_id", r.text("to_id"));
        }
        JSONArray list = new JSONArray();
        list.put(n);
        for (JSONObject old : objects(cared.optJSONArray("notifications"))) {
            list.put(old);
        }
        put(cared, "notifications", list);
    }

    private void upload(JSONObject cared, Request r, boolean photo) {
        Part file = r.files.get(photo ? "photo" : "audio");
        if (file == null || file.bytes.length == 0) {
            throw new ApiError(400, "file part \"" + (photo ? "photo" : "audio") + "\" is required");
        }
        String listKey = photo ? "photoList" : "audioMessageList";
        String idKey = photo ? "mediaModuleId" : "transmitterId";
        String itemsKey = photo ? "photos" : "audioMessages";
        List<JSONObject> groups = objects(cared.optJSONArray(listKey));
        JSONObject group = groups.isEmpty() ? null : groups.get(0);
        if (group == null) {
            JSONObject device = firstDevice(cared, photo ? "CTV" : "TW");
            if (device == null) {
                throw new ApiError(409, "no " + (photo ? "media module" : "transmitter") + " for this person");
            }
            group = new JSONObject();
            put(group, idKey, device.optString("id"));
            put(group, itemsKey, new JSONArray());
            append(cared, listKey, group);
        }
        String extension = photo ? ".jpg" : ".m4a";
        if (file.filename != null && file.filename.lastIndexOf('.') > 0) {
            extension = file.filename.substring(file.filename.lastIndexOf('.'));
        }
        String name = (photo ? "photo-" : "audio-") + (++sequence) + extension;
        media.put(name, file);
        JSONObject item = new JSONObject();
        put(item, "name", name);
        if (photo) {
            put(item, "annotation", JSONObject.NULL);
        }
        put(item, "uploadedAt", now());
        append(group, itemsKey, item);
    }

    /** The photo or audio groups with each item's uri, newest item first. */
    private JSONArray mediaList(JSONObject cared, boolean photo) {
        JSONArray out = new JSONArray();
        String itemsKey = photo ? "photos" : "audioMessages";
        for (JSONObject group : objects(cared.optJSONArray(photo ? "photoList" : "audioMessageList"))) {
            JSONObject g = copy(group);
            List<JSONObject> items = objects(g.optJSONArray(itemsKey));
            items.sort((a, b) -> b.optString("uploadedAt").compareTo(a.optString("uploadedAt")));
            for (JSONObject item : items) {
                put(item, "uri", BASE_URL + "/media/"
                        + URLEncoder.encode(item.optString("name"), StandardCharsets.UTF_8).replace("+", "%20"));
            }
            put(g, itemsKey, new JSONArray(items));
            out.put(g);
        }
        return out;
    }

    /** {group, item} of the named photo (in that module, or any when module is empty) or recording. */
    private static JSONObject[] findMedia(JSONObject cared, boolean photo, String module, String name) {
        for (JSONObject group : objects(cared.optJSONArray(photo ? "photoList" : "audioMessageList"))) {
            if (photo && !module.isEmpty() && !module.equals(group.optString("mediaModuleId"))) {
                continue;
            }
            for (JSONObject item : objects(group.optJSONArray(photo ? "photos" : "audioMessages"))) {
                if (item.optString("name").equals(name)) {
                    return new JSONObject[]{group, item};
                }
            }
        }
        throw new ApiError(404, "no " + (photo ? "photo " : "recording ") + name);
    }

    /** Adds a fresh point near the newest one: what the device answers to a locate request. */
    private void locate(JSONObject device) {
        if (!"TW".equals(device.optString("type"))) {
            throw new ApiError(409, "not a transmitter");
        }
        String id = device.optString("id");
        List<JSONObject> history = history(id);
        JSONObject last = history.isEmpty() ? device.optJSONObject("last_location") : history.get(history.size() - 1);
        if (last == null) {
            throw new ApiError(409, "no known position to start from");
        }
        long n = ++sequence;
        double angle = n * 2.39996;
        JSONObject point = new JSONObject();
        put(point, "id", "loc-" + n);
        put(point, "LATITUDE", Math.round((last.optDouble("LATITUDE") + 0.0004 * Math.sin(angle)) * 1e6) / 1e6);
        put(point, "LONGITUDE", Math.round((last.optDouble("LONGITUDE") + 0.0006 * Math.cos(angle)) * 1e6) / 1e6);
        put(point, "INDEX", last.optInt("INDEX", 0) + 1);
        put(point, "ACCURACY", 12);
        put(point, "ALARME", false);
        put(point, "TIME", now());
        JSONObject locations = data.optJSONObject("locations");
        if (!locations.has(id)) {
            put(locations, id, new JSONArray());
        }
        append(locations, id, point);
    }

    /** The device's points, oldest first. */
    private List<JSONObject> history(String deviceId) {
        List<JSONObject> points = objects(data.optJSONObject("locations").optJSONArray(deviceId));
        points.sort((a, b) -> a.optString("TIME").compareTo(b.optString("TIME")));
        return points;
    }

    // ------------------------------------------------------------------ look-ups

    private JSONObject account(String id) {
        JSONObject account = accountOrNull(id);
        if (account == null) {
            throw new ApiError(401, "unknown account");
        }
        return account;
    }

    private JSONObject accountOrNull(String id) {
        for (JSONObject a : objects(data.optJSONArray("caregivers"))) {
            if (a.optString("id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject accountByEmail(String email) {
        for (JSONObject a : objects(data.optJSONArray("caregivers"))) {
            if (!email.isEmpty() && a.optString("email").equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject userJson(JSONObject account) {
        JSONObject user = copy(account);
        user.remove("password");
        return user;
    }

    /** The cared person of the request's cared_id, if that user may see them. */
    private JSONObject cared(Request r, JSONObject user) {
        String id = r.text("cared_id");
        if (id.isEmpty()) {
            throw new ApiError(400, "cared_id is required");
        }
        for (JSONObject cared : objects(data.optJSONArray("cared"))) {
            if (cared.optString("id").equals(id)) {
                allowed(cared, user);
                return cared;
            }
        }
        throw new ApiError(404, "no cared person " + id);
    }

    private static void allowed(JSONObject cared, JSONObject user) {
        String userId = user.optString("id");
        if (!userId.equals(cared.optString("id")) && !contains(cared.optJSONArray("caregivers"), userId)) {
            throw new ApiError(403, "not one of your cared persons");
        }
    }

    private JSONObject deviceFor(String deviceId, JSONObject user) {
        if (deviceId.isEmpty()) {
            throw new ApiError(400, "device id is required");
        }
        for (JSONObject cared : objects(data.optJSONArray("cared"))) {
            for (JSONObject device : objects(cared.optJSONArray("devices"))) {
                if (device.optString("id").equals(deviceId)) {
                    allowed(cared, user);
                    return device;
                }
            }
        }
        throw new ApiError(404, "no device " + deviceId);
    }

    private static JSONObject firstDevice(JSONObject cared, String type) {
        for (JSONObject device : objects(cared.optJSONArray("devices"))) {
            if (type.equals(device.optString("type"))) {
                return device;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ GET: images, privacy, media

    private Reply resource(String path) {
        if (path.startsWith("/images/default/") || path.startsWith("/avatars/")) {
            return new Reply(200, "image/png", png(path.hashCode()));
        }
        if (path.equals("/privacy")) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Confidentialité</title></head>"
                    + "<body><h1>Politique de confidentialité</h1><p>Page de test servie par le remplaçant local "
                    + "du serveur de l'application.</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/media/")) {
            String name = path.substring("/media/".length());
            Part stored = media.get(name);
            if (stored != null) {
                return new Reply(200, stored.contentType, stored.bytes);
            }
            for (JSONObject cared : objects(data.optJSONArray("cared"))) {
                for (boolean photo : new boolean[]{true, false}) {
                    for (JSONObject group : objects(cared.optJSONArray(photo ? "photoList" : "audioMessageList"))) {
                        for (JSONObject item : objects(group.optJSONArray(photo ? "photos" : "audioMessages"))) {
                            if (item.optString("name").equals(name)) {
                                return photo ? new Reply(200, "image/png", png(name.hashCode()))
                                        : new Reply(200, "audio/wav", wav());
                            }
                        }
                    }
                }
            }
        }
        throw new ApiError(404, "nothing at " + path);
    }

    /** A solid-colour 32x32 RGB PNG, the colour taken from the seed. */
    static byte[] png(int seed) {
        int size = 32;
        int rgb = 0x404040 | (seed & 0xBFBFBF);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, body.length);
        out.writeBytes(name);
        out.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Half a second of a 440 Hz tone: 8 kHz, 8-bit mono PCM WAV. */
    static byte[] wav() {
        int rate = 8000;
        int samples = rate / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.ISO_8859_1));
        writeIntLE(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        writeIntLE(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeIntLE(out, rate);
        writeIntLE(out, rate);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.writeBytes("data".getBytes(StandardCharsets.ISO_8859_1));
        writeIntLE(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    // ------------------------------------------------------------------ data file and JSON helpers

    private static JSONObject loadSeed() {
        byte[] bytes;
        try {
            File file = new File(SEED_PATH);
            if (file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
                    if (in == null) {
                        throw new IllegalStateException("API stand-in data file not found: " + file.getAbsolutePath());
                    }
                    bytes = in.readAllBytes();
                }
            }
            JSONObject seed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // new Date(), not System.currentTimeMillis(): Robolectric rewrites the latter, in the classes it
            // loads, to its paused clock, while times here must be the wall clock the app's Date sees.
            absoluteTimes(seed, new Date().getTime());
            for (String key : new String[]{"push", "locations", "notification_categories", "notification_texts"}) {
                if (!seed.has(key)) {
                    seed.put(key, new JSONObject());
                }
            }
            return seed;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API stand-in data file unreadable: " + SEED_PATH, e);
        }
    }

    /** Replaces every offset string ("-3h", "-1d2h", "+30m") by that time from now, in the wire format. */
    private static void absoluteTimes(Object node, long now) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            for (String key : keys) {
                Object value = o.get(key);
                if (value instanceof String && OFFSET.matcher((String) value).matches()) {
                    o.put(key, format(new Date(now + offsetMillis((String) value))));
                } else {
                    absoluteTimes(value, now);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                absoluteTimes(a.get(i), now);
            }
        }
    }

    private static long offsetMillis(String offset) {
        long millis = 0;
        Matcher m = OFFSET_PART.matcher(offset);
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            switch (m.group(2)) {
                case "d": millis += n * 86_400_000L; break;
                case "h": millis += n * 3_600_000L; break;
                case "m": millis += n * 60_000L; break;
                default: millis += n * 1000L;
            }
        }
        return offset.startsWith("-") ? -millis : millis;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    private static String format(Date date) {
        return dateFormat().format(date);
    }

    private static String now() {
        return format(new Date());
    }

    private static Date parseDate(String text, String what) {
        try {
            return dateFormat().parse(text);
        } catch (ParseException e) {
            throw new ApiError(400, what + " is not a " + DATE_FORMAT + " date: " + text);
        }
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static boolean contains(JSONArray array, String value) {
        return strings(array).contains(value);
    }

    private static void append(JSONObject owner, String key, Object value) {
        JSONArray array = owner.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            put(owner, key, array);
        }
        array.put(value);
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
