package com.raltania.tablo.leanback.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.settings.TvSettingsScreen;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * L37: the remote's support combos. Support mode starts the support server on port 8889, whose
 * pair call stores pairing data and whose upload-logs call sends the logs to the log-upload
 * stand-in; the upload-logs combo then starts its upload (it finds the last upload too recent, so
 * the log-upload stand-in is not asked again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class SupportJobsLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(6);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void supportModeServesPairAndUploadThenTheUploadComboStarts() throws Exception {
        AppRun.lastDisconnectWasManual();
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, sHosts.recorder.getName()) != null, 60_000));

        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3);
        assertEquals("Support Mode Enabled", ShadowToast.getTextOfLatestToast());

        String pair = post("/support/pair", "{\"serverID\":\"SID_SUPPORT0001\",\"clientID\":\"client-1\",\"clientKey\":\"ck\",\"deviceKey\":\"dk\"}");
        assertTrue(pair, pair.contains("success"));
        PairingManager.PairingInfo info = pairingManager(activity).readPairingInfoForTablo("SID_SUPPORT0001");
        assertEquals(new PairingManager.PairingInfo.WampPaired("SID_SUPPORT0001", "client-1", "ck", "dk"), info);

        String upload = post("/support/uploadlogs?id=case42", "");
        assertTrue(upload, upload.contains("android.native.case42."));
        assertEquals(List.of("SID_000000000000"), sHosts.logUpload.getQueriedServerIds());
        assertTrue(sHosts.logUpload.getUploads().toString(), sHosts.logUpload.getUploads().stream().anyMatch(f -> f.getName().contains("case42")));

        press(activity, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        assertEquals("Uploading diagnostic information to Tablo Support. This may take a while.", ShadowToast.getTextOfLatestToast());
        AppRun.runUntil(() -> false, 3_000);
        assertEquals(1, sHosts.logUpload.getQueriedServerIds().size());
    }

    private static void press(FragmentActivity activity, int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    private static PairingManager pairingManager(FragmentActivity activity) throws Exception {
        Field field = ActivityLeanback.class.getDeclaredField("mTabloManagerVM");
        field.setAccessible(true);
        return ((TabloManagerViewModel) field.get(activity)).getPairingManager();
    }

    /** POSTs to the support server off the main thread while the main looper runs. */
    private static String post(String path, String json) throws Exception {
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8889" + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return connection.getResponseCode() + " " + body.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                return e.toString();
            }
        });
        AppRun.runUntil(reply::isDone, 60_000);
        return reply.get();
    }
}
