/*
 * Checks the main menu's option labels, its opening on Live TV, the stored last choice, and how
 * options turn disabled once the recorder host's guide subscription expires. The test reads
 * enabled state from MenuOptionView instances, which option finds by a depth-first search of the
 * view tree. The stored choice is read back from GlobalPreferences under a raw key. The last step
 * moves focus right into the content and waits for the menu's labels to leave the screen.
 */
package com.raltania.tablo.leanback.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVFragment;
import com.raltania.tablo.leanback.ui.recordings.RecordingsFragmentLeanback;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.viewmodel.menu.MenuOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** L13: the main menu lists its options, opens Live TV first, keeps the last choice, greys out guide options without a guide subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class MenuJobTest {

    /**
     * Raw preference key; readInt's default of -1 stands for no choice stored yet.
     */
    private static final String LAST_OPTION = "com.raltania.tablo.model.preferences.GlobalPreferences.LAST_SELECTED_MENU_OPTION";
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.52", 18850);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void menuListsOptionsKeepsTheChoiceAndDisablesGuideOptionsWithoutSubscription() throws Exception {
        FragmentActivity activity = TvJobs.launchToMenu();
        View screen = activity.getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Settings") != null
                && TvScreens.shown(activity.getSupportFragmentManager(), LiveTVFragment.class) != null, 30_000));
        // The recorder's name comes first in the menu; only the tail of the visible texts is
        // compared, since the content's texts come before the menu's.
        List<String> labels = Arrays.asList(sHosts.recorder.getName(), "Live TV", "Recordings", "Prime Time", "TV Shows", "Movies", "Sports", "Scheduled", "Settings");
        List<String> texts = AppRun.visibleText(screen);
        assertEquals(labels, texts.subList(texts.size() - labels.size(), texts.size()));
        // With a guide subscription, the guide options start out enabled.
        assertTrue(option(screen, "Prime Time").getOptionData().isEnabled());

        AppRun.click(AppRun.findText(screen, "Recordings"));
        // Both must hold: the Recordings screen shows and its ordinal is stored as the last
        // choice.
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), RecordingsFragmentLeanback.class) != null
                && GlobalPreferences.get().readInt(LAST_OPTION, -1) == MenuOption.RECORDINGS.ordinal(), 20_000));

        // Expiring the guide subscription on the host must disable the guide options without a
        // relaunch.
        sHosts.recorder.setSubscriptionState("guide", "expired");
        assertTrue(AppRun.runUntil(() -> !option(screen, "Prime Time").getOptionData().isEnabled(), 30_000));
        // Disabling options must not change the stored last choice.
        assertEquals(MenuOption.RECORDINGS.ordinal(), GlobalPreferences.get().readInt(LAST_OPTION, -1));
        for (String guideOption : Arrays.asList("TV Shows", "Movies", "Sports")) {
            assertFalse(guideOption, option(screen, guideOption).getOptionData().isEnabled());
        }
        // Live TV and Scheduled do not need the guide subscription, so they stay enabled.
        assertTrue(option(screen, "Live TV").getOptionData().isEnabled());
        assertTrue(option(screen, "Scheduled").getOptionData().isEnabled());

        // Right from the menu into the content: the menu slides aside and leaves no piece of its labels.
        option(screen, "Recordings").focusSearch(View.FOCUS_RIGHT).requestFocus();
        // The recorder name disappearing is the sign that the menu slid aside; on failure, the
        // message shows what is still visible.
        boolean slidAside = AppRun.runUntil(() -> AppRun.findText(screen, sHosts.recorder.getName()) == null, 10_000);
        assertTrue(AppRun.visibleText(screen).toString(), slidAside);
    }

    /** The menu's option with this label (shown or slid away with the menu). */
    private static MenuOptionView option(View view, String label) {
        // contentEquals compares the CharSequence text; the search goes depth first in child
        // order, returns the first match, and returns null if no view has the label.
        if (view instanceof MenuOptionView && label.contentEquals(((MenuOptionView) view).getText())) return (MenuOptionView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuOptionView found = option(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
