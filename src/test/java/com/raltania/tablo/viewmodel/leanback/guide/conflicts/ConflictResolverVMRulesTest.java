/*
 * Runs ConflictResolverVM on recorder JSON served by RecorderHost. The box has one tuner, the
 * movie and sports rules both record all airings, and the movie airing is padded 600 s at its end.
 * FakeAPI answers the view model's data calls from that host's current JSON and logs each update
 * call in mCalls. ready() loads a view model on the game airing and waits for its first state that
 * is not Loading. Other tests call Trim.Companion.calculateSelfTrim directly with hand-built
 * overlap ranges.
 */
package com.raltania.tablo.viewmodel.leanback.guide.conflicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.leanback.guide.conflicts.ConflictResolverVM.ResolutionOption;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ConflictResolverVM's rules, on the recorder's JSON for a one-tuner box where the football game starts
 * as The Long Road (padded 10 minutes late) ends: what each airing may be resolved with, the guide
 * subscription's hold on trims, the trim that cancels an existing offset, and a failed load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConflictResolverVMRulesTest {

    private static final String GAME = "/guide/sports/events/3001";
    private static final String MOVIE = "/guide/movies/airings/2001";
    /**
     * The host takes offsets in seconds while options and logged calls use milliseconds: the 600 s
     * padding equals this 600 000 ms.
     */
    private static final long TEN_MINUTES = 600_000;

    private RecorderHost mRecorder;
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Built in setUp, so every test starts from the same host setup.
        mRecorder = new RecorderHost("127.0.0.65", 0);
        mRecorder.setTuners(1);
        mRecorder.setScheduleRule("/guide/movies/20", "all");
        mRecorder.setAiringOffsets(MOVIE, 0, 600);
        mRecorder.setScheduleRule("/guide/sports/30", "all");
    }

    @Test
    public void optionsForEachAiringAndTheTrimOnlyWithAGuideSubscription() throws Exception {
        ConflictResolverVM.ConflictData data = ready(new FakeAPI());
        assertFalse(data.isConflictResolved());
        // The game's options are expected in this order: unschedule the airing, trim 10 minutes
        // off its start, unschedule its show.
        assertEquals(List.of(new ResolutionOption.UnscheduleAiring(path(GAME)),
                        new ResolutionOption.Trim(path(GAME), TEN_MINUTES, 0L, false, false),
                        new ResolutionOption.UnscheduleShow(path("/guide/sports/30"))),
                data.getConflictedAiring().getResolutionOptions());
        // FakeAPI can return three candidate airings, but only the movie is reported as
        // overlapping.
        assertEquals(1, data.getOverlappingAirings().size());
        ConflictResolverVM.AiringViewData movie = data.getOverlappingAirings().get(0);
        assertEquals(path(MOVIE), movie.getAiringPath());
        // A movie airing is never trimmed; the overlap is the movie's 10 minutes of end padding.
        assertEquals(List.of(new ResolutionOption.UnscheduleAiring(path(MOVIE)), new ResolutionOption.UnscheduleShow(path("/guide/movies/20"))),
                movie.getResolutionOptions());
        // The overlap range spans exactly the movie's 600 s end padding, 600 000 ms.
        assertEquals(TEN_MINUTES, movie.getConflictOverlapRanges().get(0).getEndDate().getTime() - movie.getConflictOverlapRanges().get(0).getStartDate().getTime());

        mRecorder.setSubscriptionState("guide", "expired");
        List<ResolutionOption> options = ready(new FakeAPI()).getConflictedAiring().getResolutionOptions();
        // With the guide subscription expired, the trim is dropped and only the two unschedule
        // options remain.
        assertTrue(options.stream().noneMatch(o -> o instanceof ResolutionOption.Trim));
        assertEquals(2, options.size());
    }

    @Test
    public void applyingAnOptionCallsTheRecorderForIt() throws Exception {
        FakeAPI api = new FakeAPI();
        // The view model is never loaded here; the apply action alone is expected to reach the
        // API.
        ConflictResolverVM vm = new ConflictResolverVM(api, path(GAME));
        vm.getApplyOptionAction().execute(new ResolutionOption.Trim(path(GAME), TEN_MINUTES, 0L, false, false)).test().await();
        vm.getApplyOptionAction().execute(new ResolutionOption.UnscheduleAiring(path(MOVIE))).test().await();
        vm.getApplyOptionAction().execute(new ResolutionOption.UnscheduleShow(path("/guide/movies/20"))).test().await();
        // The awaits keep the log in execution order. The trim becomes an AIRING-source offsets
        // call of 600 000 ms start and 0 end, unscheduling the airing becomes "false", and
        // unscheduling the show becomes rule NONE.
        assertEquals(List.of("offsets " + GAME + " AIRING 600000 0", "scheduled " + MOVIE + " false", "rule /guide/movies/20 NONE"), mCalls);
    }

    @Test
    public void aTrimThatUndoesTheAiringsOwnPaddingClearsIt() {
        // The game padded to start 10 minutes early overlaps the movie's unpadded end by those 10 minutes.
        mRecorder.setAiringOffsets(MOVIE, 0, 0);
        // Offsets are in seconds, so -600 moves the game's start 10 minutes earlier.
        mRecorder.setAiringOffsets(GAME, -600, 0);
        GuideAiring game = airing(GAME), movie = airing(MOVIE);
        ResolutionOption.Trim trim = ResolutionOption.Trim.Companion.calculateSelfTrim(game,
                List.of(new DateRange(movie.getAiringStartDatePlusOffsets(), movie.getAiringEndDatePlusOffsets())), 1);
        // The expected trim keeps 0 ms at both ends and sets the fourth argument to true, which is
        // what a trim that drops the game's own padding looks like.
        assertEquals(new ResolutionOption.Trim(path(GAME), 0L, 0L, true, false), trim);
    }

    @Test
    public void noTrimIsOfferedWhenTheTrimmedGameStillOverlapsARecordingOnTheOnlyTuner() {
        // Cutting the movie's 10 minutes off the game's start still leaves a recording in its middle.
        GuideAiring game = airing(GAME), movie = airing(MOVIE);
        long start = game.getAiringStartDatePlusOffsets().getTime();
        List<DateRange> ranges = List.of(
                new DateRange(movie.getAiringStartDatePlusOffsets(), movie.getAiringEndDatePlusOffsets()),
                new DateRange(new Date(start + 10 * TEN_MINUTES), new Date(start + 11 * TEN_MINUTES)));
        assertNull(ResolutionOption.Trim.Companion.calculateSelfTrim(game, ranges, 1));
    }

    @Test
    public void aConflictedAiringThatFailsToLoadIsAnError() {
        FakeAPI api = new FakeAPI() {
            @Override public Observable<GuideAiring> subscribeGuideAiring(ObjectPath airingPath) {
                // Only loading the conflicted airing fails; every other FakeAPI call still answers
                // normally.
                return Observable.error(new IllegalStateException("gone"));
            }
        };
        ConflictResolverVM vm = new ConflictResolverVM(api, path(GAME));
        vm.load();
        // Loading states are skipped, and blockingFirst waits for the first state of any other
        // kind.
        ConflictResolverVM.State state = vm.getState().filter(s -> !(s instanceof ConflictResolverVM.State.Loading)).blockingFirst();
        assertTrue(String.valueOf(state), state instanceof ConflictResolverVM.State.Error);
    }

    private ConflictResolverVM.ConflictData ready(FakeAPI api) {
        ConflictResolverVM vm = new ConflictResolverVM(api, path(GAME));
        vm.load();
        ConflictResolverVM.State state = vm.getState().filter(s -> !(s instanceof ConflictResolverVM.State.Loading)).blockingFirst();
        // The state is used as the failure message, so a failed run shows what was reached
        // instead.
        assertTrue(String.valueOf(state), state instanceof ConflictResolverVM.State.Ready);
        return ((ConflictResolverVM.State.Ready) state).getData();
    }

    /**
     * Wraps the checked parse exception in AssertionError so path() can be called from field
     * initialisers and lambdas.
     */
    private static ObjectPath path(String path) {
        try {
            return ObjectPath.parse(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private GuideAiring airing(String path) {
        // Reads the host's JSON on every call, so offsets set earlier in a test are seen.
        return APIParser.fromJson(mRecorder.get(path), GuideAiring.class);
    }

    /**
     * An inner class so its methods can reach mRecorder, mCalls and the test's airing() helper.
     */
    private class FakeAPI extends ConflictResolverVM.APIProvider {
        @Override public Observable<Object> didOpen() { return Observable.never(); }
        @Override public Observable<GuideAiring> subscribeGuideAiring(ObjectPath airingPath) { return Observable.just(airing(airingPath.getPath())); }
        @Override public Observable<List<GuideAiring>> subscribeOverlappingAirings(ObjectPath airingPath) {
            GuideAiring airing = airing(airingPath.getPath());
            // The airing's padded start and end become the window passed to the date-based
            // overload.
            return subscribeOverlappingAirings(airing.getAiringStartDatePlusOffsets(), airing.getAiringEndDatePlusOffsets());
        }
        @Override public Observable<List<GuideAiring>> subscribeOverlappingAirings(Date start, Date end) {
            // An airing is kept only if it starts strictly before the window's end and ends
            // strictly after its start. An unpadded movie ending exactly when the game starts
            // would not count; with 600 s padding it overlaps by 10 minutes.
            return Observable.just(List.of(GAME, MOVIE, "/guide/series/episodes/1001").stream().map(ConflictResolverVMRulesTest.this::airing)
                    .filter(a -> a.getAiringStartDatePlusOffsets().before(end) && a.getAiringEndDatePlusOffsets().after(start)).collect(Collectors.toList()));
        }
        @Override public Observable<GuideShow> subscribeGuideShow(ObjectPath showPath) { return Observable.just(APIParser.fromJson(mRecorder.get(showPath.getPath()), GuideShow.class)); }
        @Override public Observable<List<GuideShow>> subscribeGuideShows(List<? extends ObjectPath> showPaths) {
            return Observable.just(showPaths.stream().map(p -> APIParser.<GuideShow>fromJson(mRecorder.get(p.getPath()), GuideShow.class)).collect(Collectors.toList()));
        }
        @Override public Observable<List<GuideChannel>> subscribeGuideChannels(List<? extends ObjectPath> channelPaths) {
            return Observable.just(channelPaths.stream().map(p -> APIParser.<GuideChannel>fromJson(mRecorder.get(p.getPath()), GuideChannel.class)).collect(Collectors.toList()));
        }
        /**
         * Always one tuner, matching the host's setTuners(1).
         */
        @Override public Observable<Integer> subscribeTunerCount() { return Observable.just(1); }
        /**
         * Read from the host each time, so setSubscriptionState takes effect on the next load.
         */
        @Override public Observable<AccountInfo> subscribeAccountInfo() { return Observable.just(APIParser.fromJson(mRecorder.get("/account/subscription"), AccountInfo.class)); }
        @Override public Observable<ImageURLGenerator> imageURLGenerator() {
            try {
                return Observable.just(new ImageURLGenerator(new URL("http://127.0.0.65/"), "t") {});
            } catch (Exception e) {
                return Observable.error(e);
            }
        }
        /**
         * Each update call records its arguments and returns an Observable that completes without
         * emitting.
         */
        @Override public Observable<GuideShow> updateShowSchedule(ObjectPath showPath, ShowScheduleInfo.ScheduleRule scheduleRule) {
            mCalls.add("rule " + showPath.getPath() + " " + scheduleRule);
            return Observable.empty();
        }
        @Override public Observable<GuideAiring> updateAiringSchedule(ObjectPath airingPath, boolean scheduled) {
            mCalls.add("scheduled " + airingPath.getPath() + " " + scheduled);
            return Observable.empty();
        }
        @Override public Observable<GuideAiring> updateAiringScheduleOffsets(ObjectPath airingPath, ScheduleOffsets offsets) {
            mCalls.add("offsets " + airingPath.getPath() + " " + offsets.getOffsetSource().name() + " " + offsets.getStartMs() + " " + offsets.getEndMs());
            return Observable.empty();
        }
        @Override public Completable deleteGuideManualProgram(ObjectPath programPath) {
            // Logged like the others, although no test here expects a delete in mCalls.
            mCalls.add("delete " + programPath.getPath());
            return Completable.complete();
        }
    }
}
