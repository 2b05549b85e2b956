package com.selrivik.bae;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String text = out.toString("UTF-8");
        if (code >= 400) {
            fail(method + " " + path + " -> HTTP " + code + ": " + text);
        }
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("results", new JSONArray(text));
    }

    /** Objects of a class matching a where clause (JSON), newest first. */
    static JSONArray find(String className, JSONObject where) throws Exception {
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

    /** Deletes every object of the classes the app writes, so each test starts from an empty backend. */
    static void clear() throws Exception {
        for (String cls : new String[] {"_User", "_Session", "_Installation", "_PushStatus", "Match", "Message",
                "Settings", "ProfilePrivacy", "Report", "Swipe", "Invite"}) {
            try {
                rest("DELETE", "schemas/" + cls + "/purge", null);
            } catch (AssertionError ignored) {
                // the class does not exist yet
            }
        }
    }

    /** Runs the paused main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.nanoTime() > deadline) {
                fail("condition not reached within " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }
}
