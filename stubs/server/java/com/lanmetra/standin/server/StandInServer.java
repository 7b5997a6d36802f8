/*
 * Stand-in for the app's real server (not part of the app): a small HTTP server on 127.0.0.1
 * (com.sun.net.httpserver, JDK only, no Android classes) that serves the app's documents from a
 * content folder and does the server's write endpoints in memory, for the start command and the
 * tests. The app reaches it through the system property "thechurchapp.setup_url" (read by
 * FeedApi.getSetupUrl) set to setupUrl(); every other endpoint comes from the setup document's
 * constants, which point back here through the {{base}} placeholder.
 *
 * Text files (.json .xml .html .htm .txt .md .js .css) are served with these placeholders replaced:
 *   {{base}}        the server's base URL, e.g. http://127.0.0.1:8080
 *   {{app_key}}     the app key of the setup request (setup documents only)
 *   {{md5:PATH}}    the lowercase hex MD5 of the file PATH as this server serves it (cache manifest)
 * Endpoints: see stubs/server/README.md.
 */
package com.lanmetra.standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class StandInServer {

    /** The auth provider id the app looks for by default (AuthManager); given in token replies. */
    public static final String DEFAULT_AUTH_PROVIDER_ID = "19bc7532-7e56-440c-bd2e-171026dd5195";

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final long receivedAtMillis;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.receivedAtMillis = System.currentTimeMillis();
        }

        /** The first value of a header (any case), or null. */
        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The first value of a query parameter, URL-decoded, or null. */
        public String queryParam(String name) {
            return parseForm(query).get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " (" + body.length + " bytes)";
        }
    }

    private static final String[] TEXT_EXTENSIONS = {".json", ".xml", ".html", ".htm", ".txt", ".md", ".js", ".css"};

    private final Path root;
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;

    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> guestTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sapTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> notes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger counter = new AtomicInteger();
    /** The base of the note URLs in a reply: notes listed under /private/ are edited there too (with the token). */
    private final ThreadLocal<String> notesBase = new ThreadLocal<>();

    private StandInServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        seedNotes();
    }

    /**
     * Starts a server on 127.0.0.1 that serves the given content folder.
     *
     * @param port the port to listen on; 0 picks any free port
     */
    public static StandInServer start(Path contentFolder, int port) throws IOException {
        if (!Files.isDirectory(contentFolder)) {
            throw new IOException("Not a folder: " + contentFolder);
        }
        StandInServer server = new StandInServer(contentFolder, port);
        server.http.start();
        return server;
    }

    /** Usage: StandInServer CONTENT_FOLDER [PORT]; PORT 0 or left out picks a free port. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: StandInServer CONTENT_FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer server = start(Path.of(args[0]), port);
        System.out.println("Stand-in server at " + server.baseUrl() + " serving " + server.root);
        System.out.println("  -Dthechurchapp.setup_url=" + server.setupUrl());
        System.out.println("  guest token: " + server.guestTokenUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    /** E.g. http://127.0.0.1:8080 (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the system property thechurchapp.setup_url. */
    public String setupUrl() {
        return baseUrl + "/v3/setup/{{app_key}}";
    }

    /** Where the React Native stand-in fetches the guest token (StandInJsBundle.guestTokenUrl). */
    public String guestTokenUrl() {
        return baseUrl + "/v3/guest_token";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The requests received whose path starts with the prefix, oldest first. */
    public List<Request> received(String pathPrefix) {
        List<Request> matches = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.startsWith(pathPrefix)) {
                    matches.add(request);
                }
            }
        }
        return matches;
    }

    /** Every request received, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Issues a guest token the setup and session endpoints accept, as GET /v3/guest_token does. */
    public String issueGuestToken() {
        String token = "g-" + counter.incrementAndGet();
        guestTokens.add(token);
        return token;
    }

    /** Makes every guest token issued so far unknown, so setup and session answer 401. */
    public void revokeGuestTokens() {
        guestTokens.clear();
    }

    /** Makes every access token issued so far unknown, so paths under /private/ answer 401 (sap tokens stay valid). */
    public void revokeAccessTokens() {
        accessTokens.clear();
    }

    /** Issues a sap token the token endpoint exchanges, as a browser login does. */
    public String issueSapToken() {
        String token = "st-" + counter.incrementAndGet();
        sapTokens.add(token);
        return token;
    }

    /** Push tokens received, by user install id (suiid). */
    public Map<String, String> pushTokens() {
        return new TreeMap<>(pushTokens);
    }

    /** Setting values received, by sapid. */
    public Map<String, Object> settings() {
        return new TreeMap<>(settings);
    }

    /** The notes kept, oldest first, each with sapid, title, markdown, createdDate, updatedDate, initData. */
    public List<Map<String, Object>> notes() {
        List<Map<String, Object>> copy = new ArrayList<>();
        synchronized (notes) {
            for (Map<String, Object> note : notes.values()) {
                copy.add(new LinkedHashMap<>(note));
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------

    private static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(int status, Object value) {
            Reply reply = new Reply();
            reply.status = status;
            reply.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply text(int status, String contentType, String text) {
            Reply reply = new Reply();
            reply.status = status;
            reply.contentType = contentType;
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), new ArrayList<>(entry.getValue()));
            }
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            // Clients whose HTTP stack has no PATCH send POST with the method in this header.
            String override = headers.containsKey("x-http-method-override")
                    ? headers.get("x-http-method-override").get(0) : null;
            if ("POST".equals(method) && override != null && !override.isEmpty()) {
                method = override.toUpperCase(Locale.ROOT);
            }
            request = new Request(method, exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), headers, in.readAllBytes());
        }
        received.add(request);

        Reply reply;
        try {
            reply = route(request);
        } catch (IllegalArgumentException e) {
            reply = error(400, "bad_request", e.getMessage());
        } catch (Exception e) {
            reply = error(500, "server_error", String.valueOf(e));
        }

        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", reply.contentType);
        responseHeaders.set("Cache-Control", "no-cache");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            responseHeaders.set(header.getKey(), header.getValue());
        }
        // A length of 0 would mean a chunked body to HttpExchange; -1 sends none.
        boolean noBody = "HEAD".equals(request.method) || reply.status == 204 || reply.status == 304
                || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(Request request) throws IOException {
        String path = URLDecoder.decode(request.path, StandardCharsets.UTF_8);
        String method = request.method;
        notesBase.set(path.startsWith("/private/") ? baseUrl + "/private" : baseUrl);

        if (path.startsWith("/private/")) {
            Reply denied = checkAccessToken(request);
            if (denied != null) {
                return denied;
            }
            path = path.substring("/private".length());
        }
        if (path.equals("/v3/guest_token") || path.equals("/guest-token")) {
            if (!method.equals("GET") && !method.equals("POST")) {
                return methodNotAllowed("GET, POST");
            }
            Map<String, Object> token = new LinkedHashMap<>();
            token.put("guest_token", issueGuestToken());
            return Reply.json(200, token);
        }
        if (path.startsWith("/v3/setup/")) {
            return setup(request, path.substring("/v3/setup/".length()));
        }
        if (path.equals("/session")) {
            return session(request);
        }
        if (path.equals("/push/register")) {
            return pushRegister(request);
        }
        if (path.equals("/metrics") || path.startsWith("/play/")) {
            if (!method.equals("POST")) {
                return methodNotAllowed("POST");
            }
            // Kept in received() for inspection; the app ignores the reply body.
            return Reply.json(200, new LinkedHashMap<String, Object>());
        }
        if (path.equals("/settings")) {
            return settingsEndpoint(request);
        }
        if (path.equals("/notes") || path.startsWith("/notes/")) {
            return notesEndpoint(request, path);
        }
        if (path.equals("/token")) {
            return token(request);
        }
        if (path.equals("/login") || path.equals("/login/done")) {
            return login(request, path);
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return methodNotAllowed("GET, HEAD");
        }
        return staticFile(path.startsWith("/") ? path.substring(1) : path, null);
    }

    private static Reply error(int status, String code, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", code);
        body.put("error_description", description);
        return Reply.json(status, body);
    }

    private static Reply methodNotAllowed(String allowed) {
        Reply reply = error(405, "method_not_allowed", "Allowed: " + allowed);
        reply.headers.put("Allow", allowed);
        return reply;
    }

    private static Reply notFound(String path) {
        return error(404, "not_found", path);
    }

    /** Null when the request carries an access token issued by /token or /login, else the 401 to send. */
    private Reply checkAccessToken(Request request) {
        String authorization = request.header("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (token != null && accessTokens.containsKey(token)) {
            return null;
        }
        Reply reply = error(401, "invalid_token", token == null ? "Missing bearer token" : "Unknown or expired token");
        reply.headers.put("WWW-Authenticate", "Bearer realm=\"app\", error=\"invalid_token\"");
        reply.headers.put("sap_auth_provider_id", DEFAULT_AUTH_PROVIDER_ID);
        return reply;
    }

    /** Null when the request carries a known guest token, else the 401 to send. */
    private Reply checkGuestToken(Request request) {
        String authorization = request.header("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : null;
        if (token != null && guestTokens.contains(token)) {
            return null;
        }
        Reply reply = error(401, "invalid_token", token == null ? "Missing bearer token" : "Unknown or expired token");
        reply.headers.put("WWW-Authenticate", "Bearer realm=\"app\", error=\"invalid_token\"");
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // Setup, session, push
    // ---------------------------------------------------------------------------------------

    private Reply setup(Request request, String appKey) throws IOException {
        if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
            return methodNotAllowed("GET, HEAD");
        }
        Reply denied = checkGuestToken(request);
        if (denied != null) {
            return denied;
        }
        if (appKey.isEmpty() || appKey.contains("/") || appKey.contains("..")) {
            return notFound(request.path);
        }
        // A document of the app's own wins over the shared one.
        String relative = Files.isRegularFile(resolve("setup/" + appKey + ".json")) ? "setup/" + appKey + ".json" : "setup.json";
        return staticFile(relative, appKey);
    }

    private Reply session(Request request) {
        if (!request.method.equals("POST")) {
            return methodNotAllowed("POST");
        }
        Reply denied = checkGuestToken(request);
        if (denied != null) {
            return denied;
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("sessionid", String.format("sess-%04d", counter.incrementAndGet()));
        return Reply.json(200, session);
    }

    private Reply pushRegister(Request request) {
        if (!request.method.equals("GET") && !request.method.equals("POST")) {
            return methodNotAllowed("GET, POST");
        }
        String token = request.queryParam("token");
        String suiid = request.queryParam("suiid");
        if (token == null || token.isEmpty()) {
            return error(400, "invalid_request", "token is required");
        }
        pushTokens.put(suiid != null ? suiid : "", token);
        // Read by the app as a table feed whose rows it dispatches; there are none to dispatch.
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("items", new ArrayList<>());
        return Reply.json(200, reply);
    }

    // ---------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Reply settingsEndpoint(Request request) throws IOException {
        switch (request.method) {
            case "GET":
            case "HEAD": {
                Path file = resolve("settings.json");
                if (!Files.isRegularFile(file)) {
                    return notFound(request.path);
                }
                Map<String, Object> feed = Json.parseObject(servedText("settings.json", null));
                Object items = feed.get("items");
                if (items instanceof List) {
                    for (Object row : (List<Object>) items) {
                        if (!(row instanceof Map)) {
                            continue;
                        }
                        applyStoredValue(((Map<String, Object>) row).get("setting"));
                        Object rowSettings = ((Map<String, Object>) row).get("settings");
                        if (rowSettings instanceof List) {
                            for (Object setting : (List<Object>) rowSettings) {
                                applyStoredValue(setting);
                            }
                        }
                    }
                }
                return Reply.json(200, feed);
            }
            case "POST":
            case "PUT": {
                Map<String, Object> body = Json.parseObject(request.bodyText());
                Object list = body.get("settings");
                if (!(list instanceof List)) {
                    return error(400, "invalid_request", "settings array is required");
                }
                List<Object> kept = new ArrayList<>();
                for (Object item : (List<Object>) list) {
                    if (!(item instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> setting = (Map<String, Object>) item;
                    String sapId = sapIdOf(setting);
                    if (sapId == null) {
                        continue;
                    }
                    Object value = setting.get("value");
                    if (value == null) {
                        settings.remove(sapId);
                    } else {
                        settings.put(sapId, value);
                    }
                    kept.add(setting);
                }
                // Read by the app as a table feed: the rows of settings-reply.json (if any) are
                // dispatched; the kept settings are given back under "settings".
                Map<String, Object> reply = new LinkedHashMap<>();
                Object rows = Files.isRegularFile(resolve("settings-reply.json"))
                        ? Json.parseObject(servedText("settings-reply.json", null)).get("items") : null;
                reply.put("items", rows instanceof List ? rows : new ArrayList<>());
                reply.put("settings", kept);
                return Reply.json(200, reply);
            }
            default:
                return methodNotAllowed("GET, HEAD, POST, PUT");
        }
    }

    private static String sapIdOf(Map<String, Object> setting) {
        Object sapId = setting.containsKey("sapid") ? setting.get("sapid") : setting.get("sapId");
        return sapId != null ? String.valueOf(sapId) : null;
    }

    @SuppressWarnings("unchecked")
    private void applyStoredValue(Object setting) {
        if (!(setting instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) setting;
        String sapId = sapIdOf(map);
        if (sapId != null && settings.containsKey(sapId)) {
            map.put("value", settings.get(sapId));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notes
    // ---------------------------------------------------------------------------------------

    /** Seeds the notes from notes/seed.json: {"notes":[{"sapid","title","markdown",...}]}. */
    @SuppressWarnings("unchecked")
    private void seedNotes() throws IOException {
        Path seed = resolve("notes/seed.json");
        if (!Files.isRegularFile(seed)) {
            return;
        }
        Map<String, Object> document = Json.parseObject(servedText("notes/seed.json", null));
        Object list = document.get("notes");
        if (!(list instanceof List)) {
            return;
        }
        for (Object item : (List<Object>) list) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<String, Object> source = (Map<String, Object>) item;
            String now = isoNow();
            Map<String, Object> note = new LinkedHashMap<>();
            String sapId = source.get("sapid") != null ? String.valueOf(source.get("sapid")) : "n" + counter.incrementAndGet();
            note.put("sapid", sapId);
            note.put("title", stringOr(source.get("title"), ""));
            note.put("markdown", stringOr(source.get("markdown"), ""));
            note.put("createdDate", stringOr(source.get("createdDate"), now));
            note.put("updatedDate", stringOr(source.get("updatedDate"), now));
            note.put("initData", source.get("initData"));
            notes.put(sapId, note);
        }
    }

    private Reply notesEndpoint(Request request, String path) {
        String rest = path.equals("/notes") ? "" : path.substring("/notes/".length());
        String method = request.method;

        if (rest.isEmpty()) {
            if (method.equals("GET") || method.equals("HEAD")) {
                return Reply.json(200, notesList());
            }
            if (method.equals("POST")) {
                return createNote(request);
            }
            return methodNotAllowed("GET, HEAD, POST");
        }
        if (rest.endsWith("/edit")) {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                return methodNotAllowed("GET, HEAD");
            }
            String id = rest.substring(0, rest.length() - "/edit".length());
            Map<String, Object> note = id.equals("new") ? null : notes.get(id);
            if (!id.equals("new") && note == null) {
                return notFound(path);
            }
            return Reply.text(200, "text/html; charset=utf-8", editorPage(note));
        }
        if (rest.equals("new")) {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                return methodNotAllowed("GET, HEAD");
            }
            return Reply.json(200, newNoteHandler());
        }

        Map<String, Object> note = notes.get(rest);
        if (note == null) {
            return notFound(path);
        }
        switch (method) {
            case "GET":
            case "HEAD":
                return Reply.json(200, noteHandler(note));
            case "PATCH":
            case "PUT": {
                Map<String, Object> body = Json.parseObject(request.bodyText());
                synchronized (notes) {
                    if (body.containsKey("title")) {
                        note.put("title", stringOr(body.get("title"), ""));
                    }
                    if (body.containsKey("markdown")) {
                        note.put("markdown", stringOr(body.get("markdown"), ""));
                    }
                    note.put("updatedDate", isoNow());
                }
                return Reply.json(200, itemReply(note));
            }
            case "DELETE":
                notes.remove(rest);
                return Reply.json(200, new LinkedHashMap<String, Object>());
            default:
                return methodNotAllowed("GET, HEAD, PATCH, PUT, DELETE");
        }
    }

    private Reply createNote(Request request) {
        Map<String, Object> body = Json.parseObject(request.bodyText());
        String now = isoNow();
        String sapId = "n" + counter.incrementAndGet();
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("sapid", sapId);
        note.put("title", stringOr(body.get("title"), ""));
        note.put("markdown", stringOr(body.get("markdown"), ""));
        note.put("createdDate", now);
        note.put("updatedDate", now);
        note.put("initData", body.get("initData"));
        notes.put(sapId, note);
        return Reply.json(201, itemReply(note));
    }

    private Map<String, Object> itemReply(Map<String, Object> note) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("item", noteHandler(note));
        return reply;
    }

    /** A note in the NoteHandler JSON form (handler "note"). */
    private Map<String, Object> noteHandler(Map<String, Object> note) {
        String sapId = String.valueOf(note.get("sapid"));
        Map<String, Object> handler = new LinkedHashMap<>();
        handler.put("handler", "note");
        handler.put("url", notesBase.get() + "/notes/" + sapId);
        handler.put("contentUrl", notesBase.get() + "/notes/" + sapId + "/edit");
        handler.put("updateUrl", notesBase.get() + "/notes/" + sapId);
        if (!baseUrl.equals(notesBase.get())) {
            handler.put("authProviderId", DEFAULT_AUTH_PROVIDER_ID);
        }
        handler.put("sapid", sapId);
        handler.put("title", note.get("title"));
        handler.put("markdown", note.get("markdown"));
        handler.put("createdDate", note.get("createdDate"));
        handler.put("updatedDate", note.get("updatedDate"));
        return handler;
    }

    /** A new note: a NoteHandler whose create action (same handler name) posts to /notes. */
    private Map<String, Object> newNoteHandler() {
        Map<String, Object> initData = new LinkedHashMap<>();
        initData.put("source", "notes");
        Map<String, Object> create = new LinkedHashMap<>();
        create.put("handler", "note");
        create.put("command", "create");
        create.put("url", baseUrl + "/notes");
        create.put("initData", initData);
        List<Object> actions = new ArrayList<>();
        actions.add(create);
        Map<String, Object> handler = new LinkedHashMap<>();
        handler.put("handler", "note");
        handler.put("url", baseUrl + "/notes/new");
        handler.put("contentUrl", baseUrl + "/notes/new/edit");
        handler.put("actions", actions);
        return handler;
    }

    /** The notes list in the NoteListHandler JSON form: table rows plus the create item. */
    private Map<String, Object> notesList() {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> note : notes()) {
            Map<String, Object> row = new LinkedHashMap<>();
            String title = String.valueOf(note.get("title"));
            row.put("title", title.isEmpty() ? "Untitled" : title);
            row.put("subtitle", firstLine(String.valueOf(note.get("markdown"))));
            row.put("date", note.get("updatedDate"));
            List<Object> actions = new ArrayList<>();
            actions.add(noteHandler(note));
            row.put("actions", actions);
            rows.add(row);
        }
        Map<String, Object> createItem = new LinkedHashMap<>();
        createItem.put("title", "New Note");
        List<Object> createActions = new ArrayList<>();
        createActions.add(newNoteHandler());
        createItem.put("actions", createActions);

        Map<String, Object> list = new LinkedHashMap<>();
        list.put("handler", "notes");
        list.put("title", "Notes");
        list.put("items", rows);
        list.put("createItem", createItem);
        return list;
    }

    /** The editor page the note screen shows; the app reads it through window.markdownEditor. */
    private static String editorPage(Map<String, Object> note) {
        String title = note != null ? String.valueOf(note.get("title")) : "";
        String markdown = note != null ? String.valueOf(note.get("markdown")) : "";
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Note</title></head>\n"
                + "<body>\n<input id=\"title\" placeholder=\"Title\" value=\"" + htmlEscape(title) + "\" style=\"width:100%\">\n"
                + "<textarea id=\"markdown\" placeholder=\"Note\" style=\"width:100%;height:80vh\">" + htmlEscape(markdown) + "</textarea>\n"
                + "<script>\n"
                + "var markdownEditor = (function () {\n"
                + "  var titleInput = document.getElementById('title');\n"
                + "  var area = document.getElementById('markdown');\n"
                + "  function wrap(mark) {\n"
                + "    var s = area.selectionStart, e = area.selectionEnd, v = area.value;\n"
                + "    area.value = v.slice(0, s) + mark + v.slice(s, e) + mark + v.slice(e);\n"
                + "  }\n"
                + "  function prefixLines(prefix) {\n"
                + "    var s = area.selectionStart, v = area.value, start = v.lastIndexOf('\\n', s - 1) + 1;\n"
                + "    area.value = v.slice(0, start) + prefix + v.slice(start);\n"
                + "  }\n"
                + "  return {\n"
                + "    getTitle: function () { return titleInput.value; },\n"
                + "    getMarkdown: function () { return area.value; },\n"
                + "    toggleBold: function () { wrap('**'); },\n"
                + "    toggleItalic: function () { wrap('_'); },\n"
                + "    toggleBulletedList: function () { prefixLines('- '); },\n"
                + "    toggleNumberedList: function () { prefixLines('1. '); }\n"
                + "  };\n"
                + "})();\n"
                + "</script>\n</body></html>\n";
    }

    // ---------------------------------------------------------------------------------------
    // Auth
    // ---------------------------------------------------------------------------------------

    private Reply token(Request request) {
        if (!request.method.equals("POST")) {
            return methodNotAllowed("POST");
        }
        Map<String, String> form = parseForm(request.bodyText());
        String sapToken = form.get("sap_token");
        String code = form.get("code");
        if (sapToken != null) {
            if (!sapTokens.contains(sapToken)) {
                return error(401, "invalid_grant", "Unknown sap_token");
            }
        } else if (code != null && !code.isEmpty()) {
            sapToken = issueSapToken();
        } else {
            return error(400, "invalid_request", "sap_token or code is required");
        }
        return Reply.json(200, authToken(sapToken));
    }

    /** AuthToken JSON with a new access token for the sap token. */
    private Map<String, Object> authToken(String sapToken) {
        String accessToken = "at-" + counter.incrementAndGet();
        accessTokens.put(accessToken, sapToken);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", accessToken);
        token.put("token_type", "Bearer");
        token.put("sap_token", sapToken);
        token.put("authproviderid", DEFAULT_AUTH_PROVIDER_ID);
        return token;
    }

    private Reply login(Request request, String path) {
        if (path.equals("/login/done")) {
            return Reply.text(200, "text/html; charset=utf-8",
                    "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Signed in</title></head>"
                            + "<body><p>Signed in.</p></body></html>\n");
        }
        if (request.method.equals("GET") || request.method.equals("HEAD")) {
            String source = stringOr(request.queryParam("source"), "app");
            String rootAppKey = stringOr(request.queryParam("root_app_key"), "");
            return Reply.text(200, "text/html; charset=utf-8",
                    "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Sign in</title></head>\n"
                            + "<body>\n<form method=\"post\" action=\"" + baseUrl + "/login\">\n"
                            + "<input type=\"hidden\" name=\"source\" value=\"" + htmlEscape(source) + "\">\n"
                            + "<input type=\"hidden\" name=\"root_app_key\" value=\"" + htmlEscape(rootAppKey) + "\">\n"
                            + "<input id=\"username\" name=\"username\" placeholder=\"Email\">\n"
                            + "<button id=\"signin\" type=\"submit\">Sign in</button>\n"
                            + "</form>\n</body></html>\n");
        }
        if (!request.method.equals("POST")) {
            return methodNotAllowed("GET, HEAD, POST");
        }
        Map<String, String> form = parseForm(request.bodyText());
        String username = form.get("username");
        if (username == null || username.trim().isEmpty()) {
            return Reply.text(400, "text/html; charset=utf-8",
                    "<!DOCTYPE html>\n<html><body><p>Enter an email.</p></body></html>\n");
        }
        // The app reads the AuthToken JSON from the fragment of the page it is sent to.
        String fragment = URLEncoder.encode(Json.write(authToken(issueSapToken())), StandardCharsets.UTF_8).replace("+", "%20");
        Reply reply = Reply.text(302, "text/html; charset=utf-8", "");
        reply.headers.put("Location", baseUrl + "/login/done#" + fragment);
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------

    private Path resolve(String relative) {
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("Path outside the content folder: " + relative);
        }
        return path;
    }

    private static boolean isText(String relative) {
        String lower = relative.toLowerCase(Locale.ROOT);
        for (String extension : TEXT_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private Reply staticFile(String relative, String appKey) throws IOException {
        byte[] bytes = servedBytes(relative, appKey, 0);
        if (bytes == null) {
            return notFound("/" + relative);
        }
        Reply reply = new Reply();
        reply.contentType = contentType(relative);
        reply.body = bytes;
        return reply;
    }

    /** The bytes served for a file of the folder, or generated media; null when there is none. */
    private byte[] servedBytes(String relative, String appKey, int depth) throws IOException {
        Path file = resolve(relative);
        if (Files.isRegularFile(file)) {
            if (!isText(relative)) {
                return Files.readAllBytes(file);
            }
            return replacePlaceholders(Files.readString(file, StandardCharsets.UTF_8), appKey, depth)
                    .getBytes(StandardCharsets.UTF_8);
        }
        String lower = relative.toLowerCase(Locale.ROOT);
        if (lower.startsWith("media/") && lower.endsWith(".wav")) {
            // "media/<name>-<n>s.wav" lasts n seconds (at most 120); any other name, one second.
            java.util.regex.Matcher seconds = java.util.regex.Pattern.compile("-(\\d{1,3})s\\.wav$").matcher(lower);
            return silentWav(seconds.find() ? Math.max(1, Math.min(120, Integer.parseInt(seconds.group(1)))) : 1);
        }
        java.util.regex.Matcher mp3 = java.util.regex.Pattern.compile("-(\\d{1,3})s\\.mp3$").matcher(lower);
        if (lower.startsWith("media/") && mp3.find()) {
            // "media/<name>-<n>s.mp3" (also in a subfolder, e.g. HLS segments) lasts n seconds (at most 120).
            return silentMp3(Math.max(1, Math.min(120, Integer.parseInt(mp3.group(1)))));
        }
        if (lower.startsWith("img/") && lower.endsWith(".png")) {
            return solidPng(relative);
        }
        return null;
    }

    private String servedText(String relative, String appKey) throws IOException {
        return new String(servedBytes(relative, appKey, 0), StandardCharsets.UTF_8);
    }

    private String replacePlaceholders(String text, String appKey, int depth) throws IOException {
        String result = text.replace("{{base}}", baseUrl);
        if (appKey != null) {
            result = result.replace("{{app_key}}", appKey);
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int start = result.indexOf("{{md5:", from);
            int end = start < 0 ? -1 : result.indexOf("}}", start);
            if (start < 0 || end < 0) {
                out.append(result, from, result.length());
                return out.toString();
            }
            out.append(result, from, start);
            String target = result.substring(start + "{{md5:".length(), end).trim();
            byte[] bytes = depth < 4 ? servedBytes(target, null, depth + 1) : null;
            out.append(bytes != null ? md5Hex(bytes) : "");
            from = end + 2;
        }
    }

    private static String contentType(String relative) {
        String lower = relative.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".txt") || lower.endsWith(".md")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".vtt")) return "text/vtt; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * A mono 8-bit 8 kHz PCM WAV file of silence: up to 120 s stay under the 1 MB a player loads
     * before it asks its buffer rules again.
     */
    static byte[] silentWav(int seconds) {
        int sampleRate = 8000;
        int dataLength = sampleRate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLength);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(out, 36 + dataLength, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(out, 16, 4);              // fmt chunk size
        writeLittleEndian(out, 1, 2);               // PCM
        writeLittleEndian(out, 1, 2);               // channels
        writeLittleEndian(out, sampleRate, 4);
        writeLittleEndian(out, sampleRate, 4);      // byte rate
        writeLittleEndian(out, 1, 2);               // block align
        writeLittleEndian(out, 8, 2);               // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(out, dataLength, 4);
        byte[] silence = new byte[dataLength];
        java.util.Arrays.fill(silence, (byte) 0x80);  // unsigned 8-bit: 128 is silence
        out.writeBytes(silence);
        return out.toByteArray();
    }

    /**
     * MPEG-1 Layer III frames of silence (32 kHz mono at 32 kbit/s: 144 bytes, 1152 samples each, an
     * empty payload) after the ID3 tag that dates an HLS packed-audio segment (PRIV timestamp 0).
     */
    static byte[] silentMp3(int seconds) {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(StandardCharsets.US_ASCII);
        int frameSize = owner.length + 1 + 8;  // owner, its terminating zero, the 8-byte timestamp
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + frameSize)});
        out.writeBytes(new byte[] {'P', 'R', 'I', 'V', 0, 0, 0, (byte) frameSize, 0, 0});
        out.writeBytes(owner);
        out.writeBytes(new byte[1 + 8]);
        byte[] frame = {(byte) 0xff, (byte) 0xfb, 0x18, (byte) 0xc0};  // sync, MPEG-1 Layer III no CRC, 32 kbit/s 32 kHz, mono
        for (int i = 0; i < (seconds * 32000 + 1151) / 1152; i++) {
            out.writeBytes(java.util.Arrays.copyOf(frame, 144));
        }
        return out.toByteArray();
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            out.write((value >>> (8 * i)) & 0xff);
        }
    }

    /** A 64x64 PNG of one colour picked from the file name, the same bytes on every call. */
    private static byte[] solidPng(String relative) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((relative.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a query string or a form body (application/x-www-form-urlencoded); first value wins. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(key, value);
        }
        return values;
    }

    private static String stringOr(Object value, String fallback) {
        return value != null ? String.valueOf(value) : fallback;
    }

    private static String firstLine(String text) {
        String trimmed = text.trim();
        int newline = trimmed.indexOf('\n');
        return newline < 0 ? trimmed : trimmed.substring(0, newline).trim();
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String htmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
