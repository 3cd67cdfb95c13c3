package com.raltania.tablo.viewmodel.leanback.guide;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import io.reactivex.rxjava3.core.Observable;

import java.util.Collections;
import java.util.List;

/**
 * A view model used to access guide objects
 */
public final class GuideVM extends StatefulViewModel<GuideVM.State> {

    /**
     * Closed set of states. The private constructor allows only the nested subclasses below.
     */
    public abstract static class State {
        private State() {}

        /// A [State] that indicates that the guide objects are being loaded, but have not been loaded
        /// yet.
        public static final class Loading extends State {
            public Loading() {}

            /**
             * All Loading instances are interchangeable, so they hash and compare by class alone.
             * This lets distinctUntilChanged drop repeated Loading states.
             */
            @Override
            public int hashCode() {
                return getClass().hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                return (obj != null) && (getClass().equals(obj.getClass()));
            }
        }

        /// A [State] that indicates the guide objects have been loaded and are ready for display.
        public static final class Ready extends State {
            private final @NonNull GuideViewData mViewData;

            public Ready(@NonNull GuideViewData mViewData) {
                this.mViewData = mViewData;
            }

            public @NonNull GuideViewData getViewData() {
                return mViewData;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if ((obj == null) || (getClass() != obj.getClass())) {
                    return false;
                }
                Ready ready = (Ready) obj;
                return mViewData.equals(ready.mViewData);
            }

            @Override
            public int hashCode() {
                return mViewData.hashCode();
            }
        }

        /// A [State] that indicates that there is an error loading guide objects.
        public static final class Error extends State {
            private final @NonNull UserException mError;

            public Error(@NonNull UserException mError) {
                this.mError = mError;
            }

            public @NonNull UserException getError() {
                return mError;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if ((obj == null) || (getClass() != obj.getClass())) {
                    return false;
                }
                Error error = (Error) obj;
                return mError.equals(error.mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }
    }

    /// Constants

    /// The ID for the [SubMenuOption] to display all Guide shows.
    public static final String OPTION_ID_ALL = "GuideVM.OPTION_ID_ALL";
    /// The ID for the [SubMenuOption] to display show times in prime-time.
    public static final String OPTION_ID_PRIMETIME = "GuideVM.OPTION_ID_PRIMETIME";
    /// The ID for the [SubMenuOption] to display shows that are premiering.
    public static final String OPTION_ID_PREMIERING = "GuideVM.OPTION_ID_PREMIERING";
    /// The ID for the [SubMenuOption] to display only TV shows.
    public static final String OPTION_ID_TV_SHOWS = "GuideVM.OPTION_ID_TV_SHOWS";
    /// The ID for the [SubMenuOption] to display only movies.
    public static final String OPTION_ID_MOVIES = "GuideVM.OPTION_ID_MOVIES";
    /// The ID for the [SubMenuOption] to display only sports shows.
    public static final String OPTION_ID_SPORTS = "GuideVM.OPTION_ID_SPORTS";

    /// The [SubMenuOption] to display all Guide shows.
    public static final SubMenuOption OPTION_ALL =
            new GuideSubMenuOption(OPTION_ID_ALL, new LocalizedString("All"));
    /// The [SubMenuOption] to display show times in prime-time.
    public static final SubMenuOption OPTION_PRIMETIME =
            new GuideSubMenuOption(OPTION_ID_PRIMETIME, new LocalizedString("Prime Time"));
    /// The [SubMenuOption] to display shows that are premiering.
    public static final SubMenuOption OPTION_PREMIERING =
            new GuideSubMenuOption(OPTION_ID_PREMIERING, new LocalizedString("Premiering"));
    /// The [SubMenuOption] to display only TV shows.
    public static final SubMenuOption OPTION_TV_SHOWS =
            new GuideSubMenuOption(OPTION_ID_TV_SHOWS, new LocalizedString("TV Shows"));
    /// The [SubMenuOption] to display only movies.
    public static final SubMenuOption OPTION_MOVIES =
            new GuideSubMenuOption(OPTION_ID_MOVIES, new LocalizedString("Movies"));
    /// The [SubMenuOption] to display only sports shows.
    public static final SubMenuOption OPTION_SPORTS =
            new GuideSubMenuOption(OPTION_ID_SPORTS, new LocalizedString("Sports"));

    /**
     * Order here is the order the options are listed in. The list is unmodifiable, so callers
     * cannot reorder or extend this shared constant.
     */
    public static final List<SubMenuOption> DEFAULT_SUB_MENU_OPTION_LIST =
            Collections.unmodifiableList(Lists.newArrayList(
                    GuideVM.OPTION_ALL,
                    GuideVM.OPTION_PRIMETIME,
                    GuideVM.OPTION_PREMIERING,
                    OPTION_TV_SHOWS,
                    OPTION_MOVIES,
                    OPTION_SPORTS
            ));

    private final @NonNull APIProvider mApi;

    /**
     * Builds the API provider from the Tablo provider. The second constructor takes an APIProvider
     * directly, so one can be supplied in its place.
     */
    public GuideVM(@NonNull TabloProvider tabloProvider) {
        this(APIProvider.createAPIProvider(tabloProvider));
    }

    public GuideVM(@NonNull APIProvider apiProvider) {
        this.mApi = apiProvider;
    }

    /**
     * Loading values are filtered out before mapping. The Loading branch below is therefore never
     * reached, and the stream emits only Error or Ready.
     */
    @Override
    protected @NonNull Observable<State> onCreateStateSource() {
        return ContentSources
                .subscribeGuideSubMenuOptions(mApi)
                .filter(value -> !value.isLoading())
                .map(value -> {
                    State result;

                    if (value.isLoading()) {
                        result = new State.Loading();
                    } else if (value.isError()) {
                        UserException error = value.getError();

                        result = new State.Error(error);
                    } else {
                        List<SubMenuOption> optionList = value.getValue();
                        GuideViewData viewData = new GuideViewData(optionList);

                        result = new State.Ready(viewData);
                    }

                    return result;
                })
                .distinctUntilChanged();
    }

    /**
     * The state is rebuilt each time the API reports it opened.
     */
    @Override
    protected @NonNull Observable<Object> onCreateStateReloader() {
        return mApi.didOpen();
    }
}
