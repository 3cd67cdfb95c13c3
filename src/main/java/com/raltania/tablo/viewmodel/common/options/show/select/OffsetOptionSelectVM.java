/*
 * Base for view models that pick one schedule offset for a regular guide show. Subclasses supply
 * the title, the description and the supported offsets, plus how to read the current offset and
 * how to fold a chosen offset into the existing ScheduleOffsets. The guide show subscription
 * becomes Loading, Error or Ready states, and a Ready state lists the supported offsets plus the
 * current offset if it is not among them. The update action requires a Ready state, then re-reads
 * the latest show for its current offsets, lets the subclass transform them and sends the result.
 * Update failures come back as Error states.
 */
package com.raltania.tablo.viewmodel.common.options.show.select;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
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

import javax.annotation.Nullable;

/**
 * ShowOptionSelectVM implementation which allows changing the schedule offsets of a guide show.
 */
public abstract class OffsetOptionSelectVM extends ShowOptionSelectVM
{
  /**
   * Convenience constructor that derives the APIProvider from the given Tablo.
   */
  public OffsetOptionSelectVM(final Tablo tablo, final ObjectPath showPath)
  {
    this(APIProvider.createFromTablo(tablo), showPath);
  }

  public OffsetOptionSelectVM(
      final APIProvider apiProvider,
      final ObjectPath showPath)
  {
    super(apiProvider, showPath);

    // Non-guide paths and manual programs are rejected up front, so the state and update streams
    // only deal with regular guide shows.
    if (!showPath.getKind().isGuideShow()) {
      throw new IllegalArgumentException("Cannot select start offset for: " + showPath);
    }

    if (showPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM) {
      throw new IllegalArgumentException(
          "Start offset selection not supported for manual programs. The manual program " +
              "config should be changed instead.");
    }
  }

  /**
   * Subclass hooks. createReadyState calls the title, description and supported-offsets hooks each
   * time it builds a Ready state, while onTransformOffsetsForOption runs once per update with the
   * latest offsets.
   */
  protected abstract Localizable onCreateTitle();

  protected abstract Localizable onCreateDescription();

  protected abstract List<Long> onCreateSupportedOffsets();

  /**
   * Called only when the show has schedule info; otherwise the selected offset falls back to 0.
   */
  protected abstract long onCreateSelectedOffsetMs(final ShowScheduleInfo scheduleInfo);

