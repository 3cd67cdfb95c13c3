/*
 * Builds Properties for a show that answers nothing but its counts, and checks which bulk delete
 * options getBulkDeleteOptions returns for each set of counts.
 */
package com.raltania.tablo.viewmodel.recordings.showdetails;

import static com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM.BulkDeleteOption.FAILED;
import static com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM.BulkDeleteOption.UNPROTECTED;
import static com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM.BulkDeleteOption.WATCHED;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.recorded.RecordedAiringCounts;
import com.raltania.tablo.model.objects.types.RecordedShowType;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.List;

/** L26: the bulk delete dialog offers an option only when the show's counts say it would delete something. */
public class BulkDeleteOptionsTest {

    @Test
    public void optionsFollowTheShowCounts() {
        // With 2 airings, 1 unwatched, 1 protected and 0 failed: 1 is watched, 1 unprotected, and
        // none failed, so FAILED is left out.
        assertEquals(List.of(UNPROTECTED, WATCHED), options(2, 1, 1, 0));
        // With 1 airing, 1 unwatched and 0 protected: nothing is watched, 1 is unprotected and 1
        // failed.
        assertEquals(List.of(UNPROTECTED, FAILED), options(1, 1, 0, 1));
        assertEquals(List.of(), options(2, 2, 2, 0));
        // Counts that don't add up never make a negative count: nothing watched or unprotected.
        assertEquals(List.of(FAILED), options(1, 3, 4, 1));
    }

    private static List<RecordedShowDetailsVM.BulkDeleteOption> options(int airings, int unwatched, int protect, int failed) {
        // The counts are parsed from snake_case JSON with APIParser's Gson, as a server reply
        // would be.
        RecordedAiringCounts counts = APIParser.createGson().fromJson("{\"airing_count\":" + airings + ",\"unwatched_count\":" + unwatched
                + ",\"protected_count\":" + protect + ",\"failed_count\":" + failed + "}", RecordedAiringCounts.class);
        // The proxy returns the counts for getShowCounts and null for every other call.
        RecordedShowType show = (RecordedShowType) Proxy.newProxyInstance(RecordedShowType.class.getClassLoader(), new Class<?>[]{RecordedShowType.class},
                (proxy, method, args) -> method.getName().equals("getShowCounts") ? counts : null);
        return new Properties(show, null, Optional.absent(), Optional.absent(), Optional.absent(), null).getBulkDeleteOptions();
    }
}
