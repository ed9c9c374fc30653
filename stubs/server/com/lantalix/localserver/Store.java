/*
 * Holds every record of the local server in maps and lists keyed by ids drawn from one shared
 * counter, so users, journeys, days, places, photos, comments and posts share a single increasing
 * sequence starting at 1001. LocalServer resolves the caller from a token issued by signIn,
 * register or issueToken and passes that user in. Reads go through visible (public, or owned or
 * joined) and changes through editable (owner or participant), with owner-only checks for updating
 * and deleting a journey; a refused call throws Fail carrying the HTTP status to send. Journeys,
 * days and places are deleted by flag, so the sync answers can still report them, while photos,
 * comments and likes are removed outright. Edits of a journey's fields, days, places or photos
 * call touch, which stamps the time syncJourneys filters on and adds one feed post the first time
 * a public journey is touched. Lists are paged ten at a time with the item offset as the cursor,
 * and state changes run inside synchronized methods.
 */
package com.lantalix.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The in-memory state of the local replacement server (see LocalServer): e-mail accounts and their
 * tokens, users and friendships, journeys with days, places and photos, uploaded files, places and
 * saved places, likes, comments and feed posts. Every answer is built from this state, in the JSON
 * shapes of the app's model classes (com.lantalix.model). The public methods are what the HTTP
 * routes call; tests may call them too, to put pre-existing server data in place.
 */
public class Store {

    public static final int PRIVATE = 1000001, PUBLIC = 1000002;
    static final String WEB = "https://www.tripplanner.example";
    static final int PAGE = 10;

    /** A failed request: the HTTP status and the message sent as {"status","message"}. */
    public static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    public static final class User {
        public final String id;
        String name, email, pwd, code, regId, bounds;
        boolean verified;
        byte[] picture;
        int picVersion;
        User(String id) { this.id = id; }
    }

    static final class Journey {
        String id, owner, title = "", startingTime;
        int permission = PRIVATE, views, copies;
        boolean onGoing, deleted;
        long created, updated;
        List<String> participants = new ArrayList<>();
        List<Day> days = new ArrayList<>();
    }

    static final class Day {
        String id, desc = "";
        double order;
        boolean deleted;
        List<JPlace> places = new ArrayList<>();
    }

    static final class JPlace {
        String id, placeId, desc = "", mode = "driving";
        JsonObject route;
        int arrivalHour = -1, arrivalMinute = -1, duration = 60;
        double order;
        boolean deleted;
        List<String> photos = new ArrayList<>();
    }

    static final class Photo {
        String id, journeyId, placeKey, desc;
        boolean highlight;
        byte[] file;
    }

    static final class Comment { String id, target, owner, content; long created; }

    static final class Post { String id, journeyId; long created; }

    String imageBase = "";   // set by LocalServer: "<root>/_img/"
    private long lastId = 1000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Journey> journeys = new LinkedHashMap<>();
    private final Map<String, JsonObject> places = new LinkedHashMap<>();
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final Set<String> requests = new LinkedHashSet<>(), friends = new HashSet<>(), saved = new HashSet<>();
    private final List<String> bugreports = new ArrayList<>();

    private String newId() { return Long.toString(++lastId); }

    private static Fail fail(int status, String message) { return new Fail(status, message); }

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    // ---- e-mail accounts and tokens ----

    /** Seeds an account as if it had registered (and, if verified, clicked its link). Returns the user id. */
    public synchronized String addUser(String name, String email, String password, boolean verified) {
        User u = new User(newId());
        u.name = name;
        u.email = email.trim().toLowerCase(Locale.ROOT);
        u.pwd = password;
        u.verified = verified;
        u.code = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return u.id;
    }

    /** A new access token for the user, as a sign-in issues one. */
    public synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public synchronized User user(String id) { return users.get(id); }