  protected abstract ScheduleOffsets onTransformOffsetsForOption(
      final ScheduleOffsets existingOffsets,
      final OffsetOption proposedOption);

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
    // Reads only the first state. Anything other than Ready fails the update with
    // IllegalStateException before the show is fetched.
    final VMAction1<Option, Void> action
        = VMAction1.createFromCompletable((final Option option) -> getState()
        .firstOrError()
        .flatMapCompletable((final State state) ->
        {
          if (state instanceof State.Ready) {
            return (
                // Get the latest GuideShow state rather than the existing offsets from the current
                // option data.
                apiProvider.subscribeShow(showPath, GuideShow.class)
                    .firstOrError()
                    .map((final GuideShow latestGuideShowState) ->
                        latestGuideShowState.getScheduleInfo()
                          .transform(new Function<ShowScheduleInfo, ScheduleOffsets>()
                          {
                            @Nullable
                            @Override
                            public ScheduleOffsets apply(@Nullable final ShowScheduleInfo showScheduleInfo)
                            {
                              return showScheduleInfo.getOffsets();
                            }
                          })
                          // Default to NONE offsets if the property isn't present.
                          .or(new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0, 0)))
                    .map((final ScheduleOffsets existingOffsets) ->
                        OffsetOptionSelectVM.this.onTransformOffsetsForOption(
                            existingOffsets,
                            // The options of the Ready state are all created as OffsetOptions.
                            (OffsetOption)option))
                    .flatMapCompletable((final ScheduleOffsets updatedOffsets) ->
                        apiProvider.updateShowScheduleOffsets(showPath, updatedOffsets)));
          }
          else {
            return Completable.error(
                new IllegalStateException("Cannot update start offset while in state: " + state));
          }
        }));

    // Availability follows whether the latest state is Ready, and it emits only when that changes.
    final Observable<Boolean> availableSource = (
        getState()
            .map((final State state) -> (state instanceof State.Ready))
            .distinctUntilChanged()
    );

    return new UpdateActionHolder(action, availableSource);
  }

  /**
   * Marks the supported offset equal to the current one as selected. When none matches, the
   * current offset is added as an extra selected option, so a value that the subclass does not
   * offer, such as 90000 ms, still appears.
   */
  private State.Ready createReadyState(
      final GuideShow guideShow,
      final Optional<URL> thumbnailURL)
  {
    // Without schedule info the selection defaults to a zero offset, matching the NONE offsets
    // used by the update path.
    final long selectedOffsetMs
        = guideShow.getScheduleInfo().transform(this::onCreateSelectedOffsetMs).or(0L);

    final List<Long> offsets = onCreateSupportedOffsets();

    final List<Option> options = Lists.newArrayList();

    boolean containsExistingSelectedOption  = false;

    for(final long offsetMs : offsets) {

      final boolean selected = (selectedOffsetMs == offsetMs);

      options.add(
          createOptionForOffset(offsetMs, selected));

      containsExistingSelectedOption |= selected;
    }

    if (!containsExistingSelectedOption) {
      insertCustomOffsetOption(selectedOffsetMs, options);
    }

    final OptionSelectViewData optionsViewData
        = new OptionSelectViewData(
        onCreateTitle(),
        onCreateDescription(),
        thumbnailURL,
        options);

    return new State.Ready(optionsViewData);
  }

  /**
   * Places the extra option before the first option whose offset magnitude is at least the
   * selected one's, ignoring sign. Example: with 0, 60000 and 300000, a selected -120000 goes
   * before 300000, and an offset larger than every option is appended. The cast relies on every
   * option in the list coming from createOptionForOffset.
   */
  private void insertCustomOffsetOption(
      final long selectedOffsetMs,
      final List<Option> offsetOptions)
  {
    boolean inserted = false;

    final OffsetOption option = createOptionForOffset(selectedOffsetMs, true);

    for (int i = 0; i < offsetOptions.size(); ++i) {

      final OffsetOption optionAtIdx = (OffsetOption)offsetOptions.get(i);

      if (Math.abs(selectedOffsetMs) <= Math.abs(optionAtIdx.getOffsetMs())) {
        offsetOptions.add(i, option);
        inserted = true;
        break;
      }
    }

    if (!inserted) {
      offsetOptions.add(option);
    }
  }

  private OffsetOption createOptionForOffset(
      final long offsetMs,
      final boolean selected)
  {
    // A zero offset gets the on-time label with "(Default)" appended; every other offset uses the
    // formatter's offset text.
    final Localizable label
        = (offsetMs == 0) ?

        new LocalizedStringsFormatter(
            new LocalizedString("%s (Default)"),
            new LocalizedString(R.string.show_options_offset_on_time)) :

        OptionDisplayFormatter.formattedOffset(offsetMs);

    return new OffsetOption(label, offsetMs, selected);
  }

  private State.Error createErrorState(final UserException error)
  {
    return new State.Error(error);
  }

  /**
   * Option subtype that keeps the raw offset in milliseconds; the update action casts the chosen
   * option back to this type to read it.
   */
  public final static class OffsetOption extends Option
  {
    private final Localizable mLabel;
    private final long mOffsetMs;

    public OffsetOption(
        final Localizable label,
        final long offsetMs,
        final boolean selected)
    {
      // The offset serves as both the option's id and its value.
      super(label, offsetMs, offsetMs, selected);

      mLabel = label;
      mOffsetMs = offsetMs;
    }

    public long getOffsetMs()
    {
      return mOffsetMs;
    }

    @Override
    public String toString()
    {
      return "OffsetOption{" +
          "mLabel=" + mLabel +
          ", mOffsetMs=" + mOffsetMs +
          '}';
    }
  }
}
