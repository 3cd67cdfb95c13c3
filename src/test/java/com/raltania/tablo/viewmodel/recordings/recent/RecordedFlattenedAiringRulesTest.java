/*
 * Checks that a Recent row's background image URL comes from its show's background image. The test
 * reads an airing, a show and a channel from an unstarted RecorderHost and sets the show's
 * background image id to 777. It builds the row from loaded values and a test URL generator, then
 * compares the URL.
 */
package com.raltania.tablo.viewmodel.recordings.recent;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.base.Optional;
import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.recorded.RecordedChannel;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.pvr.ImageURLGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L25: a Recent row's background is its show's background art. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordedFlattenedAiringRulesTest {

    @Test
    public void theRowBackgroundIsTheShowsBackgroundImage() throws Exception {
        // The host is never started: its in-memory data is read through get, and no request is
        // sent to it.
        RecorderHost recorder = new RecorderHost("127.0.0.171", 0);
        try {
            // The show is edited on a deep copy, which is then parsed directly into the row's
            // input.
            JsonObject show = recorder.get("/recordings/series/10").getAsJsonObject().deepCopy();
            // The id is set on the show's background image only, so a 777 in the row's URL traces
            // back to it.
            show.getAsJsonObject("series").getAsJsonObject("background_image").addProperty("image_id", 777);
            RecordedAiring airing = APIParser.fromJson(recorder.get("/recordings/series/episodes/5001"), RecordedAiring.class);
            RecordedFlattenedAiringViewData row = RecordedFlattenedAiringViewData.create(
                    new RecordedAiringHolder(new Fulfilled<>(airing, Fulfilled.State.LOADED), Optional.absent()),
                    new Fulfilled<>(APIParser.<RecordedShow>fromJson(show, RecordedShow.class), Fulfilled.State.LOADED),
                    new Fulfilled<>(APIParser.<RecordedChannel>fromJson(recorder.get("/recordings/channels/1"), RecordedChannel.class), Fulfilled.State.LOADED),
                    ImageURLGenerator.createTestImageURLGenerator());
            // The expected URL carries 777, the id set on the show above.
            assertEquals("http://10.0.0.1/images/777?ct=cachetoken", row.getBackgroundImageUrl().get().toString());
        } finally {
            // Runs even when the assertion fails, releasing the server the constructor bound.
            recorder.stop();
        }
    }
}
