/*
 * Runs the app under Robolectric as if it had been launched on a device. It first prepares a
 * signed, online environment and, optionally, a logged-in user, then starts Splash. For a fixed
 * wall-clock time it advances the paused main looper and builds each activity that the current one
 * or the application starts. It prints the visible texts of every new screen and every newly shown
 * dialog. At the end it draws the last dialog if it is still showing, or else the current window,
 * into a PNG; print and texts share one depth-first walk over the view tree.
 */
package com.lanlelor.android.basirly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test: surefire runs it only when asked, -Dtest=StartApp).
 * Robolectric loads the manifest and creates MyUtility; this launches the launcher activity,
 * runs the main looper for -Dstart.seconds (default 15), follows every activity that opens,
 * prints it with the texts shown on it (and any dialog), and saves a PNG of the last screen
 * to target/screenshots/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Long.getLong falls back to 15 when the property is missing or not a number.
        long seconds = Long.getLong("start.seconds", 15);
        // An installed APK carries its signing certificate; Splash logs its key hashes.
        AppTestBase.signLikeAnInstalledApk();
        // a device online: its default network has the internet capability
        android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        // The active network is reported with the internet capability, so code that checks
        // connectivity sees the device as online.
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), Shadows.shadowOf(
                org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET));
        // -Dstart.user / -Dstart.password: start as that user, logged in, language chosen (as after a login)
        if (System.getProperty("start.user") != null) {
            // This blocking login runs before Splash is built, so Splash already finds a current
            // user; a missing password property is passed as null.
            com.parse.ParseUser.logIn(System.getProperty("start.user"), System.getProperty("start.password"));
            // Marking the language as chosen before launch lets the start flow skip the language
            // step, as it would after a real login.
            com.lanlelor.android.utils.MyUtility.putImmortalBoolean(com.lanlelor.android.raw.Constants.LanguageSelected, true);
        }
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before the first print.
        ActivityController<? extends Activity> current =
                Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        print(current.get());
        Dialog lastDialog = null;
        // The deadline is wall-clock time, not the looper's simulated clock.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // In PAUSED mode, posted work runs only when the looper is idled. Each round moves
            // simulated time 200 ms and takes at least 50 ms of real time, so delayed posts fire
            // up to four times sooner than on a device.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The real sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(50);
            Intent next = Shadows.shadowOf(current.get()).getNextStartedActivity();
            // Starts made through the application context are recorded on the application's
            // shadow, not on the activity's.
            if (next == null) next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with no explicit component are taken off the queue but not followed.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The previous controller is dropped without pause or destroy; only the newest
                // activity is followed and screenshotted.
                current = Robolectric.buildActivity(c, next).setup();
                print(current.get());
            }
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning the same dialog, so comparing it with lastDialog
            // prints each dialog once, and only while it is showing.
            if (d != null && d != lastDialog && d.isShowing()) {
                lastDialog = d;
                StringBuilder sb = new StringBuilder();
                texts(d.getWindow().getDecorView(), sb);
                System.out.println("[start]   dialog: " + sb);
            }
        }
        View root = lastDialog != null && lastDialog.isShowing()
                ? lastDialog.getWindow().getDecorView() : current.get().getWindow().getDecorView();
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        // A window that was never laid out measures 0, so 1080x1920 is used instead to get a
        // non-empty bitmap.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels rather than an empty bitmap.
        root.draw(new Canvas(bmp));
        File png = new File(dir, "last-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    private static void print(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        System.out.println("[start] activity " + a.getClass().getSimpleName() + ": " + sb);
    }

    private static void texts(View v, StringBuilder sb) {
        // Both INVISIBLE and GONE views end the walk for their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty field falls back to its hint, so blank inputs still show their placeholder.
            if (t == null || t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) sb.append('[').append(t).append("] ");
        }
        if (v instanceof ViewGroup) {
            // Children are visited in index order, so texts are printed roughly in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
