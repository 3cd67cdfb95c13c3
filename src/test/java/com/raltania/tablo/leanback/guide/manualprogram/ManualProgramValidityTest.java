/*
 * Checks the manual program editor's Save rule and the JSON round trip of saved programs. Each
 * config is wrapped in a ManualProgramEditorVM Ready state and its getConfigurationIsValid result
 * is read. The helpers build Recurring and Once configs on the same channel path and duration in
 * the default time zone, and Once takes its start fields from a Calendar.
 */
package com.raltania.tablo.leanback.guide.manualprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig;
import com.raltania.tablo.model.objects.guide.ManualProgramDay;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** L23: the editor enables Save only for a titled program with days (recurring) or a start not yet past (once). */
public class ManualProgramValidityTest {

    /**
     * Calendar.getInstance also uses the default zone, so the start fields read from a Calendar
     * match the zone the config is built with.
     */
    private static final TimeZone TZ = TimeZone.getDefault();

    @Test
    public void blankTitleIsNotSavable() throws Exception {
        // A title made only of spaces counts as blank.
        assertFalse(valid(recurring("  ", List.of(ManualProgramDay.Monday.INSTANCE))));
        assertTrue(valid(recurring("News", List.of(ManualProgramDay.Monday.INSTANCE))));
    }

    @Test
    public void recurringNeedsAtLeastOneDay() throws Exception {
        assertFalse(valid(recurring("News", Collections.emptyList())));
    }

    @Test
    public void onceMustNotStartInThePast() throws Exception {
        Calendar past = Calendar.getInstance();
        // Subtracting across midnight rolls the date back as well, and the date fields are passed
        // too, so the start is still in the past.
        past.add(Calendar.HOUR_OF_DAY, -2);
        Calendar future = Calendar.getInstance();
        // A whole day ahead keeps the start in the future whatever time the test runs.
        future.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(valid(once("News", past)));
        assertTrue(valid(once("News", future)));
    }

    @Test
    public void savedProgramReadsBackWithItsZone() throws Exception {
        Gson gson = APIParser.createGson();
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 1);
        for (GuideManualProgramConfig config : List.of(recurring("News", List.of(ManualProgramDay.Monday.INSTANCE)), once("News", future))) {
            // The Gson from APIParser must give back a config equal to the one it wrote, for both
            // the Recurring and the Once kind.
            assertEquals(config, gson.fromJson(gson.toJson(config), GuideManualProgramConfig.class));
        }
    }

    private static GuideManualProgramConfig recurring(String title, List<ManualProgramDay> days) throws Exception {
        return new GuideManualProgramConfig.Recurring(title, ObjectPath.parse("/guide/channels/1"), 1_800_000L, 20, 0, days, TZ);
    }

    private static GuideManualProgramConfig once(String title, Calendar at) throws Exception {
        // Calendar's zero-based MONTH value is passed through unchanged.
        return new GuideManualProgramConfig.Once(title, ObjectPath.parse("/guide/channels/1"), 1_800_000L,
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH), TZ);
    }

    private static boolean valid(GuideManualProgramConfig config) {
        // Every other constructor argument is fixed, so across these tests only the config changes
        // the result.
        return new ManualProgramEditorVM.State.Ready(false, Collections.emptyList(), Collections.emptyList(),
                new ManualProgramEditorVM.ManualProgramConfiguration(config, KeepConfig.createNone())).getConfigurationIsValid();
    }
}
