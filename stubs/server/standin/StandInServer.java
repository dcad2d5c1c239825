package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers the SDK talks to, which can't be had here: the app's own server
 * (api_host) and S3. It runs on this machine with the JDK's HTTP server and keeps everything in
 * memory: users, movies and their upload statuses from what the SDK sends, S3 objects from what it
 * puts (S3StandIn, on its own port), and files put under a path are served back from it. Every
 * request path is counted. A request names its user by the SDK's Uuid header, or by the session
 * cookie that registration gives, as the community pages do.
 */
public final class StandInServer {
    private final HttpServer server;
    /** Files served by path, e.g. the device lists under /devices_list/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** How many requests each path got. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Registered users by terminal id: the form fields of their last registration. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** Movies by id: the fields of add_movie_info_v4, with the Key header. */
    public final Map<String, Map<String, String>> movies = new ConcurrentHashMap<>();
    /** The status requests (notify_upload_status, notify_upload_status_tpy) by movie id. */
    public final Map<String, List<Map<String, String>>> statuses = new ConcurrentHashMap<>();
    /** When false, the status requests are refused, as a server that is down refuses them. */
    public volatile boolean statusAnswers = true;
    /** YouTube videos by the id given them: the metadata JSON sent, and the video's bytes. */
    public final Map<String, String> youtubeVideos = new ConcurrentHashMap<>();
    public final Map<String, byte[]> youtubeBytes = new ConcurrentHashMap<>();
    /** When false, YouTube refuses uploads. */
    public volatile boolean youtubeAnswers = true;
    private final Map<String, String> youtubeSessions = new ConcurrentHashMap<>();
    /** Niconico: whether its member is premium, the game clients the member allowed, and the videos uploaded. */
    public volatile boolean nicoPremium = true;
    public final List<String> nicoAllowedClients = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> nicoVideos = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> nicoCodes = new ConcurrentHashMap<>();
    private final Map<String, String> nicoTokens = new ConcurrentHashMap<>();
    /** Sessions (the recx_session cookie) and SNS logins in progress, each to its user; the SNS each user has linked. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> snsLogins = new ConcurrentHashMap<>();
    private final Map<String, List<String>> snsLinks = new ConcurrentHashMap<>();
    /** Community: the filters the home screen posted, cools (movie id to the terminal ids), views, icons by terminal id. */
    public final List<String> filters = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, List<String>> cools = new ConcurrentHashMap<>();
    public final Map<String, Integer> views = new ConcurrentHashMap<>();
    public final Map<String, String> icons = new ConcurrentHashMap<>();
    /** S3 objects by "bucket/key". */
    public final Map<String, byte[]> s3 = new ConcurrentHashMap<>();
    /** When false, the S3 stand-in refuses every upload, so each one fails as it would without S3. */
    public volatile boolean s3Answers = true;
    private final AtomicInteger nextMovieId = new AtomicInteger(1000);
    private final S3StandIn s3StandIn;

