/*
 * Declares the state contract for a show-details screen. Subclasses supply the show's path and a
 * Completable for deletion, and publish one of four State kinds: Loading; Ready with show data,
 * airing data and optional options; Error carrying a UserException; or Deleted. Callers branch
 * with the is… checks, then cast() to the matching subclass to read its fields. Each state defines
 * value equality, so two Ready states with equal contents compare equal.
 */
package com.raltania.tablo.viewmodel.leanback.showdetails;

import com.google.common.base.Optional;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;

import io.reactivex.rxjava3.core.Completable;

public abstract class ShowDetailsVM extends StatefulViewModel<ShowDetailsVM.State> {

    /**
     *  Minimum interval between updates of the ShowDetailsVM's State. Platforms with a
     *  fast processor use a shorter interval than the rest.
     */
    public static final long MIN_STATE_UPDATE_INTERVAL_MS =
        Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_PROCESSOR) ? 1000L : 5000L;

    public abstract ObjectPath getShowPath();

    public abstract Completable onShowDeleted();

    public abstract static class State {
        /**
         * A private constructor means only classes nested inside ShowDetailsVM can extend State.
         */
        private State() {
        }

        public boolean isLoading() {
            return this instanceof Loading;
        }

        public boolean isReady() {
            return this instanceof Ready;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isDeleted() {
            return this instanceof Deleted;
        }

        /**
         * No runtime check happens here; if the caller picks the wrong subclass, the
         * ClassCastException is thrown where the result is first used as that type, so test with
         * isReady() and the like first.
         */
        @SuppressWarnings("unchecked")
        public <T extends State> T cast() {
            return (T)this;
        }

        public static final class Loading extends State {
            @Override
            public boolean equals(Object o) {
                // Every Loading instance equals every other, and hashCode is per class, keeping
                // the two consistent.
                return (o instanceof Loading);
            }

            @Override
            public int hashCode() {
                return getClass().hashCode();
            }
        }

        /**
         * Show and Airings are type parameters, not classes; because they are erased, equals
         * matches two Ready instances whatever their type arguments, as long as the fields are
         * equal.
         */
        public static final class Ready<Show, Airings> extends State {

            private final Show mShowProperties;
            private final Airings mAiringState;
            private final Optional<ShowOptionsViewData> mOptionsViewData;

            public Ready(Show showProperties, Airings airingState) {
                // The two-argument form sets the options to absent.
                this(showProperties, airingState, Optional.absent());
            }

            public Ready(Show showProperties, Airings airingState, Optional<ShowOptionsViewData> optionsViewData) {
                mShowProperties = showProperties;
                mAiringState = airingState;
                mOptionsViewData = optionsViewData;
            }

            public Show getShowProperties() {
                return mShowProperties;
            }

            public Airings getAiringState() {
                return mAiringState;
            }

            public Optional<ShowOptionsViewData> getOptionsViewData() {
                return mOptionsViewData;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (   (o == null)
                    || (  getClass() != o.getClass())) return false;

                Ready<?,?> ready = (Ready<?,?>)o;

                if (    !mShowProperties.equals(ready.mShowProperties)) return false;
                if (    !mAiringState.equals(ready.mAiringState)) return false;
                return mOptionsViewData.equals(ready.mOptionsViewData);
            }

            @Override
            public int hashCode() {
                // Standard 31-multiplier mix: with field hashes 1, 2 and 3 the result is 31 * (31
                // * 1 + 2) + 3 = 1026.
                int result = mShowProperties.hashCode();
                result = 31 * result + mAiringState.hashCode();
                result = 31 * result + mOptionsViewData.hashCode();
                return result;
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
                if (this == o) return true;
                if (   (o == null)
                    || (  getClass() != o.getClass())) return false;

                Error error1 = (Error) o;

                // A null error is allowed: two Error states with null errors are equal, and a null
                // error hashes to 0.
                return mError != null ? mError.equals(error1.mError) : (error1.mError == null);
            }

            @Override
            public int hashCode() {
                return mError != null ? mError.hashCode() : 0;
            }
        }

        public static final class Deleted extends State {
            @Override
            public boolean equals(Object o) {
                // Same class-only equality as Loading.
                return (o instanceof Deleted);
            }

            @Override
            public int hashCode() {
                return getClass().hashCode();
            }
        }
    }
}
