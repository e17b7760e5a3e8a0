/*
 * BackendServer: a stand-in for the app's own API server, for runs and tests on loopback (127.0.0.1 only).
 * It answers what controller/ApiController sends (BASE_URL + "Group/method": GET query params, form POSTs
 * with the form Content-Type, multipart uploads) with JSON computed from its own in-memory store, which only
 * the app's calls fill: users (social logins and sign-up), places, reviews, photos (the uploaded bytes are
 * served back under /uploads/), comments, votes, hearts, follows, questions, answers, settings and push
 * tokens. Notifications, the friends' feed, hot lists, profiles and search are derived from that store.
 * What no call creates (cities, place classes, data points, features, question tags) is read from
 * backend-reference.json on the class path. Secure methods are checked the way ApiController.signParams
 * signs them, with the api id and secret from the system properties jeeran.api.id / jeeran.api.secret.
 * Start: BackendServer.start(0).baseUrl(), or alone: java com.talmenex.server.BackendServer [port].
 */
package com.talmenex.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {
    static final String PREFIX = "/api-5.0/call/";
    /** The methods that ApiController signs, with the parameters that go into the key, in order. */
    static final Map<String, String[]> SECURE = new HashMap<>();

    static {
        String t = "Search/find:q,page;Place/getPhotos:place_id;Place/reviews:id,page;PlaceReview/addReview:place_id;"
                + "Place/getReview:review_id;PlacePhoto/get:photo_id;Place/getPlaceDataPoints:id,lang;Place/heart:place_id;"
                + "Place/unheart:place_id;PlaceReview/vote:review_id;PlaceReview/assignReviewDataPoints:review_id;"
                + "PlacePhoto/vote:photo_id;PlaceReview/addComment:review_id;PlacePhoto/addComment:photo_id;"
                + "PlacePhoto/bindUploadedPhoto:photo_id;PlaceTagItem/getDataPoints:category_id;User/signupUpdate:password;"
                + "User/getProfile:id;User/getNotificationSettings:id;User/updateProfile:id;User/updateNotificationSettings:id;"
                + "Place/addPlace:;User/getNotifications:user_id;User/getNotificationsCount:user_id;User/getFriendsFeed:user_id;"
                + "Place/getPlace:place_id;Banner/getBanner:city_id;City/getHotTrending:city_id;"
                + "Discussion/getCityQuestions:city_id,page;Discussion/getTagQuestions:question_tag_id,page;"
                + "Discussion/getQuestion:question_id;Discussion/addQuestion:user_id;Discussion/addAnswer:question_id;"
                + "User/getReviews:target_user_id,page;User/getPlaces:target_user_id,page;"
                + "User/getHeartedPlaces:target_user_id,page;User/getPhotos:target_user_id;User/googlePlusLogin:google_plus_id;"
                + "User/updateGooglePlusFriends:google_plus_id;Place/getPerUserPromotedPlaces:;"
                + "Place/requestReview:place_id,target_user_id;PlaceUserEdit/addSuggestedMap:place_id;"
                + "User/addSocialConnection:user_id;User/getFollowers:target_user_id;User/getFriends:user_id;"
                + "User/follow:user_id,target_user_id;User/unfollow:user_id,target_user_id;User/registerFirebase:user_id;"
                + "User/saveFriendPendingInvitationRequests:user_id";
        for (String m : t.split(";")) {
            String[] kv = m.split(":", -1);
            SECURE.put(kv[0], kv[1].isEmpty() ? new String[0] : kv[1].split(","));
        }
    }

    static final int VOTE = 0, FOLLOW = 1, FRIENDS = 2;

    static class User {
        int id, city;
        long created;
        boolean complete;
        String first = "", last = "", email = "", password = "", gender = "", avatar = "", about = "";
        String fb = "", fbToken = "", tw = "", twName = "", twToken = "", twSecret = "", gp = "";
        int[] settings = {1, 1, 1, 1}; // vote, follow, friends, city
        Set<String> push = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
        Map<String, String> gpFriends = new HashMap<>();
    }

    static class Place {
        int id, cls, city, user;
        long created;
        String name, shortName, services, website, phone;
        Double lat, lon;
        Map<Integer, Long> hearts = new LinkedHashMap<>();
        List<double[]> suggested = new ArrayList<>();
    }

    static class Comment {
        int user;
        String text;
        long time;

        Comment(int user, String text, long time) {
            this.user = user;
            this.text = text;
            this.time = time;
        }
    }

    static class Review {
        int id, place, user, rate, price;
        long created;
        String text;
        Set<Integer> votes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
    }

    static class Photo {
        int id, place, user;
        long created;
        String description = "", file;
        Set<Integer> votes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Question {
        int id, user, city, tag;
        long created;
        String subject, text;
        List<Comment> answers = new ArrayList<>();
    }

    /** One entry of the friends' feed: what a user did. */
    static class Action {
        String type;
        int actor, place, object, owner;
        long time;
    }

    static class Note {
        int id, to, subject, objectUser, place, object;
        String cls, action, own;
        long time;
        boolean read;
    }

    final String apiId = System.getProperty("jeeran.api.id", "YOUR_API_ID");
    final String secret = System.getProperty("jeeran.api.secret", "YOUR_SECRET_KEY");
    final JsonObject ref;
    final SecureRandom random = new SecureRandom();
    HttpServer http;
    ExecutorService pool;
    String host;

    // the store
    int seq = 0;
    final Map<String, String> sessions = new HashMap<>(); // sid -> salt
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Place> places = new LinkedHashMap<>();
    final Map<Integer, Review> reviews = new LinkedHashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final Map<Integer, Question> questions = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> follows = new HashMap<>(); // user -> the users they follow
    final Map<String, byte[]> files = new HashMap<>();
    final List<Action> actions = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<JsonObject> logs = new ArrayList<>(), events = new ArrayList<>();

    // the request being answered (calls are answered one at a time)
    Map<String, String> p;
    Map<String, byte[]> uploads;
    int uid;
    User me;
    double[] loc;

    BackendServer() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-reference.json");
        try {
            if (in == null)
                in = new FileInputStream("stubs/server/data/backend-reference.json");
            ref = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BackendServer start(int port) {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        BackendServer s = new BackendServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.host = "http://127.0.0.1:" + s.http.getAddress().getPort();
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return host + PREFIX;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + s.baseUrl());
    }

    // ------------------------------------------------------------------ HTTP

    void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (path.startsWith("/uploads/")) {
                synchronized (this) {
                    out = files.get(path.substring(path.lastIndexOf('/') + 1));
                }
                if (out == null)
                    throw new FileNotFoundException("no such file");
                type = out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "image/jpeg";
            } else if (path.startsWith("/img/class/")) {
                out = classImage(num(path.replaceAll("\\D", ""), 0), Math.min(512, Math.max(16, num(q.get("s"), 96))));
                type = "image/png";
            } else if (path.startsWith(PREFIX)) {
                byte[] body = read(x.getRequestBody());
                String ct = x.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> all = new HashMap<>(q);
                Map<String, byte[]> up = new HashMap<>();
                if (ct != null && ct.startsWith("multipart/form-data"))
                    multipart(body, ct, all, up);
                else if (body.length > 0 && ct != null && ct.startsWith("application/x-www-form-urlencoded"))
                    all.putAll(form(new String(body, StandardCharsets.UTF_8)));
                JsonElement r = answer(path.substring(PREFIX.length()), q, all, up);
                if (r == null) {
                    code = 404;
                    r = fail("unknown method");
                }
                out = r.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new FileNotFoundException("not found");
            }
        } catch (SecurityException e) {
            code = 403;
            out = fail(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            code = 404;
            out = fail(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = fail(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        OutputStream os = x.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                if (kv.isEmpty())
                    continue;
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    static final Pattern PART_NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");

    static void multipart(byte[] body, String ct, Map<String, String> fields, Map<String, byte[]> up) {
        byte[] b = ("--" + ct.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int start = pos + b.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, b, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next)
                break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher m = PART_NAME.matcher(headers);
            if (m.find()) {
                if (headers.contains("filename="))
                    up.put(m.group(1), content);
                else
                    fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    byte[] classImage(int id, int size) throws IOException {
        JsonObject k = byId("classes", id);
        if (k == null)
            throw new FileNotFoundException("no such class");
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(str(k, "color")));
        g.fillRect(0, 0, size, size);
        try { // without fonts on the machine the tile stays plain
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 7)));
            String name = str(k, "name_en");
            g.drawString(name, Math.max(0, (size - g.getFontMetrics().stringWidth(name)) / 2), size / 2);
        } catch (Throwable ignored) {
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ the API

    synchronized JsonElement answer(String method, Map<String, String> q, Map<String, String> all, Map<String, byte[]> up) throws Exception {
        String[] signed = SECURE.get(method);
        if (signed != null) {
            String sid = q.get("sid"), salt = q.get("salt"), token = q.get("token");
            if (sid == null || salt == null || !salt.equals(sessions.get(sid)) || !apiId.equals(q.get("api_id"))
                    || token == null || !(token.equals(sign(sid, salt, signed, q, StandardCharsets.UTF_8))
                    || token.equals(sign(sid, salt, signed, q, java.nio.charset.Charset.defaultCharset()))))
                throw new SecurityException("bad token");
        }
        p = all;
        uploads = up;
        uid = num(q.get("user_id"), 0);
        me = users.get(uid);
        if (me == null)
            uid = 0;
        double la = dbl(all.get("lat"), Double.NaN), lo = dbl(all.get("long"), Double.NaN);
        loc = Double.isNaN(la) || Double.isNaN(lo) ? null : new double[]{la, lo};
        return call(method);
    }

    /** ApiController builds the key with String.getBytes(), so the app's default charset counts as well as UTF-8. */
    String sign(String sid, String salt, String[] params, Map<String, String> q, java.nio.charset.Charset cs) throws Exception {
        StringBuilder key = new StringBuilder(secret).append(sid);
        for (String k : params)
            key.append(q.containsKey(k) ? q.get(k) : "");
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.toString().getBytes(cs), "HmacMD5"));
        return hex(mac.doFinal(salt.getBytes(StandardCharsets.UTF_8)));
    }

    JsonElement call(String m) throws Exception {
        switch (m) {
            case "handshake": {
                String sid = hex(rnd(16)), salt = hex(rnd(16));
                sessions.put(sid, salt);
                return o("salt", salt, "sid", sid, "mixpanel_token", "");
            }
            case "log":
                logs.add(o("subject", s("subject"), "body", s("body"), "time", now()));
                return ok();
            case "MobileUserAction/addEvent": {
                events.add(o("user_id", uid, "place_id", num(s("place_id"), 0), "action_name", s("action_name"), "data", s("data"), "time", now()));
                Place pl = places.get(num(s("place_id"), 0));
                if (pl != null && s("action_name").matches("Place(Call|PhoneViewed|WebsiteVisited)"))
                    note(pl.user, "place", s("action_name").toLowerCase(), "mine", uid, 0, pl.id, pl.id, -1);
                return ok();
            }
            case "Banner/getBanner": { // the reference data's banner of the city; a city without one answers active 0
                for (JsonElement b : ref.getAsJsonArray("banners"))
                    if (b.getAsJsonObject().get("city_id").getAsInt() == num(s("city_id"), 0)) {
                        JsonObject r = b.getAsJsonObject().deepCopy();
                        r.addProperty("img_url", host + r.get("img_url").getAsString());
                        return o("results", r);
                    }
                return o("results", o("active", 0));
            }
            case "City/getHotTrending":
                return hot();
            case "Search/find":
                return search(false);
            case "Place/getPerUserPromotedPlaces":
                return search(true);
            case "PlaceTagItem/get_all": {
                JsonArray a = new JsonArray();
                for (JsonElement k : ref.getAsJsonArray("classes")) {
                    JsonObject c = k.getAsJsonObject().deepCopy();
                    String img = host + "/img/class/" + c.get("id").getAsInt() + ".png?s=" + num(s("img_resolution"), 96);
                    c.addProperty("img_en", img);
                    c.addProperty("img_ar", img);
                    a.add(c);
                }
                return a;
            }
            case "PlaceTagItem/getDataPoints": {
                Place pl = places.get(num(s("place_id"), 0));
                int cls = num(s("category_id"), 0);
                if (byId("classes", cls) == null && pl != null)
                    cls = pl.cls;
                Review mine = pl == null ? null : reviewOf(uid, pl.id);
                JsonArray a = new JsonArray();
                for (JsonElement e : ref.getAsJsonArray("data_points"))
                    if (e.getAsJsonObject().get("class_id").getAsInt() == cls) {
                        JsonObject d = e.getAsJsonObject();
                        int id = d.get("id").getAsInt();
                        a.add(o("id", id, "name_en", str(d, "name_en"), "name_ar", str(d, "name_ar"), "name", str(d, "name_en"),
                                "checked", mine != null && mine.points.contains(id)));
                    }
                return a;
            }
            default:
                if (m.startsWith("User/"))
                    return user(m.substring(5));
                if (m.startsWith("Discussion/"))
                    return discussion(m.substring(11));
                return place(m);
        }
    }

    JsonElement user(String m) throws Exception {
        switch (m) {
            case "loginFacebook": {
                String fb = s("fb_id");
                if (fb.isEmpty() || s("FBtoken").isEmpty())
                    return o("registerType", "failed", "message", "fb_id and FBtoken are needed");
                User u = userBy(x -> fb.equals(x.fb));
                if (u == null) {
                    u = newUser();
                    u.fb = fb;
                    if (validEmail(s("email")) && emailFree(s("email"), u))
                        u.email = s("email");
                }
                u.fbToken = s("FBtoken");
                return o("registerType", u.complete ? "login" : "signup", "user_id", u.id, "photo_uri", u.avatar);
            }
            case "googlePlusLogin": {
                String gp = s("google_plus_id");
                if (gp.isEmpty())
                    return fail("google_plus_id is needed");
                User u = userBy(x -> gp.equals(x.gp));
                if (u == null) {
                    u = newUser();
                    u.gp = gp;
                    u.first = s("name");
                    u.gender = s("gender");
                    u.avatar = localUrl(s("avatar"));
                    if (validEmail(s("email")) && emailFree(s("email"), u))
                        u.email = s("email");
                }
                return o("status", u.complete ? "login" : "signup", "user_id", u.id, "twitter_id", u.tw, "facebook_id", u.fb);
            }
            case "connectWithTwitter": {
                String tw = s("twitter_id");
                if (tw.isEmpty() || s("oauth_token").isEmpty())
                    return o("errno", "1", "errmsg", "twitter_id and oauth_token are needed");
                User u = userBy(x -> tw.equals(x.tw));
                if (u == null) {
                    u = newUser();
                    u.tw = tw;
                }
                u.twName = s("screen_name");
                u.twToken = s("oauth_token");
                u.twSecret = s("oauth_token_secret");
                if (u.complete)
                    return o("errno", "0", "user_id", String.valueOf(u.id), "photo_uri", u.avatar, "google_plus_id", u.gp, "facebook_id", u.fb);
                return o("errno", "0", "user", "new_user", "user_name", u.twName);
            }
            case "completeTwitterSignup": {
                User u = userBy(x -> !x.twToken.isEmpty() && x.twToken.equals(s("oauth_token")) && x.twSecret.equals(s("oauth_token_secret")));
                if (u == null)
                    return o("errno", "1", "errmsg", "Unknown Twitter session");
                String err = signup(u, s("first_name"), s("last_name"), s("email"), s("password"), null);
                if (err != null)
                    return o("errno", "2", "errmsg", err);
                return o("errno", "0", "user_id", String.valueOf(u.id), "photo_uri", u.avatar);
            }
            case "signupUpdate": {
                User u = me != null ? me : s("fb_id").isEmpty() ? null : userBy(x -> s("fb_id").equals(x.fb));
                if (u == null)
                    return fail("Unknown user");
                String err = signup(u, s("firstname"), s("lastname"), s("email"), s("password"), s("gender"));
                return err == null ? ok() : fail(err);
            }
            case "addSocialConnection": {
                if (me == null)
                    return o("errno", 403, "status", "failed");
                boolean fb = "facebook".equals(s("type"));
                String id = s(fb ? "facebook_id" : "twitter_id");
                if (id.isEmpty())
                    return o("errno", 400, "status", "failed");
                if (userBy(x -> x != me && id.equals(fb ? x.fb : x.tw)) != null)
                    return o("errno", 401, "status", "failed", "message", "linked to another account");
                boolean had = id.equals(fb ? me.fb : me.tw);
                if (fb) {
                    me.fb = id;
                    me.fbToken = s("FBtoken");
                } else {
                    me.tw = id;
                    me.twName = s("screen_name");
                    me.twToken = s("oauth_token");
                    me.twSecret = s("oauth_token_secret");
                }
                return o("errno", had ? 402 : 0, "status", "success");
            }
            case "registerFirebase":
                if (me == null || s("fir_id").isEmpty())
                    return fail("login and fir_id are needed");
                me.push.add(s("fir_id"));
                return ok();
            case "updateGooglePlusFriends": {
                User u = userBy(x -> s("google_plus_id").equals(x.gp));
                if (u == null || (me != null && u != me))
                    return fail("unknown google_plus_id");
                for (Map.Entry<String, String> e : p.entrySet())
                    if (e.getKey().matches("friends\\[.+]"))
                        u.gpFriends.put(e.getKey().substring(8, e.getKey().length() - 1), e.getValue());
                return ok();
            }
            case "saveFriendPendingInvitationRequests":
                if (me == null)
                    return fail("login needed");
                for (String id : s("friends_facebook_ids").split(","))
                    if (!id.trim().isEmpty())
                        me.invited.add(id.trim());
                return ok();
            case "getNotificationSettings":
                if (me == null)
                    return o("errno", 1, "results", null);
                return o("errno", 0, "results", o("vote", me.settings[0], "follow", me.settings[1], "friends", me.settings[2], "city", me.settings[3]));
            case "updateNotificationSettings": {
                if (me == null)
                    return o("errno", 1, "results", false);
                String[] keys = {"vote", "follow", "friends", "city"};
                for (int i = 0; i < 4; i++)
                    if (p.containsKey(keys[i]))
                        me.settings[i] = num(s(keys[i]), 1) != 0 ? 1 : 0;
                return o("errno", 0, "results", true);
            }
            case "updateProfile": {
                if (me == null)
                    return fail("login needed");
                if (p.containsKey("about"))
                    me.about = s("about").replace("\\\"", "\"").replace("\\'", "'");
                if (byId("cities", num(s("city_id"), 0)) != null)
                    me.city = num(s("city_id"), 0);
                byte[] f = uploads.get("userfile");
                if (f != null && f.length > 0)
                    me.avatar = store("a" + me.id + "-" + (++seq), f, "200x200");
                return o("status", "success", "errno", 0, "avatar", me.avatar);
            }
            case "getProfile":
                return profile(users.get(num(s("id"), 0)));
            case "follow":
            case "unfollow": {
                User t = users.get(num(s("target_user_id"), 0));
                if (me == null || t == null || t == me)
                    return fail("login and another user are needed");
                if ("unfollow".equals(m))
                    following(uid).remove(t.id);
                else if (following(uid).add(t.id))
                    note(t.id, "user", "follow", "mine", uid, 0, 0, uid, FOLLOW);
                return ok();
            }
            case "getFriends": {
                JsonArray friends = new JsonArray(), fb = new JsonArray();
                for (int id : following(uid)) {
                    User f = users.get(id);
                    friends.add(o("user_id", f.id, "id", f.id, "uri", f.avatar, "first_name", f.first, "last_name", f.last, "name", name(f)));
                }
                if (me != null)
                    for (String id : me.invited)
                        if (userBy(x -> id.equals(x.fb)) == null)
                            fb.add(o("facebook_id", id, "first_name", "", "last_name", "", "invite_status", "1"));
                return o("status", "success", "results", o("jeeran_friends", friends, "facebook_friends", fb));
            }
            case "getFollowers": {
                int t = num(s("target_user_id"), 0);
                List<User> l = users.values().stream().filter(u -> following(u.id).contains(t)).collect(Collectors.toList());
                p.put("page", String.valueOf(num(s("page"), 0) + 1)); // FollowersActivity counts pages from 0
                return o("status", "success", "results", map(page(l, 20), this::userJson));
            }
            case "getFriendsFeed": {
                long last = num(s("last_item_time"), 0);
                List<Action> l = new ArrayList<>();
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Action a = actions.get(i);
                    if (following(uid).contains(a.actor) && (last <= 0 || a.time < last)) {
                        // the next page starts below the second of the last item, so a page does not end inside a second
                        if (l.size() >= 20 && a.time != l.get(l.size() - 1).time)
                            break;
                        l.add(a);
                    }
                }
                return o("errno", me == null ? 1 : 0, "results", map(l, this::feedJson));
            }
            case "getNotifications": {
                List<Note> mine = notes.stream().filter(n -> uid > 0 && n.to == uid).collect(Collectors.toList());
                Collections.reverse(mine);
                List<Note> l = page(mine, 20);
                JsonArray a = map(l, this::noteJson);
                for (Note n : l)
                    n.read = true;
                return o("errno", 0, "unread_after", unread(), "results", a);
            }
            case "getNotificationsCount":
                return o("errno", 0, "unread", unread());
            case "getReviews": {
                int t = num(s("target_user_id"), 0);
                return o("status", "success", "reviews", map(page(newest(reviews.values(), r -> r.user == t, r -> r.created), 10), this::reviewJson));
            }
            case "getPlaces": {
                int t = num(s("target_user_id"), 0);
                return o("status", "success", "places", map(page(newest(places.values(), x -> x.user == t, x -> x.created), 10), this::placeJson));
            }
            case "getHeartedPlaces": {
                int t = num(s("target_user_id"), 0);
                return o("status", "success", "places", map(page(newest(places.values(), x -> x.hearts.containsKey(t), x -> x.hearts.get(t)), 10), this::placeJson));
            }
            case "getPhotos": {
                int t = num(s("target_user_id"), 0);
                return o("status", "success", "photos", map(newest(photos.values(), x -> x.user == t, x -> x.created), this::photoJson));
            }
            default:
                return null;
        }
    }

    JsonElement place(String m) {
        Place pl = places.get(num(s(m.matches("Place/(reviews|getPlaceDataPoints)") ? "id" : "place_id"), 0));
        Review rv = reviews.get(num(s("review_id"), 0));
        Photo ph = photos.get(num(s("photo_id"), 0));
        switch (m) {
            case "Place/addPlace": {
                String name = s("place_name").trim();
                if (name.length() < 2 || byId("classes", num(s("category_id"), 0)) == null)
                    return o("status", "failed", "place_id", 0, "message", "a name and a known category_id are needed");
                pl = new Place();
                pl.id = ++seq;
                pl.user = uid;
                pl.created = now();
                pl.name = name;
                pl.cls = num(s("category_id"), 0);
                pl.services = s("place_services");
                pl.website = s("place_website");
                pl.phone = s("place_phone");
                double la = dbl(s("place_lat"), Double.NaN), lo = dbl(s("place_long"), Double.NaN);
                if ("1".equals(s("useTheUserLocation")) && Double.isNaN(la) && loc != null) {
                    la = loc[0];
                    lo = loc[1];
                }
                if (!Double.isNaN(la) && !Double.isNaN(lo)) {
                    pl.lat = la;
                    pl.lon = lo;
                }
                pl.city = pl.lat != null ? nearestCity(pl.lat, pl.lon) : me != null && me.city > 0 ? me.city : loc != null ? nearestCity(loc[0], loc[1]) : 0;
                String slug = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
                pl.shortName = (slug.isEmpty() ? "place" : slug) + "-" + pl.id;
                places.put(pl.id, pl);
                act("Place", pl.id, 0, 0);
                return o("status", "success", "place_id", pl.id);
            }
            case "Place/getPlace": {
                if (pl == null)
                    pl = places.values().stream().filter(x -> x.shortName.equals(s("place_id"))).findFirst().orElse(null);
                return pl == null ? fail("no such place") : o("status", "success", "results", placePage(pl));
            }
            case "Place/getPhotos":
                return pl == null ? fail("no such place") : o("status", "success", "photos", map(newest(photos.values(), x -> x.place == num(s("place_id"), 0), x -> x.created), this::photoJson));
            case "Place/heart":
                if (me == null || pl == null)
                    return fail("login and a place are needed");
                if (!pl.hearts.containsKey(uid)) {
                    pl.hearts.put(uid, now());
                    act("PlaceHeart", pl.id, pl.id, 0);
                }
                return ok();
            case "Place/unheart": {
                if (me == null || pl == null)
                    return o("status", "failed", "results", "false");
                int id = pl.id;
                pl.hearts.remove(uid);
                actions.removeIf(a -> a.type.equals("PlaceHeart") && a.actor == uid && a.place == id);
                return o("status", "success", "results", "true");
            }
            case "Place/reviews": {
                int id = num(s("id"), 0);
                return o("status", "success", "reviews", map(page(newest(reviews.values(), r -> r.place == id, r -> r.created), 10), this::reviewJson));
            }
            case "Place/getReview": {
                if (rv == null)
                    return fail("no such review");
                JsonObject j = reviewJson(rv);
                j.add("comments", comments(rv.comments, true));
                return o("status", "success", "review", j);
            }
            case "Place/getPlaceDataPoints": {
                boolean ar = "ar".equals(s("lang"));
                Map<String, Set<String>> groups = new LinkedHashMap<>();
                if (pl != null)
                    for (int id : points(pl)) {
                        JsonObject d = byId("data_points", id);
                        groups.computeIfAbsent(str(d, ar ? "group_ar" : "group_en"), k -> new LinkedHashSet<>()).add(str(d, ar ? "name_ar" : "name_en"));
                    }
                JsonArray a = new JsonArray();
                for (Map.Entry<String, Set<String>> e : groups.entrySet())
                    a.add(o("name", e.getKey(), "featureValue", e.getValue()));
                return o("status", "success", "PlaceFeatures", a);
            }
            case "Place/requestReview": {
                User t = users.get(num(s("target_user_id"), 0));
                if (me == null || pl == null || t == null)
                    return fail("login, a place and a user are needed");
                note(t.id, "place", "ask_to_review", "user", uid, 0, pl.id, pl.id, -1);
                return ok();
            }
            case "PlaceUserEdit/addSuggestedMap": {
                double la = dbl(s("place_lat"), Double.NaN), lo = dbl(s("place_lon"), Double.NaN);
                if (me == null || pl == null || Double.isNaN(la) || Double.isNaN(lo))
                    return fail("login, a place and a point are needed");
                pl.suggested.add(new double[]{uid, la, lo});
                if (pl.lat == null) { // a place without a map point takes the first suggestion
                    pl.lat = la;
                    pl.lon = lo;
                    if (pl.city == 0)
                        pl.city = nearestCity(la, lo);
                }
                return ok();
            }
            case "PlacePhoto/uploadPhoto": {
                byte[] f = uploads.get("userfile");
                if (me == null || pl == null || f == null || f.length == 0)
                    return fail("login, a place and a userfile are needed");
                ph = new Photo();
                ph.id = ++seq;
                ph.place = pl.id;
                ph.user = uid;
                ph.created = now();
                ph.file = store("p" + ph.id, f, "640x480");
                photos.put(ph.id, ph);
                act("PlacePhoto", pl.id, ph.id, 0);
                return new JsonPrimitive(ph.id);
            }
            case "PlacePhoto/bindUploadedPhoto":
                if (ph == null || ph.user != uid || uid == 0)
                    return fail("no such photo of yours");
                ph.description = s("description");
                return ok();
            case "PlacePhoto/get": {
                if (ph == null)
                    return fail("no such photo");
                JsonObject j = photoJson(ph);
                j.add("comments", comments(ph.comments, false));
                return o("status", "success", "photo", j);
            }
            case "PlacePhoto/vote":
                if (me == null || ph == null)
                    return fail("login and a photo are needed");
                if (!ph.votes.add(uid))
                    return o("status", "success", "type", "noChange");
                act("PlacePhotoLike", ph.place, ph.id, ph.user);
                note(ph.user, "placephoto", "like", "mine", uid, ph.user, ph.place, ph.id, VOTE);
                return ok();
            case "PlacePhoto/addComment":
                if (me == null || ph == null || s("content").trim().isEmpty())
                    return fail("login, a photo and a content are needed");
                comment(ph.comments, "placephoto", ph.user, ph.place, ph.id);
                return ok();
            case "PlaceReview/addReview": {
                int rate = num(s("rate"), 0);
                if (me == null || pl == null || rate < 1 || rate > 5 || s("content").trim().isEmpty())
                    return fail("login, a place, a rate 1-5 and a content are needed");
                rv = reviewOf(uid, pl.id);
                if (rv == null) {
                    rv = new Review();
                    rv.id = ++seq;
                    rv.place = pl.id;
                    rv.user = uid;
                    rv.created = now();
                    reviews.put(rv.id, rv);
                    act("PlaceReview", pl.id, rv.id, 0);
                    for (User f : users.values())
                        if (following(f.id).contains(uid))
                            note(f.id, "placereview", "approve", "user", uid, uid, pl.id, rv.id, FRIENDS);
                }
                rv.rate = rate;
                rv.price = Math.max(0, Math.min(4, num(s("price"), 0)));
                rv.text = s("content").trim();
                return o("status", "success", "type", rv.id);
            }
            case "PlaceReview/vote":
                if (me == null || rv == null)
                    return fail("login and a review are needed");
                if (!rv.votes.add(uid))
                    return o("status", "success", "type", "noChange");
                act("PlaceReviewVote", rv.place, rv.id, rv.user);
                note(rv.user, "placereview", "vote", "mine", uid, rv.user, rv.place, rv.id, VOTE);
                return ok();
            case "PlaceReview/addComment":
                if (me == null || rv == null || s("content").trim().isEmpty())
                    return fail("login, a review and a content are needed");
                comment(rv.comments, "placereview", rv.user, rv.place, rv.id);
                return ok();
            case "PlaceReview/assignReviewDataPoints": {
                if (rv == null || rv.user != uid || uid == 0)
                    return fail("no such review of yours");
                rv.points.clear();
                for (Map.Entry<String, String> e : p.entrySet())
                    if (e.getKey().matches("data_points\\[\\d+]") && byId("data_points", num(e.getValue(), 0)) != null)
                        rv.points.add(num(e.getValue(), 0));
                return ok();
            }
            default:
                return null;
        }
    }

    JsonElement discussion(String m) {
        Question q = questions.get(num(s("question_id"), 0));
        switch (m) {
            case "addQuestion": {
                int tag = num(s(p.containsKey("primary_tag_id") ? "primary_tag_id" : "places_tag_id"), 0);
                if (me == null || byId("question_tags", tag) == null || s("subject").trim().isEmpty() || s("content").trim().isEmpty())
                    return o("status", "failed", "type", 0, "message", "login, a known tag, a subject and a content are needed");
                q = new Question();
                q.id = ++seq;
                q.user = uid;
                q.tag = tag;
                q.city = byId("cities", num(s("city_id"), 0)) != null ? num(s("city_id"), 0) : 0;
                q.subject = s("subject").trim();
                q.text = s("content").trim();
                q.created = now();
                questions.put(q.id, q);
                return o("status", "success", "type", q.id);
            }
            case "addAnswer":
                if (me == null || q == null || s("content").trim().isEmpty())
                    return fail("login, a question and a content are needed");
                q.answers.add(new Comment(uid, s("content").trim(), now()));
                return ok();
            case "getQuestion": {
                if (q == null)
                    return fail("no such question");
                JsonObject j = questionJson(q, true);
                JsonArray a = new JsonArray();
                for (Comment c : q.answers) {
                    User u = users.get(c.user);
                    a.add(o("user_id", c.user, "user_name", name(u), "user_photo", avatar(u), "answer", esc(c.text), "created_at", c.time));
                }
                j.add("answers", a);
                return o("status", "success", "question", j);
            }
            case "getCityQuestions":
            case "getTagQuestions": {
                int city = num(s("city_id"), 0), tag = num(s("question_tag_id"), 0);
                boolean byTag = m.equals("getTagQuestions");
                List<Question> l = newest(questions.values(), x -> (byTag ? x.tag == tag && (city <= 0 || x.city == city) : x.city == city), x -> x.created);
                return o("status", "success", "results", map(page(l, num(s("page_rows"), 10)), x -> questionJson(x, false)));
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ derived lists

    JsonObject search(boolean promoted) {
        String q = s("q").trim().toLowerCase(), cityName = s("city");
        int cat = num(s("category"), 0);
        if (!promoted && cityName.isEmpty() && loc == null && q.isEmpty() && cat <= 0)
            return o("noCity", "1");
        JsonObject city = cityName.isEmpty() ? null : cityByShort(cityName);
        boolean near = cityName.isEmpty() && "1".equals(s("rrr")) && loc != null;
        double max = dbl(s("distance"), 50);
        Set<Integer> prices = new HashSet<>();
        boolean open = false;
        for (String f : s("filters").split("\\|")) {
            if (f.startsWith("prices:"))
                for (String v : f.substring(7).split(","))
                    prices.add(num(v, -1));
            open |= f.equals("features:Open Now");
        }
        List<Place> hits = new ArrayList<>();
        for (Place x : places.values()) {
            JsonObject k = byId("classes", x.cls);
            String text = (x.name + " " + str(k, "name_en") + " " + str(k, "name_ar") + " " + x.services).toLowerCase();
            if ((q.isEmpty() || text.contains(q)) && (cat <= 0 || x.cls == cat)
                    && (cityName.isEmpty() || (city != null && x.city == city.get("id").getAsInt()))
                    && (!near || (x.lat != null && km(x) <= max))
                    && (prices.isEmpty() || prices.contains(price(x))) && (!open || isOpen(x)))
                hits.add(x);
        }
        Comparator<Place> best = Comparator.comparingDouble((Place x) -> -rating(x)).thenComparingInt(x -> -reviewsOf(x.id).size());
        Comparator<Place> nearest = Comparator.comparingDouble(x -> x.lat == null || loc == null ? Double.MAX_VALUE : km(x));
        hits.sort("nearest".equals(s("order")) ? nearest.thenComparing(best) : best.thenComparing(nearest));
        JsonArray a = new JsonArray();
        for (Place x : page(hits, num(s("page_rows"), 10))) {
            JsonObject j = placeJson(x);
            Review r = bestReview(x);
            j.add("reviews", r == null ? new JsonArray() : map(Collections.singletonList(r), this::reviewJson));
            a.add(j);
        }
        return o("info", o("n", hits.size()), "results", a);
    }

    JsonObject hot() {
        // the city_id decides; the short name only stands in for a missing or unknown id
        JsonObject city = byId("cities", num(s("city_id"), 0));
        if (city == null && !s("city").isEmpty())
            city = cityByShort(s("city"));
        int cid = city == null ? 0 : city.get("id").getAsInt(), rows = num(s("page_rows"), 10), n = 0;
        List<Place> inCity = places.values().stream().filter(x -> cid == 0 || x.city == cid).collect(Collectors.toList());
        JsonObject res = new JsonObject();
        for (JsonElement k : ref.getAsJsonArray("classes")) {
            int kid = k.getAsJsonObject().get("id").getAsInt();
            List<Place> ps = inCity.stream().filter(x -> x.cls == kid)
                    .sorted(Comparator.comparingInt((Place x) -> -(2 * x.hearts.size() + 3 * reviewsOf(x.id).size() + photosOf(x.id)))
                            .thenComparingLong(x -> -x.created)).collect(Collectors.toList());
            Set<Integer> ids = ps.stream().map(x -> x.id).collect(Collectors.toSet());
            List<Photo> phs = newest(photos.values(), x -> ids.contains(x.place), x -> x.created);
            ps = page(ps, rows);
            phs = phs.subList(0, Math.min(20, phs.size()));
            n += ps.size() + phs.size();
            res.add(String.valueOf(kid), o("places", map(ps, this::placeJson), "photos", map(phs, this::photoJson)));
        }
        if (!"0".equals(s("with_users"))) {
            List<User> us = users.values().stream().filter(u -> !name(u).isEmpty() && (cid == 0 || u.city == cid
                    || inCity.stream().anyMatch(x -> x.user == u.id || reviewOf(u.id, x.id) != null)))
                    .sorted(Comparator.comparingInt((User u) -> -count(reviews.values(), r -> r.user == u.id)).thenComparingInt(u -> -followers(u.id)))
                    .collect(Collectors.toList());
            us = us.subList(0, Math.min(20, us.size()));
            n += us.size();
            res.add("users", map(us, this::userJson));
        }
        return o("info", o("n", n), "results", res);
    }

    JsonObject placePage(Place pl) {
        JsonObject info = placeJson(pl);
        JsonArray fid = new JsonArray(), far = new JsonArray(), fen = new JsonArray();
        for (int f : features(pl)) {
            JsonObject e = byId("features", f);
            fid.add(f);
            far.add(str(e, "name_ar"));
            fen.add(str(e, "name_en"));
        }
        put(info, "cat_ar", Collections.singletonList(str(info, "class_ar")), "cat_en", Collections.singletonList(str(info, "class_en")),
                "feature_id", fid, "feature_ar", far, "feature_en", fen, "has_features", fid.size() > 0, "placeOpeningStatus", isOpen(pl) ? "1" : "");
        Review mine = reviewOf(uid, pl.id), best = bestReview(pl);
        JsonObject j = o("place_basic_info", info, "is_hearted", pl.hearts.containsKey(uid), "premium", false,
                "my_review_id", mine == null ? 0 : mine.id);
        if (best != null) {
            User u = users.get(best.user);
            j.add("best_review", o("review_info", reviewJson(best), "review_owner_info", o("name", name(u), "img_uri", avatar(u), "user_id", best.user)));
        }
        List<Place> similar = places.values().stream().filter(x -> x != pl && x.cls == pl.cls && x.city == pl.city)
                .sorted(Comparator.comparingDouble(x -> -rating(x))).limit(5).collect(Collectors.toList());
        j.add("similar_places", map(similar, this::placeJson));
        List<Integer> hearts = new ArrayList<>(pl.hearts.keySet());
        Collections.reverse(hearts);
        JsonArray friends = new JsonArray(), all = new JsonArray();
        for (int id : hearts) {
            JsonObject u = userJson(users.get(id));
            Review r = reviewOf(id, pl.id);
            u.addProperty("review_id", r == null ? 0 : r.id);
            (following(uid).contains(id) ? friends : all).add(u); // the app lists friend_hearts, then hearted_by
        }
        j.add("friend_hearts", friends);
        j.add("hearted_by", all);
        return j;
    }

    JsonObject profile(User u) {
        if (u == null)
            return o("errno", 404, "message", "no such user");
        JsonObject usr = userJson(u);
        JsonObject city = byId("cities", u.city), country = city == null ? null : byId("countries", city.get("country_id").getAsInt());
        put(usr, "about", u.about, "city_id", u.city, "country_id", city == null ? 0 : city.get("country_id").getAsInt(),
                "city_name_ar", str(city, "name_ar"), "city_name_en", str(city, "name_en"),
                "country_name_ar", str(country, "name_ar"), "country_name_en", str(country, "name_en"));
        if (u == me)
            put(usr, "twitter_id", u.tw, "facebook_id", u.fb, "google_plus_id", u.gp, "email", u.email);
        Review best = reviews.values().stream().filter(r -> r.user == u.id)
                .max(Comparator.comparingInt((Review r) -> r.votes.size()).thenComparingLong(r -> r.created)).orElse(null);
        JsonObject review = null;
        if (best != null) {
            review = reviewJson(best);
            review.add("place", placeJson(places.get(best.place)));
        }
        List<Photo> ph = newest(photos.values(), x -> x.user == u.id, x -> x.created);
        JsonElement photo = ph.isEmpty() ? new JsonArray() : o("id", ph.get(0).id, "uri", ph.get(0).file);
        return o("errno", 0, "results", o("user", usr, "review", review, "photo", photo,
                "places", map(page(newest(places.values(), x -> x.user == u.id, x -> x.created), 3), this::placeJson),
                "hearted_places", map(page(newest(places.values(), x -> x.hearts.containsKey(u.id), x -> x.hearts.get(u.id)), 3), this::placeJson)));
    }

    // ------------------------------------------------------------------ JSON of the store's things

    JsonObject placeJson(Place x) {
        JsonObject c = byId("cities", x.city), k = byId("classes", x.cls);
        String ca = str(c, "name_ar"), ce = str(c, "name_en"), ka = str(k, "name_ar"), ke = str(k, "name_en");
        double r = rating(x);
        int n = reviewsOf(x.id).size(), price = price(x);
        Photo last = newest(photos.values(), ph -> ph.place == x.id, ph -> ph.created).stream().findFirst().orElse(null);
        String img = last == null ? "" : last.file;
        JsonObject j = o("id", x.id, "place_id", x.id, "cat_id", x.cls, "class_id", x.cls, "region_id", x.city,
                "name", x.name, "name_ar", x.name, "name_en", x.name, "title_ar", x.name, "title_en", x.name,
                "short_name", x.shortName, "place_short_name", x.shortName,
                "region_ar", ca, "region_en", ce, "region_name_ar", ca, "region_name_en", ce,
                "class_ar", ka, "class_en", ke, "cat_ar", ka, "cat_en", ke, "subcat_ar", ka, "subcat_en", ke,
                "tag_name_ar", ka, "tag_name_en", ke, "category_ar", ka, "category_en", ke,
                "img", img, "img_uri", img, "logo_uri", img, "photo_uri", img,
                "stat_reviews", n, "reviews_n", n, "stat_hearts", x.hearts.size(), "stat_photos", photosOf(x.id),
                "avg_price", price, "rating", r, "rate", r, "stat_average_rating", r, "average_rating", r,
                "direction_ar", x.services, "direction_en", x.services, "directions_ar", x.services, "directions_en", x.services,
                "website", x.website, "phones", x.phone.isEmpty() ? Collections.emptyList() : Collections.singletonList(x.phone),
                "created_at", x.created, "is_hearted", x.hearts.containsKey(uid) ? 1 : 0, "is_reviewed", reviewOf(uid, x.id) != null ? 1 : 0);
        if (x.lat != null)
            put(j, "lat", x.lat, "lon", x.lon);
        if (x.lat != null && loc != null) // the app shows a distance wherever the key is present
            j.addProperty("distance", Math.round(km(x) * 100) / 100.0);
        return j;
    }

    JsonObject userJson(User u) {
        int f = followers(u.id);
        return o("id", u.id, "user_id", u.id, "name", name(u), "first_name", u.first, "last_name", u.last,
                "avatar", avatar(u), "img", avatar(u), "uri", avatar(u), "user_img", avatar(u), "gender", u.gender,
                "stat_reviews", count(reviews.values(), r -> r.user == u.id), "stat_photos", count(photos.values(), x -> x.user == u.id),
                "stat_places", count(places.values(), x -> x.user == u.id), "followers", f, "stat_followers", f,
                "is_following", following(uid).contains(u.id) ? 1 : 0, "created_at", u.created);
    }

    JsonObject reviewJson(Review r) {
        User u = users.get(r.user);
        JsonObject pj = placeJson(places.get(r.place));
        JsonObject j = o("id", r.id, "review_id", r.id, "place_id", r.place, "user_id", r.user, "user_name", name(u),
                "pretty_name", name(u), "user_img", avatar(u), "content", esc(r.text), "body", esc(r.text),
                "rate", r.rate, "rating", r.rate, "price", r.price, "created_at", r.created, "ctime", r.created,
                "stat_votes", r.votes.size(), "stat_positive_votes", r.votes.size(), "stat_comments", r.comments.size(),
                "is_voted", r.votes.contains(uid) ? 1 : 0, "data_points", r.points);
        for (String k : new String[]{"img", "name_ar", "name_en", "region_ar", "region_en", "class_ar", "class_en", "stat_hearts", "stat_reviews", "rating"})
            j.add("place_" + k, pj.get(k));
        return j;
    }

    JsonObject photoJson(Photo x) {
        User u = users.get(x.user);
        Place pl = places.get(x.place);
        int v = x.votes.size();
        return o("id", x.id, "photo_id", x.id, "place_id", x.place, "user_id", x.user, "url", x.file, "img", x.file, "uri", x.file,
                "description", x.description, "created_at", x.created, "stat_comments", x.comments.size(),
                "stat_likes", v, "stat_hearts", v, "stat_votes", v, "is_hearted", x.votes.contains(uid) ? 1 : 0,
                "user_name", name(u), "user_img", avatar(u), "place_name_ar", pl.name, "place_name_en", pl.name);
    }

    JsonObject questionJson(Question q, boolean full) {
        User u = users.get(q.user);
        JsonObject t = byId("question_tags", q.tag);
        return o("question_id", q.id, "id", q.id, "user_id", q.user, "city_id", q.city, "question_tag_id", q.tag,
                "user_name", name(u), "user_photo", avatar(u), "question_tag_ar", str(t, "name_ar"), "question_tag_en", str(t, "name_en"),
                "subject", full ? esc(q.subject) : q.subject, "content", esc(q.text), "created_at", q.created, "stat_answers", q.answers.size());
    }

    JsonArray comments(List<Comment> l, boolean html) {
        JsonArray a = new JsonArray();
        for (Comment c : l) {
            User u = users.get(c.user);
            a.add(o("user_id", c.user, "user_name", name(u), "user_img", avatar(u), "content", html ? esc(c.text) : c.text, "created_at", c.time));
        }
        return a;
    }

    JsonObject feedJson(Action a) {
        JsonObject j = o("activity_type", a.type, "created_at", a.time, "subject_user", userJson(users.get(a.actor)), "place", placeJson(places.get(a.place)));
        if (a.owner > 0)
            j.add("object_user", userJson(users.get(a.owner)));
        if (a.type.startsWith("PlaceReview"))
            j.add(a.type.equals("PlaceReview") ? "review" : "review_vote", reviewJson(reviews.get(a.object)));
        if (a.type.startsWith("PlacePhoto"))
            j.add("photos", map(Collections.singletonList(photos.get(a.object)), this::photoJson));
        return j;
    }

    JsonObject noteJson(Note n) {
        User s = users.get(n.subject), ou = users.get(n.objectUser);
        Place pl = places.get(n.place);
        Photo ph = n.cls.equals("placephoto") ? photos.get(n.object) : null;
        JsonObject j = o("id", n.id, "class", n.cls, "action_type", n.action, "ownership", n.own,
                "subject_user_id", n.subject, "subject_user_name", name(s), "subject_user_img_url", avatar(s),
                "subject_user_gender", s != null && s.gender.toLowerCase().startsWith("f") ? "f" : "m",
                "object_user_id", n.objectUser, "object_user_name", name(ou), "object_id", n.object, "place_id", n.place,
                "is_read", n.read ? 1 : 0, "created_at", n.time, "place_rating", 0,
                "object_img_url", ph != null ? ph.file : pl == null ? avatar(s) : "");
        if (pl != null) {
            JsonObject pj = placeJson(pl);
            for (String k : new String[]{"name", "name_ar", "name_en", "class_ar", "class_en", "region_ar", "region_en", "rating", "stat_reviews", "stat_hearts"})
                j.add("place_" + k, pj.get(k));
            if (ph == null)
                j.add("object_img_url", pj.get("img"));
        }
        return j;
    }

    // ------------------------------------------------------------------ store helpers

    User newUser() {
        User u = new User();
        u.id = ++seq;
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    String signup(User u, String first, String last, String email, String password, String gender) throws Exception {
        if (first.trim().isEmpty())
            return "The first name is empty";
        if (!validEmail(email))
            return "not a valid email";
        if (!emailFree(email, u))
            return "This email is used by another account";
        if (password.length() < 4)
            return "password is too short";
        u.first = first.trim();
        u.last = last.trim();
        u.email = email;
        u.password = hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        if (gender != null && !gender.isEmpty())
            u.gender = gender;
        u.complete = true;
        return null;
    }

    boolean emailFree(String email, User u) {
        return userBy(x -> x != u && x.email.equalsIgnoreCase(email)) == null;
    }

    static boolean validEmail(String e) {
        return e.matches("^[A-Za-z0-9_.%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$");
    }

    User userBy(Predicate<User> f) {
        return users.values().stream().filter(f).findFirst().orElse(null);
    }

    Set<Integer> following(int id) {
        return id <= 0 ? new HashSet<>() : follows.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    int followers(int id) {
        return count(users.values(), u -> following(u.id).contains(id));
    }

    int unread() {
        return count(notes, n -> uid > 0 && n.to == uid && !n.read);
    }

    void act(String type, int place, int object, int owner) {
        if (uid <= 0)
            return;
        Action a = new Action();
        a.type = type;
        a.actor = uid;
        a.place = place;
        a.object = object;
        a.owner = owner;
        a.time = now();
        actions.add(a);
    }

    /** A notification for user `to` about what the current user did, unless they did it themselves or switched it off. */
    void note(int to, String cls, String action, String own, int subject, int objectUser, int place, int object, int setting) {
        User u = users.get(to);
        if (u == null || to == subject || (setting >= 0 && u.settings[setting] == 0))
            return;
        Note n = new Note();
        n.id = ++seq;
        n.to = to;
        n.cls = cls;
        n.action = action;
        n.own = own;
        n.subject = subject;
        n.objectUser = objectUser;
        n.place = place;
        n.object = object;
        n.time = now();
        notes.add(n);
    }

    /** Adds the current user's comment; the owner and the earlier commenters are told. */
    void comment(List<Comment> list, String cls, int owner, int place, int object) {
        note(owner, cls, "comment", "mine", uid, owner, place, object, VOTE);
        Set<Integer> told = new HashSet<>(Arrays.asList(owner, uid));
        for (Comment c : list)
            if (told.add(c.user))
                note(c.user, cls, "comment", owner == uid ? "user.own" : "user", uid, owner, place, object, VOTE);
        list.add(new Comment(uid, s("content").trim(), now()));
    }

    String store(String name, byte[] bytes, String size) {
        files.put(name + ".jpg", bytes);
        return host + "/uploads/preview/" + size + "/" + name + ".jpg";
    }

    List<Review> reviewsOf(int place) {
        return reviews.values().stream().filter(r -> r.place == place).collect(Collectors.toList());
    }

    Review reviewOf(int user, int place) {
        return user <= 0 ? null : reviews.values().stream().filter(r -> r.user == user && r.place == place).findFirst().orElse(null);
    }

    Review bestReview(Place x) {
        return reviewsOf(x.id).stream().max(Comparator.comparingInt((Review r) -> r.votes.size()).thenComparingLong(r -> r.created)).orElse(null);
    }

    int photosOf(int place) {
        return count(photos.values(), x -> x.place == place);
    }

    double rating(Place x) {
        return Math.round(reviewsOf(x.id).stream().mapToInt(r -> r.rate).average().orElse(0) * 10) / 10.0;
    }

    int price(Place x) {
        return (int) Math.round(reviewsOf(x.id).stream().filter(r -> r.price > 0).mapToInt(r -> r.price).average().orElse(0));
    }

    Set<Integer> points(Place x) {
        Set<Integer> s = new LinkedHashSet<>();
        for (Review r : reviewsOf(x.id))
            s.addAll(r.points);
        return s;
    }

    Set<Integer> features(Place x) {
        Set<Integer> s = new LinkedHashSet<>();
        for (int id : points(x)) {
            JsonObject d = byId("data_points", id);
            if (d != null && d.has("feature_id"))
                s.add(d.get("feature_id").getAsInt());
        }
        return s;
    }

    boolean isOpen(Place x) {
        for (int f : features(x)) {
            JsonObject e = byId("features", f);
            if (e != null && e.has("always_open") && e.get("always_open").getAsBoolean())
                return true;
        }
        return false;
    }

    double km(Place x) {
        return km(loc[0], loc[1], x.lat, x.lon);
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    int nearestCity(double la, double lo) {
        int best = 0;
        double d = Double.MAX_VALUE;
        for (JsonElement e : ref.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            double k = km(la, lo, c.get("lat").getAsDouble(), c.get("lon").getAsDouble());
            if (k < d) {
                d = k;
                best = c.get("id").getAsInt();
            }
        }
        return best;
    }

    JsonObject byId(String list, int id) {
        for (JsonElement e : ref.getAsJsonArray(list))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    JsonObject cityByShort(String name) {
        for (JsonElement e : ref.getAsJsonArray("cities"))
            if (str(e.getAsJsonObject(), "short_name").equalsIgnoreCase(name))
                return e.getAsJsonObject();
        return null;
    }

    String name(User u) {
        if (u == null)
            return "";
        String n = (u.first + " " + u.last).trim();
        return n.isEmpty() ? u.twName : n;
    }

    String avatar(User u) {
        return u == null ? "" : u.avatar;
    }

    /** Only addresses of this server are kept, so the app is never sent elsewhere. */
    String localUrl(String url) {
        return url != null && url.startsWith(host + "/") ? url : "";
    }

    // ------------------------------------------------------------------ small utilities

    String s(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    <T> List<T> page(List<T> l, int rows) {
        int from = (Math.max(1, num(s("page"), 1)) - 1) * Math.max(1, rows);
        return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + rows));
    }

    static <T> List<T> newest(Collection<T> c, Predicate<T> f, Function<T, Long> time) {
        List<T> l = c.stream().filter(f).collect(Collectors.toList());
        Collections.reverse(l); // newer ids first when the times are equal
        l.sort(Comparator.comparingLong((T x) -> time.apply(x)).reversed());
        return l;
    }

    static <T> int count(Collection<T> c, Predicate<T> f) {
        return (int) c.stream().filter(f).count();
    }

    static <T> JsonArray map(List<T> l, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T x : l)
            a.add(f.apply(x));
        return a;
    }

    static JsonObject o(Object... kv) {
        return put(new JsonObject(), kv);
    }

    static JsonObject put(JsonObject j, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v == null)
            return JsonNull.INSTANCE;
        if (v instanceof JsonElement)
            return (JsonElement) v;
        if (v instanceof Number)
            return new JsonPrimitive((Number) v);
        if (v instanceof Boolean)
            return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v)
                a.add(el(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static JsonObject ok() {
        return o("status", "success");
    }

    static JsonObject fail(String message) {
        return o("status", "failed", "message", message);
    }

    static String str(JsonObject j, String k) {
        return j != null && j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsString() : "";
    }

    /** Text that the app reads as HTML (reviews, questions, answers). */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static int num(String v, int d) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return d;
        }
    }

    static double dbl(String v, double d) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return d;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    byte[] rnd(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
