/*
 * Lets the user pick a ScheduleRule for a guide show. The guide show subscription becomes Loading,
 * Error or Ready states. A Ready state offers one option per ScheduleRule value, except NEW for
 * manual programs, with the current rule selected. The update action sends the chosen rule only
 * when the first state it reads is Ready, and that action's failures are merged back as Error
 * states.
 */
package com.raltania.tablo.viewmodel.common.options.show.select;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData.Option;
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM.APIProvider;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import java.net.URL;
import java.util.List;

/**
 * ShowOptionSelectVM implementation which controls the selection of a ScheduleRule for a guide
 * show.
 */
public final class ScheduleOptionSelectVM extends ShowOptionSelectVM
{
  /**
   * The description is filled in createReadyState with the show's pluralized airing label.
   */
  private final static Localizable LOCALIZABLE_TITLE = new LocalizedString(R.string.show_options_select_schedule_title);
  private final static Localizable LOCALIZABLE_DESCRIPTION = new LocalizedString(R.string.show_options_select_schedule_description);

  public ScheduleOptionSelectVM(
    final Tablo tablo,
    final ObjectPath showPath)
  {
    this(APIProvider.createFromTablo(tablo), showPath);
  }

  public ScheduleOptionSelectVM(
    final APIProvider apiProvider,
    final ObjectPath showPath)
  {
    super(apiProvider, showPath);

    // Only guide show paths are accepted, because both streams subscribe to the path as a
    // GuideShow.
    if (!showPath.getKind().isGuideShow()) {
      throw new IllegalArgumentException("Cannot select ScheduleRule for: " + showPath);
    }
  }

  @Override
  protected Observable<State> onCreateStateSource(final APIProvider apiProvider, final ObjectPath showPath)
  {
    // Loading and error results map straight to states. A loaded guide show waits for the image
    // URL generator before becoming Ready, and switchMap drops that wait if a newer show arrives.
    // Failures of the update action are merged in as Error states.
    return Observable.merge(
        apiProvider.subscribeShow(showPath, GuideShow.class)
            .compose(new toLoaded<>(UserExceptions::fromException))
            .switchMap((final Loaded<GuideShow> loaded) ->
            {
              if(loaded.isLoading()) {
                return Observable.just(new State.Loading());
              }
              else if(loaded.isError()) {
                return Observable.just(createErrorState(loaded.getError()));
              }
              else {

                final GuideShow guideShow = loaded.getValue();

                return apiProvider.getImageURLGenerator()
                    .toObservable()
                    .map((final ImageURLGenerator imageURLGenerator) ->
                        createReadyState(guideShow,imageURLGenerator.generate(guideShow.getThumbnailImage())));
              }
          }),

        /*
         * Synthesize error state on update failures.
         */
        getUpdateOptionAction().getErrors()
            .map((final Throwable error) ->
                createErrorState(UserExceptions.fromException(error))));
  }

  @Override
  protected UpdateActionHolder onCreateUpdateAction(
      final APIProvider apiProvider,
      final ObjectPath showPath)
  {
    // The option value carries the ScheduleRule; the update goes out only when the first state
    // read is Ready, and otherwise the Completable fails with IllegalStateException.
    final VMAction1<Option, Void> action
        = VMAction1.createFromCompletable((final Option option) ->
        {
          final ShowScheduleInfo.ScheduleRule proposedScheduleRule
              = (ShowScheduleInfo.ScheduleRule)option.getValue();

          return (
              getState()
                  .take(1)
                  .switchMapCompletable((final State state) ->
                  {
                    if (state instanceof State.Ready) {
                      return apiProvider.updateShowScheduleRule(showPath, proposedScheduleRule);
                    }
                    else {
                      return Completable.error(
                          new IllegalStateException("Cannot update schedule rule while in state: " + state));
                    }
                  })
          );
        });

    // Availability follows whether the latest state is Ready, and it emits only when that changes.
    final Observable<Boolean> availableSource = (
        getState()
            .map((final State state) -> (state instanceof State.Ready))
            .distinctUntilChanged()
    );

    return new UpdateActionHolder(action, availableSource);
  }


  /**
   * Builds the options in the enum's declaration order. The rule from the show's schedule info, or
   * NONE when that info is absent, decides which option is selected.
   */
  private State.Ready createReadyState(
      final GuideShow guideShow,
      final Optional<URL> thumbImageURL)
  {
    // Without schedule info the show is not scheduled, so NONE is the selected rule.
    final ShowScheduleInfo.ScheduleRule currentRule = guideShow.getScheduleInfo()
        .transform(ShowScheduleInfo::getScheduleRule)
        .or(ShowScheduleInfo.ScheduleRule.NONE);

    final List<Option> scheduleOptions = Lists.newArrayList();

    for (final ShowScheduleInfo.ScheduleRule scheduleRule
        : ShowScheduleInfo.ScheduleRule.values()) {

      final boolean selected = (scheduleRule == currentRule);

      // NEW isn't allowed for manual programs.
      if (guideShow.getPath().getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM
          || scheduleRule != ShowScheduleInfo.ScheduleRule.NEW) {
        scheduleOptions.add(createOption(scheduleRule, selected));
      }
    }

    // The label from airingLabelForShowType is pluralized here before it fills the description
    // format.
    final LocalizedString allAiringsLS = OptionDisplayFormatter.airingLabelForShowType(guideShow);
    allAiringsLS.setPluralize(true);

    // All, New, etc; Airings
    final LocalizedStringsFormatter descriptionLS
        = new LocalizedStringsFormatter(LOCALIZABLE_DESCRIPTION, allAiringsLS);

    final OptionSelectViewData optionsViewData
        = new OptionSelectViewData(
        LOCALIZABLE_TITLE,
        descriptionLS,
        thumbImageURL,
        scheduleOptions);

    return new State.Ready(optionsViewData);
  }

  private State.Error createErrorState(final UserException error)
  {
    return new State.Error(error);
  }

  /**
   * The rule's ordinal doubles as the option id, so each rule has its own id and ids follow enum
   * order.
   */
  private static Option createOption(final ShowScheduleInfo.ScheduleRule scheduleRule, final boolean selected)
  {
    return new Option(
        OptionDisplayFormatter.formattedScheduleRule(scheduleRule),
        scheduleRule.ordinal(),
        scheduleRule,
        selected);
  }
}
