/*
 * Builds the reactive ReadMoreVM.State stream for a show or an airing path. The public entry
 * points pick the guide or recorded source by the path's kind. They feed its view data through
 * toLoaded so that loading, error and value become Loading, Error and Show or Airing states. The
 * private subscribe methods re-run the API subscriptions whenever a new ImageURLGenerator arrives.
 * The create methods turn model objects into ShowViewData or AiringViewData with their text
 * fallbacks.
 */
package com.raltania.tablo.viewmodel.common.readmore;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;

import io.reactivex.rxjava3.core.Observable;

import java.net.URL;

import javax.annotation.Nullable;

final class ContentSources {

    private ContentSources() {
        // Not instantiable
    }

    // Show

    public static Observable<ReadMoreVM.State> subscribeStateForShow(
            final ReadMoreVM.APIProvider api,
            final ObjectPath showPath) {

        // This check runs at call time, so a non-show path throws synchronously to the caller
        // rather than reaching subscribers as an error.
        if (!showPath.getKind().isShow()) {
            throw new IllegalArgumentException("Given ObjectPath is not a Show: " + showPath);
        }

        return Observable
                .defer(() -> {

                    if (showPath.getKind().isGuideShow()) {
                        return subscribeViewDataForGuideShow(api, showPath);
                    } else if (showPath.getKind().isRecordedShow()) {
                        return subscribeViewDataForRecordedShow(api, showPath);
                    } else {
                        throw new IllegalArgumentException("Unknown Show kind: " + showPath);
                    }
                })
                .compose(new toLoaded<>(UserExceptions::fromException))
                .map(viewDataLoaded -> {

                    if (viewDataLoaded.isLoading()) {
                        return new ReadMoreVM.State.Loading();
                    } else if (viewDataLoaded.isError()) {
                        return new ReadMoreVM.State.Error(viewDataLoaded.getError());
                    } else {
                        return new ReadMoreVM.State.Show(viewDataLoaded.getValue());
                    }
                })
                .distinctUntilChanged();
    }


    private static Observable<ShowViewData> subscribeViewDataForGuideShow(
            final ReadMoreVM.APIProvider api,
            final ObjectPath showPath) {

        // switchMap drops the previous show subscription each time the image URL generator emits,
        // and resubscribes using the new generator.
        return api
                .getImageURLGenerator()
                .switchMap(imageURLGenerator -> api
                        .subscribeGuideShow(showPath)
                        .map(guideShow -> createShowViewDataForGuideShow(guideShow, imageURLGenerator)))
                .distinctUntilChanged()
                .compose(new retryWithBackoff<>(
                        3,
                        BackoffStrategy.exponential(500, 2, 30 * 1000)));
    }

    /**
     * Mirrors the guide-show source, but reads from subscribeRecordedShow.
     */
    private static Observable<ShowViewData> subscribeViewDataForRecordedShow(
            final ReadMoreVM.APIProvider api,
            final ObjectPath showPath) {

        return api
                .getImageURLGenerator()
                .switchMap(imageURLGenerator -> api
                        .subscribeRecordedShow(showPath)
                        .map(recordedShow -> createShowViewDataForRecordedShow(recordedShow, imageURLGenerator)))
                .distinctUntilChanged()
                .compose(new retryWithBackoff<>(
                        3,
                        BackoffStrategy.exponential(500, 2, 30 * 1000)));
    }

    private static ShowViewData createShowViewDataForGuideShow(
            final GuideShow guideShow,
            final ImageURLGenerator imageURLGenerator) {

        LocalizedString titleLSTR = new LocalizedString(guideShow.getTitle());
        // A missing plot becomes an empty string, so the view data always carries a plot.
        LocalizedString plotLSTR = new LocalizedString(guideShow.getPlot().or(""));
        // The URL is present only when the show has a thumbnail, and it is generated with the
        // current generator.
        Optional<URL> backgroundURL = guideShow.getThumbnailImage().transform(new Function<ImageInfo, URL>() {
            @Nullable
            @Override
            public URL apply(@Nullable final ImageInfo input) {
                return imageURLGenerator.generate(input);
            }
        });

        return new ShowViewData(titleLSTR, plotLSTR, backgroundURL);
    }

    private static ShowViewData createShowViewDataForRecordedShow(
            final RecordedShow recordedShow,
            final ImageURLGenerator imageURLGenerator) {

        LocalizedString titleLSTR = new LocalizedString(recordedShow.getTitle());
        LocalizedString plotLSTR = new LocalizedString(recordedShow.getPlot().or(""));
        Optional<URL> backgroundURL = recordedShow.getThumbnailImage().transform(new Function<ImageInfo, URL>() {
            @Nullable
            @Override
            public URL apply(@Nullable final ImageInfo input) {
                return imageURLGenerator.generate(input);
            }
        });

        return new ShowViewData(titleLSTR, plotLSTR, backgroundURL);
    }

    // Airing

