package com.talmenex.jeeran;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.talmenex.jeeran.controller.ApiController;
import com.talmenex.server.BackendServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the backend replacement runs on loopback and the app is pointed at it;
 * waitFor lets the main looper run until the app's replies have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected static BackendServer server;

    @BeforeClass
    public static void startBackend() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("jeeran.api", server.baseUrl());
        }
    }

    /** Runs the main looper until cond holds (30 s at most). */
    public static void waitFor(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until every request the app has sent is answered and handled. */
    public static void settle() {
        try {
            Field queue = ApiController.class.getDeclaredField("queue");
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            queue.setAccessible(true);
            current.setAccessible(true);
            Set<?> pending = (Set<?>) current.get(queue.get(App.api));
            waitFor(() -> {
                synchronized (pending) {
                    return pending.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the backend through the app's own ApiController and waits for the reply. */
    public static JsonElement call(String method, String... keyValues) {
        final Reply r = new Reply();
        App.api.call(method, JUtils.hashMapBuilder(null, keyValues), r, "got");
        waitFor(() -> r.done);
        return r.json;
    }

    public static class Reply {
        public volatile boolean done;
        public JsonElement json;

        public void got(JsonElement json) {
            this.json = json;
            done = true;
        }
    }

    /** Signs a new user up through the social login and sign-up methods, and logs the app in as them. */
    public static int signUp(String name) {
        int id = call("User/loginFacebook", "FBtoken", "t-" + name, "fb_id", "fb-" + name,
                "email", name + "@mail.test").getAsJsonObject().get("user_id").getAsInt();
        logIn(id); // before signupUpdate, which completes the logged-in user's account
        call("User/signupUpdate", "firstname", name, "lastname", "Tester", "email", name + "@mail.test",
                "password", "secret1", "fb_id", "fb-" + name);
        return id;
    }

    public static void logIn(int id) {
        App.pref.edit().putString("com.talmenex.jeeran.filter.userID", String.valueOf(id))
                .putBoolean("com.talmenex.jeeran.filter.logged", true).commit();
    }

    /** The visible text of a view tree, one line per text view. */
    public static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }
}
