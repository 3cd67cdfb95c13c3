/*
 * Drives the channel scan screen by combining a scan from the recorder with the user's local
 * selection edits. The chosen scan source is switched into a stream of states from ContentSources,
 * and each state is merged with the set of toggled channel paths by applyToggledChannels, so the
 * screen shows the scan's own selection with the user's flips applied. The actions only change the
 * two subjects or call the recorder: toggling edits the set, rescanning starts a scan and points
 * the source at it, and committing sends the shown selection and then returns to the committed
 * scan. The toggle set is cleared before the source changes, so old flips never reach another
 * scan's channels.
 */
package com.raltania.tablo.viewmodel.channelscan;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * View model of the channel scan screen. Its state is one of Loading, ScanRequired, Error,
 * Scanning or Ready.
 *
 *  The shown scan comes from a scan source:
 *
 *      CommittedScan - The scan whose channels the recorder currently uses.
 *      ActiveScan - A scan started by a rescan and not yet committed.
 *
 *  Channel selections the user toggles are kept here until they are committed.
 */
public final class ChannelScanVM extends StatefulViewModel<ChannelScanVM.State> {
    private final Tablo mTablo;

    /**
     * A BehaviorSubject, so the state stream and subscribeUserHasMadeChanges start from the latest
     * source, which is CommittedScan at first.
     */
    private final BehaviorSubject<ScanSource> mScanSourceProperty;
    /**
     * Holds the paths whose shown selection is the inverse of the scan's own value; a second
     * toggle of a path removes it again. Each value put here is an immutable set that is replaced,
     * not edited.
     */
    private final BehaviorSubject<Set<ObjectPath>> mToggledChannelsProperty;

    private final VMAction1<ObjectPath, Void> mToggleChannelSelectedAction;
    private final VMAction0<Void> mRescanAction;
    private final VMAction0<Void> mCommitSelectedChannelsAction;

    public ChannelScanVM(Tablo tablo) {
        mTablo = tablo;

        mScanSourceProperty = BehaviorSubject.createDefault(new ScanSource.CommittedScan());
        mToggledChannelsProperty = BehaviorSubject.createDefault(Collections.emptySet());

        mToggleChannelSelectedAction = VMAction1.createFromCompletable(this::executeToggleChannelSelected);
        mRescanAction = VMAction0.createFromCompletable(this::executeRescan);
        mCommitSelectedChannelsAction = VMAction0.createFromCompletable(this::executeCommitSelectedChannels);
    }

    /**
     * The reset is wrapped in fromRunnable, so it runs when the returned Completable is
     * subscribed, before reloadSource starts.
     */
    @Override
    protected Completable onCreateReloadOperation(Completable reloadSource) {
        // A reload returns to the committed scan and drops uncommitted selections.
        return Completable.fromRunnable(this::resetToCommittedScan).andThen(reloadSource);
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        return mTablo.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        // distinctUntilChanged relies on ScanSource equality: ActiveScan compares by path, while
        // CommittedScan keeps identity equality, so each new CommittedScan instance resubscribes
        // the committed scan's state even if it was already shown. switchMap drops the previous
        // scan's stream when the source changes.
        final Observable<State> scanStates = mScanSourceProperty
            .distinctUntilChanged()
            .switchMap(scanSource -> ContentSources.subscribeStateForScanSource(mTablo, scanSource));

        // combineLatest emits once both inputs have a value and again on each change of either, so
        // a toggle is re-applied to the latest scan state without resubscribing to the scan.
        return Observable.combineLatest(scanStates, mToggledChannelsProperty, ChannelScanVM::applyToggledChannels)
            .distinctUntilChanged();
    }

    public VMAction1<ObjectPath, Void> getToggleChannelSelectedAction() {
        return mToggleChannelSelectedAction;
    }

    public VMAction0<Void> getRescanAction() {
        return mRescanAction;
    }

    public VMAction0<Void> getCommitSelectedChannelsAction() {
        return mCommitSelectedChannelsAction;
    }

    /**
     * True while a scan is not committed yet or the user has toggled a channel.
     */
    public Observable<Boolean> subscribeUserHasMadeChanges() {
        // Example: the committed scan with no toggles gives false; toggling one channel gives
        // true; toggling it again gives false; after a rescan it is true even with no toggles.
        return Observable.combineLatest(
            mScanSourceProperty,
            mToggledChannelsProperty,
            (scanSource, toggledChannels) -> (scanSource instanceof ScanSource.ActiveScan) || !toggledChannels.isEmpty()
        ).distinctUntilChanged();
    }

