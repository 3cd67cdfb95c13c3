/*
 * View model that emits the read-more state for one show or airing path. Its state source
 * delegates to ContentSources according to the path's kind. State has four subclasses: Loading,
 * Show, Airing and Error. APIProvider abstracts the data calls; createFromTablo forwards each of
 * them to a Tablo.
 */
package com.raltania.tablo.viewmodel.common.readmore;

import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;

import io.reactivex.rxjava3.core.Observable;

public final class ReadMoreVM extends StatefulViewModel<ReadMoreVM.State> {

    /**
     * Source of every show, airing and image-generator stream used by ContentSources.
     */
    private final APIProvider mApi;

    /**
     * Must be a show or airing kind; any other kind only fails when the state source is
     * subscribed.
     */
    private final ObjectPath mShowOrAiringPath;

    public ReadMoreVM(
            final Tablo tablo,
            final ObjectPath showOrAiringPath) {

        // Wraps the Tablo in a forwarding APIProvider, so both constructors end up storing an
        // APIProvider.
        this(APIProvider.createFromTablo(tablo), showOrAiringPath);
    }

    /**
     * Lets a caller supply any APIProvider implementation instead of one backed by a Tablo.
     */
    public ReadMoreVM(
            final APIProvider api,
            final ObjectPath showOrAiringPath) {

        mApi = api;
        mShowOrAiringPath = showOrAiringPath;
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        // defer delays the kind check and the ContentSources call to subscription time. Any
        // IllegalArgumentException thrown there, including the eager kind checks in
        // ContentSources, reaches subscribers as an error instead of escaping this method.
        return Observable
                .defer(() -> {

                    if (mShowOrAiringPath.getKind().isShow()) {
                        return ContentSources.subscribeStateForShow(mApi, mShowOrAiringPath);

                    } else if (mShowOrAiringPath.getKind().isAiring()) {
                        return ContentSources.subscribeStateForAiring(mApi, mShowOrAiringPath);

                    } else {
                        // Reached for a path whose kind is neither show nor airing.
                        throw new IllegalArgumentException("Unknown ObjectKind for ReadMore: " + mShowOrAiringPath);
                    }
                });
    }

    public ObjectPath getShowOrAiringPath() {
        return mShowOrAiringPath;
    }

    // State

    public static abstract class State {

        /**
         * Private, so only the nested subclasses below can extend State, which keeps the set of
         * states closed to these four.
         */
        private State() {
            // Not instantiable
        }

        /**
         * Has no equals override, so two separate Loading instances are never equal and
         * distinctUntilChanged will not merge them.
         */
        public static final class Loading extends State {

            public Loading() {
            }
        }

        public static final class Show extends State {

            private final ShowViewData mShowViewData;

            public Show(final ShowViewData showViewData) {
                mShowViewData = showViewData;
            }

            public ShowViewData getShowViewData() {
                return mShowViewData;
            }

            /**
             * Equality is delegated to ShowViewData, which is what lets distinctUntilChanged in
             * ContentSources skip identical show states.
             */
            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Show show = (Show) o;

                return mShowViewData.equals(show.mShowViewData);

            }

            @Override
            public int hashCode() {
                return mShowViewData.hashCode();
            }
        }

        /**
         * Wraps AiringViewData and compares by it, in the same way as Show.
         */
        public static final class Airing extends State {

            private final AiringViewData mAiringViewData;

            public Airing(final AiringViewData airingViewData) {
                mAiringViewData = airingViewData;
            }

            public AiringViewData getAiringViewData() {
                return mAiringViewData;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Airing airing = (Airing) o;

                return mAiringViewData.equals(airing.mAiringViewData);

            }

            @Override
            public int hashCode() {
                return mAiringViewData.hashCode();
            }
        }

        /**
         * Carries the UserException that toLoaded produced through UserExceptions.fromException.
         */
        public static final class Error extends State {

            private final UserException mError;

            public Error(final UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Error error = (Error) o;

                // Two Error states are equal only when their UserException instances are equal by
                // that class's equals.
                return mError.equals(error.mError);

            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }
    }

    // APIProvider

    public static abstract class APIProvider {

        // Show

        public abstract Observable<GuideShow> subscribeGuideShow(final ObjectPath guideShowPath);

        public abstract Observable<RecordedShow> subscribeRecordedShow(final ObjectPath recordedShowPath);

        // Airing

        public abstract Observable<GuideAiring> subscribeGuideAiring(final ObjectPath guideAiringPath);

        public abstract Observable<RecordedAiring> subscribeRecordedAiring(final ObjectPath recordedAiringPath);

        // Common

        public abstract Observable<ImageURLGenerator> getImageURLGenerator();

        /**
         * Forwards to the Tablo's own didOpen in the Tablo-backed provider.
         */
        public abstract Observable<Object> didOpen();

        /**
         * Returns an anonymous provider whose methods call tablo.getAPI() on every call, so each
         * subscription uses whatever API object the Tablo returns at that moment.
         */
        public static APIProvider createFromTablo(final Tablo tablo) {
            return new APIProvider() {
                @Override
                public Observable<GuideShow> subscribeGuideShow(final ObjectPath guideShowPath) {
                    return tablo.getAPI().subscribeGuideShow(guideShowPath);
                }

                @Override
                public Observable<RecordedShow> subscribeRecordedShow(final ObjectPath recordedShowPath) {
                    return tablo.getAPI().subscribeRecordedShow(recordedShowPath);
                }

                @Override
                public Observable<GuideAiring> subscribeGuideAiring(final ObjectPath guideAiringPath) {
                    return tablo.getAPI().subscribeGuideAiring(guideAiringPath);
                }

                @Override
                public Observable<RecordedAiring> subscribeRecordedAiring(final ObjectPath recordedAiringPath) {
                    return tablo.getAPI().subscribeRecordedAiring(recordedAiringPath);
                }

                @Override
                public Observable<ImageURLGenerator> getImageURLGenerator() {
                    return tablo.getAPI().getImageURLGenerator();
                }

                @Override
                public Observable<Object> didOpen() {
                    return tablo.didOpen();
                }
            };
        }
    }
}
