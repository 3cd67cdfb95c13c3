/*
 * Exposes the guide's seeding status as a stream of view states for a screen that has to wait
 * until the guide is available. The state source subscribes to GuideRequired with only the SEEDED
 * option, converts each Result into a State and drops consecutive equal states. The reloader
 * handed to the base class is the Tablo's didOpen stream.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import com.google.common.base.Optional;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;

import io.reactivex.rxjava3.core.Observable;

import java.util.EnumSet;

public final class GuideRequiredViewModel extends StatefulViewModel<GuideRequiredViewModel.State> {
    private final static String TAG = "GuideRequiredViewModel";

    public static abstract class State {
        /**
         * The private constructor keeps subclasses of State within this class.
         */
        private State() {}

        public boolean isGuideAvailable() { return this instanceof GuideAvailable; }

        // Same style cast as in `GuideRequired.Result`: unchecked downcast
        @SuppressWarnings("unchecked")
        public <T extends State> T cast() {
            // A wrong target type fails with ClassCastException at the caller.
            return (T)this;
        }

        public static final class GuideAvailable extends State {
            public GuideAvailable() {}
        }

        public static final class NoSubscription extends State {
            public NoSubscription() {}
        }

        /**
         * Carries the Optional progress returned by GuideRequired.Result.NotSeeded.getProgress.
         */
        public static final class NotSeeded extends State {
            private final Optional<Float> mDownloadProgress;

            public NotSeeded(Optional<Float> downloadProgress) {
                mDownloadProgress = downloadProgress;
            }

            public Optional<Float> getDownloadProgress() {
                return mDownloadProgress;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }

                if (other == null || getClass() != other.getClass()) {
                    return false;
                }

                NotSeeded notSeeded = (NotSeeded) other;

                return mDownloadProgress != null ? mDownloadProgress.equals(notSeeded.mDownloadProgress) :
                        notSeeded.mDownloadProgress == null;
            }

            @Override
            public int hashCode() {
                return mDownloadProgress != null ? mDownloadProgress.hashCode() : 0;
            }
        }
    }

    private final Tablo mTablo;

    public GuideRequiredViewModel(Tablo tablo) {
        mTablo = tablo;
    }

    @Override
    protected Observable<Object> onCreateStateReloader() { return mTablo.didOpen(); }

    @Override
    protected Observable<State> onCreateStateSource() {
        // distinctUntilChanged relies on equals. NotSeeded states with equal progress are dropped,
        // while GuideAvailable and NoSubscription keep identity equality, so each new instance of
        // those passes through.
        return GuideRequired.subscribe(mTablo, EnumSet.of(GuideRequired.Options.SEEDED))
                .map(this::stateForGuideRequiredResult)
                .distinctUntilChanged();
    }

    /**
     * Independent of the state stream; maps each server info emission to the model's TabloType.
     */
    public Observable<TabloType> subscribeTabloType() {
        return mTablo.getAPI().getServerInfo().map(serverInfo -> serverInfo.getModel().getType());
    }

    /**
     * Mirrors the Result subclasses one to one. The cast holds because isNotSeeded has just
     * confirmed the type, and any other Result throws IllegalArgumentException.
     */
    private State stateForGuideRequiredResult(GuideRequired.Result result) {
        if (result.isAvailable()) {
            return new State.GuideAvailable();
        } else if (result.isNotSeeded()) {
            GuideRequired.Result.NotSeeded notSeeded = result.cast();
            return new State.NotSeeded(notSeeded.getProgress());
        } else if (result.isNoSubscription()) {
            return new State.NoSubscription();
        } else {
            throw new IllegalArgumentException("Unknown GuideRequired.Result: " + result);
        }
    }
}
