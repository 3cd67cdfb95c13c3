package com.raltania.tablo.mobile.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a person does on the phone screens that AppRun has no call for: a pull to refresh, a popup menu item. */
public final class PhoneScreen {

    /**
     * The class only has static helpers and is never instantiated.
     */
    private PhoneScreen() {
    }

    /** Starts the app as after a manual disconnect, chooses the stand-in recorder and waits for the menu drawer. */
    public static Activity openRecorder(AppRun hosts) throws Exception {
        // This is set before launch so the app starts in that state and lists recorders to choose
        // from.
        AppRun.lastDisconnectWasManual();
        Activity activity = AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        String name = hosts.recorder.getName();
        // The step labels show up in the failure message, so a timeout says which wait failed.
        await(screen, "step 1", () -> AppRun.findText(screen, name) != null, 60_000);
        AppRun.click(AppRun.findText(screen, name));
        await(screen, "step 2", () -> screen.findViewById(R.id.drawer) instanceof MainMenuDrawer, 60_000);
        return activity;
    }

    /** Runs the app until the screen satisfies done; fails with what the screen shows otherwise. */
    public static void await(View screen, String what, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // On timeout the error lists the visible texts, which shows where the app stopped.
        if (!AppRun.runUntil(done, timeoutMs)) throw new AssertionError(what + " not reached; the screen shows " + AppRun.visibleText(screen));
    }

    /**
     * Taps the menu button; the drawer slides open as the screen is drawn (its animation moves on
     * each frame drawn, which Robolectric does not do by itself).
     */
    public static void openDrawer(View screen) throws InterruptedException {
        AppRun.click(screen.findViewById(R.id.menu_button));
        DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
        View drawer = screen.findViewById(R.id.drawer);
        // The bitmap is at least 1x1, because createBitmap rejects a zero size and the screen may
        // not be laid out yet.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888));
        await(screen, "drawer open", () -> {
            // Each poll draws a frame, which moves the drawer animation one step.
            screen.draw(canvas);
            return layout.isDrawerOpen(drawer);
        }, 30_000);
    }

    /** Scrolls the drawer's list to its last item (Disconnect), as a person does on a short screen; false. */
    public static boolean scrollDrawerToEnd(View screen) {
        RecyclerView list = screen.findViewById(R.id.menu_item_recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // This returns false so it can be ORed into a wait condition: it scrolls on every poll but
        // never ends the wait by itself.
        return false;
    }

    /** Scrolls the show grid on screen down a little, as a person does looking for a show; false. */
    public static boolean scrollGrid(View screen) {
        ((RecyclerView) AppRun.findView(screen, ShowGridItemView.class).getParent()).scrollBy(0, 40);
        // It scrolls 40 px down and returns false, for use inside a wait condition like
        // scrollDrawerToEnd.
        return false;
    }

    /** Opens the main menu drawer and taps the item with this label. */
    public static void chooseInDrawer(View screen, String label) throws InterruptedException {
        openDrawer(screen);
        View drawer = screen.findViewById(R.id.drawer);
        // While the label is not found, each poll scrolls the list to its end, so items below a
        // short screen come into view.
        await(screen, "drawer item " + label, () -> AppRun.findText(drawer, label) != null || scrollDrawerToEnd(screen), 30_000);
        // This waits again for the item after the scroll, before tapping it.
        await(screen, "drawer item " + label, () -> AppRun.findText(drawer, label) != null, 30_000);
        AppRun.click(AppRun.findText(drawer, label));
    }

    /** Pulls the list down: the refresh layout calls its listener as at the end of the gesture. */
    public static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout layout = AppRun.findView(root, SwipeRefreshLayout.class);
        // The listener is read from SwipeRefreshLayout's private field and called directly,
        // without any gesture or spinner animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The texts a Compose view shows (its semantics), in tree order. */
    public static List<String> composeTexts(View composeView) {
        List<String> texts = new ArrayList<>();
        // The Compose view's first child is its root, which gives the unmerged tree, so each text
        // node is reported on its own.
        SemanticsNode root = ((ViewRootForTest) ((ViewGroup) composeView).getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode();
        collect(root, texts);
        return texts;
    }

    private static void collect(SemanticsNode node, List<String> texts) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        // A node's text is a list, and every part is added in order.
        if (text != null) for (AnnotatedString part : text) texts.add(part.getText());
        for (SemanticsNode child : node.getChildren()) collect(child, texts);
    }

    /** Taps the item with this title in the popup menu shown last. */
    @SuppressWarnings("deprecation")
    public static void choosePopupItem(String title) {
        // Only the popup shown last is searched.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = AppRun.findView(popup.getContentView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) adapter.getItem(i)).getTitle()))) {
                // The click passes no view, only the position and the adapter's id for it.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // No item matching the title is an assertion failure, not a silent return.
        throw new AssertionError("no popup item " + title);
    }
}
