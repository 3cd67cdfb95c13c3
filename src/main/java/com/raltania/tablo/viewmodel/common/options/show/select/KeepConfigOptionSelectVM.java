/*
 * Presents a fixed menu of keep configurations for a guide or recorded show and applies the one
 * the user picks. onCreateStateSource turns the show subscription into Loading, Error or Ready
 * states. A Ready state lists ALL_KEEP_CONFIGS, plus the show's current count config when it is
 * not among them. Before an update, onCreateActionConfirmationDetails finds the recorded show,
 * following a guide show's recording path, and asks for confirmation when a count rule would
 * delete airings. The update action sends the new config only while the latest state is Ready, and
 * its failures are merged back into the state stream as Error states.
 */
package com.raltania.tablo.viewmodel.common.options.show.select;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.common.KeepRule;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiringCounts;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.types.ShowType;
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
import io.reactivex.rxjava3.core.Single;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * ShowOptionSelectVM implementation which controls the selection of a KeepConfig for a recorded or
 * guide show.
 */
public final class KeepConfigOptionSelectVM extends ShowOptionSelectVM
{
  /**
   * Title and description shared by every Ready state this view model builds.
   */
  private final static Localizable LOCALIZABLE_TITLE = new LocalizedString(R.string.show_options_select_keep_title);
  private final static Localizable LOCALIZABLE_DESCRIPTION = new LocalizedString(R.string.show_options_select_keep_description);

  /**
   * List of all KeepConfigs that we will display.
   */
  public static final List<KeepConfig> ALL_KEEP_CONFIGS
      = Collections.unmodifiableList(
        Lists.newArrayList(
            KeepConfig.createNone(),
            KeepConfig.createCount(1),
            KeepConfig.createCount(3),
            KeepConfig.createCount(5),
            KeepConfig.createCount(10),
            KeepConfig.createCount(20),
            KeepConfig.createAll()
        )
      );

  /**
   * Convenience constructor that derives the APIProvider from the given Tablo.
   */
  public KeepConfigOptionSelectVM(final Tablo tablo, final ObjectPath showPath)
  {
    this(APIProvider.createFromTablo(tablo), showPath);
  }

  public KeepConfigOptionSelectVM(
      final APIProvider apiProvider,
      final ObjectPath showPath)
  {
    super(apiProvider, showPath);

    // Only guide and recorded show paths are accepted, because subscribeShow and the confirmation
    // logic handle exactly these two kinds.
    if (!showPath.getKind().isGuideShow() && !showPath.getKind().isRecordedShow()) {
      throw new IllegalArgumentException("Path is not for a GuideShow or RecordedShow: " + showPath);
    }
  }

