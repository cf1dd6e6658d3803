/*
 * A base class that gives every job test the same starting state and shared helpers for polling,
 * finding views, tapping and REST calls. Before each test the package gets a signature, the Parse
 * user is logged out and static flags are cleared, since one JVM runs all the tests; after each
 * test the user is logged out again. The main looper is paused, so nothing posted to it runs until
 * waitFor or idle advance it. Server setup and checks go through rest and query, which send
 * master-key headers taken from environment variables.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlelor.android.widgets.Popup;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * Shared waiting and tapping for the job tests. The app runs as Robolectric starts it (MyUtility
 * from the manifest) against the stand-in servers of stubs/server (env.sh).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    /**
     * The seeded accounts the tests log in with; they must exist on the test server.
     */
    static final String CUSTOMER_EMAIL = "customer@basirly.local";
    static final String CUSTOMER_PASSWORD = "Customer123!";
    static final String PRO_EMAIL = "pro@basirly.local";
    static final String PRO_PASSWORD = "Pro12345!";

    @Before
    public void installedAndSignedOut() {
        signLikeAnInstalledApk();
        // A session left by an earlier test in the same JVM would otherwise reach Splash's
        // routing.
        ParseUser.logOut();
        // Static state that a fresh app process starts without (one JVM runs every test).
        com.lanlelor.android.utils.MyUtility.setRefreshPending(false);
        com.lanlelor.android.utils.MyUtility.isLanguageSwitching = false; // the VIP flag
        // Setting APP_LOG sends Robolectric's log output to standard out.
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** An installed APK always carries its signing certificate (Robolectric's package has none;
     *  Splash logs the key hashes of it). */
    static void signLikeAnInstalledApk() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Writes into the mutable package info the PackageManager shadow holds, so later signature
        // reads by the app see one entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("30820122".getBytes(StandardCharsets.US_ASCII))};
    }

    @After
    public void cleanUp() {
        ParseUser.logOut();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    static <T> T waitFor(String what, Supplier<T> condition) {
        // The deadline is wall-clock time, not looper time: each round moves the looper by 50 ms,
        // but network answers need real time.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            // A condition counts as met when its value is non-null and not Boolean.FALSE, so a
            // Supplier may return either a Boolean or the object it found. A found View comes back
            // as is.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                // The real sleep gives background threads such as HTTP and Parse time to answer
                // before the next looper round.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so the return below it is never reached.
        fail("timed out waiting for " + what);
        return null;
    }

    /** Runs the main looper for about this long (network answers keep arriving meanwhile). */
    static void idle(long millis) {
        // The same loop as waitFor with no condition; it ends only when the time is up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app started, as an intent (null when none). */
    static Intent nextStarted() {
        // Each call removes the intent from the shadow's queue, so a start can be read only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts an activity of the given class; other starts are skipped. */
    static Intent waitForStart(Class<? extends Activity> target) {
        return waitFor("start of " + target.getSimpleName(), () -> {
            Intent i;
            // Drains the whole queue on each poll, so starts of other classes are consumed and
            // lost. For example, if Splash starts X and then PhoneSignupActivity, waiting for
            // PhoneSignupActivity discards X.
            while ((i = nextStarted()) != null) {
                // Matches by class name; intents without a component are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()))
                    return i;
            }
            return null;
        });
    }

    static <A extends Activity> ActivityController<A> launch(Class<A> c, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is returned
        // already on screen.
        return Robolectric.buildActivity(c, intent).setup();
    }

    /** The shown Popup on the activity (the app's message dialog), or null. */
    static Popup popupOf(Activity activity) {
        // A depth-first search from the content view that returns the first Popup found, shown or
        // not.
        return findView(activity.findViewById(android.R.id.content), Popup.class);
    }

    /** Waits for a shown Popup whose title is the given text, and returns it. */
    static Popup waitForPopup(Activity activity, String title) {
        return waitFor("popup \"" + title + "\"", () -> {
            Popup p = findPopup(activity.findViewById(android.R.id.content), title);
            // isShowing is read as a field of Popup.
            return p != null && p.isShowing ? p : null;
        });
    }

    private static Popup findPopup(View v, String title) {
        // Depth-first, and the first match wins; contentEquals matches any CharSequence title
        // against the String.
        if (v instanceof Popup && title.contentEquals(((Popup) v).getPopupTitle())) return (Popup) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Popup p = findPopup(((ViewGroup) v).getChildAt(i), title);
                if (p != null) return p;
            }
        return null;
    }

    static <V extends View> V findView(View v, Class<V> type) {
        // The view itself is checked before its children, so the outermost match is returned.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = findView(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A TextView showing exactly this text, or null. */
    static TextView findText(View v, String text) {
        // Only the TextView's own visibility is checked, so text inside a hidden parent group can
        // still match.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger down and up in the middle of the view (the app's buttons listen to touches;
     *  views with a plain click listener are clicked with performClick). */
    static void tap(View v) {
        assertTrue("tapped view is shown", v.isShown());
        // A view not yet laid out gets 100 ms of looper time to be measured; it is tapped anyway
        // if its size stays zero.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The centre of the view, at least 1 px: a width of 200 gives x 100, and a width of 0
        // gives 1.
        float x = Math.max(1, v.getWidth() / 2f), y = Math.max(1, v.getHeight() / 2f);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event comes 50 ms after the down, keeping it a short press.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Events go straight to the view, bypassing the window, so the coordinates are in the
        // view's own space.
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
    }

    // ---- the stand-in Parse server, as an operator would see it (master key) ----

    static String env(String name) {
        String v = System.getenv(name);
        // Fails at once, naming the variable and the env script, instead of failing later on a
        // null URL.
        if (v == null) throw new IllegalStateException(name + " is not set: source stubs/server/env.sh");
        return v;
    }

    static JSONObject rest(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(env("BASIRLY_API_URL") + path).openConnection();
            c.setRequestMethod(method);
            // The application id is the two environment parts joined in order.
            c.setRequestProperty("X-Parse-Application-Id", env("BASIRLY_APP_ID_1") + env("BASIRLY_APP_ID_2"));
            c.setRequestProperty("X-Parse-Master-Key", env("BASIRLY_MASTER_KEY"));
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 400 and above are read from the error stream, so the server's error JSON
            // is returned instead of an exception.
            String text = read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
            // An answer with no body becomes an empty JSONObject.
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JSONArray query(String cls, JSONObject where) {
        try {
            // The user class has its own REST path; every other class goes under classes/. The
            // where JSON is URL-encoded into the query string.
            String path = (cls.equals("_User") ? "users" : "classes/" + cls) + "?where="
                    + URLEncoder.encode(where.toString(), "UTF-8");
            // Only the results array is returned; an answer without results, such as an error
            // body, throws.
            return rest("GET", path, null).getJSONArray("results");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new customer, signed up and logged in through the Parse SDK; answers its object id. A
     *  wallet (UserBalance) is set by the operator when one is given. */
    static String signUpCustomer(String prefix, Double wallet) throws Exception {
        // nanoTime keeps usernames unique within a run and across runs.
        String name = prefix + System.nanoTime() + "@basirly.local";
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name);
        user.setPassword("Fresh123!");
        user.put("language", "en");
        user.signUp();
        String id = user.getObjectId();
        if (wallet != null)
            rest("POST", "classes/UserBalance", new JSONObject().put("user", pointer("_User", id)).put("balance", wallet)
                    .put("ACL", new JSONObject().put(id, new JSONObject().put("read", true))));
        return id;
    }

    /** The seeded professional's Professional row id. */
    static String proId() throws Exception {
        // Takes the first match and throws if the seeded professional has no Professional row.
        return query("Professional", new JSONObject().put("user", pointer("_User", userId(PRO_EMAIL))))
                .getJSONObject(0).getString("objectId");
    }

    static JSONObject pointer(String cls, String id) throws Exception {
        // The JSON shape Parse uses for a pointer, in where clauses and in row fields alike.
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id);
    }

    static String userId(String username) throws Exception {
        return query("_User", new JSONObject().put("username", username)).getJSONObject(0).getString("objectId");
    }

    static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            return read(c.getInputStream());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(InputStream in) throws Exception {
        // A null stream, as getErrorStream gives when there is no body, reads as an empty string.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toString("UTF-8");
    }
}
