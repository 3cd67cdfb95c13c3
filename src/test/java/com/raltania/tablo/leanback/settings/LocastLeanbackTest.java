/*
 * Exercises an account sign-in screen under TV settings against the recorder's account info. A
 * wrong password is refused, the right one signs in, the status row names the account, and
 * sign-out ends it. The settings helper starts the hosts with argument 4. After each step the test
 * checks the account state in the recorder's JSON as well as on screen. signIn fills and submits
 * the form; shown tests whether a view is visible.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L33: Settings ▸ Guide ▸ Locast: a wrong password is refused on screen; the seed's account signs in (success screen offers the scan), status names the account, sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class LocastLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(4);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void signInShowsTheAccountAndSignOutEndsIt() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();

        AppRun.click(TvSettingsScreen.scrollTo(screen, "Sign in required"));
        // The login button being shown marks the form as ready for signIn.
        assertTrue(AppRun.runUntil(() -> shown(screen, R.id.login), 20_000));
        signIn(screen, "viewer@example.com", "secret");
        // Both the title and the reason must show; afterwards the recorder must still report
        // login_required, so a refused attempt leaves it signed out.
        boolean refused = AppRun.runUntil(() -> AppRun.findText(screen, "Sign in failed") != null
                && AppRun.findText(screen, "The email or password is not correct.") != null, 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), refused);
        assertTrue(sHosts.recorder.get("/account/locast/info").toString().contains("login_required"));
        // Try Again again while the screen, still settling, lets the first click go.
        assertTrue(AppRun.retryUntil(() -> {
            TextView again = AppRun.findText(screen, "Try Again");
            if (again != null) AppRun.click(again);
        }, () -> shown(screen, R.id.login), 3000, 20_000));
        // The second attempt uses the password the recorder accepts.
        signIn(screen, "viewer@example.com", "Harbor-42");

        // The success screen is recognised by its dismiss and channel_scan views both being shown;
        // the failure message adds the request log.
        boolean success = AppRun.runUntil(() -> shown(screen, R.id.dismiss) && shown(screen, R.id.channel_scan), 20_000);
        assertTrue(AppRun.visibleText(screen) + " " + sHosts.recorder.getRequests(), success);
        assertTrue(sHosts.recorder.get("/account/locast/info").toString().contains("viewer@example.com"));
        // Back from the success screen: the status names the account.
        activity.onBackPressed();
        // Requiring dismiss to be gone as well as sign-out to be shown keeps an overlap during the
        // transition from passing. The status is matched with contains because the line may hold
        // more text.
        boolean status = AppRun.runUntil(() -> !shown(screen, R.id.dismiss) && shown(screen, R.id.sign_out_button)
                && AppRun.visibleText(screen).stream().anyMatch(t -> t.contains("You are logged in as viewer@example.com")), 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), status);
        AppRun.click(screen.findViewById(R.id.sign_out_button));
        // Sign-out is confirmed on the recorder first, then on screen.
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.get("/account/locast/info").toString().contains("login_required"), 20_000));
        // Either the login form or the Sign in required row may be what shows after sign-out, so
        // either one passes.
        boolean signedOut = AppRun.runUntil(() -> !shown(screen, R.id.sign_out_button)
                && (shown(screen, R.id.login) || AppRun.findText(screen, "Sign in required") != null), 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), signedOut);
    }

    /**
     * Fills both fields and clicks login without waiting; callers poll for the outcome.
     */
    private static void signIn(View screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        AppRun.click(screen.findViewById(R.id.login));
    }

    /**
     * isShown is false unless the view is attached and it and all its ancestors are visible; the
     * null check covers screens without that id.
     */
    private static boolean shown(View screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.isShown();
    }
}
