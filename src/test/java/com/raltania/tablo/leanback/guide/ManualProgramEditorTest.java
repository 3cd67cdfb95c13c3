package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.raltania.stubs.hosts.AppRun;
import com.google.gson.JsonObject;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowGridItemView;
import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorContentFragment;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * L23: Scheduled ▸ All ▸ "+ Add New" opens the manual program editor; with the remote's keys a once
 * program is made (title typed in the text dialog, channel, Just Once, date and time in their
 * pickers) and created on the recorder; from its details Edit makes it a weekdays program (saved),
 * then Delete removes it from the recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ManualProgramEditorTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.66", 18902);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    /**
     * Kept as a field so the helper methods and lambdas can reach it.
     */
    private TvGuideRun run;

    @Test
    public void createEditAndDeleteAProgram() throws Exception {
        run = TvGuideRun.toMenu(sHosts);
        run.tap("Scheduled");
        run.tap("+ Add New");
        assertTrue(TvGuideRun.until(() -> run.shown(ManualProgramEditorContentFragment.class) != null, 30_000));
        run.waitFor("Create");

        // Title: the text dialog, typed on the keyboard and confirmed with its Done key.
        toRow(R.id.titleInput);
        // OK on the title row opens the text dialog.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        type("Night Owl News");
        run.waitFor("Night Owl News");
        // Channel: the list starts on 2-1 CBS; two down is 7-1 ABC.
        toRow(R.id.channel);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("7-1 ABC");
        run.waitFor("7-1 ABC");
        // Frequency: Just Once (the editor starts on Repeating with no days).
        toRow(R.id.frequency);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Just Once");
        run.waitFor("Once");
        // Date: the picker starts on today (month, day, year); RIGHT to the day column, DOWN is the
        // next day; on a month's last day the year column instead, a year on.
        LocalDate today = LocalDate.now();
        // On a month's last day, DOWN on the day column would not give tomorrow. The year column
        // is stepped instead, so the date is the same day a year on.
        boolean lastDay = today.getDayOfMonth() == today.lengthOfMonth();
        LocalDate date = lastDay ? today.plusYears(1) : today.plusDays(1);
        toRow(R.id.days);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The second RIGHT moves from the day column on to the year column.
        if (lastDay) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The expected text is built with the app's own formatter, from local midnight of the
        // chosen date.
        String recordsOn = "Records on " + DisplayFormatter.formattedDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertTrue(AppRun.visibleText(dialog().getWindow().getDecorView()).toString(),
                AppRun.findText(dialog().getWindow().getDecorView(), recordsOn) != null);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Time: OK on the start moves to the end; DOWN on its minutes makes 30 minutes 31.
        toRow(R.id.time);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The first OK opens the time picker, and the second confirms the start and moves to the
        // end.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Confirms an end of 30 + 1 = 31 minutes, checked below as 31 * 60 = 1860 seconds.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        print("new program");
        assertTrue(run.shows("Frequency") && run.shows("Once") && run.shows("Time") && run.shows("7-1 ABC"));
        toRow(R.id.create);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The "Program Scheduled" dialog shows once the create request has been answered.
        assertTrue(TvGuideRun.until(() -> dialog() != null, 30_000));
        String path = programPath();
        JsonObject config = sHosts.recorder.get(path).getAsJsonObject().getAsJsonObject("config");
        assertEquals("Night Owl News", config.get("title").getAsString());
        assertEquals("once", config.get("kind").getAsString());
        assertEquals(31 * 60, config.get("duration").getAsInt());
        JsonObject once = config.getAsJsonObject("once");
        assertEquals(date, LocalDate.of(once.get("year").getAsInt(), once.get("month").getAsInt(), once.get("day").getAsInt()));
        assertTrue(json(config.get("channel_path").getAsString()), json(config.get("channel_path").getAsString()).contains("\"ABC\""));
        choose("OK"); // on "Program Scheduled"

        // Back on Scheduled ▸ All with the new program focused: its details, then Edit.
        assertTrue(TvScreens.describe(run.activity.getSupportFragmentManager(), run.screen), TvGuideRun.until(() ->
                run.shown(ManualProgramEditorContentFragment.class) == null && AppRun.findText(run.screen, "Night Owl News") != null, 30_000));
        View cell = TvJobs.up(AppRun.findText(run.screen, "Night Owl News"), GuideShowGridItemView.class);
        // Focus is moved only when it is outside the cell, so the OK below opens this program.
        if (!inside(run.screen.findFocus(), cell)) cell.requestFocus();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        openEditor();
        toRow(R.id.titleInput);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        type("Night Owl Weekdays");
        run.waitFor("Night Owl Weekdays");
        toRow(R.id.frequency);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Repeating");
        run.waitFor("Days");
        // Days: OK toggles a day, BACK closes the list with the days chosen.
        toRow(R.id.days);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Each OK toggles one day, so every weekday must start unchosen.
        for (String day : new String[] {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"}) choose(day);
        key(KeyEvent.KEYCODE_BACK);
        run.waitFor("Weekdays");
        print("edited");
        toRow(R.id.create);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvGuideRun.until(() -> json(path).contains("Night Owl Weekdays"), 30_000));
        JsonObject recurring = sHosts.recorder.get(path).getAsJsonObject().getAsJsonObject("config");
        assertEquals("recurring", recurring.get("kind").getAsString());
        // The days are stored lowercase, Monday first.
        assertEquals("[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\"]", recurring.getAsJsonObject("recurring").get("days").toString());
        assertTrue(sHosts.recorder.getRequests().contains("PATCH " + path));

        // Edit again, then Delete and confirm it.
        openEditor();
        toRow(R.id.create);
        // Delete sits to the right of the save button.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvGuideRun.until(() -> dialog() != null, 30_000));
        choose("Delete");
        assertTrue(TvGuideRun.until(() -> sHosts.recorder.get(path) == null, 30_000));
        assertTrue(sHosts.recorder.getRequests().contains("DELETE " + path));
    }

    /** From the program's details: Edit opens the editor on it. */
    private void openEditor() throws Exception {
        assertTrue(TvScreens.describe(run.activity.getSupportFragmentManager(), run.screen),
                TvGuideRun.until(() -> TvScreens.shownById(run.screen, R.id.manualProgramEdit) != null, 30_000));
        View edit = run.screen.findViewById(R.id.manualProgramEdit);
        // Up to 6 UPs, then up to 6 DOWNs, reach the Edit button wherever focus starts. Both loops
        // stop once it is focused.
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            for (int i = 0; i < 6 && run.screen.findFocus() != edit; i++) key(code);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvGuideRun.until(() -> AppRun.findText(run.screen, "Save") != null, 30_000));
    }

    /** Types into the shown text dialog and presses the keyboard's Done. */
    private void type(String text) throws Exception {
        assertTrue(TvGuideRun.until(() -> dialog() != null, 30_000));
        EditText input = AppRun.findView(dialog().getWindow().getDecorView(), EditText.class);
        // The text is set directly rather than typed key by key. The Done action then submits it
        // as the keyboard would.
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A condition that never holds just lets the app run for 300 ms.
        TvGuideRun.until(() -> false, 300);
    }

    /** In the shown list dialog: DOWN (then UP) until the item is focused, then OK. */
    private void choose(String label) throws Exception {
        assertTrue(TvGuideRun.until(() -> dialog() != null, 30_000));
        View root = dialog().getWindow().getDecorView();
        // Holds when the focused view, or one inside it, shows the label.
        BooleanSupplier on = () -> root.findFocus() != null && AppRun.findText(root.findFocus(), label) != null;
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP}) {
            // Up to 8 DOWNs, then up to 8 UPs, so the item is found above or below the starting
            // focus.
            for (int i = 0; i < 8 && !on.getAsBoolean(); i++) key(code);
        }
        assertTrue("no " + label + " in " + AppRun.visibleText(root), on.getAsBoolean());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The program the stand-in made (the app's POST /guide/programs answered it). */
    private static String programPath() {
        for (String request : sHosts.recorder.getRequests()) {
            // The first GET of a program path. substring(4) drops "GET ".
            if (request.matches("GET /guide/programs/\\d+")) return request.substring(4);
        }
        for (int id = 1; id < 100_000; id++) {
            if (sHosts.recorder.get("/guide/programs/" + id) != null) return "/guide/programs/" + id;
        }
        throw new AssertionError("no program on the stand-in");
    }

    private static String json(String path) {
        return String.valueOf(sHosts.recorder.get(path));
    }

    private void print(String what) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : run.screen;
        View focus = root.findFocus();
        System.out.println(what + ": " + (d != null ? "DIALOG " : "") + AppRun.visibleText(root) + " | focus " + focus
                + (focus != null ? " " + AppRun.visibleText(focus) : ""));
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts. The latest one may already have been dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Moves the editor's focus with UP/DOWN until it is in the row (or on the view) with this id. */
    private void toRow(int id) throws Exception {
        View row = run.screen.findViewById(id);
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            for (int i = 0; i < 8 && !inside(run.screen.findFocus(), row); i++) key(code);
        }
        assertTrue("focus " + run.screen.findFocus(), inside(run.screen.findFocus(), row));
    }

    private static boolean inside(View view, View row) {
        // Walks up the parents and stops at the root, whose parent is not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == row) return true;
        }
        return false;
    }

    /** A key of the remote, delivered to the window in front (a dialog or the activity) as the system does. */
    private void key(int code) throws Exception {
        Dialog dialog = dialog();
        View window = dialog != null ? dialog.getWindow().getDecorView() : run.screen;
        // getViewRootImpl is not public API, so it is called by reflection.
        Object root = View.class.getMethod("getViewRootImpl").invoke(window);
        // Without window focus, the window's view root would not hand the key on.
        if (!window.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        // A TV has no touch mode; Robolectric opens a dialog's window in it, where the first key would only focus.
        java.lang.reflect.Method touchMode = root.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        // ensureTouchModeLocally is private, hence setAccessible.
        touchMode.setAccessible(true);
        touchMode.invoke(root, false);
        // dispatchInputEvent sends the key through the view root's input stages, the path system
        // keys take.
        java.lang.reflect.Method dispatch = root.getClass().getMethod("dispatchInputEvent", InputEvent.class);
        // DOWN and UP share one timestamp, so together they read as a short press.
        long now = SystemClock.uptimeMillis();
        dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        // Gives the app 300 ms to act on the key before the next step.
        TvGuideRun.until(() -> false, 300);
    }
}