    public StandInServer(int port, int s3Port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::route);
        server.start();
        s3StandIn = new S3StandIn(this, s3Port);
    }

    /**
     * The ports from the standin.port and standin.s3.port settings, which the build also gives the
     * game as its base URL and the SDK as its S3 endpoint.
     */
    public static StandInServer fromSettings() throws IOException {
        return new StandInServer(Integer.getInteger("standin.port", 0), Integer.getInteger("standin.s3.port", 0));
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        server.stop(0);
        s3StandIn.stop();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        try {
            if (path.equals("/mobile_api/create_recxuser_2")) {
                registerUser(exchange);
            } else if (path.equals("/mobile_api/add_movie_info_v4")) {
                addMovie(exchange);
            } else if (!statusAnswers && path.startsWith("/mobile_api/notify_upload_status")) {
                respond(exchange, 503, "text/plain", "down");
            } else if (path.equals("/mobile_api/notify_upload_status") || path.equals("/mobile_api/notify_upload_status_tpy")) {
                Map<String, String> form = form(exchange);
                form.put("request", path.substring(path.lastIndexOf('/') + 1));
                statuses.computeIfAbsent(form.get("movie_id"), id -> Collections.synchronizedList(new ArrayList<>())).add(form);
                json(exchange, "{\"status\":0,\"data\":{}}");
            } else if (path.equals("/upload/youtube/v3/videos")) {
                youtubeUpload(exchange);
            } else if (path.startsWith("/oauth2/") || path.startsWith("/nicoupload/")) {
                niconico(exchange, path);
            } else if (path.startsWith("/mobile_api/share/") || path.startsWith("/share/")) {
                sns(exchange, path);
            } else if (path.equals("/help/contents")) {
                respond(exchange, 200, "text/html", "<html><body><h1>Help</h1><p>Link Twitter, Facebook, YouTube or Niconico,"
                        + " and each post is shared there too.</p></body></html>");
            } else if (path.startsWith("/community/")) {
                community(exchange, path);
            } else if (path.startsWith("/mobile_api/android_movie_play/") || path.equals("/mobile_api/view_count_add")
                    || path.endsWith("cool")) {
                player(exchange, path);
            } else if (path.equals("/policy_view")) {
                respond(exchange, 200, "text/html", "<html><body><h1>Terms</h1><p>Post only your own play.</p></body></html>");
            } else if (files.containsKey(path)) {
                respond(exchange, 200, "application/octet-stream", files.get(path));
            } else {
                respond(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void registerUser(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String uuid = exchange.getRequestHeaders().getFirst("Uuid");
        if (uuid == null || !users.containsKey(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        form.put("Key", exchange.getRequestHeaders().getFirst("Key"));
        users.put(uuid, form);
        String session = UUID.randomUUID().toString();
        sessions.put(session, uuid);
        exchange.getResponseHeaders().add("Set-Cookie", "recx_csrf_cookie=" + csrfToken(uuid) + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "recx_session=" + session + "; Path=/");
        List<String> linked = snsLinks.getOrDefault(uuid, List.of());
        json(exchange, "{\"status\":0,\"data\":{\"terminal_id\":\"" + uuid + "\",\"user_token\":\"token-" + uuid
                + "\",\"twitter_login_status\":" + linked.contains("TW") + ",\"facebook_login_status\":" + linked.contains("FB")
                + ",\"openrec_connect_status\":false}}");
    }

    /** The CSRF token a user is given as a cookie at registration, and that the user's forms send back: Base64, with its padding. */
    private static String csrfToken(String uuid) {
        UUID id = UUID.fromString(uuid);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array());
    }

    /** The user the SDK's Uuid header names, else the one of the session cookie; "null" for neither. */
    private String user(HttpExchange exchange) {
        String uuid = exchange.getRequestHeaders().getFirst("Uuid");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (uuid == null && cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("recx_session=")) {
                    uuid = sessions.get(cookie.trim().substring("recx_session=".length()));
                }
            }
        }
        return String.valueOf(uuid);
    }

    /**
     * An SNS login: the SDK's login_2 sends the user to the login page, whose links record the
     * link for that user (or not) and lead on to the callback the SDK watches for.
     */
    private void sns(HttpExchange exchange, String path) throws IOException {
        Map<String, String> form = form(exchange);
        String type = form.get("share_type");
        if (path.equals("/mobile_api/share/login_2")) {
            String login = UUID.randomUUID().toString();
            snsLogins.put(login, user(exchange));
            exchange.getResponseHeaders().set("Location", baseUrl() + "share/login_page?share_type=" + type + "&login=" + login);
        } else if (path.equals("/share/login_page")) {
            String done = baseUrl() + "share/login_done?share_type=" + type + "&login=" + form.get("login") + "&result=";
            respond(exchange, 200, "text/html", "<html><body><p>Log in to " + type + "</p><a href=\"" + done
                    + "true\">Log in</a> <a href=\"" + done + "false\">Cancel</a></body></html>");
            return;
        } else {
            String uuid = snsLogins.remove(String.valueOf(form.get("login")));
            if (uuid != null && "true".equals(form.get("result"))) {
                snsLinks.computeIfAbsent(uuid, id -> Collections.synchronizedList(new ArrayList<>())).add(type);
            }
            exchange.getResponseHeaders().set("Location", baseUrl() + "share/login_callback?share_type=" + type + "&result=" + form.get("result"));
        }
        respond(exchange, 302, "text/plain", new byte[0]);
    }

    private void addMovie(HttpExchange exchange) throws IOException {
        Map<String, String> fields = multipart(exchange);
        String key = exchange.getRequestHeaders().getFirst("Key");
        fields.put("Key", key);
        fields.put("Uuid", exchange.getRequestHeaders().getFirst("Uuid"));
        String id = String.valueOf(nextMovieId.incrementAndGet());
        String referenceId = UUID.randomUUID().toString().replace("-", "");
        fields.put("reference_id", referenceId);
        movies.put(id, fields);
        json(exchange, "{\"status\":0,\"data\":{\"movie_id\":\"" + id + "\",\"game_title\":\"" + gameTitle(key)
                + "\",\"reference_id\":\"" + referenceId + "\"}}");
    }

    /**
     * YouTube's resumable videos.insert: a POST with the metadata opens a session (its URL in
     * Location), and a PUT to that URL with the bytes ends it with the Video, under a new id.
     */
    private void youtubeUpload(HttpExchange exchange) throws IOException {
        if (!youtubeAnswers || exchange.getRequestHeaders().getFirst("Authorization") == null) {
            respond(exchange, 403, "application/json", "{\"error\":{\"code\":403,\"message\":\"forbidden\"}}");
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        String session = form(exchange).get("upload_id");
        if ("POST".equals(exchange.getRequestMethod())) {
            String id = UUID.randomUUID().toString();
            youtubeSessions.put(id, new String(body, StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Location", baseUrl() + "upload/youtube/v3/videos?uploadType=resumable&upload_id=" + id);
            respond(exchange, 200, "application/json", new byte[0]);
        } else {
            String metadata = youtubeSessions.remove(session);
            String videoId = "yt" + session.substring(0, 8);
            youtubeVideos.put(videoId, metadata);
            youtubeBytes.put(videoId, body);
            json(exchange, "{\"kind\":\"youtube#video\",\"id\":\"" + videoId + "\"," + metadata.substring(metadata.indexOf('{') + 1));
        }
    }

    /**
     * Niconico's OAuth (authorize, its login page, token) and upload API (auth with the member's
     * premium flag, upload status, v2 video upload). A client the member has allowed is sent
     * straight back to its callback with a code; another is sent to the login page first.
     */
    private void niconico(HttpExchange exchange, String path) throws IOException {
        Map<String, String> form = path.endsWith("v2/videos") ? multipart(exchange) : form(exchange);
        String client = form.get("client_id");
        String redirect = form.get("redirect_uri");
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        if (path.equals("/oauth2/authorize") || path.equals("/oauth2/login_done")) {
            if (path.equals("/oauth2/login_done")) {
                nicoAllowedClients.add(client);
            }
            String query = "client_id=" + client + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8);
            if (nicoAllowedClients.contains(client)) {
                String code = UUID.randomUUID().toString();
                nicoCodes.put(code, client);
                exchange.getResponseHeaders().set("Location", redirect + "?code=" + code);
            } else {
                exchange.getResponseHeaders().set("Location", baseUrl() + "oauth2/login?" + query);
            }
            respond(exchange, 302, "text/plain", new byte[0]);
        } else if (path.equals("/oauth2/login")) {
            respond(exchange, 200, "text/html", "<html><body><p>Niconico login</p><a href=\"" + baseUrl() + "oauth2/login_done?client_id="
                    + client + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "\">Allow</a></body></html>");
        } else if (path.equals("/oauth2/token") && client != null && client.equals(nicoCodes.remove(String.valueOf(form.get("code"))))) {
            String token = UUID.randomUUID().toString();
            nicoTokens.put(token, client);
            json(exchange, "{\"access_token\":\"" + token + "\",\"refresh_token\":\"r" + token + "\",\"token_type\":\"Bearer\"}");
        } else if (!path.startsWith("/nicoupload/") || !nicoTokens.containsKey(bearer)) {
            respond(exchange, path.startsWith("/oauth2/") ? 400 : 401, "text/plain", "refused");
        } else if (path.equals("/nicoupload/auth")) {
            respond(exchange, 200, "application/xml", "<?xml version=\"1.0\"?><response><key>k" + bearer.substring(0, 8)
                    + "</key><id>1</id><nickname>member</nickname><premium>" + (nicoPremium ? 1 : 0)
                    + "</premium><banned>0</banned><simple>0</simple><status>ok</status></response>");
        } else if (path.equals("/nicoupload/v2/videos")) {
            nicoVideos.add(form);
            respond(exchange, 202, "application/json", "{\"status\":\"accepted\"}");
        } else {
            respond(exchange, 200, "text/plain", "ok");
        }
    }

    /**
     * The community pages, plain HTML carrying the links the SDK's screens act on: a movie's
     * video page (schema://show_url), its stream page (schema://one_stream), the inline player
     * (schema://openrec_android_player) and the profile icon setting (schema://user-setting).
     */
    private void community(HttpExchange exchange, String path) throws IOException {
        String uuid = user(exchange);
        if (path.equals("/community/mypage/update_user_icon")) {
            Map<String, String> form = multipart(exchange);
            if (!csrfToken(uuid).equals(form.get("recx_csrf_token"))) {
                respond(exchange, 403, "text/plain", "bad csrf token");
                return;
            }
            icons.put(uuid, form.get("icon_image"));
            json(exchange, "{\"status\":0}");
            return;
        }
        if (path.equals("/community/customized_movies")) {
            filters.add(form(exchange).get("conditions"));
        }
        StringBuilder page = new StringBuilder("<html><body><h1>" + path + "</h1>");
        if (path.equals("/community/ver2_7/mypage")) {
            page.append("<p>").append(users.getOrDefault(uuid, Map.of()).get("nickname")).append("</p>")
                    .append("<img src=\"").append(icons.containsKey(uuid) ? "icon" : "no-icon").append("\">")
                    .append("<a href=\"schema://user-setting\">Change icon</a>");
        } else {
            for (String id : movies.keySet()) {
                String media = URLEncoder.encode(baseUrl() + "media/" + id + ".mp4", StandardCharsets.UTF_8);
                page.append("<a href=\"schema://show_url?movie_id=").append(id).append("&video_width=1280&video_height=720&thumbnail_url=")
                        .append(URLEncoder.encode(baseUrl() + "thumbnails/" + id + ".png", StandardCharsets.UTF_8)).append("\">Play</a>")
                        .append("<a href=\"schema://one_stream?url=").append(URLEncoder.encode(baseUrl() + "community/movie_page?movie_id=" + id,
                        StandardCharsets.UTF_8)).append("\">Stream</a>")
                        .append("<a href=\"schema://openrec_android_player?url=").append(media)
                        .append("&video_width=1280&video_height=720\">Watch here</a>");
            }
        }
        respond(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    /** What the player asks: the movie's stream and cool count, a view, a cool or its cancel. */
    private void player(HttpExchange exchange, String path) throws IOException {
        String uuid = exchange.getRequestHeaders().getFirst("Uuid");
        String id = path.startsWith("/mobile_api/android_movie_play/") ? path.substring(path.lastIndexOf('/') + 1) : form(exchange).get("movie_id");
        List<String> cooled = cools.computeIfAbsent(id, key -> Collections.synchronizedList(new ArrayList<>()));
        if (path.endsWith("/cool")) {
            cooled.add(uuid);
        } else if (path.endsWith("cancel_cool")) {
            cooled.remove(uuid);
        } else if (path.endsWith("view_count_add")) {
            views.merge(id, 1, Integer::sum);
        }
        json(exchange, "{\"status\":0,\"data\":{\"media_url\":\"" + baseUrl() + "media/" + id + ".mp4\",\"cool_num\":"
                + cooled.size() + ",\"cooled\":" + cooled.contains(uuid) + "}}");
    }

    /** The title the app's server keeps for a game's key. */
    public static String gameTitle(String key) {
        return "Game " + key;
    }

    static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query and url-encoded body fields. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The text fields of a multipart/form-data body, and each file part's size as "<name>.size". */
    static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headersEnd + 4, part.length() - 2);
            if (part.substring(0, headersEnd).contains("filename=\"")) {
                fields.put(name + ".size", String.valueOf(value.length()));
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void json(HttpExchange exchange, String body) throws IOException {
        respond(exchange, 200, "application/json; charset=UTF-8", body);
    }

    static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        respond(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
