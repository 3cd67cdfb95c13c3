/*
 * Checks which state the start-offset option screen's view model reports when its airing never
 * arrives and when loading it fails. A fake APIProvider returns the given airing observable for
 * any path and inert values for every other call. The view model is built for one fixed airing
 * path and loaded, and its first state is read within 5 seconds.
 */
package com.raltania.tablo.viewmodel.common.options.airing.select;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** L21: the airing's Start/Stop offset screen shows Loading while its airing loads and Error when it fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AiringOffsetOptionSelectRulesTest {

    @Test
    public void aLoadingOrFailedAiringShowsLoadingOrError() throws Exception {
        // Observable.never() emits nothing and never ends, so the first state must already be
        // Loading.
        assertTrue(state(Observable.never()).isLoading());
        // The failure must turn into an Error state; if it instead ended getState with an error,
        // blockingFirst would throw here.
        assertTrue(state(Observable.error(new IllegalStateException("gone"))).isError());
    }

    private static AiringOptionSelectVM.State state(Observable<GuideAiring> airing) throws Exception {
        // Only subscribeGuideAiring depends on the argument. The show, image generator and didOpen
        // never emit, and the offsets update completes at once, so nothing else can move the
        // state.
        AiringOptionsVM.APIProvider api = new AiringOptionsVM.APIProvider() {
            @Override public Observable<GuideAiring> subscribeGuideAiring(ObjectPath airingPath) { return airing; }
            @Override public Observable<GuideShow> subscribeGuideShow(ObjectPath showPath) { return Observable.never(); }
            @Override public Completable updateAiringScheduleOffsets(ObjectPath airingPath, ScheduleOffsets offsets) { return Completable.complete(); }
            @Override public Single<ImageURLGenerator> getImageURLGenerator() { return Single.never(); }
            @Override public Observable<Object> didOpen() { return Observable.never(); }
        };
        StartOffsetOptionSelectVM vm = new StartOffsetOptionSelectVM(api, ObjectPath.parse("/guide/series/episodes/1001"));
        vm.load();
        // blockingFirst takes the first state emitted, and the timeout turns a silent state stream
        // into a TimeoutException after 5 s instead of a hung test.
        return vm.getState().timeout(5, TimeUnit.SECONDS).blockingFirst();
    }
}