    synchronized User userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private User byEmail(String email) {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) if (e.equals(u.email)) return u;
        return null;
    }

    synchronized String signIn(String email, String pwd) {
        User u = byEmail(email);
        if (u == null) throw fail(401, "No account uses this e-mail.");
        if (!u.pwd.equals(pwd)) throw fail(401, "Wrong password.");
        return issueToken(u.id);
    }

    synchronized String register(String name, String email, String pwd) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "Invalid e-mail.");
        if (pwd == null || pwd.length() < 8) throw fail(400, "The password needs at least 8 characters.");
        if (byEmail(email) != null) throw fail(409, "This e-mail is already registered.");
        String n = name == null || name.trim().isEmpty() ? email.trim().substring(0, email.trim().indexOf('@')) : name.trim();
        return issueToken(addUser(n, email, pwd, false));
    }

    /** The code of the verification link "sent" to this e-mail, or null. */
    public synchronized String verificationCode(String email) {
        User u = byEmail(email);
        return u == null ? null : u.code;
    }

    synchronized boolean verifyCode(String code) {
        for (User u : users.values()) {
            if (u.code.equals(code)) {
                u.verified = true;
                return true;
            }
        }
        return false;
    }

    // ---- users and friendships ----

    private String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    private boolean follows(String a, String b) { return friends.contains(pair(a, b)) || requests.contains(a + ">" + b); }

    private String relation(String viewer, String other) {
        if (friends.contains(pair(viewer, other))) return "friend";
        if (requests.contains(viewer + ">" + other)) return "sent";
        if (requests.contains(other + ">" + viewer)) return "wait";
        return "none";
    }

    JsonObject userJson(User u, User v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        if (u.picture != null) {
            o.addProperty("profile_picture", imageBase + "u" + u.id + "-" + u.picVersion + "=s96");
            o.addProperty("profile_picture_l", imageBase + "u" + u.id + "-" + u.picVersion + "=s512");
        }
        o.addProperty("status", v == null ? "none" : relation(v.id, u.id));
        o.addProperty("num_journeys", journeys.values().stream().filter(j -> !j.deleted && j.owner.equals(u.id)).count());
        o.addProperty("num_followers", users.keySet().stream().filter(a -> follows(a, u.id)).count());
        o.addProperty("num_following", users.keySet().stream().filter(b -> follows(u.id, b)).count());
        o.addProperty("email_verified", u.verified);
        o.addProperty("is_following", v != null && follows(v.id, u.id));
        return o;
    }

    public synchronized JsonObject getUser(User me, String id) {
        User u = users.get(id);
        if (u == null) throw fail(404, "No such user.");
        return userJson(u, me);
    }

    /** kind: friends, following, followers or suggested; a UsersBundle. */
    public synchronized JsonObject userList(User me, String kind, String ofId, String cursor) {
        if (!users.containsKey(ofId)) throw fail(404, "No such user.");
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id.equals(ofId)) continue;
            boolean in;
            switch (kind) {
                case "friends": in = friends.contains(pair(ofId, u.id)); break;
                case "following": in = follows(ofId, u.id); break;
                case "followers": in = follows(u.id, ofId); break;
                default: in = "none".equals(relation(ofId, u.id));
            }
            if (in) list.add(u);
        }
        if ("suggested".equals(kind)) {  // most friends in common first
            list.sort(Comparator.comparingLong(u -> -users.keySet().stream()
                    .filter(c -> friends.contains(pair(ofId, c)) && friends.contains(pair(u.id, c))).count()));
        }
        return paged(new JsonObject(), "results", "cursor",
                list.stream().map(u -> (JsonElement) userJson(u, me)).collect(Collectors.toList()), cursor);
    }

    /** Sends a friend request, or accepts the one the other user sent. */
    public synchronized JsonObject addFriend(User me, String id) {
        User u = users.get(id);
        if (u == null || u.id.equals(me.id)) throw fail(404, "No such user.");
        if (requests.remove(id + ">" + me.id)) friends.add(pair(me.id, id));
        else if (!friends.contains(pair(me.id, id))) requests.add(me.id + ">" + id);
        return userJson(u, me);
    }

    /** Cancels a sent request, rejects a received one, or ends a friendship. */
    public synchronized JsonObject unfriend(User me, String id) {
        User u = users.get(id);
        if (u == null) throw fail(404, "No such user.");
        friends.remove(pair(me.id, id));
        requests.remove(me.id + ">" + id);
        requests.remove(id + ">" + me.id);
        return userJson(u, me);
    }

    public synchronized JsonObject autocomplete(User me, String q) {
        String s = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (User u : users.values()) {
            if (results.size() < PAGE && !s.isEmpty() && !u.id.equals(me.id)
                    && (u.name.toLowerCase(Locale.ROOT).contains(s) || u.email.startsWith(s))) {
                results.add(userJson(u, me));
            }
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("query", q);
        return o;
    }

    public synchronized JsonObject updateMe(User me, JsonObject d) {
        String name = str(d, "name");
        if (name == null || name.trim().isEmpty()) throw fail(400, "Invalid name.");
        me.name = name.trim();
        return userJson(me, me);
    }

    /** The new profile picture, with the crop bounds it was sent with (kept as given). */
    public synchronized JsonObject updatePicture(User me, byte[] file, JsonObject d) {
        if (file == null || file.length == 0) throw fail(400, "No picture.");
        me.picture = file;
        me.picVersion++;
        me.bounds = d.has("bounds") ? d.get("bounds").toString() : null;
        return userJson(me, me);
    }

    public synchronized JsonObject registerGcm(User me, JsonObject d) {
        me.regId = str(d, "regid");
        return status("OK");
    }

    public synchronized JsonObject bugreport(User me, JsonObject d) {
        bugreports.add(str(d, "report"));
        return status("OK");
    }

    // ---- journeys ----

    private boolean member(Journey j, User u) { return u != null && (j.owner.equals(u.id) || j.participants.contains(u.id)); }

    private Journey visible(String id, User me) {
        Journey j = journeys.get(id);
        return j == null || j.deleted || !(j.permission == PUBLIC || member(j, me)) ? null : j;
    }

    private Journey editable(String id, User me) {
        Journey j = journeys.get(id);
        if (j == null || j.deleted) throw fail(404, "No such journey.");
        if (!member(j, me)) throw fail(403, "Only the owner and participants may change this journey.");
        return j;
    }

    private void touch(Journey j) {
        j.updated = System.currentTimeMillis();
        if (j.permission == PUBLIC && posts.stream().noneMatch(p -> p.journeyId.equals(j.id))) {
            Post p = new Post();
            p.id = newId();
            p.journeyId = j.id;
            p.created = j.updated;
            posts.add(p);
        }
    }

    private void applyJourney(Journey j, JsonObject d) {
        if (str(d, "title") != null) j.title = str(d, "title");
        if (d.has("on_going")) j.onGoing = d.get("on_going").getAsBoolean();
        if (d.has("permission")) j.permission = d.get("permission").getAsInt();
        if (str(d, "starting_time") != null) j.startingTime = str(d, "starting_time");
        if (d.has("participants") && d.get("participants").isJsonArray()) {
            j.participants.clear();
            for (JsonElement e : d.getAsJsonArray("participants")) {
                String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
                if (users.containsKey(id) && !id.equals(j.owner) && !j.participants.contains(id)) j.participants.add(id);
            }
        }
        touch(j);
    }

    public synchronized JsonObject createJourney(User me, JsonObject d, boolean addFirstDay) {
        Journey j = new Journey();
        j.id = newId();
        j.owner = me.id;
        j.created = System.currentTimeMillis();
        journeys.put(j.id, j);
        if (addFirstDay) {
            Day day = new Day();
            day.id = newId();
            j.days.add(day);
        }
        applyJourney(j, d);
        return journeyJson(j, me, true, false);
    }

    /** An empty id creates the journey (a push of a journey made on the device). */
    public synchronized JsonObject updateJourney(User me, String id, JsonObject d) {
        if (id.isEmpty()) return createJourney(me, d, false);
        Journey j = editable(id, me);
        if (!j.owner.equals(me.id)) throw fail(403, "Only the owner may change this journey.");
        applyJourney(j, d);
        return journeyJson(j, me, true, false);
    }

    /** A journey the user may see, or JSON null (missing, deleted or private to others). */
    public synchronized JsonElement getJourney(User me, String id, boolean withDays) {
        Journey j = visible(id, me);
        return j == null ? JsonNull.INSTANCE : journeyJson(j, me, withDays, false);
    }

    public synchronized JsonObject deleteJourney(User me, String id) {
        Journey j = editable(id, me);
        if (!j.owner.equals(me.id)) throw fail(403, "Only the owner may delete this journey.");
        j.deleted = true;
        touch(j);
        return status("OK");
    }

    public synchronized JsonObject leaveJourney(User me, String id) {
        Journey j = editable(id, me);
        if (!j.participants.remove(me.id)) throw fail(400, "The owner cannot leave the journey.");
        touch(j);
        return status("OK");
    }

    public synchronized JsonObject viewJourney(User me, String id) {
        Journey j = visible(id, me);
        if (j == null) throw fail(404, "No such journey.");
        j.views++;
        return status("OK");
    }

    /** A private copy for the caller: days and places, without photos. */
    public synchronized JsonObject copyJourney(User me, String id) {
        Journey src = visible(id, me);
        if (src == null) throw fail(404, "No such journey.");
        src.copies++;
        Journey j = new Journey();
        j.id = newId();
        j.owner = me.id;
        j.title = src.title;
        j.startingTime = src.startingTime;
        j.created = System.currentTimeMillis();
        for (Day sd : src.days) {
            if (sd.deleted) continue;
            Day day = new Day();
            day.id = newId();
            day.desc = sd.desc;
            day.order = sd.order;
            for (JPlace sp : sd.places) {
                if (sp.deleted) continue;
                JPlace p = new JPlace();
                p.id = newId();
                p.placeId = sp.placeId;
                p.desc = sp.desc;
                p.mode = sp.mode;
                p.route = sp.route;
                p.arrivalHour = sp.arrivalHour;
                p.arrivalMinute = sp.arrivalMinute;
                p.duration = sp.duration;
                p.order = sp.order;
                day.places.add(p);
            }
            j.days.add(day);
        }
        journeys.put(j.id, j);
        touch(j);
        return journeyJson(j, me, true, false);
    }

    /** A null dayId adds a day. */
    public synchronized JsonObject saveDay(User me, String journeyId, String dayId, JsonObject d) {
        Journey j = editable(journeyId, me);
        Day day;
        if (dayId == null) {
            day = new Day();
            day.id = newId();
            day.order = j.days.stream().mapToDouble(x -> x.order + 1).max().orElse(0);
            j.days.add(day);
        } else {
            day = day(j, dayId);
        }
        if (d.has("order")) day.order = d.get("order").getAsDouble();
        if (str(d, "desc") != null) day.desc = str(d, "desc");
        touch(j);
        return dayJson(day, 0, false);
    }

    public synchronized JsonObject deleteDay(User me, String journeyId, String dayId) {
        Journey j = editable(journeyId, me);
        Day day = day(j, dayId);
        day.deleted = true;
        for (JPlace p : day.places) p.deleted = true;
        touch(j);
        return status("OK");
    }

    private Day day(Journey j, String dayId) {
        for (Day day : j.days) if (day.id.equals(dayId) && !day.deleted) return day;
        throw fail(404, "No such day.");
    }

    /** A null placeId adds a place to the day; an existing place given another day moves there. */
    public synchronized JsonObject savePlace(User me, String journeyId, String dayId, String placeId, JsonObject d) {
        Journey j = editable(journeyId, me);
        Day day = day(j, dayId);
        JPlace p = null;
        if (placeId == null) {
            p = new JPlace();
            p.id = newId();
            day.places.add(p);
        } else {
            for (Day other : j.days) {
                for (JPlace x : other.places) {
                    if (x.id.equals(placeId) && !x.deleted) {
                        p = x;
                        if (other != day) {
                            other.places.remove(x);
                            day.places.add(x);
                        }
                        break;
                    }
                }
                if (p != null) break;
            }
            if (p == null) throw fail(404, "No such place in this journey.");
        }
        if (str(d, "desc") != null) p.desc = str(d, "desc");
        if (str(d, "place_id") != null) p.placeId = str(d, "place_id");
        if (d.has("order")) p.order = d.get("order").getAsDouble();
        if (d.has("photos") && d.get("photos").isJsonArray()) {
            p.photos.clear();
            for (JsonElement e : d.getAsJsonArray("photos")) {
                String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : null;
                if (id != null && photos.containsKey(id)) p.photos.add(id);
            }
        }
        if (d.has("directions") && d.get("directions").isJsonObject()) {
            JsonObject dir = d.getAsJsonObject("directions");
            if (str(dir, "mode") != null) p.mode = str(dir, "mode");
            p.route = null;
            JsonElement route = dir.get("route");
            try {   // sent as the JSON text of the stored route; kept and answered as an object
                if (route != null && route.isJsonPrimitive()) route = JsonParser.parseString(route.getAsString());
            } catch (RuntimeException e) {
                route = null;
            }
            if (route != null && route.isJsonObject()) p.route = route.getAsJsonObject();
        }
        if (d.has("time_frame") && d.get("time_frame").isJsonObject()) {
            JsonObject tf = d.getAsJsonObject("time_frame");
            p.arrivalHour = num(tf, "arrival_hour", p.arrivalHour);
            p.arrivalMinute = num(tf, "arrival_minute", p.arrivalMinute);
            p.duration = num(tf, "duration", p.duration);
        }
        touch(j);
        return placeInJourneyJson(p);
    }

    public synchronized JsonObject deletePlace(User me, String journeyId, String placeId) {
        Journey j = editable(journeyId, me);
        for (Day day : j.days) {
            for (JPlace p : day.places) {
                if (p.id.equals(placeId) && !p.deleted) {
                    p.deleted = true;
                    touch(j);
                    return status("OK");
                }
            }
        }
        throw fail(404, "No such place in this journey.");
    }

    // ---- photos ----

    /** A null photoId adds a photo to the journey. */
    public synchronized JsonObject savePhoto(User me, String journeyId, String photoId, JsonObject d) {
        Journey j = editable(journeyId, me);
        Photo ph;
        if (photoId == null) {
            ph = new Photo();
            ph.id = newId();
            ph.journeyId = j.id;
            photos.put(ph.id, ph);
        } else {
            ph = photos.get(photoId);
            if (ph == null || !ph.journeyId.equals(j.id)) throw fail(404, "No such photo.");
        }
        if (str(d, "place_id") != null) ph.placeKey = str(d, "place_id");
        if (str(d, "desc") != null) ph.desc = str(d, "desc");
        if (d.has("highlight")) ph.highlight = d.get("highlight").getAsBoolean();
        touch(j);
        return photoJson(ph);
    }

    /** Removes the journey's photos named in "ids"; the answer is a bare JSON boolean. */
    public synchronized JsonElement deletePhotos(User me, String journeyId, JsonObject d) {
        Journey j = editable(journeyId, me);
        for (JsonElement e : d.getAsJsonArray("ids")) {
            Photo ph = photos.get(e.getAsString());
            if (ph != null && ph.journeyId.equals(j.id)) photos.remove(ph.id);
        }
        touch(j);
        return new JsonPrimitive(true);
    }

    public synchronized JsonObject uploadPhoto(User me, String photoId, byte[] file) {
        Photo ph = photos.get(photoId);
        if (ph == null) throw fail(404, "No such photo.");
        Journey j = editable(ph.journeyId, me);
        if (file == null || file.length == 0) throw fail(400, "No file.");
        ph.file = file;
        touch(j);
        return photoJson(ph);
    }

    public synchronized JsonObject getPhoto(User me, String photoId) {
        Photo ph = photos.get(photoId);
        if (ph == null || visible(ph.journeyId, me) == null) throw fail(404, "No such photo.");
        return photoJson(ph);
    }

    /** The bytes of an uploaded photo file, or null. */
    public synchronized byte[] photoFile(String photoId) {
        Photo ph = photos.get(photoId);
        return ph == null ? null : ph.file;
    }

    /** Image bytes by the key of an /_img/ url: p<photoId> or u<userId>-<version>. */
    synchronized byte[] image(String key) {
        if (key.startsWith("p")) return photoFile(key.substring(1));
        User u = key.startsWith("u") ? users.get(key.substring(1).split("-")[0]) : null;
        return u == null ? null : u.picture;
    }

    // ---- places ----

    /** Adds a place, or refreshes the stored one with the same Google place id. */
    public synchronized JsonObject addPlace(User me, JsonObject d) {
        String gid = str(d, "gmap_place_id");
        JsonObject p = null;
        for (JsonObject x : places.values()) if (gid != null && !gid.isEmpty() && gid.equals(str(x, "gmap_place_id"))) p = x;
        if (p == null) {
            if (!d.has("loc") || str(d, "name") == null) throw fail(400, "A place needs a name and a location.");
            p = new JsonObject();
            p.addProperty("id", newId());
            places.put(p.get("id").getAsString(), p);
        }
        for (Map.Entry<String, JsonElement> e : d.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("is_saved") && !e.getValue().isJsonNull()) p.add(e.getKey(), e.getValue());
        }
        if (!p.has("extras")) {  // the details the server knows, in the Google place shape
            JsonObject ex = new JsonObject();
            ex.addProperty("place_id", str(p, "gmap_place_id"));
            ex.addProperty("name", str(p, "name"));
            ex.addProperty("formatted_address", str(p, "formatted_address"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", p.get("loc"));
            ex.add("geometry", geometry);
            if (p.has("rating")) ex.add("rating", p.get("rating"));
            if (p.has("types")) ex.add("types", p.get("types"));
            ex.add("photos", new JsonArray());
            ex.add("reviews", new JsonArray());
            p.add("extras", ex);
        }
        return placeJson(p, me);
    }

    /** Seeds a place (Place shape, extras optional). Returns its id. */
    public String seedPlace(JsonObject place) {
        return str(addPlace(null, place), "id");
    }

    JsonObject placeJson(JsonObject p, User me) {
        JsonObject o = p.deepCopy();
        o.addProperty("is_saved", me != null && saved.contains(me.id + "|" + str(p, "id")));
        return o;
    }

    public synchronized JsonArray getPlaces(String ids) {
        JsonArray a = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split("\\|")) if (places.containsKey(id)) a.add(places.get(id).deepCopy());
        return a;
    }

    public synchronized JsonObject getPlace(User me, String id) {
        JsonObject p = places.get(id);
        if (p == null) throw fail(404, "No such place.");
        return placeJson(p, me);
    }

    public synchronized JsonObject savePlace(User me, String id, boolean save) {
        if (!places.containsKey(id)) throw fail(404, "No such place.");
        if (save) saved.add(me.id + "|" + id);
        else saved.remove(me.id + "|" + id);
        return status("OK");
    }

    /** Places whose name, address or types hold every word; or, for "lat,lng", those within 1 km, nearest first. */
    public synchronized JsonObject textSearch(User me, String query, String cursor) {
        double[] at = latLng(query);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : places.values()) {
            if (at != null) {
                if (distance(at, loc(p)) <= 1000) hits.add(p);
            } else {
                String text = (str(p, "name") + " " + str(p, "formatted_address") + " " + p.get("types")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= text.contains(w);
                if (all) hits.add(p);
            }
        }
        if (at != null) hits.sort(Comparator.comparingDouble(p -> distance(at, loc(p))));
        return placesResult(hits, cursor);
    }

    /** Places in the sw/ne bounds (or within radius of location), of the given types ("saved": saved by the caller). */
    public synchronized JsonObject nearby(User me, Map<String, String> q) {
        double[] sw = latLng(q.get("sw")), ne = latLng(q.get("ne")), c = latLng(q.get("location"));
        double radius = q.get("radius") == null ? 0 : Double.parseDouble(q.get("radius"));
        Set<String> types = new HashSet<>();
        if (q.get("types") != null) for (String t : q.get("types").split("\\|")) types.add(t);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : places.values()) {
            double[] l = loc(p);
            boolean in = sw != null && ne != null
                    ? l[0] >= sw[0] && l[0] <= ne[0] && l[1] >= sw[1] && l[1] <= ne[1]
                    : c != null && distance(c, l) <= radius;
            boolean typed = types.isEmpty() || (types.contains("saved") && saved.contains(me.id + "|" + str(p, "id")));
            if (p.has("types")) for (JsonElement t : p.getAsJsonArray("types")) typed |= types.contains(t.getAsString());
            if (in && typed) hits.add(p);
        }
        if (c != null) hits.sort(Comparator.comparingDouble(p -> distance(c, loc(p))));
        JsonObject o = placesResult(hits, q.get("cursor"));
        if (c != null) o.add("location", geo(c[0], c[1]));
        o.addProperty("radius", (int) radius);
        return o;
    }

    private JsonObject placesResult(List<JsonObject> hits, String cursor) {
        List<JsonElement> results = new ArrayList<>();
        for (JsonObject p : hits) {   // the GooglePlace shape: the stored extras, with the place's own fields
            JsonObject g = p.has("extras") ? p.getAsJsonObject("extras").deepCopy() : new JsonObject();
            g.addProperty("place_id", str(p, "gmap_place_id") == null ? "" : str(p, "gmap_place_id"));
            g.addProperty("name", str(p, "name"));
            g.addProperty("formatted_address", str(p, "formatted_address"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", p.get("loc"));
            if (p.has("viewport")) geometry.add("viewport", p.get("viewport"));
            g.add("geometry", geometry);
            if (p.has("rating")) g.add("rating", p.get("rating"));
            if (p.has("types")) g.add("types", p.get("types"));
            results.add(g);
        }
        JsonObject o = status(results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return paged(o, "results", "cursor", results, cursor);
    }

    /** Public journeys that visit the place, as list items. */
    public synchronized JsonObject itinerary(User me, String placeId, String cursor) {
        List<JsonElement> items = new ArrayList<>();
        for (Journey j : journeys.values()) {
            if (j.deleted || j.permission != PUBLIC) continue;
            boolean visits = j.days.stream().anyMatch(d -> !d.deleted
                    && d.places.stream().anyMatch(p -> !p.deleted && placeId.equals(p.placeId)));
            if (!visits) continue;
            JsonObject item = new JsonObject();
            item.addProperty("title", j.title);
            item.addProperty("body", j.days.stream().filter(d -> !d.deleted).count() + " days");
            item.addProperty("url", WEB + "/journey/" + j.id);
            item.addProperty("caption", users.get(j.owner).name);
            Photo ph = photos.values().stream().filter(x -> x.journeyId.equals(j.id) && x.file != null).findFirst().orElse(null);
            if (ph != null) item.addProperty("image_url", imageBase + "p" + ph.id + "=s300");
            items.add(item);
        }
        return paged(status("OK"), "results", "cursor", items, cursor);
    }

    // ---- likes, comments, feed ----

    private void target(User me, String id) {
        if (visible(id, me) == null && posts.stream().noneMatch(p -> p.id.equals(id))) throw fail(404, "Nothing to like or comment on.");
    }

    private void social(JsonObject o, String target, User v) {
        Set<String> l = likes.getOrDefault(target, new HashSet<>());
        List<Comment> cs = comments.stream().filter(c -> c.target.equals(target)).collect(Collectors.toList());
        o.addProperty("num_likes", l.size());
        o.addProperty("is_like", v != null && l.contains(v.id));
        o.addProperty("num_comments", cs.size());
        if (!cs.isEmpty()) o.add("last_comment", commentJson(cs.get(cs.size() - 1), v));
    }

    public synchronized JsonObject like(User me, String target, boolean like) {
        target(me, target);
        Set<String> l = likes.computeIfAbsent(target, k -> new HashSet<>());
        if (like) l.add(me.id);
        else l.remove(me.id);
        JsonObject o = new JsonObject();
        o.addProperty("is_like", like);
        o.addProperty("num_likes", l.size());
        return o;
    }

    private JsonObject commentJson(Comment c, User v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.add("owner", userJson(users.get(c.owner), v));
        o.addProperty("created_time", gmt(c.created));
        o.addProperty("content", c.content);
        return o;
    }

    /** Oldest first; a CommentsBundle. */
    public synchronized JsonObject comments(User me, String target, String cursor) {
        target(me, target);
        List<JsonElement> list = comments.stream().filter(c -> c.target.equals(target))
                .map(c -> (JsonElement) commentJson(c, me)).collect(Collectors.toList());
        return paged(new JsonObject(), "comments", "next_curs", list, cursor);
    }

    public synchronized JsonObject addComment(User me, String target, JsonObject d) {
        target(me, target);
        String content = str(d, "content");
        if (content == null || content.trim().isEmpty()) throw fail(400, "Empty comment.");
        Comment c = new Comment();
        c.id = newId();
        c.target = target;
        c.owner = me.id;
        c.content = content;
        c.created = System.currentTimeMillis();
        comments.add(c);
        return commentResult(target, me);
    }

    /** By the comment's author or the owner of what it comments on. */
    public synchronized JsonObject deleteComment(User me, String commentId) {
        Comment c = comments.stream().filter(x -> x.id.equals(commentId)).findFirst().orElse(null);
        if (c == null) throw fail(404, "No such comment.");
        Journey j = journeys.get(c.target);
        Post p = posts.stream().filter(x -> x.id.equals(c.target)).findFirst().orElse(null);
        String targetOwner = j != null ? j.owner : p != null ? journeys.get(p.journeyId).owner : null;
        if (!c.owner.equals(me.id) && !me.id.equals(targetOwner)) throw fail(403, "Not your comment.");
        comments.remove(c);
        return commentResult(c.target, me);
    }

    private JsonObject commentResult(String target, User me) {
        JsonObject s = new JsonObject();
        social(s, target, me);
        JsonObject o = new JsonObject();
        o.add("num_comments", s.get("num_comments"));
        if (s.has("last_comment")) o.add("last_comment", s.get("last_comment"));
        return o;
    }

    /** Posts of public journeys and of the caller's own, newest first; a PostsBundle. types: journey|ad. */
    public synchronized JsonObject feed(User me, String types, String cursor) {
        List<JsonElement> list = new ArrayList<>();
        boolean journeysWanted = types == null || types.contains("journey");
        for (int i = posts.size() - 1; i >= 0 && journeysWanted; i--) {
            Post p = posts.get(i);
            Journey j = visible(p.journeyId, me);
            if (j == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("type", 2);
            o.add("owner", userJson(users.get(j.owner), me));
            o.addProperty("permission", j.permission);
            o.add("attachment", journeyJson(j, me, false, false));
            JsonArray previews = new JsonArray();
            photos.values().stream().filter(x -> x.journeyId.equals(j.id) && x.file != null)
                    .sorted(Comparator.comparing(x -> !x.highlight))
                    .forEach(x -> previews.add(imageBase + "p" + x.id + "=s1024"));
            if (previews.size() > 0) o.add("previews", previews);
            social(o, j.id, me);
            o.addProperty("created_timestamp", p.created);
            o.addProperty("url", WEB + "/journey/" + j.id);
            list.add(o);
        }
        return paged(status("OK"), "results", "cursor", list, cursor);
    }

    // ---- sync ----

    /** The caller's journeys (owned or joined) changed in (since, to], deleted ones included; a SyncJourneysResult. */
    public synchronized JsonObject syncJourneys(User me, double since, double to, String cursor) {
        List<JsonElement> list = new ArrayList<>();
        for (Journey j : journeys.values()) {
            if (member(j, me) && j.updated > since && j.updated <= to) list.add(journeyJson(j, me, true, true));
        }
        return paged(status("OK"), "results", "cursor", list, cursor);
    }

    /** One journey with everything, deleted parts included; a SyncJourneyResult. */
    public synchronized JsonObject syncJourney(User me, String id) {
        Journey j = journeys.get(id);
        if (j == null || !(member(j, me) || (j.permission == PUBLIC && !j.deleted))) throw fail(404, "No such journey.");
        JsonObject o = new JsonObject();
        o.add("journey", journeyJson(j, me, true, true));
        o.addProperty("last_updated_time", j.updated);
        return o;
    }

    /**
     * Seeds a journey owned by ownerId from the Journey shape: title, permission, starting_time,
     * participants (ids), days [{desc, places [{place_id, desc, directions, time_frame}]}].
     * Returns the journey as its owner gets it, ids included.
     */
    public synchronized JsonObject seedJourney(String ownerId, JsonObject journey) {
        User owner = users.get(ownerId);
        String id = str(createJourney(owner, journey, false), "id");
        JsonArray days = journey.has("days") ? journey.getAsJsonArray("days") : new JsonArray();
        for (int i = 0; i < days.size(); i++) {
            JsonObject d = days.get(i).getAsJsonObject().deepCopy();
            if (!d.has("order")) d.addProperty("order", i);
            String dayId = str(saveDay(owner, id, null, d), "id");
            JsonArray ps = d.has("places") ? d.getAsJsonArray("places") : new JsonArray();
            for (int k = 0; k < ps.size(); k++) {
                JsonObject p = ps.get(k).getAsJsonObject().deepCopy();
                if (!p.has("order")) p.addProperty("order", k);
                savePlace(owner, id, dayId, null, p);
            }
        }
        return journeyJson(journeys.get(id), owner, true, false);
    }

    // ---- JSON views ----

    JsonObject journeyJson(Journey j, User v, boolean withDays, boolean withDeleted) {
        JsonObject o = new JsonObject();
        o.addProperty("id", j.id);
        o.add("owner", userJson(users.get(j.owner), v));
        o.addProperty("title", j.title);
        o.addProperty("created_time", gmt(j.created));
        o.addProperty("created_timestamp", j.created);
        o.addProperty("last_updated_timestamp", j.updated);
        o.addProperty("starting_time", j.startingTime);
        o.addProperty("permission", j.permission);
        o.addProperty("on_going", j.onGoing);
        o.addProperty("deleted", j.deleted);
        JsonArray participants = new JsonArray();
        for (String p : j.participants) participants.add(userJson(users.get(p), v));
        o.add("participants", participants);
        o.addProperty("is_owner", v != null && j.owner.equals(v.id));
        o.addProperty("is_participant", v != null && j.participants.contains(v.id));
        social(o, j.id, v);
        o.addProperty("num_views", j.views);
        o.addProperty("num_copy", j.copies);
        JsonArray days = new JsonArray(), points = new JsonArray(), jphotos = new JsonArray();
        int n = 0;
        for (Day d : sorted(j.days)) {
            if (!d.deleted) n++;
            if (!d.deleted || withDeleted) days.add(dayJson(d, n, withDeleted));
            for (JPlace p : d.places) {
                JsonObject pl = p.placeId == null ? null : places.get(p.placeId);
                if (!d.deleted && !p.deleted && pl != null && pl.has("loc")) points.add(pl.get("loc"));
            }
        }
        o.addProperty("num_days", n);
        o.add("points", points);
        for (Photo ph : photos.values()) if (ph.journeyId.equals(j.id)) jphotos.add(photoJson(ph));
        o.add("photos", jphotos);
        if (withDays) {
            o.add("days", days);
            o.addProperty("more", false);
        }
        return o;
    }

    private List<Day> sorted(List<Day> days) {
        return days.stream().sorted(Comparator.comparingDouble(d -> d.order)).collect(Collectors.toList());
    }

    private JsonObject dayJson(Day d, int dayNum, boolean withDeleted) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("order", d.order);
        o.addProperty("desc", d.desc);
        o.addProperty("day_num", dayNum);
        o.addProperty("deleted", d.deleted);
        JsonArray ps = new JsonArray();
        d.places.stream().sorted(Comparator.comparingDouble(p -> p.order))
                .filter(p -> withDeleted || !p.deleted).forEach(p -> ps.add(placeInJourneyJson(p)));
        o.add("places", ps);
        return o;
    }

    private JsonObject placeInJourneyJson(JPlace p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("place_id", p.placeId);
        JsonObject pl = p.placeId == null ? null : places.get(p.placeId);
        if (pl != null) {
            o.addProperty("place_name", str(pl, "name"));
            o.addProperty("gmap_place_id", str(pl, "gmap_place_id"));
            o.add("loc", pl.get("loc"));
        }
        o.addProperty("desc", p.desc);
        o.addProperty("order", p.order);
        o.addProperty("deleted", p.deleted);
        JsonArray ps = new JsonArray();
        for (String id : p.photos) if (photos.containsKey(id)) ps.add(photoJson(photos.get(id)));
        o.add("photos", ps);
        JsonObject dir = new JsonObject();
        dir.addProperty("mode", p.mode);
        if (p.route != null) dir.add("route", p.route);
        o.add("directions", dir);
        JsonObject tf = new JsonObject();
        tf.addProperty("arrival_hour", p.arrivalHour);
        tf.addProperty("arrival_minute", p.arrivalMinute);
        tf.addProperty("duration", p.duration);
        o.add("time_frame", tf);
        return o;
    }

    private JsonObject photoJson(Photo ph) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ph.id);
        o.addProperty("description", ph.desc);
        o.addProperty("place_key", ph.placeKey);
        o.addProperty("highlight", ph.highlight);
        if (ph.file != null) o.addProperty("remote_url", imageBase + "p" + ph.id + "=s");
        return o;
    }

    // ---- helpers ----

    /** One page of PAGE items from the offset in cursor ("", "null" or none: the first); the last page has cursor "". */
    private static JsonObject paged(JsonObject o, String key, String cursorKey, List<JsonElement> all, String cursor) {
        int from = cursor != null && cursor.matches("\\d+") ? Math.min(Integer.parseInt(cursor), all.size()) : 0;
        int to = Math.min(from + PAGE, all.size());
        JsonArray a = new JsonArray();
        for (JsonElement e : all.subList(from, to)) a.add(e);
        o.add(key, a);
        o.addProperty("more", to < all.size());
        o.addProperty(cursorKey, to < all.size() ? Integer.toString(to) : "");
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static String gmt(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    static JsonObject geo(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static double[] loc(JsonObject p) {
        JsonObject l = p.getAsJsonObject("loc");
        return new double[]{l.get("lat").getAsDouble(), l.get("lng").getAsDouble()};
    }

    /** "lat,lng"; also "1,5,2,5" as a decimal-comma locale writes 1.5,2.5. Null when it is not a point. */
    static double[] latLng(String s) {
        if (s == null) return null;
        String[] p = s.trim().split(",");
        try {
            if (p.length == 2) return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            if (p.length == 4) return new double[]{Double.parseDouble(p[0] + "." + p[1]), Double.parseDouble(p[2] + "." + p[3])};
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
