/*
 * Checks that the airing-details actions' broadcast-state streams turn true when an airing starts,
 * and that all of them time that start on one thread. Reflection reaches a private static helper
 * of AiringDetailsViewModel's nested Actions class. The test builds three streams for one airing
 * that starts two seconds ahead and records the thread each post-start value arrives on.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails;

import static org.junit.Assert.assertEquals;

import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideAiring;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.observers.TestObserver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** The airing details' enabled states follow the airing's start; every such state times it on one shared thread. */
public class AiringDetailsBroadcastStateTest {

    @Test
    @SuppressWarnings("unchecked")
    public void startOfTheAiringIsTimedOnOneThreadForEveryState() throws Exception {
        // The helper is looked up by name and parameter types, so a rename or a signature change
        // fails the test with NoSuchMethodException.
        Method enabled = Class.forName(AiringDetailsViewModel.class.getName() + "$Actions")
                .getDeclaredMethod("enabledByTestingBroadcastState", Observable.class, Predicate.class);
        enabled.setAccessible(true);
        // The airing starts 2000 ms after now and lasts 1800 s, so it has not begun when the
        // streams are built and is broadcasting during the wait.
        GuideAiring airing = APIParser.fromJson("{\"path\": \"/guide/series/episodes/1\", \"series_path\": \"/guide/series/1\", \"episode\": {\"title\": \"News\"},"
                + " \"airing_details\": {\"channel_path\": \"/guide/channels/1\", \"datetime\": \"" + new RestDateTime(new Date(System.currentTimeMillis() + 2000))
                + "\", \"duration\": 1800}, \"schedule\": {\"state\": \"none\", \"skip_reason\": \"none\", \"qualifier\": \"none\"}}", GuideAiring.class);
        // Values can arrive on other threads, so the set must accept concurrent adds.
        Set<Thread> timers = ConcurrentHashMap.newKeySet();
        List<TestObserver<Boolean>> watchable = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Invoked with a null receiver because the helper is static; each call builds a
            // separate stream for the same airing and the same isBroadcasting predicate.
            Observable<Boolean> state = (Observable<Boolean>) enabled.invoke(null, Observable.just(airing), (Predicate<BroadcastState>) BroadcastState::isBroadcasting);
            // skip(1) drops the first value, the one from before the start, so only the change at
            // the start is recorded along with its thread.
            watchable.add(state.skip(1).doOnNext(started -> timers.add(Thread.currentThread())).test());
        }
        for (TestObserver<Boolean> started : watchable) {
            // Each stream must produce exactly one further value, true, once the start time
            // passes.
            started.awaitCount(1).assertValues(true);
        }
        // One thread for all three streams, not one per stream.
        assertEquals(1, timers.size());
    }
}
