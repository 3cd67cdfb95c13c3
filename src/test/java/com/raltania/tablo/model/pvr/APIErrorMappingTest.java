/*
 * Checks how the recorder API maps error responses to exceptions. Before each test a new recorder
 * host starts, and a Tablo is activated for it and opened. Each test calls one API method and
 * checks the error it ends with. Afterwards the Tablo is closed before its host stops.
 */
package com.raltania.tablo.model.pvr;

import android.app.Application;

import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.exceptions.api.ClientException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.player.PlaybackException;
import com.raltania.tablo.model.objects.player.PlaybackSession;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Error answers of the recorder stand-in as the opened app session maps them to exceptions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class APIErrorMappingTest {

    private RecorderHost mRecorder;
    private Tablo mTablo;

    @Before
    public void openTablo() throws Exception {
        mRecorder = new RecorderHost("127.0.0.21", 0).start();
        mTablo = StandInTablos.activate(RuntimeEnvironment.getApplication(), mRecorder, APIKeys.getDefault());
        // blockingFirst waits until opening emits once, so the API is ready when the test starts.
        mTablo.open().blockingFirst();
    }

    @After
    public void closeTablo() {
        mTablo.close().blockingAwait();
        mRecorder.stop();
    }

    @Test
    public void missingObjectIsNotFound() throws Exception {
        // The recorder host has no series 999, so the read must fail with NotFoundException.
        TestObserver<GuideSeries> read = mTablo.getAPI().readObject(ObjectPath.parse("/guide/series/999"), GuideSeries.class).test();
        read.await().assertError(NotFoundException.class);
    }

    @Test
    public void refusedRequestIsClientErrorWithItsDetails() throws Exception {
        TestObserver<Void> stop = mTablo.getAPI().stopRecordedAiring(ObjectPath.parse("/recordings/series/episodes/5001")).test();
        // The ClientException must carry both status 400 and non-empty details.
        stop.await().assertError(e -> e instanceof ClientException && ((ClientException) e).getStatusCode() == 400
                && ((ClientException) e).getDetails().isPresent());
    }

    @Test
    public void watchWithEveryTunerBusyIsNoTunerAvailable() throws Exception {
        ObjectPath channel = ObjectPath.parse("/guide/channels/1");
        TestObserver<PlaybackSession> watch;
        int attempts = 0;
        do {
            watch = mTablo.getAPI().watchGuideChannel(channel, 0, false).test();
            watch.await();
        } while (!watch.values().isEmpty() && ++attempts < 5);
        // The last call must have failed with NoTunerAvailable; five successes in a row fail this
        // check.
        watch.assertError(PlaybackException.NoTunerAvailable.class);
    }
}
