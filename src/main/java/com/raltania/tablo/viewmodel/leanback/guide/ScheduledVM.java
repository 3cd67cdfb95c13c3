/*
 * Exposes the sub-menu options of the scheduled screen as a stream of states. onCreateStateSource
 * subscribes to ContentSources.subscribeScheduledSubMenuOptions with the APIProvider and drops
 * values that are still loading. It maps each remaining value either to an Error carrying its
 * UserException or to a Ready wrapping the option list in GuideViewData. distinctUntilChanged then
 * drops any state equal to the one before it, using the value equality each State subclass
 * defines. onCreateStateReloader passes mApi.didOpen() to the base class.
 */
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

public final class ScheduledVM extends StatefulViewModel<ScheduledVM.State> {

    /**
     * The private constructor means only classes nested in ScheduledVM can extend State.
     */
    public abstract static class State {
        private State() {}

        /// A [State] that indicates that the sub-menu options are being loaded, but have not been
        /// loaded yet.
        public static final class Loading extends State {
            public Loading() {}

            /**
             * Every Loading equals every other Loading, and hashing by class keeps hashCode
             * consistent with that equality.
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

        /// A [State] that indicates the sub-menu options have been loaded and are ready for display.
        public static final class Ready extends State {
            private final @NonNull GuideViewData mViewData;

            public Ready(@NonNull GuideViewData mViewData) {
                this.mViewData = mViewData;
            }

            public @NonNull GuideViewData getViewData() {
                return mViewData;
            }

            /**
             * Two Ready states are equal when their GuideViewData are equal, which compares the
             * option lists in order. distinctUntilChanged therefore drops a Ready that repeats the
             * same options.
             */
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

        /// A [State] that indicates that there is an error loading menu options.
        public static final class Error extends State {
            private final @NonNull UserException mError;

            public Error(@NonNull UserException mError) {
                this.mError = mError;
            }

            public @NonNull UserException getError() {
                return mError;
            }

            /**
             * Equality delegates to UserException.equals, so whether a repeated error is dropped
             * by distinctUntilChanged depends on that class.
             */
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

    public static final String OPTION_ID_ALL = "ScheduledVM.OPTION_ID_ALL";
    public static final String OPTION_ID_COMING_SOON = "ScheduledVM.OPTION_ID_COMING_SOON";

    public static final SubMenuOption OPTION_ALL = new GuideSubMenuOption(OPTION_ID_ALL, new LocalizedString("All"));
    public static final SubMenuOption OPTION_COMING_SOON =
            new GuideSubMenuOption(OPTION_ID_COMING_SOON, new LocalizedString("Coming Soon"));

    /**
     * Wrapping the list in unmodifiableList makes any add or remove through this field throw
     * UnsupportedOperationException. The display order is All, then Coming Soon.
     */
    public static final List<SubMenuOption> DEFAULT_SUB_MENU_OPTION_LIST =
            Collections.unmodifiableList(Lists.newArrayList(
                    ScheduledVM.OPTION_ALL,
                    ScheduledVM.OPTION_COMING_SOON
            ));

    private final @NonNull APIProvider mApi;

    /**
     * Builds the APIProvider from the TabloProvider and then delegates to the constructor that
     * takes an APIProvider.
     */
    public ScheduledVM(@NonNull TabloProvider tabloProvider) {
        this(APIProvider.createAPIProvider(tabloProvider));
    }

    public ScheduledVM(@NonNull APIProvider apiProvider) {
        this.mApi = apiProvider;
    }

    @Override
    protected @NonNull Observable<State> onCreateStateSource() {
        // Values that are still loading are filtered out first, so only error or completed values
        // reach the map.
        return ContentSources
                .subscribeScheduledSubMenuOptions(mApi)
                .filter(value -> !value.isLoading())
                .map(value -> {
                    ScheduledVM.State result;

                    if (value.isLoading()) {
                        result = new ScheduledVM.State.Loading();
                    } else if (value.isError()) {
                        UserException error = value.getError();

                        result = new ScheduledVM.State.Error(error);
                    } else {
                        // The option list is passed on by reference, since GuideViewData stores it
                        // without copying.
                        List<SubMenuOption> optionList = value.getValue();
                        GuideViewData viewData = new GuideViewData(optionList);

                        result = new ScheduledVM.State.Ready(viewData);
                    }

                    return result;
                })
                .distinctUntilChanged();
    }

    @Override
    protected @NonNull Observable<Object> onCreateStateReloader() {
        // Whatever mApi.didOpen() emits is the reload signal handed to the base class.
        return mApi.didOpen();
    }
}