    /**
     * Only Scanning and Ready carry channels, so only they are rebuilt; with an empty set, or in
     * any other state, the same state object passes through.
     */
    private static State applyToggledChannels(State state, Set<ObjectPath> toggledChannels) {
        if (toggledChannels.isEmpty()) {
            return state;
        } else if (state instanceof State.Scanning) {
            return new State.Scanning(((State.Scanning) state).getViewData().withToggledChannels(toggledChannels));
        } else if (state instanceof State.Ready) {
            return new State.Ready(((State.Ready) state).getViewData().withToggledChannels(toggledChannels));
        } else {
            return state;
        }
    }

    /**
     * Flips the membership of channelPath in a fresh immutable set: with {A, B}, toggling A yields
     * {B} and toggling C yields {A, B, C}. The read and the replace both happen when the
     * Completable runs, so each toggle starts from the latest set.
     */
    private Completable executeToggleChannelSelected(ObjectPath channelPath) {
        return Completable.fromRunnable(() -> {
            final Set<ObjectPath> toggledChannels = mToggledChannelsProperty.getValue();
            final Set<ObjectPath> next;
            if (toggledChannels.contains(channelPath)) {
                final ImmutableSet.Builder<ObjectPath> builder = ImmutableSet.builder();
                for (final ObjectPath path : toggledChannels) {
                    if (!path.equals(channelPath)) {
                        builder.add(path);
                    }
                }
                next = builder.build();
            } else {
                next = ImmutableSet.<ObjectPath>builder().addAll(toggledChannels).add(channelPath).build();
            }
            mToggledChannelsProperty.onNext(next);
        });
    }

    /**
     * Only the first scan emitted by startChannelScan is used, and take(1) also ends that stream
     * so the Completable can complete.
     */
    private Completable executeRescan() {
        return ContentSources.startChannelScan(mTablo)
            .take(1)
            .flatMapCompletable(scan -> Completable.fromRunnable(() -> {
                // If the source changed first, combineLatest would pair the new scan's states with
                // the old toggles for any paths both scans share.
                mToggledChannelsProperty.onNext(Collections.emptySet());
                mScanSourceProperty.onNext(new ScanSource.ActiveScan(scan.getPath()));
            }));
    }

    /**
     * Commits the channels shown as selected in the current Scanning or Ready state, then returns
     * to the committed scan. Any other state commits nothing.
     */
    private Completable executeCommitSelectedChannels() {
        // take(1) reads the state current at execution and then ends, so a later state change
        // cannot start a second commit.
        return getState()
            .take(1)
            .flatMapCompletable(state -> {
                final ViewData viewData;
                if (state instanceof State.Scanning) {
                    viewData = ((State.Scanning) state).getViewData();
                } else if (state instanceof State.Ready) {
                    viewData = ((State.Ready) state).getViewData();
                } else {
                    // Loading, ScanRequired and Error have no channel list, so nothing is
                    // committed and the source is left as it is.
                    return Completable.complete();
                }

                // The state already has the toggles applied, so this list is the selection the
                // user sees, not the scan's original one.
                final List<ObjectPath> selectedChannelPaths = Lists.newArrayList();
                for (final ChannelViewData channel : viewData.getUserMutableChannelList()) {
                    if (channel.isSelected()) {
                        selectedChannelPaths.add(channel.getPath());
                    }
                }
                // The reset runs only after the commit completes; if the commit fails, its error
                // ends the Completable before the reset, so the source and the user's toggles stay
                // as they were.
                return mTablo.getAPI()
                    .commitChannelScan(viewData.getScanPath(), selectedChannelPaths)
                    .andThen(Completable.fromRunnable(this::resetToCommittedScan));
            });
    }

    /**
     * Clears toggles before switching the source, for the same reason as in executeRescan; the new
     * CommittedScan instance is never equal to the previous source, so the state source
     * resubscribes.
     */
    private void resetToCommittedScan() {
        mToggledChannelsProperty.onNext(Collections.emptySet());
        mScanSourceProperty.onNext(new ScanSource.CommittedScan());
    }

    /**
     * Represents the view model's state. Immutable.
     */
    public abstract static class State {
        /**
         * The private constructor limits State to the nested subclasses, which the instanceof
         * checks in this class rely on.
         */
        private State() {}

        public static final class Loading extends State {
            public Loading() {}

            /**
             * Equal to any other Loading, so repeated Loading states are dropped by
             * distinctUntilChanged; ScanRequired works the same way.
             */
            @Override
            public boolean equals(Object o) {
                return o instanceof Loading;
            }

            @Override
            public int hashCode() {
                return Loading.class.hashCode();
            }
        }

        public static final class ScanRequired extends State {
            public ScanRequired() {}

            @Override
            public boolean equals(Object o) {
                return o instanceof ScanRequired;
            }

