/*
 * Exercises the remote-key support combos on the TV app with Robolectric, against hosts started
 * once on a loopback address. One test runs the whole chain, because the upload throttle and
 * support mode carry state from step to step. The chain is: first upload, a throttled second try,
 * support mode, pairing over HTTP, a throttled HTTP upload, then an upload after the last-upload
 * time is backdated. awaitDialog and press drive the UI. post calls the support server on another
 * thread while AppRun.runUntil keeps the main looper running. pairingManager reads the activity's
 * view model by reflection to check stored pairing data.
 */
package com.raltania.tablo.leanback.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * L37: the remote's support combos. The upload-logs combo sends the logs to the log-upload stand-in
 * and shows the code for support; a second try within the hour shows the wait instead. Support
 * mode starts the support server on port 8889, whose pair call stores pairing data and whose
 * upload-logs call keeps the same hour between uploads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class SupportJobsLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.68", 18906);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void uploadComboShowsItsCodeAndSupportModeServesPairAndUpload() throws Exception {
        AppRun.lastDisconnectWasManual();
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        // Waits up to 60 seconds until the recorder's name is on screen before any keys are sent.
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, sHosts.recorder.getName()) != null, 60_000));

        // The sequence 3 3 2 2 1 1 starts a log upload; its toast appears at once, and the result
        // dialog follows later.
        press(activity, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        assertEquals("Uploading diagnostic information to Tablo Support. This may take a while.", ShadowToast.getTextOfLatestToast());
        Dialog done = awaitDialog("Upload Complete");
        assertEquals(List.of("SID_000000000000"), sHosts.logUpload.getQueriedServerIds());
        List<File> uploads = sHosts.logUpload.getUploads();
        assertEquals(1, uploads.size());
        // The support code is the five characters after the "android.native." prefix of the
        // uploaded file's name, upper-cased; a name starting "android.native.ab12c" gives "AB12C".
        String code = uploads.get(0).getName().substring("android.native.".length(), "android.native.".length() + 5).toUpperCase();
        String shown = AppRun.visibleText(done.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Please provide the following code to Tablo Support: " + code));
        AppRun.click(AppRun.findText(done.getWindow().getDecorView(), "Dismiss"));
        assertTrue(AppRun.runUntil(() -> !done.isShowing(), 10_000));

        // The same combo again, well within the hour.
        press(activity, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        Dialog tooSoon = awaitDialog("Upload Not Completed");
        shown = AppRun.visibleText(tooSoon.getWindow().getDecorView()).toString();
        // (?s) lets .* span lines. Either 58 or 59 minutes is accepted, since the exact figure
        // depends on how long the earlier steps took.
        assertTrue(shown, shown.matches("(?s).*You have recently uploaded diagnostic information. \\nPlease wait 5[89] mins before trying again\\..*"));
        // The throttled try makes no new upload query.
        assertEquals(1, sHosts.logUpload.getQueriedServerIds().size());

        // The reversed sequence 1 1 2 2 3 3 turns on support mode.
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3);
        assertEquals("Support Mode Enabled", ShadowToast.getTextOfLatestToast());

        // the server answers on the device's loopback only, not on its other addresses
        String elsewhere = post("127.0.0.155", "/support/pair", "{\"serverID\":\"SID_SUPPORT0002\",\"clientID\":\"client-2\",\"clientKey\":\"ck\",\"deviceKey\":\"dk\"}");
        // post returns the exception text, so a refused connection on the other loopback address
        // starts with the exception's class name.
        assertTrue(elsewhere, elsewhere.startsWith("java.net.ConnectException"));
        String pair = post("127.0.0.1", "/support/pair", "{\"serverID\":\"SID_SUPPORT0001\",\"clientID\":\"client-1\",\"clientKey\":\"ck\",\"deviceKey\":\"dk\"}");
        assertTrue(pair, pair.contains("success"));
        PairingManager.PairingInfo info = pairingManager(activity).readPairingInfoForTablo("SID_SUPPORT0001");
        // The pair call must store WAMP pairing data carrying exactly the server ID, client ID and
        // keys it was sent.
        assertEquals(new PairingManager.PairingInfo.WampPaired("SID_SUPPORT0001", "client-1", "ck", "dk"), info);

        String throttled = post("127.0.0.1", "/support/uploadlogs?id=case42", "");
        // The HTTP upload shares the button combo's one-hour throttle, so it is refused and makes
        // no query.
        assertTrue(throttled, throttled.contains("Uploading again too soon."));
        assertEquals(1, sHosts.logUpload.getQueriedServerIds().size());

        // an hour later
        activity.getSharedPreferences("com.raltania.tablo.viewmodel.support.PREFS_KEY", Context.MODE_PRIVATE).edit()
                .putLong("com.raltania.tablo.viewmodel.support.PREFS_KEY_LAST_UPLOAD_TIME", System.currentTimeMillis() - 61 * 60_000L).commit();
        String upload = post("127.0.0.1", "/support/uploadlogs?id=case42", "");
        // The reply names the uploaded file, which carries the case ID given in the query string.
        assertTrue(upload, upload.contains("android.native.case42."));
        assertEquals(2, sHosts.logUpload.getQueriedServerIds().size());
        assertTrue(sHosts.logUpload.getUploads().toString(), sHosts.logUpload.getUploads().stream().anyMatch(f -> f.getName().contains("case42")));
    }

    private static Dialog awaitDialog(String title) throws Exception {
        // Polls for up to 60 seconds until the latest dialog is showing and contains the title.
        boolean shown = AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null, 60_000);
        Dialog latest = ShadowDialog.getLatestDialog();
        // On failure, the message is the dialog's visible text, or "no dialog" when none was ever
        // shown.
        assertTrue(latest == null ? "no dialog" : AppRun.visibleText(latest.getWindow().getDecorView()).toString(), shown);
        return latest;
    }

    private static void press(FragmentActivity activity, int... keys) {
        for (int key : keys) {
            // Each key gets a down event and then an up event, dispatched straight to the
            // activity.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    private static PairingManager pairingManager(FragmentActivity activity) throws Exception {
        // The view model sits in a private field of ActivityLeanback, so it is read by reflection.
        Field field = ActivityLeanback.class.getDeclaredField("mTabloManagerVM");
        field.setAccessible(true);
        return ((TabloManagerViewModel) field.get(activity)).getPairingManager();
    }

    /** POSTs to the support server off the main thread while the main looper runs. */
    private static String post(String host, String path, String json) throws Exception {
        // Runs on the common fork-join pool, so the calling thread stays free to run the main
        // looper.
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":8889" + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // For status codes of 400 and above the error stream is read, so an error reply's
                // body is returned rather than thrown.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // The reply reads as the status code, a space, then the body, for example "200
                // {...}".
                return connection.getResponseCode() + " " + body.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                return e.toString();
            }
        });
        // Keeps the main looper turning until the reply is done, for up to 60 seconds; get then
        // returns it, or blocks if it is still pending.
        AppRun.runUntil(reply::isDone, 60_000);
        return reply.get();
    }
}
