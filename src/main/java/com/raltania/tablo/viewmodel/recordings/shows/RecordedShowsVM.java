/*
 * Builds the state of a recorded-shows list screen, showing either every recording or just series,
 * movies or sports. Shows are grouped into letter sections and paired with a 27-entry quick-jump
 * bar. Data comes through the nested API class. Its createFromTablo implementation routes each
 * request through the Tablo, and the constructor that takes an API accepts any other
 * implementation. onCreateStateSource picks the list stream for the filter and combines it with
 * the image URL generator to build element view data. It wraps the result as Loaded and folds it
 * into a Loading, Error or Ready State. The State classes define equality, so identical
 * consecutive states are not re-emitted.
 */
package com.raltania.tablo.viewmodel.recordings.shows;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.viewmodel.APIProvider;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public final class RecordedShowsVM extends StatefulViewModel<RecordedShowsVM.State> {
    /**
     * The 26 lowercase letters followed by "#", giving one quick-jump entry each;
     * createQuickJumpBarItemViewData relies on this order matching the order of the list's
     * sections.
     */
    private static final char[] QUICK_JUMP_BAR_ALPHABET = "abcdefghijklmnopqrstuvwxyz#".toCharArray();
    // State throttle interval: 1 second on platforms with FAST_PROCESSOR, 5 seconds otherwise.
    private static final long STATE_THROTTLE_MS = Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_PROCESSOR) ? 1000L : 5000L;


    private final List<LocalizedString> mTitleBreadcrumb;

    private final API mApi;
    private final FilterOption mFilterOption;

    /**
     * Uses the default API, which forwards each call to the given Tablo provider.
     */
    public RecordedShowsVM(TabloProvider tablo, FilterOption filterOption) {
        this(API.createFromTablo(tablo), filterOption);
    }

    /**
     * A null filter falls back to ALL. The breadcrumb is fixed at construction, so MOVIES gives
     * ["Recordings", "Movies"].
     */
    public RecordedShowsVM(API api, FilterOption filterOption) {
        if (filterOption == null)
            filterOption = FilterOption.ALL;

        mApi = api;
        mFilterOption = filterOption;

        mTitleBreadcrumb = Lists.newArrayList(new LocalizedString("Recordings"),
                                              new LocalizedString(filterOption.crumb()));
    }

    public List<LocalizedString> getTitleBreadcrumb() {
        return mTitleBreadcrumb;
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        // We need this to render the artwork for the recorded show
        Observable<ImageURLGenerator> ig = mApi.getImageURLGenerator();

        // Set up the full list of recorded shows
        Observable<FulfilledSectionedList<LetterSection, RecordedShow>> fullList;
        // Each filter selects its own API stream; a FilterOption constant without a case here
        // throws IllegalArgumentException when the state source is created.
        switch (mFilterOption) {
            case ALL:
                fullList = mApi.subscribeRecordedShows();
                break;
            case TV_SHOWS:
                fullList = mApi.subscribeSeriesShows();
                break;
            case MOVIES:
                fullList = mApi.subscribeMoviesShows();
                break;
            case SPORTS:
                fullList = mApi.subscribeSportsShows();
                break;
            default:
                throw new IllegalArgumentException("Unknown FilterOption: " + mFilterOption);
        }

        // Each time the list or the image generator emits, every show is wrapped with its section
        // and the current generator. toLoaded turns errors into UserExceptions, and loading values
        // are dropped, so no state is produced until the first list or error arrives.
        Observable<Loaded<SectionedList<LetterSection, RecordedShowElementViewData>>> loadedFullList = Observable
                .combineLatest(fullList, ig, (list, tag) -> SectionedList.fromFulfilledSectionedList(list, (section, recordedShow) -> new RecordedShowElementViewData(recordedShow, Optional.of(section), tag)))
                .compose(new toLoaded<>(UserExceptions::fromException))
                .filter(fl -> !fl.isLoading());

        // The resulting Ready, Error or Loading states pass through distinctUntilChanged. An
        // emission that rebuilds an equal list and bar, such as a generator emission, therefore
        // does not reach observers again.
        return Observable
                .combineLatest(
                        ig,
                        loadedFullList,
                        (tag, listLoaded) -> {
                            if (listLoaded.isLoading())
                                return new State.Loading();

                            // A failure becomes an Error state carrying the converted
                            // UserException instead of terminating the stream.
                            if (listLoaded.isError()) {
                                UserException error = listLoaded.getError();
                                return new State.Error(error);
                            }

                            SectionedList<LetterSection, RecordedShowElementViewData> fullRecordedShowList = listLoaded.getValue();

                            // Generate the QuickJumpBarItems
                            List<QuickJumpBarItemViewData> quickJumpBarList = createQuickJumpBarItemViewData(fullRecordedShowList);

                            RecordedShowsViewData viewData = new RecordedShowsViewData(fullRecordedShowList, quickJumpBarList);

                            return new State.Ready(viewData);
                        })
                .distinctUntilChanged();

    }


    /**
     * Walks the alphabet with a cursor into the list's sections and always returns 27 entries.
     * With sections "a", "c", "#": "a" matches and the cursor moves to "c". "b" does not match "c"
     * and gets a plain entry. "c" matches. "d" through "z" do not match "#", and "#" matches.
     * Sections must appear in alphabet order with values equal to these characters; a section that
     * never matches holds the cursor, and every later section then gets a plain entry.
     */
    private static List<QuickJumpBarItemViewData> createQuickJumpBarItemViewData(SectionedList<LetterSection, RecordedShowElementViewData> fullRecordedShowList) {
        List<QuickJumpBarItemViewData> quickJumpBarList = Lists.newArrayList();

        // String.valueof(char) instead of String.valueof(char[])

        int lastIndex = 0;

        for (int i = 0; i < QUICK_JUMP_BAR_ALPHABET.length; i += 1) {
            String alphabetLetter = String.valueOf(QUICK_JUMP_BAR_ALPHABET[i]);
            LetterSection section = null;

            // Once every section has been consumed, the remaining letters skip the lookup and get
            // plain entries.
            if (lastIndex < fullRecordedShowList.getSectionCount()) {
                LetterSection fullSection = fullRecordedShowList.getSection(lastIndex).getValue();

                if (fullSection.getValue().equals(alphabetLetter)) {
                    lastIndex += 1;
                    section = fullSection;
                }
            }

            // Letters with a section get an entry built from that section, and letters without one
            // get an entry built from the letter alone.
            if (section != null) {
                quickJumpBarList.add(QuickJumpBarItemViewData.from(section));
            } else {
                quickJumpBarList.add(QuickJumpBarItemViewData.from(alphabetLetter));
            }
        }

        return quickJumpBarList;
    }

    /**
     * The private constructor limits subclasses to the three nested states.
     */
    public abstract static class State {
        private State() {
        }

        public static final class Loading extends State {
            public Loading() {
            }

            /**
             * All Loading instances are equal and share a class-based hash, so repeated Loading
             * states collapse under distinctUntilChanged.
             */
            @Override
            public boolean equals(Object o) {
                return o instanceof Loading;
            }

            @Override
            public int hashCode() {
                return getClass().hashCode();
            }
        }

        public static final class Ready extends State {
            private final RecordedShowsViewData mViewData;

            public Ready(RecordedShowsViewData recordedShowsViewData) {
                mViewData = recordedShowsViewData;
            }

            public RecordedShowsViewData getViewData() {
                return mViewData;
            }

            /**
             * Two Ready states are equal when their view data are equal, which compares both the
             * show list and the quick-jump entries.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Ready ready = (Ready) o;

                return mViewData.equals(ready.mViewData);
            }

            @Override
            public int hashCode() {
                return mViewData.hashCode();
            }
        }

        public static final class Error extends State {
            private final UserException mError;

            public Error(UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            /**
             * Equality delegates to UserException.equals, so repeated equal errors are emitted
             * once.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Error error1 = (Error) o;

                return mError.equals(error1.mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }
    }

    public enum FilterOption {
        ALL,
        TV_SHOWS,
        MOVIES,
        SPORTS;

        /**
         * Supplies the second breadcrumb entry; a constant added without a case here throws
         * IllegalArgumentException.
         */
        public String crumb() {
            switch (this) {
                case ALL:
                    return "All";
                case TV_SHOWS:
                    return "TV Shows";
                case MOVIES:
                    return "Movies";
                case SPORTS:
                    return "Sports";
                default:
                    throw new IllegalArgumentException("Unknown FilterOption: " + this);
            }
        }
    }


    /**
     * Abstract data source for the view model. createFromTablo gives the Tablo-backed version, and
     * any subclass can supply other streams.
     */
    public abstract static class API extends APIProvider {
        public API(TabloProvider tablo) {
            super(tablo);
        }

        public static API createFromTablo(TabloProvider tablo) {
            // Each data stream is obtained through usingOpenTablo, while didOpen goes through
            // usingTablo.
            return new API(tablo) {
                @Override
                public Observable<ImageURLGenerator> getImageURLGenerator() {
                    return usingOpenTablo(tablo -> tablo.getAPI().getImageURLGenerator());
                }

                @Override
                public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedShows() {
                    return usingOpenTablo(tablo -> tablo.getAPI().subscribeRecordedShowsSectionedList());
                }

                @Override
                public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeSeriesShows() {
                    return usingOpenTablo(tablo -> tablo.getAPI().subscribeRecordedSeriesSectionedList());
                }

                @Override
                public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeMoviesShows() {
                    return usingOpenTablo(tablo -> tablo.getAPI().subscribeRecordedMoviesSectionedList());
                }

                @Override
                public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeSportsShows() {
                    return usingOpenTablo(tablo -> tablo.getAPI().subscribeRecordedSportsSectionedList());
                }

                @Override
                public Observable<Object> didOpen() {
                    return usingTablo(Tablo::didOpen);
                }
            };
        }

        @Override
        public abstract Observable<ImageURLGenerator> getImageURLGenerator();

        public abstract Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedShows();

        public abstract Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeSeriesShows();

        public abstract Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeMoviesShows();

        public abstract Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeSportsShows();

        @Override
        public abstract Observable<Object> didOpen();
    }
}
