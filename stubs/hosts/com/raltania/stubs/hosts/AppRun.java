/*
 * Shared by the start command (StartApp) and the start-path tests: starts the host stand-ins on one
 * loopback address and points the app's settings (system properties) at them, does the system's part
 * of starting the activity LaunchActivity asks for, runs the main looper while the app's background
 * threads work, and reads the screen (visible text, PNG). Start the hosts (and makeTv) in @BeforeClass:
 * Robolectric creates the Application after it, and the app reads the settings once.
 */
package com.raltania.stubs.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltania.tablo.LaunchActivity;
import com.raltania.tablo.model.preferences.GlobalPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUIModeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

public final class AppRun {

    /** Robolectric qualifiers of a TV screen: 960x540 dp, television resources. */
    public static final String TV = "w960dp-h540dp-land-television";

    private static final long HALF_HOUR_MS = 30 * 60_000;

    public final RecorderHost recorder;
    public final BongourHost bongour;
    public final AssociationHost association;
    public final AccountLinkHost accountLink;
    public final LogUploadHost logUpload;

    /** Recorder on ip:8887 (where discovery connects), discovery on UDP udpPort, its answer to udpPort + 1. */
    private AppRun(String ip, int udpPort) throws Exception {
        // The recorder's guide starts at the current half hour: a run that would reach the next one
        // within two minutes waits for it, so the airings on now stay on during the run.
        long toHalfHour = HALF_HOUR_MS - System.currentTimeMillis() % HALF_HOUR_MS;
        if (toHalfHour < 120_000) Thread.sleep(toHalfHour);
        recorder = new RecorderHost(ip, 8887).start();
        bongour = new BongourHost(ip, udpPort, recorder).start();
        association = new AssociationHost(ip, 0, recorder).start();
        accountLink = new AccountLinkHost(ip, 0, recorder).start();
        logUpload = new LogUploadHost(ip, 0, 0, Files.createTempDirectory("log-upload").toFile()).start();
        System.setProperty("tablo.bongour.address", ip);
        System.setProperty("tablo.bongour.request_port", String.valueOf(udpPort));
        System.setProperty("tablo.bongour.response_port", String.valueOf(udpPort + 1));
        System.setProperty("tablo.association_server.url", association.getBaseUrl());
        System.setProperty("tablo.account_link.url", accountLink.getApiUrl());
        System.setProperty("tablo.log_upload.host", ip);
        System.setProperty("tablo.log_upload.port", String.valueOf(logUpload.getQueryPort()));
        System.setProperty("tablo.public_ip.url", logUpload.getPublicIpUrl());
        System.setProperty("tablo.paywall.video_url", recorder.getBaseUrl() + "/stream/sample/playlist.m3u8");
        System.setProperty("tablo.paywall.snapshot_url", recorder.getBaseUrl() + "/images/1");
    }

    public static AppRun startHosts(String ip, int udpPort) throws Exception {
        return new AppRun(ip, udpPort);
    }

    /**
     * Makes the device a TV before the app starts: the television UI mode, which Platform reads for LEANBACK,
     * and out of touch mode, as a TV driven by its remote is (under native graphics Robolectric starts in touch mode).
     */
    public static void makeTv() {
        new ShadowUIModeManager().setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        new Instrumentation().setInTouchMode(false);
    }

    public void stop() {
        logUpload.stop();
        accountLink.stop();
        association.stop();
        bongour.stop();
        recorder.stop();
    }

    /** As after the user's last Disconnect: the app then lists a lone recorder instead of choosing it itself. */
    public static void lastDisconnectWasManual() {
        GlobalPreferences.get().writeBoolean("TabloManagerVM.PREFERENCE_DID_MANUAL_DISCONNECT", true);
    }

    /** Starts LaunchActivity as the launcher does, then the activity it starts; returns that one. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        Robolectric.buildActivity(LaunchActivity.class, main).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Runs the main looper (and its clock) while background threads work, until done or timeout.
     * Each turn runs at most 200 of the tasks due in the next 50 ms of its clock, then moves the
     * clock on, so a task that keeps re-posting itself at once (an endless animation) cannot hold
     * the looper from going idle for ever.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long target = SystemClock.uptimeMillis() + 50;
            for (int tasks = 0; tasks < 200; tasks++) {
                Duration next = looper.getNextScheduledTaskTime();
                if (looper.isIdle() && (next.isZero() || next.toMillis() > target)) break;
                looper.runOneTask();
            }
            long left = target - SystemClock.uptimeMillis();
            if (left > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(left));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * runUntil, doing the action at once and again every periodMs while not done, as a user tries
     * again when a screen still settling lets the first try go.
     */
    public static boolean retryUntil(Runnable action, BooleanSupplier done, long periodMs, long timeoutMs) throws InterruptedException {
        long[] next = {0};
        return runUntil(() -> {
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + periodMs;
                action.run();
            }
            return false;
        }, timeoutMs);
    }

    /**
     * runUntil, drawing the screen each turn as a display does (animations such as a drawer's slide
     * move on in draw); fails with the screen's text when done does not come in time.
     */
    public static void await(View screen, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        if (!runUntil(() -> {
            screen.draw(frame);
            return done.getAsBoolean();
        }, timeoutMs)) throw new AssertionError("screen shows " + visibleText(screen));
    }

    /** The shown TextView with exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && onScreen(root)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view of this type, or null. */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (!root.isShown()) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view or the nearest ancestor that has a click listener. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Whether some of the view lies inside the window: not of zero size, clipped away or off the screen. */
    public static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new Rect());
    }

    /** The texts of the shown TextViews (on the screen), in tree order. */
    public static List<String> visibleText(View root) {
        List<String> texts = new ArrayList<>();
        collectText(root, texts);
        return texts;
    }

    private static void collectText(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && onScreen(view)) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the view into a PNG in the build folder (needs @GraphicsMode(NATIVE)); returns the file. */
    public static File writePng(View view, String name) throws Exception {
        Properties config = new Properties();
        try (InputStream in = AppRun.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File file = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), name);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
