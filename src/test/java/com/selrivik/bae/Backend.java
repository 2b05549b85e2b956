/*
 * Talks to the parse-server directly. open builds a request with the app id and master key
 * headers, rest sends an optional JSON body, and answer reads the reply and fails the test on an
 * HTTP error. The other helpers seed and inspect data on top of these, and logIn, settle and
 * waitFor tie that data to the app under Robolectric's paused main looper.
 */
package com.selrivik.bae;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The local parse-server as the tests see it: REST calls with the master key, and waiting on the main looper. */
final class Backend {
    static final String SERVER = "http://127.0.0.1:1337/parse/";
    static final String APP_ID = "baeAppId";
    static final String MASTER_KEY = "baeMasterKey";

    private Backend() {}

    /** Sends one REST request with the master key; answers the parsed JSON body. */
    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = open(method, path, "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return answer(c, method + " " + path);
    }

    private static HttpURLConnection open(String method, String path, String contentType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", contentType);
        return c;
    }

    private static JSONObject answer(HttpURLConnection c, String request) throws Exception {
        int code = c.getResponseCode();
        // Error replies carry their body on the error stream, and getInputStream would throw for
        // them.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // getErrorStream may return null, so the loop checks for it before reading.
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String text = out.toString("UTF-8");
        if (code >= 400) {
            // fail throws, so an error body never reaches the JSON parsing below.
            fail(request + " -> HTTP " + code + ": " + text);
        }
        // A reply that is not a JSON object is parsed as an array and wrapped under results, the
        // key that find reads.
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("results", new JSONArray(text));
    }

    /** Objects of a class matching a where clause (JSON), newest first. */
    static JSONArray find(String className, JSONObject where) throws Exception {
        // Results come newest first by -createdAt, at most 1000 of them, with the where JSON
        // URL-encoded into the query string.
        String path = "classes/" + className + "?order=-createdAt&limit=1000&where="
                + URLEncoder.encode(where.toString(), "UTF-8");
        return rest("GET", path, null).getJSONArray("results");
    }

    static JSONObject get(String className, String objectId) throws Exception {
        return rest("GET", "classes/" + className + "/" + objectId, null);
    }

    static void update(String className, String objectId, JSONObject fields) throws Exception {
        rest("PUT", "classes/" + className + "/" + objectId, fields);
    }

    /**
     * Signs up a user over REST with the given fields (name, age, gender, Location, ...) and gives it
     * Settings (distance 50 mi., ages 18 to 65+, both genders, every notification on); answers the
     * user's JSON with its objectId and sessionToken.
     */
    static JSONObject newUser(JSONObject fields) throws Exception {
        // Copying fields through its JSON text leaves the caller's object unchanged, and a random
        // username keeps users from colliding across tests.
        JSONObject body = new JSONObject(fields.toString())
                .put("username", "u" + UUID.randomUUID()).put("password", "secret");
        JSONObject user = rest("POST", "users", body);
        String id = user.getString("objectId");
        // Settings links back to the user by userId, so the user must be created first to have an
        // objectId; the user then gets a pointer to the Settings.
        JSONObject settings = rest("POST", "classes/Settings", new JSONObject().put("userId", id)
                .put("distance", 50).put("minAge", 18).put("maxAge", 66).put("male", true).put("female", true)
                .put("notifications", true).put("messageNotifications", true)
                .put("timerNotifications", true).put("inAppVibrations", true));
        update("_User", id, new JSONObject().put("settings", pointer("Settings", settings.getString("objectId"))));
        // The returned JSON is the sign-up reply, so it lacks the settings pointer that was just
        // added.
        return user;
    }

    /**
     * A place of its own for each test, with no earlier user within 100 miles (the longest distance setting),
     * so that the users of one test are nobody else's neighbours.
     */
    static JSONObject somewhere() throws Exception {
        // Draws random points until one has no user in range; latitudes stay within ±60 and
        // longitudes within ±170.
        while (true) {
            JSONObject place = new JSONObject().put("__type", "GeoPoint")
                    .put("latitude", -60 + 120 * Math.random()).put("longitude", -170 + 340 * Math.random());
            // 100 miles in radians of the earth's 3958.8-mile radius.
            JSONObject around = new JSONObject().put("$nearSphere", place).put("$maxDistance", 100 / 3958.8);
            // $nearSphere with $maxDistance in radians matches users whose Location lies within
            // 100 miles of the point.
            if (find("_User", new JSONObject().put("Location", around)).length() == 0) {
                return place;
            }
        }
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Uploads a small PNG; answers the File value to store in a column. */
    static JSONObject picture() throws Exception {
        HttpURLConnection c = open("POST", "files/pic.png", "image/png");
        c.setDoOutput(true);
        // An 8x8 bitmap filled with one colour is PNG-encoded straight into the request body.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream os = c.getOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        JSONObject file = answer(c, "POST files");
        // Adding __type File to the upload reply turns it into a value a column can store.
        return file.put("__type", "File");
    }

    /** Makes the user the app's current user, as a finished log-in does. */
    static ParseUser logIn(JSONObject user) throws Exception {
        // Takes the sessionToken from newUser's sign-up reply.
        return ParseUser.become(user.getString("sessionToken"));
    }

    /** Runs the paused main looper for a fixed time, for work the app starts with nothing a test can wait on. */
    static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The timeout allows 5 s beyond ms, so the clock condition can't make the wait fail.
        waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Runs the paused main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (!condition.call()) {
            // Runs everything queued on the paused main looper, so callbacks the app posted there
            // can change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.nanoTime() > deadline) {
                fail("condition not reached within " + timeoutMs + " ms");
            }
            // The short sleep lets background threads, such as network calls, make progress
            // between idles.
            Thread.sleep(10);
        }
    }
}
