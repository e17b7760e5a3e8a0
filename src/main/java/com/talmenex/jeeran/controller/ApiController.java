/*
 * Sends requests to the web API through a Volley queue and hands the parsed JSON back to a named
 * public method on the caller. A public call first goes through handshake, which blocks a pool
 * thread on the shared lock until a fresh salt, sid and token arrive, or until it finds the last
 * salt is under five minutes old. The request is then built on the main thread. Any call other
 * than the handshake gets salt, version, location and user fields, plus an HMAC token for the
 * methods listed in secureParams. Responses are parsed leniently if strict parsing fails and are
 * routed by reflection, and the sid travels as a cookie.
 */
package com.talmenex.jeeran.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.JUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class ApiController {
    /**
     * The system property jeeran.api, when set, replaces the default root. The method name is
     * appended to the root directly, so the root must end in a slash.
     */
    public static final String BASE_URL = System.getProperty("jeeran.api", "https://api.cityguide.example/api-5.0/call/");

    private static final int TIMEOUT = 120000; //120 secs

    /**
     * Static, so all instances share one monitor: sync_handshake waits on it, and gotHandshake or
     * a failed handshake request notifies it.
     */
    private static Object lock = new Object();
    public static JsonParser jsonParser = new JsonParser();

    /**
     * Written on the main thread when Volley delivers the handshake reply and read on the pool
     * thread in _handshake, hence volatile. It holds SystemClock.elapsedRealtime truncated to int.
     */
    private volatile int last_handshake = 0;
    private volatile int handshake_status = 0;//0 - before, -1 - processing, 1 - OK
    /**
     * Empty until the first handshake succeeds. It is sent as the salt parameter and is the data
     * that signParams hashes.
     */
    private volatile String salt = "";
    
    /**
     * Session id from the handshake. While it is non-empty, _call sets it as a cookie, and
     * signParams puts it both in the key and in the sid parameter.
     */
    private String sid = "";

    private String mixpanel_token = "";
    private String apiId = "YOUR_API_ID";

    private String secretKey = "YOUR_SECRET_KEY";

    /**
     * Maps an API method to the ordered GET parameter names whose values join the HMAC key. Only
     * methods listed here are signed, and an empty array signs with secretKey and sid alone.
     */
    private HashMap<String, String[]> secureParams = new HashMap<String, String[]>();
    private CookieManager cookieManager = new CookieManager();
    private RequestQueue queue;

    public ApiController() {
        // Installing the manager as the process default lets HttpURLConnection under HurlStack
        // store and send cookies through it, including the sid cookie added in _call.
        CookieHandler.setDefault(cookieManager);
        queue = Volley.newRequestQueue(App.app.getApplicationContext(), new HurlStack());
        Log.i("API", "Queue initialized!");

        // methods that need a signed token, with the parameters that go into the signature
        secureParams.put("Search/find", new String[]{"q", "page"});
        secureParams.put("Place/getPhotos", new String[]{"place_id"});
        secureParams.put("Place/reviews", new String[]{"id", "page"});
        secureParams.put("PlaceReview/addReview", new String[]{"place_id"});
        secureParams.put("Place/getReview", new String[]{"review_id"});
        secureParams.put("PlacePhoto/get", new String[]{"photo_id"});
        secureParams.put("Place/getPlaceDataPoints", new String[]{"id","lang"});
        secureParams.put("Place/heart", new String[]{"place_id"});
        secureParams.put("Place/unheart", new String[]{"place_id"});
        secureParams.put("PlaceReview/vote", new String[]{"review_id"});
        secureParams.put("PlaceReview/assignReviewDataPoints", new String[]{"review_id"});
        secureParams.put("PlacePhoto/vote", new String[]{"photo_id"});
        secureParams.put("PlaceReview/addComment", new String[]{"review_id"});
        secureParams.put("PlacePhoto/addComment", new String[]{"photo_id"});
        secureParams.put("PlacePhoto/bindUploadedPhoto", new String[]{"photo_id"});
        secureParams.put("PlaceTagItem/getDataPoints", new String[]{"category_id"});
        // User
        secureParams.put("User/signupUpdate", new String[]{"password"});
        secureParams.put("User/getProfile", new String[]{"id"});
        secureParams.put("User/getNotificationSettings", new String[]{"id"});
        secureParams.put("User/updateProfile", new String[]{"id"});
        secureParams.put("User/updateNotificationSettings", new String[]{"id"});

        secureParams.put("Place/addPlace", new String[]{});
        secureParams.put("User/getNotifications", new String[]{"user_id"});
        secureParams.put("User/getNotificationsCount", new String[]{"user_id"});
        secureParams.put("User/getFriendsFeed", new String[]{"user_id"});
        secureParams.put("Place/getPlace", new String[]{"place_id"});
        secureParams.put("Banner/getBanner", new String[]{"city_id"});
        secureParams.put("City/getHotTrending", new String[]{"city_id"});
        // Discussion
        secureParams.put("Discussion/getCityQuestions", new String[]{"city_id", "page"});
        secureParams.put("Discussion/getTagQuestions", new String[]{"question_tag_id", "page"});
        secureParams.put("Discussion/getQuestion", new String[]{"question_id"});
        secureParams.put("Discussion/addQuestion", new String[]{"user_id"});
        secureParams.put("Discussion/addAnswer", new String[]{"question_id"});

        // User
        secureParams.put("User/getReviews", new String[]{"target_user_id", "page"});
        secureParams.put("User/getPlaces", new String[]{"target_user_id", "page"});
        secureParams.put("User/getHeartedPlaces", new String[]{"target_user_id", "page"});
        secureParams.put("User/getPhotos", new String[]{"target_user_id"});
        secureParams.put("User/googlePlusLogin", new String[]{"google_plus_id"});
        secureParams.put("User/updateGooglePlusFriends", new String[]{"google_plus_id"});

        secureParams.put("Place/getPerUserPromotedPlaces", new String[]{});
        secureParams.put("Place/requestReview", new String[]{"place_id", "target_user_id"});
        secureParams.put("PlaceUserEdit/addSuggestedMap", new String[]{"place_id"});
        secureParams.put("User/addSocialConnection", new String[]{"user_id"});
        secureParams.put("User/getFollowers", new String[]{"target_user_id"});
        secureParams.put("User/getFriends", new String[]{"user_id"});
        secureParams.put("User/follow", new String[]{"user_id", "target_user_id"});
        secureParams.put("User/unfollow", new String[]{"user_id", "target_user_id"});
        secureParams.put("User/registerFirebase", new String[]{"user_id"});
        secureParams.put("User/saveFriendPendingInvitationRequests", new String[]{"user_id"});
    }

    // this function will run inside lock.. but if return true, lock will be freed when got response
    protected boolean _handshake() {
        // test if old salt is still possibly valid
        if (handshake_status == -1) {
            // called while current status is waiting for salt.. this is not expected and should not happen!! Avoid locking
            App.debug("unexpected lock! something went wrong!");
            return false;
        }
        // Milliseconds since boot, in the same int form as last_handshake, so the difference below
        // compares like with like.
        int t = (int) SystemClock.elapsedRealtime();
        // A salt younger than 300000 ms is reused. With the last handshake at 1000000 and now at
        // 1200000, the difference is 200000, so no request goes out and the caller does not wait.
        if (handshake_status == 1 && t - last_handshake < 5 * 60 * 1000) {
            App.debug("using old salt=" + salt + ", it's still valid (handshake_status=" + handshake_status + ")");
            return false;
        }
        // Marked pending before the request, so a concurrent sync_handshake waits instead of
        // sending a second handshake. call with handshake runs at once without the handshake step,
        // and gotHandshake receives the reply by reflection.
        handshake_status = -1;
        call("handshake", null, this, "gotHandshake");
        return true;

    }

    /**
     * Blocks the calling thread until a handshake answer or error arrives. It must not run on the
     * main thread, because that is where Volley delivers the reply that wakes it.
     */
    public void sync_handshake() {
        synchronized (lock) {
            App.debug("synchronized handshake with status=" + handshake_status);
            if (handshake_status == -1) {
                //already requested
                try {
                    App.debug("synchronized handshake waiting");
                    // wait releases the lock, so gotHandshake can enter it and call notifyAll.
                    lock.wait();
                    App.debug("synchronized handshake done");
                } catch (InterruptedException e) {
                    App.debug("interrupted: " + e.getMessage());
                }
            } else {
                // Waits only when _handshake actually sent a request. A still-valid salt returns
                // false, and the lock is released at once.
                if (_handshake())
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    // callback of the handshake request
    public void gotHandshake(JsonElement json) {
        // Reached through getJsonCallback's reflective call, hence public and taking a
        // JsonElement. json is null when the body could not be parsed even leniently.
        JsonObject r = null;
        if (json != null && json.isJsonObject())
            r = json.getAsJsonObject();
        // All three keys are required; a reply lacking any of them takes the failure branch.
        if (r != null && r.has("salt") && r.has("mixpanel_token") && r.has("sid")) {
            salt = r.getAsJsonPrimitive("salt").getAsString();
            App.debug("got handshake json");
            mixpanel_token = r.getAsJsonPrimitive("mixpanel_token").getAsString();
            sid = r.getAsJsonPrimitive("sid").getAsString();

            CookieStore cs = cookieManager.getCookieStore();
            for (HttpCookie k : cs.getCookies()) {
                App.debug("Got cookie: " + k.getName());
            }
            // The timestamp and status change under the lock before notifyAll, so woken waiters
            // and later _handshake checks see the new salt as valid.
            synchronized (lock) {
                last_handshake = (int) SystemClock.elapsedRealtime();
                handshake_status = 1;
                lock.notifyAll();
            }
        } else {
            // A reply without a salt is a failed handshake: the waiting calls go on, and the next
            // call asks again.
            synchronized (lock) {
                handshake_status = 0;
                lock.notifyAll();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void handshake(final Runnable r) {
        // sync_handshake runs on a pool thread so its wait never blocks the UI. onPostExecute then
        // runs r on the main thread whether or not the handshake worked.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                sync_handshake();
                App.debug(" ** sync handshake returned");
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                if (r != null)
                    r.run();
            }
        };

        // If the task cannot be started, the exception is printed, r does not run and no request
        // is sent.
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lowest layer: builds the URL from BASE_URL, the method and getParams, wraps it in a Volley
     * StringRequest and queues it. The callback sees start before queuing, then either call
     * followed by end, or error followed by end.
     */
    public void _call(final int verb, final String method, final HashMap<String, String> getParams, final HashMap<String, String> postParams, final byte[] body, final String contentType, final JsonCallback callback) {
        Uri.Builder urlBuilder = Uri.parse(BASE_URL + method).buildUpon();

        // getParams may be null here, as log passes it; the URL then has no query string.
        if (getParams != null) {
            for (Map.Entry<String, String> entry : getParams.entrySet()) {
                urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        String url = urlBuilder.toString();

        App.debug("requesting: " + (verb == Request.Method.GET ? "GET " : "POST ") + url);

        // start fires before the request is queued, so progress hooks run even if the request
        // later fails.
        if (callback != null) {
            callback.start();
        }

        StringRequest request = new StringRequest(verb, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (response != null)
                    Log.i("JsonSize", "Method: " + method + " SizeKB: " + response.length() / 1024 + " KB");

                // Responses to log are ignored entirely, with no parsing and no callback.
                if (!"log".equals(method)) {
                    JsonElement my_json;
                    // The raw tag list is cached under its method name before parsing, so it is
                    // stored even when it is not valid JSON.
                    if (method.equals("PlaceTagItem/get_all")) {
                        App.dbCache.set(method, response);
                    }

                    try {
                        my_json = jsonParser.parse(response);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // The failure is reported through log with the full response text. That
                        // log request comes back through this same listener and is skipped by the
                        // check above.
                        log("JSON for " + method, "response: " + response, e);
                        // On strict parse failure, the error is reported and the text is parsed
                        // again leniently. If lenient parsing also fails, the callback gets null.
                        JsonReader reader = new JsonReader(new StringReader(response));
                        reader.setLenient(true);
                        try {
                            my_json = jsonParser.parse(reader);
                        } catch (JsonParseException e2) {
                            my_json = null;
                        }
                    }

                    // call runs before end, so a caller's progress-end hook runs after the data
                    // has been delivered.
                    if (callback != null) {
                        callback.call(my_json);
                        callback.end();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Resetting to 0 lets the next sync_handshake send a new handshake request instead
                // of treating one as still pending; the waiting calls go on.
                if ("handshake".equals(method))
                    synchronized (lock) {
                        handshake_status = 0;
                        lock.notifyAll();
                    }
                // A failed request also closes its progress with end, matching the start sent
                // before queuing.
                if (callback != null) {
                    callback.error();
                    callback.end();
                }

                // show network errors outside production
                if (!App.isProduction)
                    Toast.makeText(App.app, "Network Error: " + method, Toast.LENGTH_SHORT).show();

                error.printStackTrace();

                App.debug("got error:" + error.getClass() + error.getMessage());
            }
        }) {
            // Volley's default headers are copied into a mutable map and a User-agent carrying the
            // app version is added. If copying throws, only User-agent is sent.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> h = null;
                try {
                    h = new HashMap<String, String>(super.getHeaders());
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
                if (h == null)
                    h = new HashMap<String, String>();
                h.put("User-agent", "CityGuideAndroidApp " + App.ver);
                return h;
            }

            // postParams are form-encoded into the body only when body is null, since getBody
            // below prefers raw bytes. With neither set, the super defaults apply.
            @Override
            public Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                return postParams == null ? super.getParams() : postParams;
            }

            // Must match the body: the multipart call passes the entity's content type, which
            // carries its boundary.
            @Override
            public String getBodyContentType() {
                return contentType == null ? super.getBodyContentType() : contentType;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return body == null ? super.getBody() : body;
            }

        };

        // Each attempt may take 120 s, and Volley's default retry count and backoff apply on
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,

                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The sid cookie is added to the store for this URL before queuing, so the connection
        // sends it. Before any handshake the sid is empty and no cookie is set.
        if (!sid.equals("")) {
            CookieStore cs = cookieManager.getCookieStore();
            HttpCookie c = new HttpCookie("Jeeran-ii", sid);

            c.setDomain(".cityguide.example");
            c.setPath("/");
            c.setVersion(0);

            try {
                cs.add(new URI(request.getUrl()), c);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }

        // these requests are not tagged, so they are not cancelled by gc()
        if (!"handshake".equals(method) &&
                !"User/googlePlusLogin".equals(method) &&
                !"Place/heart".equals(method) &&
                !"PlaceReview/addReview".equals(method) &&
                !"User/getFriends".equals(method)
                ) {
            // Tagging with the current activity lets gc cancel these requests when that activity
            // is passed in. The methods excluded above keep running after it goes.
            request.setTag(App.activity);
        }

        queue.add(request);
    }

    /**
     * Cancels queued and in-flight requests whose tag is c. A cancelled request reaches neither
     * listener, so its callback gets no end.
     */
    public void gc(Context c) {
        App.debug(" ** GC ** " + c);
        queue.cancelAll(c);
    }

    /**
     * Shortest form, sending a GET. obj and callback name the receiver and the public method that
     * gets the JSON.
     */
    public void call(String method, HashMap<String, String> getParams, Object obj, String callback) {
        call(method, getParams, null, null, null, getJsonCallback(method, obj, callback));
    }

    public void call(String method, HashMap<String, String> getParams, HashMap<String, String> postParams, Object obj, String callback) {
        if (postParams != null)
            App.debug("post request with size:" + postParams.size());
        call(method, getParams, postParams, null, null, getJsonCallback(method, obj, callback));
    }

    /**
     * Reads a content URI fully into memory and closes the stream even if reading fails.
     */
    public static byte[] getUriBytes(Uri uri) throws IOException {
        InputStream in = App.app.getContentResolver().openInputStream(uri);
        try {
            return getIStreamBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The whole stream is held in memory, and
     * the stream is not closed here.
     */
    public static byte[] getIStreamBytes(InputStream inputStream) throws IOException {

        App.debug("loading stream:...");

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024*4;
        byte[] buffer = new byte[bufferSize];

        int len ;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    /**
     * Reads the whole file into one array. A length that does not fit an int, such as 2147483648
     * bytes, casts to -2147483648, fails the comparison and throws.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }


    /**
     * Multipart upload. postParams become UTF-8 text parts, and uploadFiles maps part names to
     * file paths, each read as bytes through a FileProvider URI. The entity is serialized into a
     * body and sent as a POST. postParams and uploadFiles must both be non-null.
     */
    public void call(String method, HashMap<String, String> getParams, HashMap<String, String> postParams, HashMap<String, String> uploadFiles, Object obj, String callback) {
        Charset chars = Charset.forName("UTF-8");
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                entity.addPart(entry.getKey(), new StringBody(entry.getValue(), chars));
            }

            for (Map.Entry<String, String> entry : uploadFiles.entrySet()) {
                // Null or blank paths are skipped, so optional file fields can be left empty.
                if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                    PackageManager pm = App.app.getApplicationContext().getPackageManager();
                    if (pm != null) {
                        // The package name serves as the FileProvider authority, so the provider
                        // must be declared under it and cover the path. The part's filename is the
                        // URI's last path segment.
                        Uri uri = FileProvider.getUriForFile(App.app.getApplicationContext(), App.app.getApplicationContext().getPackageName(), new File(entry.getValue()));
                        entity.addPart(entry.getKey(), new ByteArrayBody(getUriBytes(uri), uri.getLastPathSegment()));
                    } else
                        return;
                }
            }
        } catch (Exception e) {
            // A failure while adding parts is only printed; the request still goes out with
            // whatever parts were added before it.
            e.printStackTrace();
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) entity.getContentLength());
            entity.writeTo(out);
            byte[] body = out.toByteArray();
            // Passing the bytes with the entity's content type, which carries the multipart
            // boundary, makes _call send them as the raw POST body.
            call(method, getParams, null, body, entity.getContentType().getValue(), getJsonCallback(method, obj, callback));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the callback that ties a request to its caller. Progress and error hooks go to the
     * activity, while the JSON goes to obj itself.
     */
    protected JsonCallback getJsonCallback(final String method, final Object obj, final String callback) {
        Object a = obj;
        // use the specified fragment activity
        if (obj instanceof Fragment)
            a = ((Fragment) obj).getActivity();
        // For a Fragment the hooks go to its host activity, while call below still targets the
        // fragment.
        final Object activity = a;

        return new JsonCallback() {

            @Override
            public void start() {
                JUtils.invoke(activity, "onProgressStart", method);
            }

            @Override
            public void end() {
                JUtils.invoke(activity, "onProgressEnd", method);
            }

            @Override
            public void error() {
                JUtils.invoke(activity, "onApiError", method);
            }

            @Override
            public void call(JsonElement json) {
                java.lang.reflect.Method m = null;
                try {
                    // getMethod finds only a public method with exactly one JsonElement parameter.
                    // If there is none, the error is logged and the response is dropped.
                    m = obj.getClass().getMethod(callback, JsonElement.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    Log.e("com.talmenex.jeeran", e.getClass().getName() + ":" + e.getMessage());
                    return;
                }

                try {
                    m.invoke(obj, json);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e("com.talmenex.jeeran", e.getClass().getName());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    Log.e("com.talmenex.jeeran", e.getClass().getName());
                }
            }

        };

    }

    /**
     * Raw-body variant: body and contentType are sent as given, which makes the request a POST.
     */
    public void call(String method, HashMap<String, String> getParams, HashMap<String, String> postParams, byte[] body, String contentType, Object obj, String callback) {
        call(method, getParams, postParams, body, contentType, getJsonCallback(method, obj, callback));
    }

    /**
     * Middle layer, run after the handshake. It picks POST when postParams or body is set. Except
     * for the handshake itself, it then fills getParams in place with location, salt, version and
     * user fields and signs them. getParams must be non-null for such calls, and the caller's map
     * is changed.
     */
    public void _call(String method, HashMap<String, String> getParams, HashMap<String, String> postParams, byte[] body, String contentType, final JsonCallback response) {
        int verb = postParams != null || body != null ? Request.Method.POST : Request.Method.GET;

        if (!("handshake".equals(method))) {
            App.locationController.applyLocationParam(getParams);
            App.debug(" * inner _call with api salt=" + salt);
            getParams.put("salt", salt);
            getParams.put("app_version", App.ver);
            getParams.put("mixpanel_unique_id", "");

            // user_id is added before signing, so methods whose signed list includes user_id, such
            // as User/getFriends, hash the stored id.
            if (App.pref.getBoolean("com.talmenex.jeeran.filter.logged", false)) {
                getParams.put("user_id", App.pref.getString("com.talmenex.jeeran.filter.userID", ""));
            }

            signParams(method, getParams);
        }

        _call(verb, method, getParams, postParams, body, contentType, response);
    }

    /**
     * Entry point for all call overloads. The handshake request runs directly. Any other request
     * first waits for a valid salt via handshake and is then built on the main thread.
     */
    public void call(final String method, final HashMap<String, String> getParams, final HashMap<String, String> postParams, final byte[] body, final String contentType, final JsonCallback response) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                _call(method, getParams, postParams, body, contentType, response);
            }
        };

        // Sending handshake through handshake(r) would leave it waiting on its own pending reply.
        if (method.equals("handshake"))
            r.run();
        else
            handshake(r);
    }

    /**
     * For listed methods the key is secretKey, then sid, then the listed parameter values in
     * order, with absent ones as empty. The HMAC-MD5 of the salt under that key is the token.
     * Example: Search/find with q=cafe and no page keys on secretKey, sid, then cafe.
     */
    private void signParams(String method, HashMap<String, String> getParams) {
        App.debug("signing " + method);
        if (secureParams.containsKey(method)) {
            String[] params = secureParams.get(method);
            String value, msg = secretKey + sid;
            // The order of names in secureParams sets the order of values in the key.
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (getParams.containsKey(param))
                    value = getParams.get(param);
                else
                    value = "";
                msg += value;
            }
            byte[] keyBytes = msg.getBytes();

            Mac mac = null;
            try {
                // If HmacMD5 is unavailable or the key is rejected, the method returns without
                // adding token, api_id or sid, and the request goes out unsigned.
                mac = Mac.getInstance("HmacMD5");
                mac.init(new SecretKeySpec(keyBytes, "ASCII"));
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
                return;
            }
            // The 16-byte MD5 MAC becomes 32 lowercase hex characters.
            String token = byteArrayToHex(mac.doFinal(salt.getBytes()));
            getParams.put("token", token);
            getParams.put("api_id", apiId);
            getParams.put("sid", sid);
        }
    }

    /**
     * b & 0xFF turns signed bytes into 0 to 255, so -1 gives ff. Single digits are zero-padded, so
     * 10 gives 0a.
     */
    protected String byteArrayToHex(byte[] bytes) {
        StringBuilder hash = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hash.append('0');
            }
            hash.append(hex);
        }
        return hash.toString();
    }


    /**
     * Sends a report to the log method as form fields, without handshake, salt or signing and with
     * no callback. A non-null exception is appended to the body as text.
     */
    public void log(String subject, String body, Exception e) {
        if (e != null)
            body += "\n\n\n==========\n\nException:" + JUtils.exceptionToString(e);

        _call(Request.Method.POST, "log", null, JUtils.hashMapBuilder(null, "subject", subject, "body", body), null, null, null);
    }

    public void log(String subject, String body) {
        log(subject, body, null);
    }

    /**
     * The default hooks do nothing, so subclasses override only what they need. _call invokes
     * start, then either call and end, or error and end.
     */
    public static class JsonCallback {
        public void start() {
        }

        public void end() {
        }

        public void error() {
        }

        public void call(JsonElement response) {
        }
    }

}
