/*
 * Serves each accepted loopback connection on its own pooled daemon thread, and answers each
 * connection once before closing it. serve reads the request line, the headers and a
 * Content-Length or chunked body, and unpacks form or multipart fields. It then records a Call and
 * answers with a fault queued by failNext for that path, or with what route picks. Paths under
 * /_api and /_sync need a token the Store knows and a non-empty client_id header; the rest of the
 * path is split into segments matched by is, and each match calls a Store method whose Fail
 * becomes an error status with a JSON status and message. start must run before port, url or
 * verificationLink, since they read the bound socket, and Store image URLs are built from it; stop
 * closes the socket, which ends the accept loop.
 */
package com.lantalix.localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Local replacement for the remote services the app calls, none of which can be reached here:
 * <ul>
 * <li>the app's backend, https://lantalix.appspot.com/_api and /_sync (graph/Request), served under
 *     /_api and /_sync from the in-memory state in {@link Store}, plus the photo and profile picture
 *     files it was sent, served back under /_img/;</li>
 * <li>the e-mail sign-in service, https://auth-service.example/_auth (SignInActivity), under /_auth:
 *     POST /_auth/email (sign in), POST /_auth/email/register, GET /_auth/email/verify?code= (the
 *     link a real service would mail);</li>
 * <li>Google Directions and Distance Matrix (util/LocationUtils), https://maps.googleapis.com/maps/api/...,
 *     worked out from the two coordinates;</li>
 * <li>Google static map images, /maps/api/staticmap: a plain placeholder PNG of the asked size.</li>
 * </ul>
 * It listens on 127.0.0.1 on the port it is given (0: any free port, see {@link #port()}). Tests
 * start it in-process with start()/stop(); main(String[]) runs it alone. It is a small HTTP/1.1
 * server of its own because the app sends raw '|' in query strings, which the JDK's HttpServer
 * refuses, and because uploads arrive chunked and form POSTs may come without a body.
 */
public class LocalServer {

    /** One request as it arrived: what tests check the session and the calls made with. */
    public static final class Call {
        public final String method, path, query, clientId, regId, token;

        Call(String method, String path, String query, String clientId, String regId, String token) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.clientId = clientId;
            this.regId = regId;
            this.token = token;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private static final class Req {
        String method, path, query;
        Map<String, String> headers = new HashMap<>(), params = new HashMap<>(), form = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();

        JsonObject data() {
            String json = parts.containsKey("data") ? new String(parts.get("data"), StandardCharsets.UTF_8) : form.get("data");
            try {
                JsonElement e = json == null ? null : JsonParser.parseString(json);
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    private static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final int mRequestedPort;
    private final Store mStore = new Store();
    private final List<Call> mCalls = Collections.synchronizedList(new ArrayList<>());
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Res> mFaults = new java.util.concurrent.ConcurrentHashMap<>();
    private ServerSocket mSocket;
    private ExecutorService mPool;

    public LocalServer(int port) {
        mRequestedPort = port;
    }

    public synchronized void start() throws IOException {
        mSocket = new ServerSocket(mRequestedPort, 50, InetAddress.getByName("127.0.0.1"));
        mStore.imageBase = url() + "/_img/";
        mPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket socket = mSocket;
        mPool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    mPool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            // already closed
        }
        if (mPool != null) mPool.shutdownNow();
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** The root every base URL maps to, e.g. http://127.0.0.1:34567 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return mStore;
    }

    /** Every request so far, oldest first. */
    public List<Call> calls() {
        synchronized (mCalls) {
            return new ArrayList<>(mCalls);
        }
    }

    /**
     * Answers the next request to this path (e.g. /_api/me) with the status and raw body given, as a
     * failing service or a proxy in the way would.
     */
    public void failNext(String path, int status, String body) {
        mFaults.put(path, new Res(status, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The link the sign-in service would mail to this address to verify it. */
    public String verificationLink(String email) {
        return url() + "/_auth/email/verify?code=" + mStore.verificationCode(email);
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Local server listening on " + server.url());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] requestLine = line.split(" ");
            Req r = new Req();
            r.method = requestLine[0];
            String target = requestLine[1];
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            r.query = q < 0 ? null : target.substring(q + 1);
            parseParams(r.query, r.params);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            byte[] body = readBody(in, r.headers);
            String type = r.headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(body, StandardCharsets.UTF_8), r.form);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), r.parts);
            }
            String auth = r.headers.get("authorization");
            String token = auth != null && auth.startsWith("access_token=") ? auth.substring(13) : null;
            mCalls.add(new Call(r.method, r.path, r.query, r.headers.get("client_id"), r.headers.get("reg_id"), token));

            Res res = mFaults.remove(r.path);
            try {
                if (res == null) res = route(r, token);
            } catch (Store.Fail f) {
                res = error(f.status, f.getMessage());
            } catch (RuntimeException e) {
                res = error(400, String.valueOf(e));
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + res.status + " " + (res.status == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + res.type + "\r\nContent-Length: " + res.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(res.body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString("ISO-8859-1");
    }

    /** Content-Length, chunked, or (a POST with no data) nothing. */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String size = readLine(in); size != null; size = readLine(in)) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) { /* trailers */ }
                    break;
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private static void parseParams(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            into.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;   // e.g. a stray '%'
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> into) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int head = at + delimiter.length;
            int headEnd = indexOf(body, blank, head);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) break;
            Matcher m = name.matcher(new String(body, head, headEnd - head, StandardCharsets.ISO_8859_1));
            if (m.find()) into.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
            return i;
        }
        return -1;
    }

    private Res json(JsonElement e) {
        return new Res(200, "application/json; charset=UTF-8", mGson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private Res error(int status, String message) {
        JsonObject o = Store.status(status == 401 ? "UNAUTHORIZED" : status == 404 ? "NOT_FOUND" : "ERROR");
        o.addProperty("message", message);
        return new Res(status, "application/json; charset=UTF-8", mGson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    // ---- routing ----

    private Res route(Req r, String token) {
        String p = r.path;
        if (p.startsWith("/_api/") || p.startsWith("/_sync/")) {
            Store.User me = mStore.userByToken(token);
            if (me == null) return error(401, "Sign in first.");
            if (r.headers.getOrDefault("client_id", "").isEmpty()) return error(400, "No client_id.");
            String[] s = p.substring(p.indexOf('/', 1) + 1).split("/", -1);
            return p.startsWith("/_api/") ? api(r, me, s) : sync(r, me, s);
        }
        if (p.startsWith("/_auth/")) return auth(r, p.substring(6));
        if (p.startsWith("/maps/api/")) return maps(r, p.substring(10));
        if (p.startsWith("/_img/") && r.method.equals("GET")) {
            byte[] image = mStore.image(p.substring(6).replaceFirst("=s\\d*$", ""));
            if (image == null) return error(404, "No such image.");
            boolean png = image.length > 1 && image[0] == (byte) 0x89 && image[1] == 'P';
            return new Res(200, png ? "image/png" : "image/jpeg", image);
        }
        return error(404, "No such endpoint.");
    }

    /** Whether the path segments fit the pattern, where * is any one segment (possibly empty). */
    private static boolean is(String[] s, String pattern) {
        String[] p = pattern.split("/");
        if (p.length != s.length) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(s[i])) return false;
        return true;
    }

    private Res api(Req r, Store.User me, String[] s) {
        Store st = mStore;
        String m = r.method;
        boolean get = m.equals("GET"), post = m.equals("POST"), delete = m.equals("DELETE");
        String cursor = r.params.get("cursor");
        String a = s[0], b = s.length > 1 ? s[1] : null;

        if (is(s, "me")) {
            if (get) return json(st.userJson(me, me));
            if (post) return json(r.parts.containsKey("files") ? st.updatePicture(me, r.parts.get("files"), r.data()) : st.updateMe(me, r.data()));
        }
        if (get && (is(s, "me/friends") || is(s, "me/following") || is(s, "me/followers"))) return json(st.userList(me, b, me.id, cursor));
        if (get && is(s, "me/suggested/users")) return json(st.userList(me, "suggested", me.id, cursor));
        if (get && is(s, "user/*")) return json(st.getUser(me, b));
        if (get && (is(s, "user/*/friends") || is(s, "user/*/following") || is(s, "user/*/followers"))) return json(st.userList(me, s[2], b, cursor));
        if (post && is(s, "user/*/friends")) return json(st.addFriend(me, b));
        if (delete && is(s, "user/*/friends")) return json(st.unfriend(me, b));
        if (get && is(s, "users/autocomplete")) return json(st.autocomplete(me, r.params.get("q")));
        if (get && is(s, "feed")) return json(st.feed(me, r.params.get("types"), cursor));
        if (is(s, "likes/*") && (post || delete)) return json(st.like(me, b, post));
        if (get && is(s, "comments/*")) return json(st.comments(me, b, cursor));
        if (post && is(s, "comments/*")) return json(st.addComment(me, b, r.data()));
        if (delete && is(s, "comment/*")) return json(st.deleteComment(me, b));

        if (post && is(s, "journey")) return json(st.createJourney(me, r.data(), "true".equals(r.params.get("add_first_day"))));
        if (is(s, "journey/*")) {
            if (get) return json(st.getJourney(me, b, "true".equals(r.params.get("days")) || cursor != null));
            if (post) return json(st.updateJourney(me, b, r.data()));
            if (delete) return json(st.deleteJourney(me, b));
        }
        if (post && is(s, "journey/*/copy")) return json(st.copyJourney(me, b));
        if (post && is(s, "journey/*/view")) return json(st.viewJourney(me, b));
        if (post && is(s, "journey/*/leave")) return json(st.leaveJourney(me, b));
        if (post && is(s, "journey/*/day")) return json(st.saveDay(me, b, null, r.data()));
        if (post && is(s, "journey/*/day/*")) return json(st.saveDay(me, b, s[3], r.data()));
        if (delete && is(s, "journey/*/day/*")) return json(st.deleteDay(me, b, s[3]));
        if (post && is(s, "journey/*/day/*/place")) return json(st.savePlace(me, b, s[3], null, r.data()));
        if (post && is(s, "journey/*/day/*/place/*")) return json(st.savePlace(me, b, s[3], s[5], r.data()));
        if (delete && is(s, "journey/*/place/*")) return json(st.deletePlace(me, b, s[3]));
        if (post && is(s, "journey/*/photos")) return json(st.savePhoto(me, b, null, r.data()));
        if (post && is(s, "journey/*/photos/delete")) return json(st.deletePhotos(me, b, r.data()));
        if (post && is(s, "journey/*/photos/*")) return json(st.savePhoto(me, b, s[3], r.data()));
        if (get && is(s, "photo/*")) return json(st.getPhoto(me, b));
        if (post && is(s, "upload/photo/*")) return json(st.uploadPhoto(me, s[2], r.parts.get("files")));

        if (get && is(s, "places")) return json(st.getPlaces(r.params.get("ids")));
        if (post && is(s, "places")) return json(st.addPlace(me, r.data()));
        if (get && is(s, "places/textsearch")) return json(st.textSearch(me, r.params.getOrDefault("query", ""), cursor));
        if (get && is(s, "places/nearby")) return json(st.nearby(me, r.params));
        if (get && is(s, "place/*")) return json(st.getPlace(me, b));
        if (is(s, "place/*/save") && (post || delete)) return json(st.savePlace(me, b, post));
        if (get && is(s, "place/*/itinerary")) return json(st.itinerary(me, b, cursor));
        if (post && is(s, "gcm/register")) return json(st.registerGcm(me, r.data()));
        if (post && is(s, "bugreport")) return json(st.bugreport(me, r.data()));
        return error(404, "No such endpoint: " + m + " " + a);
    }

    private Res sync(Req r, Store.User me, String[] s) {
        if (r.method.equals("GET") && is(s, "journeys2")) {
            return json(mStore.syncJourneys(me, number(r.params.get("since"), 0),
                    number(r.params.get("to"), Double.MAX_VALUE), r.params.get("cursor")));
        }
        if (r.method.equals("GET") && is(s, "journey2/*")) return json(mStore.syncJourney(me, s[1]));
        return error(404, "No such endpoint.");
    }

    private static double number(String s, double def) {
        return s == null || s.isEmpty() ? def : Double.parseDouble(s.replace(',', '.'));
    }

    private Res auth(Req r, String path) {
        if (r.method.equals("POST") && path.equals("/email")) {
            return json(token(mStore.signIn(r.form.get("email"), r.form.get("pwd"))));
        }
        if (r.method.equals("POST") && path.equals("/email/register")) {
            return json(token(mStore.register(r.form.get("name"), r.form.get("email"), r.form.get("pwd"))));
        }
        if (r.method.equals("GET") && path.equals("/email/verify")) {
            if (!mStore.verifyCode(r.params.getOrDefault("code", ""))) return error(404, "Unknown link.");
            return new Res(200, "text/html; charset=UTF-8", "<p>Your e-mail address is verified.</p>".getBytes(StandardCharsets.UTF_8));
        }
        return error(404, "No such endpoint.");
    }

    private static JsonObject token(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    // ---- Google maps web APIs ----

    /** Metres per second by travel mode. */
    private static final Map<String, Double> SPEED = Map.of(
            "driving", 50 / 3.6, "walking", 5 / 3.6, "bicycling", 15 / 3.6, "transit", 30 / 3.6);

    private Res maps(Req r, String path) {
        // Google's Static Maps service draws a map for the center, zoom and markers asked for.
        // Here any request gets a flat light grey PNG, only size is read, each side is capped at
        // 1280, and no API key is checked, where the real service refuses requests without a valid
        // key.
        if (path.equals("staticmap")) {
            String[] size = r.params.getOrDefault("size", "640x400").split("x");
            return new Res(200, "image/png", png(clamp(size[0]), clamp(size.length > 1 ? size[1] : size[0])));
        }
        boolean directions = path.equals("directions/json");
        if (!directions && !path.equals("distancematrix/json")) return error(404, "No such endpoint.");
        // Only a single "lat,lng" point is read for each end, and no API key is checked. The real
        // Directions and Distance Matrix services also accept addresses and place ids, and several
        // origins or destinations; such input here gives INVALID_REQUEST.
        double[] from = Store.latLng(r.params.get(directions ? "origin" : "origins"));
        double[] to = Store.latLng(r.params.get(directions ? "destination" : "destinations"));
        Double speed = SPEED.get(r.params.getOrDefault("mode", "driving"));
        JsonObject o = new JsonObject();
        if (from == null || to == null || speed == null) {
            o.addProperty("status", "INVALID_REQUEST");
            return json(o);
        }
        // Unlike the real services, which follow roads and traffic, the distance is the
        // great-circle line between the two points, and the duration is that distance at a fixed
        // speed per mode. For example, 10 km driving at 50 km/h gives 720 s, and the text is "12
        // mins".
        int metres = (int) Math.round(Store.distance(from, to));
        int seconds = (int) Math.round(metres / speed);
        JsonObject element = new JsonObject();
        element.add("distance", valueText(metres, metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0)));
        int minutes = Math.max(1, Math.round(seconds / 60f));
        String text = (minutes >= 60 ? minutes / 60 + (minutes >= 120 ? " hours " : " hour ") : "")
                + (minutes % 60 == 1 ? "1 min" : minutes % 60 + " mins");
        element.add("duration", valueText(seconds, text));
        element.addProperty("status", "OK");
        o.addProperty("status", "OK");
        // The single route has one leg and no steps, and its overview_polyline encodes only the
        // two end points. The real Directions answer breaks each leg into turn-by-turn steps and
        // gives a polyline that follows the roads.
        if (directions) {
            element.add("start_location", Store.geo(from[0], from[1]));
            element.add("end_location", Store.geo(to[0], to[1]));
            JsonObject route = new JsonObject();
            JsonArray legs = new JsonArray();
            legs.add(element);
            route.add("legs", legs);
            JsonObject bounds = new JsonObject();
            bounds.add("northeast", Store.geo(Math.max(from[0], to[0]), Math.max(from[1], to[1])));
            bounds.add("southwest", Store.geo(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
            route.add("bounds", bounds);
            route.addProperty("copyrights", "Local replacement server");
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", polyline(from, to));
            route.add("overview_polyline", polyline);
            JsonArray routes = new JsonArray();
            routes.add(route);
            o.add("routes", routes);
        } else {
            JsonObject row = new JsonObject();
            JsonArray elements = new JsonArray(), rows = new JsonArray();
            elements.add(element);
            row.add("elements", elements);
            rows.add(row);
            // The real Distance Matrix fills these lists with the resolved addresses and gives one
            // row per origin and one element per destination. Here both lists stay empty, and
            // there is always exactly one row with one element.
            o.add("origin_addresses", new JsonArray());
            o.add("destination_addresses", new JsonArray());
            o.add("rows", rows);
        }
        return json(o);
    }

    private static JsonObject valueText(int value, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /** Google's encoded polyline of the straight line between the two points. */
    private static String polyline(double[] from, double[] to) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] pt : new double[][]{from, to}) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static int clamp(String s) {
        try {
            return Math.max(1, Math.min(1280, Integer.parseInt(s.trim())));
        } catch (NumberFormatException e) {
            return 256;
        }
    }

    /** A plain light grey PNG, w by h. */
    static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w];
                Arrays.fill(row, (byte) 0xE0);
                row[0] = 0;   // filter: none
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});   // 8-bit RGB
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
