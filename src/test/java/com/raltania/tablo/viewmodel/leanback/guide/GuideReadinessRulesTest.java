package com.raltania.tablo.viewmodel.leanback.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.server.GuideState;

import org.junit.Test;

/** When Live TV shows its grid or the guide-required pane: the guide status the recorder reports. */
public class GuideReadinessRulesTest {

    /**
     * Parses the status JSON the way the recorder's answer is parsed.
     */
    private static GuideRequired.Result evaluate(String status) {
        return GuideRequired.evaluate(APIParser.<GuideState>fromJson(status, GuideState.class));
    }

    @Test
    public void seededWithALastUpdateIsAvailable() {
        // Available needs both the seeded flag and a last update. A null progress does not matter
        // here.
        assertTrue(evaluate("{\"guide_seeded\": true, \"last_update\": \"2026-12-14T03:00:00Z\", \"download_progress\": null}").isAvailable());
    }

    @Test
    public void notSeededOrNeverUpdatedIsNotSeededWithItsProgress() {
        // Not seeded here, and the reported progress is kept.
        GuideRequired.Result downloading = evaluate("{\"guide_seeded\": false, \"last_update\": null, \"download_progress\": 0.4}");
        assertTrue(downloading.isNotSeeded());
        // JSON 0.4 comes out as the float 0.4f.
        assertEquals(Optional.of(0.4f), downloading.getProgress());
        // Unknown progress counts as 0; a seeded flag without a last update is not seeded either.
        assertEquals(Optional.of(0f), evaluate("{\"guide_seeded\": true, \"last_update\": null}").getProgress());
        assertTrue(evaluate("{\"guide_seeded\": true, \"last_update\": null}").isNotSeeded());
    }
}