  /**
   * No confirmation will occur unless the KeepConfig that was just selected would cause DVR
   * airing(s) to be deleted.
   */
  @Override
  protected Single<Optional<ActionConfirmationDetails>> onCreateActionConfirmationDetails(
      final APIProvider apiProvider,
      final ObjectPath showPath,
      final Option option)
  {
    // Only the first show emission is used, so the check runs against a snapshot rather than
    // following later changes.
    return subscribeShow(apiProvider, showPath)
        .firstOrError()
        // Abuse flatmap to call forward to the recording path for guide shows.
        .flatMap((final ShowType show) ->
        {
          // The option value is the KeepConfig that createOption stored there.
          final KeepConfig proposedKeepConfig = (KeepConfig)option.getValue();

          // A GuideShow without a recording has nothing that could be deleted.
          if (!show.getPath().getKind().isRecordedShow()
              && show.getPath().getKind().isGuideShow()
              && !((GuideShow)show).getRecordingPath().isPresent()) {
            return Single.just(Optional.<ActionConfirmationDetails>absent());
          }

          // Picks the RecordedShow whose counts decide the warning. A recorded show is used
          // directly, and a guide show with a recording is re-subscribed at its recording path.
          // Any other kind fails the Single with IllegalStateException.
          return (
              show.getPath().getKind().isRecordedShow() ?
                  Observable.just((RecordedShow)show) :

                  show.getPath().getKind().isGuideShow() ?

                      // GuideShow forward to RecordedShow.
                      subscribeShow(apiProvider, ((GuideShow)show).getRecordingPath().get())
                          .cast(RecordedShow.class) :

                      Observable.<RecordedShow>error(
                          new IllegalStateException("Primary show is not a Guide or RecordedShow: " + show))
          )
              .firstOrError()
              .map((final RecordedShow recordedShow) ->
              {
                // Display delete confirmation warning in some cases. Happens when a DVR airing would be
                // deleted based on the updated keep rule.

                boolean displayDeleteCountWarning = false;
                int airingsWillDeleteCount = 0;

                // ALL keeps everything and NONE is excluded here, so only count-based rules can
                // produce a warning. For those rules getCount() is expected to be present.
                if (proposedKeepConfig.getRule() != KeepRule.ALL && proposedKeepConfig.getRule() != KeepRule.NONE) {

                  // Math.max below keeps the deletable total at zero or more when protected plus
                  // failed exceed the airing count.
                  final RecordedAiringCounts recordedShowCounts = recordedShow.getShowCounts();

                  // "Protected" and "failed" recordings are not counted as deletable.
                  final int deletableRecordingsTotal
                      = Math.max(
                      0,
                      recordedShowCounts.getAirings()
                          - recordedShowCounts.getProtected()
                          - recordedShowCounts.getFailed());

                  final int keepCountRemaining = proposedKeepConfig.getCount().get();

                  // Example: 12 airings with 2 protected and 1 failed give 9 deletable. Keeping 5
                  // yields airingsWillDeleteCount 4 and a warning, while keeping 10 yields no
                  // warning.
                  if (deletableRecordingsTotal > keepCountRemaining) {
                    airingsWillDeleteCount = deletableRecordingsTotal - keepCountRemaining;
                    displayDeleteCountWarning = true;
                  }
                }

                // Absent lets the update go ahead without asking; present carries the dialog text.
                return (
                    displayDeleteCountWarning ?
                        Optional.of(createDeleteAiringsWarning(recordedShow, airingsWillDeleteCount)) :
                        Optional.<ActionConfirmationDetails>absent()
                );
              });
        });
  }

  /**
   * Builds the confirmation dialog. The message formats the delete count together with the show's
   * airing label, lowercased and pluralized, and the two actions are Proceed and Cancel.
   */
  private ActionConfirmationDetails createDeleteAiringsWarning(final RecordedShow recordedShow, final int deleteCount)
  {
    final LocalizedString warningTitleLS = new LocalizedString(
        R.string.show_options_select_keep_rule_delete_count_warning_title);

    final LocalizedStringsFormatter warningMsgLS = new LocalizedStringsFormatter(
        new LocalizedString(R.string.show_options_select_keep_rule_delete_count_warning_message),
        new LocalizedString(String.valueOf(deleteCount)),
        OptionDisplayFormatter.airingLabelForShowType(recordedShow)
            .setCapitalize(false)
            .setPluralize(true));

    final LocalizedString positiveActionLS = new LocalizedString(R.string.common_proceed);

    final LocalizedString negativeActionLS = new LocalizedString(R.string.common_cancel);

    return new ActionConfirmationDetails(warningTitleLS, warningMsgLS, positiveActionLS, negativeActionLS);
  }

