/*
 * Puts the recorder's guide subscription into grace before launch, then checks that TV Shows shows
 * the subscription pane with its message. Subscribe Now must leave a ManageSubscriptionKey on top
 * of the app's navigation stack. The check reads the stack rather than screen text.
 */
package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionRequiredFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.ManageSubscriptionKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L18: with the guide subscription in grace, TV Shows shows the subscription pane; its button opens Manage Subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class SubscriptionRequiredTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.61", 18862);
        // The state is set before makeTv and launch, so the app sees grace on its first query.
        sHosts.recorder.setSubscriptionState("guide", "grace");
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void guideScreensAskForTheSubscription() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("TV Shows");
        // The pane is checked as a fragment first; the text check after it confirms the message
        // that the pane shows.
        assertTrue(TvGuideRun.until(() -> run.shown(SubscriptionRequiredFragment.class) != null, 30_000));
        System.out.println("Pane: " + AppRun.visibleText(run.screen));
        run.waitFor("Prime Time, TV Shows, Movies and Sports need a guide data subscription.");
        run.tap("Subscribe Now");
        // Success is decided by the key on top of the backstack, not by any text on the next
        // screen.
        assertTrue(TvGuideRun.until(() -> top(run) instanceof ManageSubscriptionKey, 30_000));
    }

    /**
     * backstack() reads a private field by reflection and declares Exception. Wrapping it in
     * AssertionError lets the BooleanSupplier lambda call it, since that lambda cannot throw
     * checked exceptions.
     */
    private static Object top(TvGuideRun run) {
        try {
            return run.backstack().top();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