    public static Observable<ReadMoreVM.State> subscribeStateForAiring(
            final ReadMoreVM.APIProvider api,
            final ObjectPath airingPath) {

        // Checked eagerly, as in the show entry point; only airing kinds reach the deferred
        // branch.
        if (!airingPath.getKind().isAiring()) {
            throw new IllegalArgumentException("Given ObjectPath is not an Airing: " + airingPath);
        }

        return Observable
                .defer(() -> {

                    if (airingPath.getKind().isGuideAiring()) {
                        return subscribeViewDataForGuideAiring(api, airingPath);
                    } else if (airingPath.getKind().isRecordedAiring()) {
                        return subscribeViewDataForRecordedAiring(api, airingPath);
                    } else {
                        throw new IllegalArgumentException("Unknown Airing kind: " + airingPath);
                    }
                })
                .compose(new retryWithBackoff<>(
                        3,
                        BackoffStrategy.exponential(500, 2, 30 * 1000)))
                .compose(new toLoaded<>(UserExceptions::fromException))
                .map(viewDataLoaded -> {

                    if (viewDataLoaded.isLoading()) {
                        return new ReadMoreVM.State.Loading();
                    } else if (viewDataLoaded.isError()) {
                        return new ReadMoreVM.State.Error(viewDataLoaded.getError());
                    } else {
                        return new ReadMoreVM.State.Airing(viewDataLoaded.getValue());
                    }
                });
    }

    private static Observable<AiringViewData> subscribeViewDataForGuideAiring(
            final ReadMoreVM.APIProvider api,
            final ObjectPath airingPath) {

        Observable<GuideAiring> guideAiringObs = api
                .subscribeGuideAiring(airingPath);

        // Follows the airing's show path. distinctUntilChanged keeps the show subscription alive
        // across airing updates that keep the same path, and switchMap swaps to the new show only
        // when the path changes.
        Observable<GuideShow> guideShowObs = guideAiringObs
                .map(GuideAiring::getShowPath)
                .distinctUntilChanged()
                .switchMap(api::subscribeGuideShow);

        // guideAiringObs is subscribed twice here, once through guideShowObs and once directly.
        // combineLatest emits only after both the show and the airing have emitted, and then again
        // on each change of either.
        return api
                .getImageURLGenerator()
                .switchMap(imageURLGenerator -> Observable
                        .combineLatest(
                                guideShowObs,
                                guideAiringObs,
                                (guideShow, guideAiring) -> createAiringViewDataForGuideAiring(guideShow, guideAiring, imageURLGenerator)))
                .distinctUntilChanged();
    }

    private static Observable<AiringViewData> subscribeViewDataForRecordedAiring(
            final ReadMoreVM.APIProvider api,
            final ObjectPath airingPath) {

        Observable<RecordedAiring> recordedAiringObs = api
                .subscribeRecordedAiring(airingPath);

        // Same show-path tracking as the guide case, but for recorded shows.
        Observable<RecordedShow> recordedShowObs = recordedAiringObs
                .map(RecordedAiring::getShowPath)
                .distinctUntilChanged()
                .switchMap(api::subscribeRecordedShow);

        return api
                .getImageURLGenerator()
                .switchMap(imageURLGenerator -> Observable
                        .combineLatest(
                                recordedShowObs,
                                recordedAiringObs,
                                (recordedShow, recordedAiring) -> createAiringViewDataForRecordedAiring(recordedShow, recordedAiring, imageURLGenerator)))
                .distinctUntilChanged();
    }

    private static AiringViewData createAiringViewDataForGuideAiring(
            final GuideShow guideShow,
            final GuideAiring guideAiring,
            final ImageURLGenerator imageURLGenerator) {

        // Computed on every call, even when the airing has its own title, because it is passed as
        // the fallback value.
        String weekdayTitle = AiringDetailsFormatter.weekdayTitleForAiring(guideAiring);

        String titleStr = guideAiring.getTitle().or(weekdayTitle);
        // The plot falls back from the airing description to the show plot to an empty string. For
        // example, with no description and a show plot "P", the plot is "P".
        String plotStr = guideAiring.getDescription().or(guideShow.getPlot().or(""));

        LocalizedString titleLSTR = new LocalizedString(titleStr);
        LocalizedString plotLSTR = new LocalizedString(plotStr);
        // The background always comes from the show's thumbnail, never from the airing.
        Optional<URL> backgroundURL = guideShow.getThumbnailImage().transform(new Function<ImageInfo, URL>() {
            @Nullable
            @Override
            public URL apply(@Nullable final ImageInfo input) {
                return imageURLGenerator.generate(input);
            }
        });

        return new AiringViewData(titleLSTR, plotLSTR, backgroundURL);
    }

    private static AiringViewData createAiringViewDataForRecordedAiring(
            final RecordedShow recordedShow,
            final RecordedAiring recordedAiring,
            final ImageURLGenerator imageURLGenerator) {

        String weekdayTitle = AiringDetailsFormatter.weekdayTitleForAiring(recordedAiring);

        String titleStr = recordedAiring.getTitle().or(weekdayTitle);
        // Unlike the guide case, the recorded plot falls back straight to an empty string and
        // never uses the show's plot.
        String plotStr = recordedAiring.getDescription().or("");

        LocalizedString titleLSTR = new LocalizedString(titleStr);
        LocalizedString plotLSTR = new LocalizedString(plotStr);
        Optional<URL> backgroundURL = recordedShow.getThumbnailImage().transform(new Function<ImageInfo, URL>() {
            @Nullable
            @Override
            public URL apply(@Nullable final ImageInfo input) {
                return imageURLGenerator.generate(input);
            }
        });

        return new AiringViewData(titleLSTR, plotLSTR, backgroundURL);
    }
}