  @Override
  protected Observable<State> onCreateStateSource(final APIProvider apiProvider, final ObjectPath showPath)
  {
    // Loading and error results map straight to states. A loaded show waits for the image URL
    // generator before becoming Ready, and switchMap drops that wait if a newer show arrives
    // first. Failures of the update action are merged in as Error states.
    return Observable.merge(

        subscribeShow(apiProvider, showPath)
            .compose(new toLoaded<>(UserExceptions::fromException))
            .switchMap((final Loaded<ShowType> loaded) ->
            {
              if (loaded.isLoading()) {
                return Observable.just(new State.Loading());
              }
              else if (loaded.isError()) {
                return Observable.just(createErrorState(loaded.getError()));
              }
              else {

                final ShowType show = loaded.getValue();

                return apiProvider.getImageURLGenerator()
                    .toObservable()
                    .map((final ImageURLGenerator imageURLGenerator) ->
                        createReadyState(show, imageURLGenerator.generate(show.getThumbnailImage())));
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
    // The update only runs when the first state read from getState() is Ready; otherwise the
    // Completable fails with IllegalStateException.
    final VMAction1<Option, Void> action = VMAction1.createFromCompletable((final Option option) ->
    {
      final KeepConfig proposedKeepConfig = (KeepConfig)option.getValue();

      return (
          getState()
              .take(1)
              .switchMapCompletable((final State state) ->
              {
                if (state instanceof State.Ready) {
                  return apiProvider.updateShowKeepConfig(showPath, proposedKeepConfig);
                }
                else {
                  return Completable.error(
                      new IllegalStateException("Cannot update KeepConfig while in state: " + state));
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
   * Chooses the model class from the path kind so that both kinds reach callers as ShowType. Any
   * path that is not a guide show is subscribed as a RecordedShow.
   */
  private Observable<ShowType> subscribeShow(final APIProvider apiProvider, final ObjectPath showPath)
  {
    return (
        showPath.getKind().isGuideShow() ?

            apiProvider.subscribeShow(showPath, GuideShow.class)
                .cast(ShowType.class) :

            apiProvider.subscribeShow(showPath, RecordedShow.class)
                .cast(ShowType.class)
    );
  }

  /**
   * Each entry in ALL_KEEP_CONFIGS becomes an option, selected when it equals the show's current
   * KeepConfig; containsExistingConfig records whether any entry matched.
   */
  private State.Ready createReadyState(
      final ShowType show,
      final Optional<URL> thumbImageURL)
  {
    final List<Option> options = Lists.newArrayList();

    boolean containsExistingConfig = false;

    for (final KeepConfig keepConfig : ALL_KEEP_CONFIGS) {

      final boolean selected = show.getKeepConfig().equals(keepConfig);

      options.add(
          createOption(
              keepConfig,
              OptionDisplayFormatter.airingLabelForShowType(show),
              selected));

      containsExistingConfig |= selected;
    }

    // We need to handle cases where the existing KeepConfig is not contained in our displayed
    // options yet.
    if (!containsExistingConfig) {
      // Adds the show's own config as a selected extra option, so a count outside the fixed menu,
      // such as 7, still appears in the list.
      insertCustomCountConfig(
          show.getKeepConfig(),
          OptionDisplayFormatter.airingLabelForShowType(show),
          options);
    }

    final OptionSelectViewData optionsViewData
        = new OptionSelectViewData(
        LOCALIZABLE_TITLE,
        LOCALIZABLE_DESCRIPTION,
        thumbImageURL,
        options);

    return new State.Ready(optionsViewData);
  }

  /**
   * Inserts a selected option for an unlisted COUNT config before the first COUNT option whose
   * count is at least as large. Example: with counts 1, 3, 5, 10 and 20, a count of 7 lands before
   * 10, while 50 matches nothing and goes before the last entry. Configs with any other rule add
   * no option.
   */
  private void insertCustomCountConfig(
      final KeepConfig configToInsert,
      final LocalizedString airingNameLS,
      final List<Option> outOptionsToInsertInto)
  {
    final Option option = createOption(configToInsert, airingNameLS, true);

    if (configToInsert.getRule() == KeepRule.COUNT) {

      boolean inserted = false;

      final int configCount = configToInsert.getCount().get();

      for (int i = 0; i < outOptionsToInsertInto.size(); i++) {

        final Option optionAtIdx = outOptionsToInsertInto.get(i);
        final KeepConfig configAtIdx = (KeepConfig)optionAtIdx.getValue();

        if (configAtIdx.getRule() == KeepRule.COUNT && configCount <= configAtIdx.getCount().get()) {
          outOptionsToInsertInto.add(i, option);
          inserted = true;
          break;
        }
      }

      if (!inserted) {
        // Add right before KeepRule.All, which should always be the last option.
        outOptionsToInsertInto.add(outOptionsToInsertInto.size() - 1, option);
      }
    }
  }

  private State.Error createErrorState(final UserException error)
  {
    return new State.Error(error);
  }

  private static Option createOption(
      final KeepConfig keepConfig,
      final LocalizedString airingNameLS,
      final boolean selected)
  {
    // Packs the rule ordinal into the high 32 bits and the count (0 when absent) into the low
    // bits, so each rule and count pair gets its own id. For example, ordinal 2 with count 5 gives
    // 8589934597.
    final long id
        = ((long)keepConfig.getRule().ordinal() << 32) | keepConfig.getCount().or(0);

    return new Option(
        OptionDisplayFormatter.formattedKeepConfig(keepConfig, airingNameLS),
        id,
        keepConfig,
        selected);
  }

}
