// Stand-in server for the services the app calls (not the real services): sign-in, touch map and search, notifications, reporting, update check, store locator, feedback, live agent and simple web pages, on http://127.0.0.1:8765, with data from stubs/data.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One small HTTP server standing in for every service the app calls. It reads its data from the
 * JSON files of stubs/data (or the folder named by -Dstubserver.data), keeps what it is sent in
 * memory, and shows that state through the public accessors below, so in-process tests can check
 * what the server saw. {@link #start()} starts it once per JVM on 127.0.0.1:8765.
 */
public final class StubServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String ATOM = "application/atom+xml; charset=utf-8";
    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final Set<String> STOP_WORDS = new LinkedHashSet<>(Arrays.asList(
            "a", "about", "an", "and", "are", "can", "do", "does", "for", "from", "get", "help", "how", "i", "i'd",
            "i'm", "in", "is", "it", "me", "my", "need", "of", "on", "or", "our", "please", "someone", "the", "to",
            "want", "what", "where", "with", "you", "your"));
    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december"};

    private static StubServer running;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Path dataDir;
    private HttpServer http;

    // Data, reloaded by reset().
    private JsonObject accounts, touchMap, versions, stores, surveys, pages;
    private JsonArray notifications, queues;

    // State: what the server was sent.
    private final List<JsonObject> registrations = new ArrayList<>();
    private final List<JsonObject> droppedRegistrations = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> escalations = new ArrayList<>();
    private final List<JsonObject> signIns = new ArrayList<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    private final Set<String> deletedNotifications = new LinkedHashSet<>();
    private volatile String down;
    private volatile String jsonType;

    private StubServer(Path dataDir) {
        this.dataDir = dataDir;
        reset();
    }

    /** Starts the server on 127.0.0.1:8765 the first time; later calls return the running one. */
    public static synchronized StubServer start() {
        if (running == null) {
            StubServer server = new StubServer(findDataDir());
            server.listen();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        System.out.println("Stand-in server listening on " + BASE_URL + " with data from " + server.dataDir);
        Thread.currentThread().join();
    }

    /** Stops listening; a later start() starts a fresh server. */
    public void stop() {
        synchronized (StubServer.class) {
            http.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    // ---- accessors for tests ---------------------------------------------------------------

    /** Reloads the data files and forgets everything the server was sent. */
    public synchronized void reset() {
        accounts = load("accounts.json");
        touchMap = load("touchmap.json");
        versions = load("version.json");
        stores = load("stores.json");
        surveys = load("surveys.json");
        pages = load("pages.json");
        notifications = load("notifications.json").getAsJsonArray("notifications");
        queues = load("queues.json").getAsJsonArray("queues");
        registrations.clear();
        droppedRegistrations.clear();
        events.clear();
        feedback.clear();
        escalations.clear();
        signIns.clear();
        requests.clear();
        failedLogins.clear();
        deletedNotifications.clear();
        down = null;
        jsonType = JSON;
    }

    /** Device registrations now in force: {Platform, DeviceID, AccountID}. */
    public synchronized List<JsonObject> registrations() { return copy(registrations); }
    /** Registrations removed by DELETE /notify/device/..., in order. */
    public synchronized List<JsonObject> droppedRegistrations() { return copy(droppedRegistrations); }
    /** EventMetadata bodies posted to /reporting/t3-event, in order. */
    public synchronized List<JsonObject> events() { return copy(events); }
    /** FeedbackMetadata bodies posted to /reporting/user-feedback, in order. */
    public synchronized List<JsonObject> feedback() { return copy(feedback); }
    /** EscalationEvent bodies posted to /agent/condition, in order. */
    public synchronized List<JsonObject> escalations() { return copy(escalations); }
    /** One {ID, Result} per sign-in request; Result is "Success" or the refusal reason sent. */
    public synchronized List<JsonObject> signIns() { return copy(signIns); }
    /** Every request: {Method, Path (raw), Query (raw), Headers{lower-case name: first value}, Body}. */
    public synchronized List<JsonObject> requests() { return copy(requests); }
    /** A header of a request from {@link #requests()}, by name in any case; null if absent. */
    public static String header(JsonObject request, String name) {
        return str(request.getAsJsonObject("Headers"), name.toLowerCase(Locale.ROOT));
    }
    /** Wrong passwords in a row for this sign-in ID (case-insensitive). */
    public synchronized int failedLogins(String id) { return failedLogins.getOrDefault(key(id), 0); }
    /** Deleted notifications as "account/id". */
    public synchronized Set<String> deletedNotifications() { return new LinkedHashSet<>(deletedNotifications); }
    /** The touch map being served. */
    public synchronized JsonObject touchMap() { return touchMap.deepCopy(); }

    /**
     * Sets the versions the update check answers, as "X.Y.Z"; null leaves that one out of the
     * answer (the app then treats it as newer / required).
     */
    public synchronized void setVersions(String version, String minVersion) {
        JsonObject v = new JsonObject();
        if (version != null) v.add("Version", parseVersion(version));
        if (minVersion != null) v.add("MinVersion", parseVersion(minVersion));
        versions = v;
    }

    /** Answers 503 to every request whose path starts with the prefix, as a service that is down; null (or reset()) ends it. */
    public void setDown(String pathPrefix) { down = pathPrefix; }

    /** Answers JSON with this Content-Type, e.g. without a charset; reset() brings back the default. */
    public void setJsonType(String type) { jsonType = type; }

    // ---- HTTP plumbing ---------------------------------------------------------------------

    private void listen() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on " + BASE_URL + ": " + e, e);
        }
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a test
        // JVM is not kept alive by it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A failure answered with its status and a JSON message. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = jsonType;
        String body;
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) path.add(decode(s));
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String text = readBody(ex.getRequestBody());
            record(ex, method, text);
            String off = down;
            if (off != null && ex.getRequestURI().getRawPath().startsWith(off)) throw new HttpError(503, "Service unavailable");
            Object answer = route(method, path, query, text, ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestHeaders().getFirst("X-TorneTia-SmartCare-ApplicationID"));
            if (answer instanceof Page) {
                type = ((Page) answer).type;
                body = ((Page) answer).text;
            } else {
                body = gson.toJson((JsonElement) answer);
            }
        } catch (HttpError e) {
            status = e.status;
            body = message(e.getMessage());
        } catch (RuntimeException e) {
            status = e instanceof IllegalStateException || e instanceof com.google.gson.JsonParseException
                    || e instanceof NumberFormatException || e instanceof UnsupportedOperationException ? 400 : 500;
            body = message(e.toString());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    /** A non-JSON answer. */
    private static final class Page {
        final String type;
        final String text;

        Page(String type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private Object route(String method, List<String> p, Map<String, String> query, String body, String contentType,
            String application) {
        String top = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        switch (top) {
            case "auth":
                if (n == 2 && p.get(1).equals("login")) return only(method, "POST", () -> signIn(body));
                break;
            case "notify":
                if (n == 2 && p.get(1).equals("device")) return only(method, "PUT", () -> register(body));
                if (n == 4 && p.get(1).equals("device")) return only(method, "DELETE", () -> unregister(p.get(2), p.get(3)));
                if (n == 2 && p.get(1).equals("feed.atom")) {
                    if (method.equals("POST")) return feed(parseForm(body));
                    return only(method, "GET", () -> feed(query));
                }
                if (n == 5 && p.get(1).equals("notification")) {
                    return only(method, "DELETE", () -> deleteNotification(p.get(2), p.get(4)));
                }
                break;
            case "reporting":
                if (n == 2 && p.get(1).equals("t3-event")) return only(method, "POST", () -> keepEvent(body));
                if (n == 2 && p.get(1).equals("user-feedback")) return only(method, "POST", () -> keepFeedback(body));
                break;
            case "update":
                if (n == 2 && p.get(1).equals("version")) return only(method, "GET", this::versionRange);
                break;
            case "t3":
                if (n == 2 && p.get(1).equals("touch-map")) return only(method, "GET", () -> touchMapFor(application));
                if (n == 2 && p.get(1).equals("simple")) return only(method, "GET", () -> search(query));
                break;
            case "account":
                if (n == 2) return only(method, "GET", () -> page("account", p.get(1), query, new LinkedHashMap<>()));
                break;
            case "pages":
                if (n == 2) {
                    Map<String, String> form = method.equals("POST") && !isJson(contentType) ? parseForm(body) : new LinkedHashMap<>();
                    return page("pages", p.get(1), query, form);
                }
                break;
            case "locations":
                if (n == 1 && method.equals("POST")) {
                    JsonObject c = object(body);
                    return locations(num(c, "Latitude"), num(c, "Longitude"), (int) num(c, "Offset"), query);
                }
                if (n == 1) return only(method, "GET", () -> locations(number(query, "lat"), number(query, "lng"),
                        query.containsKey("offset") ? (int) number(query, "offset") : 0, query));
                break;
            case "feedback":
                if (n == 3) return only(method, "GET", () -> survey(p.get(1), p.get(2)));
                break;
            case "agent":
                if (n == 3 && p.get(1).equals("queues")) return only(method, "GET", () -> queue(p.get(2)));
                if (n == 2 && p.get(1).equals("condition")) return only(method, "POST", () -> escalate(body));
                break;
            default:
                break;
        }
        throw new HttpError(404, "No such path: /" + String.join("/", p));
    }

    private interface Answer {
        Object get();
    }

    private static Object only(String method, String allowed, Answer answer) {
        if (!method.equals(allowed)) throw new HttpError(405, method + " is not allowed here; use " + allowed);
        return answer.get();
    }

    // ---- sign-in ---------------------------------------------------------------------------

    private synchronized JsonObject signIn(String body) {
        JsonObject req = object(body);
        String id = str(req, "ID");
        String password = str(req, "Password");
        if (id == null || id.trim().isEmpty() || password == null) throw new HttpError(400, "ID and Password are required");
        JsonObject account = null;
        for (JsonElement e : accounts.getAsJsonArray("accounts")) {
            if (key(str(e.getAsJsonObject(), "id")).equals(key(id))) account = e.getAsJsonObject();
        }
        int max = accounts.get("maxAttempts").getAsInt();
        int failed = failedLogins.getOrDefault(key(id), 0);
        if (account == null) return refuse(id, "Invalid", "");
        if (failed >= max) return refuse(id, "Locked_TooManyAttempts", "AttemptsRemaining:0");
        if (!password.equals(str(account, "password"))) {
            failedLogins.put(key(id), ++failed);
            return failed >= max ? refuse(id, "Locked_TooManyAttempts", "AttemptsRemaining:0")
                    : refuse(id, "Invalid", "AttemptsRemaining:" + (max - failed));
        }
        failedLogins.remove(key(id));
        String refusal = str(account, "refusal");
        if (refusal != null && !refusal.trim().isEmpty()) return refuse(id, refusal.trim(), "");

        boolean preDeAuth = account.has("isPreDeAuth") && account.get("isPreDeAuth").getAsBoolean();
        String balance = account.has("deAuthBalanceDue") ? String.format(Locale.US, "%.2f", account.get("deAuthBalanceDue").getAsDouble()) : "0.00";
        String startDate = str(account, "deAuthStartDate") == null ? "" : str(account, "deAuthStartDate");
        JsonObject token = new JsonObject();
        token.addProperty("Value", str(account, "account"));
        token.addProperty("UserData", str(account, "userData") == null ? "" : str(account, "userData"));
        token.addProperty("T3Token", UUID.randomUUID().toString());
        token.addProperty("UserName", str(account, "userName"));
        JsonArray values = new JsonArray();
        values.add("2");
        values.add(clean(str(account, "loginType")));
        values.add(clean(str(account, "status")));
        values.add("isPreDeAuth:" + preDeAuth + "|deAuthBalanceDue:" + clean(balance) + "|deAuthStartDate:" + clean(startDate));
        token.add("AdditionalValues", values);
        signIns.add(record("ID", id, "Result", "Success"));
        return token;
    }

    private JsonObject refuse(String id, String reason, String details) {
        signIns.add(record("ID", id, "Result", reason));
        JsonObject token = new JsonObject();
        token.addProperty("Value", "");
        JsonArray values = new JsonArray();
        values.add("2");
        values.add(reason);
        values.add(details);
        token.add("AdditionalValues", values);
        return token;
    }

    /** AdditionalValues elements may hold no comma (the app joins them with commas) nor the separators ':' and '|'. */
    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[,:|]", "");
    }

    // ---- notifications ---------------------------------------------------------------------

    private synchronized JsonObject register(String body) {
        JsonObject req = object(body);
        String device = str(req, "DeviceID");
        String account = str(req, "AccountID");
        if (device == null || device.trim().isEmpty() || account == null || account.trim().isEmpty()) {
            throw new HttpError(400, "DeviceID and AccountID are required");
        }
        registrations.removeIf(r -> device.equals(str(r, "DeviceID")) && account.equals(str(r, "AccountID")));
        JsonObject kept = record("Platform", str(req, "Platform"), "DeviceID", device, "AccountID", account);
        registrations.add(kept);
        return kept.deepCopy();
    }

    private synchronized JsonObject unregister(String device, String account) {
        for (JsonObject r : registrations) {
            if (device.equals(str(r, "DeviceID")) && account.equals(str(r, "AccountID"))) {
                registrations.remove(r);
                droppedRegistrations.add(r);
                return r.deepCopy();
            }
        }
        throw new HttpError(404, "Device " + device + " is not registered for account " + account);
    }

    private synchronized Page feed(Map<String, String> params) {
        String account = params.get("account");
        if (account == null || account.trim().isEmpty()) throw new HttpError(400, "account is required");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<JsonObject> visible = visibleNotifications(account.trim());
        visible.sort((a, b) -> Instant.parse(str(b, "time")).compareTo(Instant.parse(str(a, "time"))));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed>\n");
        for (JsonObject n : visible) {
            xml.append("<content>")
               .append(element("id", String.valueOf(n.get("id").getAsInt())))
               .append(element("title", str(n, "title")))
               .append(element("description", str(n, "description")))
               .append(element("time", format.format(Date.from(Instant.parse(str(n, "time"))))))
               .append(element("url", str(n, "url")))
               .append(element("account", str(n, "account")))
               .append(element("reference", str(n, "reference")))
               .append("</content>\n");
        }
        return new Page(ATOM, xml.append("</feed>\n").toString());
    }

    /** The account's own notifications plus those for everyone, less the ones it deleted. */
    private List<JsonObject> visibleNotifications(String account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : notifications) {
            JsonObject n = e.getAsJsonObject();
            String owner = str(n, "account") == null ? "" : str(n, "account").trim();
            if ((owner.isEmpty() || owner.equals(account)) && !deletedNotifications.contains(account + "/" + n.get("id").getAsInt())) {
                list.add(n);
            }
        }
        return list;
    }

    private synchronized JsonObject deleteNotification(String id, String account) {
        for (JsonObject n : visibleNotifications(account)) {
            if (String.valueOf(n.get("id").getAsInt()).equals(id)) {
                deletedNotifications.add(account + "/" + id);
                return record("Deleted", id, "Account", account);
            }
        }
        throw new HttpError(404, "No notification " + id + " for account " + account);
    }

    // ---- reporting, update, touch map ----------------------------------------------------------

    private synchronized JsonObject keepEvent(String body) {
        JsonObject event = object(body);
        if (!event.has("Event") || !event.get("Event").isJsonObject() || str(event.getAsJsonObject("Event"), "EventID") == null) {
            throw new HttpError(400, "Event.EventID is required");
        }
        events.add(event);
        return new JsonObject();
    }

    private synchronized JsonObject keepFeedback(String body) {
        JsonObject metadata = object(body);
        if (!metadata.has("Feedback") || !metadata.get("Feedback").isJsonObject()) throw new HttpError(400, "Feedback is required");
        feedback.add(metadata);
        return new JsonObject();
    }

    private synchronized JsonObject versionRange() {
        return versions.deepCopy();
    }

    /** The touch map of stubs/data/touchmap-<application id>.json where there is one, else touchmap.json. */
    private JsonObject touchMapFor(String application) {
        boolean own = application != null && application.matches("[\\w-]+")
                && Files.exists(dataDir.resolve("touchmap-" + application + ".json"));
        return own ? load("touchmap-" + application + ".json") : touchMap();
    }

    private static JsonObject parseVersion(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length != 3) throw new IllegalArgumentException("Version must be X.Y.Z: " + text);
        JsonObject v = new JsonObject();
        v.addProperty("Major", Integer.parseInt(parts[0]));
        v.addProperty("Minor", Integer.parseInt(parts[1]));
        v.addProperty("Build", Integer.parseInt(parts[2]));
        return v;
    }

    // ---- search ----------------------------------------------------------------------------

    /** Finds the touch map's items (not MenuItemOnly) by the words typed, best match first. */
    private synchronized JsonObject search(Map<String, String> query) {
        String text = query.get("text");
        if (text == null) throw new HttpError(400, "text is required");
        List<String> asked = words(text);
        JsonArray results = new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement e : touchMap.getAsJsonArray("ServiceItems")) {
            JsonObject item = e.getAsJsonObject();
            String action = str(item, "Action");
            if (action == null || bool(item, "MenuItemOnly") || !seen.add(action) || asked.isEmpty()) continue;
            List<String> known = words(str(item, "Text") + " " + str(item, "TipText") + " "
                    + action.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2"));
            int hits = 0;
            for (String word : asked) {
                for (String k : known) {
                    if (word.equals(k) || (word.length() >= 3 && k.startsWith(word)) || (k.length() >= 3 && word.startsWith(k))) {
                        hits++;
                        break;
                    }
                }
            }
            if (hits == 0) continue;
            JsonObject result = new JsonObject();
            result.addProperty("Text", text.trim());
            result.addProperty("Confidence", (float) hits / asked.size());
            result.addProperty("Action", action);
            result.addProperty("ConfirmationText", str(item, "ConfirmationTemplate"));
            result.add("Query", queryValues(item.getAsJsonArray("QueryTerms"), text));
            found.add(result);
        }
        found.sort((a, b) -> Float.compare(b.get("Confidence").getAsFloat(), a.get("Confidence").getAsFloat()));
        found.forEach(results::add);
        JsonObject output = new JsonObject();
        output.addProperty("SearchGuid", UUID.randomUUID().toString());
        output.addProperty("Status", "Complete");
        output.add("Results", results);
        return output;
    }

    /** Lower-case words of the text, without numbers and filler words. */
    private static List<String> words(String text) {
        List<String> list = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9']+")) {
            w = w.replaceAll("^'+|'+$", "");
            if (!w.isEmpty() && !w.matches("[0-9]+") && !STOP_WORDS.contains(w)) list.add(w);
        }
        return list;
    }

    /** The item's query terms whose values the text holds: amount (a number), zip, month, or "term value". */
    private static JsonArray queryValues(JsonArray terms, String text) {
        JsonArray query = new JsonArray();
        if (terms == null) return query;
        for (JsonElement t : terms) {
            String term = t.getAsString();
            String value = null;
            Matcher m;
            switch (term.toLowerCase(Locale.ROOT)) {
                case "amount":
                    m = Pattern.compile("\\$?\\s*(\\d+(?:\\.\\d{1,2})?)").matcher(text);
                    if (m.find()) value = m.group(1);
                    break;
                case "zip":
                    m = Pattern.compile("\\b(\\d{5})\\b").matcher(text);
                    if (m.find()) value = m.group(1);
                    break;
                case "month":
                    for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
                        for (String month : MONTHS) {
                            if (value == null && w.length() >= 3 && month.startsWith(w) && (w.length() == 3 || w.equals(month))) {
                                value = Character.toUpperCase(month.charAt(0)) + month.substring(1);
                            }
                        }
                    }
                    break;
                default:
                    m = Pattern.compile("(?i)\\b" + Pattern.quote(term) + "\\s*[:=]?\\s*([^\\s,;]+)").matcher(text);
                    if (m.find()) value = m.group(1);
                    break;
            }
            if (value != null) query.add(record("Key", term, "Value", value));
        }
        return query;
    }

    // ---- pages -----------------------------------------------------------------------------

    /** A simple HTML page from pages.json that shows what it was sent (query and form fields). */
    private synchronized Page page(String section, String name, Map<String, String> query, Map<String, String> form) {
        JsonObject all = pages.getAsJsonObject(section);
        if (all == null || !all.has(name)) throw new HttpError(404, "No page " + section + "/" + name);
        JsonObject page = all.getAsJsonObject(name);
        Map<String, String> sent = new LinkedHashMap<>(query);
        sent.putAll(form);
        Matcher m = Pattern.compile("\\{([A-Za-z0-9_]+)\\}").matcher(str(page, "text"));
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(text, Matcher.quoteReplacement(escape(given(sent.get(m.group(1))))));
        }
        m.appendTail(text);
        String title = escape(str(page, "title"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body>\n<h1>").append(title).append("</h1>\n<p id=\"text\">")
                .append(text).append("</p>\n<table id=\"received\"><tr><th>From</th><th>Name</th><th>Value</th></tr>\n");
        for (Map.Entry<String, String> e : query.entrySet()) row(html, "query", e);
        for (Map.Entry<String, String> e : form.entrySet()) row(html, "form", e);
        html.append("</table>\n<p><a href=\"about:close\">Close</a></p>\n</body></html>\n");
        return new Page(HTML, html.toString());
    }

    private static void row(StringBuilder html, String from, Map.Entry<String, String> e) {
        html.append("<tr><td>").append(from).append("</td><td>").append(escape(e.getKey()))
            .append("</td><td>").append(escape(given(e.getValue()))).append("</td></tr>\n");
    }

    /** A blank value, or a {:name} placeholder the app left unfilled, counts as not given. */
    private static String given(String value) {
        return value == null || value.trim().isEmpty() || value.matches("\\{:[^}]*\\}") ? "(not given)" : value;
    }

    // ---- store locator, feedback, live agent ---------------------------------------------

    /** Stores within the radius of the point, nearest first, a page of at most limit from offset. */
    private synchronized JsonObject locations(double lat, double lng, int offset, Map<String, String> query) {
        double radius = query.containsKey("radius") ? number(query, "radius") : stores.get("radius").getAsDouble();
        int limit = query.containsKey("limit") ? (int) number(query, "limit") : stores.get("limit").getAsInt();
        String units = stores.get("units").getAsString();
        String type = query.getOrDefault("type", "All");
        double earth = units.equalsIgnoreCase("Kilometers") ? EARTH_RADIUS_KM : EARTH_RADIUS_MILES;
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : stores.getAsJsonArray("stores")) {
            JsonObject store = e.getAsJsonObject().deepCopy();
            double d = haversine(lat, lng, num(store, "Latitude"), num(store, "Longitude"), earth);
            if (d <= radius && (type.equalsIgnoreCase("All") || type.equalsIgnoreCase(str(store, "Type")))) {
                store.addProperty("Distance", Math.round(d * 100) / 100.0);
                near.add(store);
            }
        }
        near.sort((a, b) -> Double.compare(num(a, "Distance"), num(b, "Distance")));
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < near.size() && page.size() < limit; i++) page.add(near.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("Offset", offset);
        data.addProperty("Count", near.size());
        data.addProperty("Limit", limit);
        data.addProperty("Radius", radius);
        data.addProperty("Units", units);
        data.addProperty("Latitude", lat);
        data.addProperty("Longitude", lng);
        data.addProperty("Type", type);
        data.add("Locations", page);
        return data;
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2, double earthRadius) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * earthRadius * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private synchronized JsonObject survey(String metadataSource, String type) {
        JsonArray list = surveys.has(metadataSource) && surveys.get(metadataSource).isJsonArray()
                ? surveys.getAsJsonArray(metadataSource) : new JsonArray();
        for (JsonElement e : list) {
            if (type.equalsIgnoreCase(str(e.getAsJsonObject(), "Name"))) return e.getAsJsonObject().deepCopy();
        }
        throw new HttpError(404, "No survey " + type + " for " + metadataSource);
    }

    private synchronized JsonObject queue(String name) {
        for (JsonElement e : queues) {
            if (name.equalsIgnoreCase(str(e.getAsJsonObject(), "Name"))) return e.getAsJsonObject().deepCopy();
        }
        throw new HttpError(404, "No queue " + name);
    }

    private synchronized JsonObject escalate(String body) {
        JsonObject event = object(body);
        for (String field : new String[] {"AccountId", "Reason", "Origin"}) {
            if (str(event, field) == null || str(event, field).trim().isEmpty()) throw new HttpError(400, field + " is required");
        }
        escalations.add(event);
        return new JsonObject();
    }

    // ---- small helpers -----------------------------------------------------------------------

    private static Path findDataDir() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) return Paths.get(configured).toAbsolutePath();
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs").resolve("data");
            if (Files.isDirectory(candidate)) return candidate;
        }
        throw new IllegalStateException("No stubs/data folder here or above; set -Dstubserver.data=<folder>");
    }

    private JsonObject load(String name) {
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            data.remove("_comment");
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dataDir.resolve(name) + ": " + e, e);
        }
    }

    private synchronized void record(HttpExchange ex, String method, String body) {
        JsonObject headers = new JsonObject();
        ex.getRequestHeaders().forEach((k, v) -> headers.addProperty(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        JsonObject r = record("Method", method, "Path", ex.getRequestURI().getRawPath(), "Query", ex.getRequestURI().getRawQuery(), "Body", body);
        r.add("Headers", headers);
        requests.add(r);
    }

    /** A JSON object of name/value pairs. */
    private static JsonObject record(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    private static JsonObject object(String body) {
        JsonElement e = JsonParser.parseString(body == null ? "" : body);
        if (!e.isJsonObject()) throw new HttpError(400, "A JSON object is required");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static double num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonPrimitive()) throw new HttpError(400, name + " is required");
        return e.getAsDouble();
    }

    /** A number from the query; a decimal comma (from a %f formatted in another locale) is read too. */
    private static double number(Map<String, String> query, String name) {
        String v = query.get(name);
        if (v == null || v.trim().isEmpty()) throw new HttpError(400, name + " is required");
        try {
            return Double.parseDouble(v.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new HttpError(400, name + " is not a number: " + v);
        }
    }

    private static boolean isJson(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json");
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return gson.toJson(o);
    }

    private static String key(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }
}
