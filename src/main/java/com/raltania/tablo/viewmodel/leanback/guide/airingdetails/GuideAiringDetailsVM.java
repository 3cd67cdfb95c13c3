/*
 * View model for one guide airing's details screen. Its state comes from ContentSources and is
 * reloaded when the device's didOpen stream emits. It exposes a watch action that yields the
 * airing's channel path and a schedule-toggle action, and binds the enabled flag of each to the
 * airing's live broadcast status. Static helpers subscribe to the airing and report whether it is
 * airing now, has ended or is requested, each suppressing repeated values.
 */
package com.raltania.tablo.viewmodel.leanback.guide.airingdetails;

import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public final class GuideAiringDetailsVM
        extends StatefulViewModel<GuideAiringDetailsVM.State>
{

    private final Tablo mTablo;
    private final ObjectPath mGuideAiringPath;

    private final VMAction0<Void> mToggleScheduleAction;
    private final VMAction0<ObjectPath> mWatchAction;

    public GuideAiringDetailsVM(Tablo tablo, ObjectPath guideAiringPath) {
        mTablo = tablo;
        mGuideAiringPath = guideAiringPath;
        mToggleScheduleAction = Actions.toggleScheduledAction(tablo, guideAiringPath);
        // When run, the watch action reads the airing once and emits its channel path; take(1)
        // keeps later airing updates from emitting again.
        mWatchAction = new VMAction0<>(() ->
                mTablo.getAPI()
                        .subscribeGuideAiring(guideAiringPath)
                        .take(1)
                        .map(aired -> aired.getAiringInfo().getChannelPath())
        );
    }

    /**
     * Each emission of mTablo.didOpen() is handed to the base class as the state reload signal.
     */
    @Override
    protected Observable<Object> onCreateStateReloader() {
        return mTablo.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        return ContentSources.subscribeState(mTablo, mGuideAiringPath);
    }

    @Override
    protected void onSetupBindings(CompositeDisposable bag) {
        // Both action bindings are grouped in one disposable added to bag, so they are released
        // together with the bag.
        bag.add(bindActionsEnabled());
    }

    private Disposable bindActionsEnabled() {
        final CompositeDisposable bag = new CompositeDisposable();
        bag.add(bindWatchActionEnabled());
        bag.add(bindToggleScheduleActionEnabled());
        return bag;
    }

    /**
     * Watch is enabled only while the airing is broadcasting, so it is off both before the start
     * and after the end.
     */
    private Disposable bindWatchActionEnabled() {
        return mWatchAction.bindEnabled(isAiringNow(mTablo, mGuideAiringPath));
    }

    private Disposable bindToggleScheduleActionEnabled() {
        // Toggle stays enabled before and during the broadcast and turns off once the airing has
        // ended.
        final Observable<Boolean> isNotEnded = isEnded(mTablo, mGuideAiringPath).map(isEnded -> !isEnded);
        return mToggleScheduleAction.bindEnabled(isNotEnded);
    }

    public ObjectPath getGuideAiringPath() {
        return mGuideAiringPath;
    }

    public VMAction0<ObjectPath> getWatchAction() {
        return mWatchAction;
    }

    public VMAction0<Void> getToggleScheduleAction() {
        return mToggleScheduleAction;
    }

    /**
     * Each call opens its own airing subscription. distinctUntilChanged passes a value only when
     * it flips, so airing updates with an unchanged status are dropped.
     */
    public static Observable<Boolean> isAiringNow(final Tablo tablo, final ObjectPath guideAiringPath) {
        return tablo
                .getAPI()
                .subscribeGuideAiring(guideAiringPath)
                .map(guideAiring -> AiringBroadcastStatus.fromGuideAiring(guideAiring).isAiringNow())
                .distinctUntilChanged();
    }

    public static Observable<Boolean> isEnded(final Tablo tablo, final ObjectPath guideAiringPath) {
        return tablo
                .getAPI()
                .subscribeGuideAiring(guideAiringPath)
                .map(guideAiring -> AiringBroadcastStatus.fromGuideAiring(guideAiring).isEnded())
                .distinctUntilChanged();
    }

    /**
     * Reads the schedule info's own isRequested flag rather than recomputing it from the scheduled
     * and conflict flags as the toggle action does.
     */
    public static Observable<Boolean> isRequested(final Tablo tablo, final ObjectPath guideAiringPath) {
        return tablo
                .getAPI()
                .subscribeGuideAiring(guideAiringPath)
                .map(guideAiring -> guideAiring.getScheduleInfo().isRequested())
                .distinctUntilChanged();
    }

    // region State

    public static abstract class State {

        /**
         * The private constructor limits State to the three nested subclasses.
         */
        private State() {}

        public boolean isLoading() {
            return this instanceof Loading;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isReady() {
            return this instanceof Ready;
        }

        /**
         * Unchecked: the caller picks T, and a mismatch such as casting a Loading to Ready throws
         * ClassCastException where the result is assigned.
         */
        @SuppressWarnings("unchecked")
        public <T extends State> T cast() {
            return (T) this;
        }

        // ---------------------------------------- Loading

        public static final class Loading extends State {
            /**
             * Loading keeps Object identity equality, so two separate Loading instances are never
             * equal.
             */
            public Loading() {}
        }

        // ---------------------------------------- Error

        public static final class Error extends State {

            private final UserException mError;

            public Error(UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Error error = (Error) o;

                // Errors compare by their UserException, so an error equal to the previous one is
                // dropped by the state stream's distinctUntilChanged.
                return mError != null ? mError.equals(error.mError) : error.mError == null;
            }

            @Override
            public int hashCode() {
                return mError != null ? mError.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Error{" +
                        "mError=" + mError +
                        '}';
            }
        }

        // ---------------------------------------- Ready

        public static final class Ready extends State {

            private final Properties mProperties;

            public Ready(Properties properties) {
                mProperties = properties;
            }

            public Properties getProperties() {
                return mProperties;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Ready ready = (Ready) o;

                // Ready equality delegates to Properties.equals, letting distinctUntilChanged skip
                // a rebuilt Properties value that compares equal.
                return mProperties != null ? mProperties.equals(ready.mProperties) : ready.mProperties == null;
            }

            @Override
            public int hashCode() {
                return mProperties != null ? mProperties.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Ready{" +
                        "mProperties=" + mProperties +
                        '}';
            }
        }

    }

}