            @Override
            public int hashCode() {
                return ScanRequired.class.hashCode();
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

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                // Two Error states are equal exactly when their UserException values are equal by
                // UserException.equals.
                return mError.equals(((Error) o).mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }

        public static final class Scanning extends State {
            private final ViewData mViewData;

            public Scanning(ViewData viewData) {
                mViewData = viewData;
            }

            public ViewData getViewData() {
                return mViewData;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                return mViewData.equals(((Scanning) o).mViewData);
            }

            @Override
            public int hashCode() {
                return mViewData.hashCode();
            }
        }

        public static final class Ready extends State {
            private final ViewData mViewData;

            public Ready(ViewData viewData) {
                mViewData = viewData;
            }

            public ViewData getViewData() {
                return mViewData;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                return mViewData.equals(((Ready) o).mViewData);
            }

            @Override
            public int hashCode() {
                return mViewData.hashCode();
            }
        }
    }

    /**
     * Where the shown scan comes from.
     */
    public abstract static class ScanSource {
        /**
         * The private constructor limits ScanSource to CommittedScan and ActiveScan, the two cases
         * subscribeUserHasMadeChanges tells apart.
         */
        private ScanSource() {}

        public static final class CommittedScan extends ScanSource {
            public CommittedScan() {}
        }

        public static final class ActiveScan extends ScanSource {
            private final ObjectPath mScanPath;

            public ActiveScan(ObjectPath scanPath) {
                mScanPath = scanPath;
            }

            public ObjectPath getScanPath() {
                return mScanPath;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                // Two ActiveScan values with the same path are equal, so setting the same scan
                // again does not restart its state stream.
                return mScanPath.equals(((ActiveScan) o).mScanPath);
            }

            @Override
            public int hashCode() {
                return mScanPath.hashCode();
            }
        }
    }

    /**
     * The channels of one scan with the recorder's type and tuner use. Immutable.
     */
    public static final class ViewData {
        private final TabloType mTabloType;
        private final int mActiveTunerCount;
        private final ObjectPath mScanPath;
        /**
         * Present only when the progress constructor was used; absent otherwise.
         */
        private final Optional<Float> mScanProgress;
        private final List<ChannelViewData> mChannels;

        public ViewData(TabloType tabloType, int activeTunerCount, ObjectPath scanPath, float progress, List<ChannelViewData> channels) {
            this(tabloType, activeTunerCount, scanPath, Optional.of(progress), channels);
        }

        public ViewData(TabloType tabloType, int activeTunerCount, ObjectPath scanPath, List<ChannelViewData> channels) {
            this(tabloType, activeTunerCount, scanPath, Optional.absent(), channels);
        }

        private ViewData(TabloType tabloType, int activeTunerCount, ObjectPath scanPath, Optional<Float> scanProgress, List<ChannelViewData> channels) {
            mTabloType = tabloType;
            mActiveTunerCount = activeTunerCount;
            mScanPath = scanPath;
            mScanProgress = scanProgress;
            // Copies channels into an unmodifiable list, so later changes to the caller's list do
            // not reach this object and the list from getUserMutableChannelList cannot be changed
            // through it.
            mChannels = Collections.unmodifiableList(Lists.newArrayList(channels));
        }

        /**
         * A copy in which every channel whose path is in toggledChannels has its selection
         * inverted.
         */
        ViewData withToggledChannels(Set<ObjectPath> toggledChannels) {
            // Example: channels A (selected) and B (not selected) with toggles {B} give both
            // selected; a toggled path with no matching channel has no effect.
            final List<ChannelViewData> channels = Lists.newArrayList();
            for (final ChannelViewData channel : mChannels) {
                channels.add(toggledChannels.contains(channel.getPath())
                    ? channel.withSelected(!channel.isSelected())
                    : channel);
            }
            return new ViewData(mTabloType, mActiveTunerCount, mScanPath, mScanProgress, channels);
        }

        public TabloType getTabloType() {
            return mTabloType;
        }

        public int getActiveTunerCount() {
            return mActiveTunerCount;
        }

        public ObjectPath getScanPath() {
            return mScanPath;
        }

        public Optional<Float> getScanProgress() {
            return mScanProgress;
        }

        public List<ChannelViewData> getUserMutableChannelList() {
            return mChannels;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ViewData that = (ViewData) o;

            // Progress is part of equality, so each progress change passes distinctUntilChanged as
            // a new state.
            return mActiveTunerCount == that.mActiveTunerCount
                && mTabloType == that.mTabloType
                && mScanPath.equals(that.mScanPath)
                && mScanProgress.equals(that.mScanProgress)
                && mChannels.equals(that.mChannels);
        }

        @Override
        public int hashCode() {
            int result = mTabloType.hashCode();
            result = 31 * result + mActiveTunerCount;
            result = 31 * result + mScanPath.hashCode();
            result = 31 * result + mScanProgress.hashCode();
            result = 31 * result + mChannels.hashCode();
            return result;
        }
    }
}
