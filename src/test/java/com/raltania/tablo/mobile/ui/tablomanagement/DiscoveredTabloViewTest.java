/*
 * Checks the recorder row view on its own, outside any list. row builds a new AppCompat activity
 * that holds a single DiscoveredTabloView. stateLine reads the row's reachability line, and
 * popupTitles reads the menu the more button last opened and then closes it.
 */
package com.raltania.tablo.mobile.ui.tablomanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The recorder row: which state line it shows, and which menu items the more button offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiscoveredTabloViewTest {

    private DiscoveredTabloView row() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup runs onCreate, because AppCompat views need an AppCompat
        // theme.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        DiscoveredTabloView view = new DiscoveredTabloView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        return view;
    }

    private static String stateLine(DiscoveredTabloView view) {
        View layout = view.findViewById(R.id.device_reachability_layout);
        // Null stands for a hidden state line; otherwise the message text is returned.
        return layout.getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(R.id.device_reachability_message)).getText().toString() : null;
    }

    @Test
    public void stateLineFollowsReachabilityAndSetupWins() {
        DiscoveredTabloView view = row();
        view.setSetupComplete(true);
        view.setReachability(DiscoveredTabloView.Reachability.Local);
        // A set-up recorder that is reached locally shows no state line at all.
        assertNull(stateLine(view));
        view.setReachability(DiscoveredTabloView.Reachability.Remote);
        assertEquals("Remote", stateLine(view));
        view.setReachability(DiscoveredTabloView.Reachability.Unreachable);
        assertEquals("Unreachable", stateLine(view));
        view.setSetupComplete(false);
        // Reachability is still Unreachable here, so "Ready for Setup" replacing "Unreachable"
        // shows that an incomplete setup overrides reachability.
        assertEquals("Ready for Setup", stateLine(view));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void forgetIsOfferedOnlyForAPairedRecorderAndWifiOnlyWhenEditable() {
        DiscoveredTabloView view = row();
        view.findViewById(R.id.more_button).performClick();
        // A new row, neither paired nor able to edit Wi-Fi, offers only More info.
        assertEquals("[More info]", popupTitles());

        view.setPaired(true);
        view.setCanEditWifi(true);
        view.findViewById(R.id.more_button).performClick();
        // The check fixes the order as well: Edit Wi-Fi comes before Forget.
        assertEquals("[More info, Edit Wi-Fi, Forget]", popupTitles());
    }

    @SuppressWarnings("deprecation")
    private static String popupTitles() {
        // Reads whichever popup window Robolectric saw shown last in the application.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView list = AppRun.findView(popup.getContentView(), ListView.class);
        StringBuilder titles = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (i > 0) titles.append(", ");
            // Each adapter item is a MenuItem, so the titles follow the popup menu's entries in
            // order.
            titles.append(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle());
        }
        // The popup is dismissed so that the next click's popup is the one read next time.
        popup.dismiss();
        return titles.append("]").toString();
    }
}
