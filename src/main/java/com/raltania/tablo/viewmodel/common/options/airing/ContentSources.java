/*
 * Builds the state stream used by AiringOptionsVM. The airing stream and, once the airing has
 * loaded, its show stream are each wrapped as Loaded values whose errors are converted to
 * UserException. Both are combined with the image URL generator, and each combination becomes a
 * Loading, Error or Ready state.
 */
package com.raltania.tablo.viewmodel.common.options.airing;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM.State;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;

final class ContentSources {

  public static Observable<State> subscribeState(
      final AiringOptionsVM.APIProvider api, final ObjectPath guideAiringPath) {

    // The same path checks as the AiringOptionsVM constructor, so direct callers of this method
    // get the same IllegalArgumentException.
    if (!guideAiringPath.getKind().isGuideAiring()) {
      throw new IllegalArgumentException("Given path is not a GuideAiring: " + guideAiringPath);
    }

    if (guideAiringPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
      throw new IllegalArgumentException(
          "Airing options not supported for Manual Programs: " + guideAiringPath);
    }

    // The toLoaded transformer maps errors through UserExceptions::fromException, and
    // createStateFor reads them back as Loaded errors.
    final Observable<Loaded<GuideAiring>> guideAiring =
        api.subscribeGuideAiring(guideAiringPath)
            .compose(new toLoaded<>(UserExceptions::fromException));

    // The show path stays absent until the airing is done; distinctUntilChanged keeps an airing
    // update with the same show path from resubscribing the show, and switchMap drops the old show
    // subscription when the path changes.
    final Observable<Loaded<GuideShow>> guideShow =
        guideAiring
            .map(
                airing -> {
                  if (!airing.isDone()) {
                    return Optional.<ObjectPath>absent();
                  }

                  // fromNullable turns a null show path into absent, so a loaded airing without a
                  // show path leaves the show, and therefore the state, at Loading.
                  return Optional.fromNullable(airing.getValue().getShowPath());
                })
            .distinctUntilChanged()
            .switchMap(
                path -> {
                  if (!path.isPresent()) {
                    return Observable.just(Loaded.loading());
                  }

                  return api.subscribeGuideShow(path.get())
                      .compose(new toLoaded<>(UserExceptions::fromException));
                });

    // combineLatest emits nothing until the generator Single succeeds. That Single is not wrapped
    // in toLoaded, so its failure ends the whole state stream with an error instead of producing
    // an Error state.
    return Observable.<ImageURLGenerator, Loaded<GuideAiring>, Loaded<GuideShow>, State>
        combineLatest(
            api.getImageURLGenerator()
                .toObservable(),
            guideAiring,
            guideShow,
            ContentSources::createStateFor);
  }

  private static State createStateFor(
      final ImageURLGenerator imageURLGenerator,
      final Loaded<GuideAiring> guideAiring,
      final Loaded<GuideShow> guideShow) {
    // The airing is checked before the show; for example, an airing error while the show is still
    // loading yields Error, not Loading.
    if (guideAiring.isLoading()) {
      return new State.Loading();

    } else if (guideAiring.isError()) {
      return createErrorState(guideAiring.getError());

    } else if (guideShow.isLoading()) {
      return new State.Loading();

    } else if (guideShow.isError()) {
      // The show's error is wrapped directly, while the airing's goes through createErrorState,
      // which builds the same kind of Error state.
      return new State.Error(guideShow.getError());

    } else {

        final GuideAiring airing = guideAiring.getValue();

      final AiringOptionsViewData airingVD =
          AiringOptionsViewData.createFromGuideAiring(
              imageURLGenerator, airing, guideShow.getValue());

      // Ready carries the path reported by the loaded airing, not the path that was requested.
      return new State.Ready(airing.getPath(), airingVD);
    }
  }

  private static State createErrorState(final UserException error) {
    return new State.Error(error);
  }
}
