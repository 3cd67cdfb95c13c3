/*
 * Builds the option list for picking one start or end offset of a guide airing, and writes the
 * chosen offset back. The state stream combines the loaded airing with its show's thumbnail URL,
 * turns loading, error or done into Loading, Error or Ready, and merges in failures from the
 * update action. Subclasses supply the supported offsets, the current offset, how a chosen option
 * edits ScheduleOffsets, and the title and description. When the airing's current offset matches
 * none of the supported ones, an extra selected option is inserted so the current value still
 * shows.
 */
package com.raltania.tablo.viewmodel.common.options.airing.select;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideAiringScheduleInfo;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData.Option;
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import java.net.URL;
import java.util.List;

public abstract class AiringOffsetOptionSelectVM extends AiringOptionSelectVM
{

    // region Constructors

    public AiringOffsetOptionSelectVM(Tablo tablo, ObjectPath guideAiringPath)
    {
        this(AiringOptionsVM.APIProvider
                .createFromTablo(tablo),
                guideAiringPath);
    }

    public AiringOffsetOptionSelectVM(AiringOptionsVM.APIProvider api, ObjectPath guideAiringPath)
    {
        super(api,
                guideAiringPath);

        // This check runs only after super returns, so the base constructor's hooks have already
        // run with this path. Only guide airing kinds get past it, and manual program airings are
        // rejected.
        if (!guideAiringPath.getKind().isGuideAiring())
        {
            throw new IllegalArgumentException("Cannot select start/stop offset for: " + guideAiringPath);
        }
        else if (guideAiringPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING)
        {
            throw new IllegalArgumentException(
                    "Start offset selection not supported for manual programs. The manual program config should be changed instead.");
        }
    }

    //endregion


    // region AiringOptionSelectVM

    @Override
    protected Observable<State> onCreateStateSource(final AiringOptionsVM.APIProvider api,
                                                    ObjectPath guideAiringPath)
    {
        // Wraps each airing emission in a Loaded value, with failures converted to a UserException
        // by UserExceptions.fromException.
        final Observable<Loaded<GuideAiring>> upstreamLoadedAiring = api.subscribeGuideAiring(guideAiringPath)
                .compose(new toLoaded<>(UserExceptions::fromException));

        // distinctUntilChanged keeps an equal Loaded value from restarting the show lookup. Each
        // switchMap drops the previous inner subscription when a new airing or show arrives.
        // startWithItem gives combineLatest a first thumbnail value, so Ready can appear with an
        // absent thumbnail before the image URL resolves.
        Observable<Optional<URL>> upstreamThumbnailImageUrl = upstreamLoadedAiring.distinctUntilChanged()
                .switchMap(loadedAiring -> {
                    if (loadedAiring.isDone())
                    {
                        return api.subscribeGuideShow(loadedAiring.getValue()
                                .getShowPath());
                    }
                    else
                    {
                        // While loading or failed no thumbnail is emitted; the stream starts with
                        // no thumbnail, so combineLatest below still shows Loading or Error.
                        return Observable.empty();
                    }
                })
                .switchMap(guideShow -> api.getImageURLGenerator()
                        .toObservable()
                        .map(imageURLGenerator -> imageURLGenerator.generate(guideShow.getThumbnailImage())))
                .startWithItem(Optional.absent());

        // combineLatest emits only once both inputs have emitted, which here means as soon as the
        // first Loaded airing arrives. Loading is checked before error, so a Loaded value is never
        // shown as both.
        Observable<State> airingStateSource = Observable
                .combineLatest(
                        upstreamLoadedAiring,
                        upstreamThumbnailImageUrl,
                        (loadedAiring, thumbnailImageUrl) ->
                        {
                            if (loadedAiring.isLoading())
                            {
                                return new State.Loading();
                            }
                            else if (loadedAiring.isError())
                            {
                                return createErrorState(loadedAiring.getError());
                            }
                            else
                            {
                                return createReadyState(loadedAiring.getValue(),
                                        thumbnailImageUrl);
                            }
                        });

        // Failures of the update action become Error states in the same merged stream. They
        // replace the Ready screen until the airing stream emits again.
        Observable<State> updateErrorStateSource = getUpdateOptionAction().getErrors()
                .map(error -> createErrorState(UserExceptions.fromException(error)));

        return Observable.merge(airingStateSource,
                updateErrorStateSource);
    }

    @Override
    protected UpdateActionHolder onCreateUpdateAction(final AiringOptionsVM.APIProvider api,
                                                      final ObjectPath aiGuideAiringPath)
    {
        // The option is applied only when the first current state is Ready; otherwise the
        // completable fails with IllegalStateException. The cast requires an OffsetOption, which
        // is what every option from createReadyState is.
        VMAction1<Option, Void> updateAction = VMAction1.createFromCompletable(option -> getState()
                .take(1L)
                .switchMapCompletable(state -> {
                    if (!(state instanceof AiringOptionSelectVM.State.Ready))
                    {
                        return Completable.error(new IllegalStateException(
                                "Cannot update start offset while in state: " + state));
                    }

                    // Takes a fresh copy of the airing's offsets so only the start or end field is
                    // changed and the rest are kept. An airing with no offsets counts as on time.
                    return api.subscribeGuideAiring(aiGuideAiringPath)
                            .take(1L)
                            .map(
                                    airing -> airing.getScheduleInfo()
                                            .getScheduleOffsets()
                                            .or(new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0L, 0L)))
                            .map(offsets -> onTransformOffsetsForOption(offsets,
                                    (OffsetOption) option))
                            .switchMapCompletable(offsets -> api.updateAiringScheduleOffsets(aiGuideAiringPath,
                                    offsets));
                }));

        // The action is enabled only while Ready. distinctUntilChanged stops each new Ready state
        // from re-sending the same true flag.
        Observable<Boolean> enabledWhen = getState()
                .map(state -> state instanceof AiringOptionSelectVM.State.Ready)
                .distinctUntilChanged();

        return new UpdateActionHolder(updateAction,
                enabledWhen);
    }

    //endregion


    // region Implementation

    protected abstract ScheduleOffsets onTransformOffsetsForOption(ScheduleOffsets offsets,
                                                                   OffsetOption option);

    /**
     * Offsets are in milliseconds and in display order. insertCustomOffsetOption assumes the
     * positives ascend and the negatives run from nearest zero outward.
     */
    protected abstract List<Long> onCreateSupportedOffsets();

    /**
     * The result is compared for exact equality with the supported offsets, so a value off by even
     * 1 ms yields a custom option.
     */
    protected abstract long onCreateSelectedOffsetMs(GuideAiringScheduleInfo scheduleInfo);

    protected abstract Localizable onCreateTitle();

    protected abstract Localizable onCreateDescription();

    private AiringOptionSelectVM.State.Ready createReadyState(GuideAiring airing,
                                                              Optional<URL> thumbnailURL)
    {
        long selectedOffsetMs = onCreateSelectedOffsetMs(airing.getScheduleInfo());
        List<Long> offsets = onCreateSupportedOffsets();

        List<Option> options = Lists.newArrayList();
        boolean foundSelectedOffset = false;

        for (Long offset : offsets)
        {
            boolean isSelected;
            // Comparing a long with a Long unboxes the Long, so the match is by numeric value, not
            // by reference.
            if (selectedOffsetMs == offset)
            {
                isSelected = true;
            }
            else
            {
                isSelected = false;
            }

            options.add(createOptionForOffset(offset, isSelected));

            // The |= keeps the flag true once any supported offset has matched.
            foundSelectedOffset |= isSelected;
        }

        // Example with the end list: a current end offset of 10 min matches nothing, so a selected
        // 10-min option is added.
        if (!foundSelectedOffset)
        {
            insertCustomOffsetOption(selectedOffsetMs,
                    options);
        }

        OptionSelectViewData viewData = new OptionSelectViewData(onCreateTitle(),
                onCreateDescription(),
                thumbnailURL,
                options);

        return new AiringOptionSelectVM.State.Ready(viewData);
    }

    /**
     * The custom option is always marked selected. Trace for the end list with 600000 ms (10 min):
     * 0 fails the positive test, 5 min fails 600000 <= 300000, and 15 min passes, so the option
     * goes before 15 min. For -90000 ms, -1 min fails -90000 >= -60000 and -2 min passes, so it
     * goes before -2 min.
     */
    private void insertCustomOffsetOption(long selectedOffsetMs, List<Option> allOptions)
    {
        OffsetOption customOption = createOptionForOffset(selectedOffsetMs, true);
        boolean found = false;

        // Insert the custom option in the right place
        for (int idx = 0; idx < allOptions.size(); idx += 1)
        {
            // The cast holds because createReadyState only adds OffsetOption entries.
            OffsetOption offsetOption = (OffsetOption) allOptions.get(idx);
            if (selectedOffsetMs > 0 &&
                    offsetOption.getOffsetMs() > 0 &&
                    selectedOffsetMs <= offsetOption.getOffsetMs())
            {
                allOptions.add(idx,
                        customOption);
                found = true;
                break;
            }
            else if (selectedOffsetMs < 0 &&
                    offsetOption.getOffsetMs() < 0 &&
                    selectedOffsetMs >= offsetOption.getOffsetMs())
            {
                allOptions.add(idx,
                        customOption);
                found = true;
                break;
            }
        }

        // If no place was found, just add this to the end.
        if (!found)
        {
            allOptions.add(customOption);
        }
    }

    private OffsetOption createOptionForOffset(long offset, boolean isSelected)
    {
        Localizable offsetLabel;

        // Zero gets the localized on-time label wrapped as "%s (Default)". Every other offset is
        // formatted by OptionDisplayFormatter.
        if (offset == 0L)
        {
            offsetLabel = new LocalizedStringsFormatter(new LocalizedString("%s (Default)"),
                    new LocalizedString(R.string.airing_options_offset_on_time));
        }
        else
        {
            offsetLabel = OptionDisplayFormatter.formattedOffset(offset);
        }

        return new OffsetOption(offsetLabel,
                offset,
                isSelected);
    }

    private State.Error createErrorState(UserException exception)
    {
        return new State.Error(exception);
    }

    //endregion


    // region OffsetOption

    public static final class OffsetOption extends Option
    {

        // region Fields

        private final Localizable mLabel;
        private final long mOffsetMs;

        //endregion


        // region Constructors

        public OffsetOption(Localizable label,
                            long offsetMs,
                            boolean isSelected)
        {
            // The offset is passed to Option twice and also kept in mOffsetMs, which the update
            // path reads through getOffsetMs when applying a choice.
            super(label,
                    offsetMs,
                    offsetMs,
                    isSelected);

            mLabel = label;
            mOffsetMs = offsetMs;
        }

        //endregion


        // region Getters

        public long getOffsetMs()
        {
            return mOffsetMs;
        }

        //endregion


        // region Object

        @Override
        public String toString()
        {
            return "OffsetOption{" +
                    "mLabel=" + mLabel +
                    ", mOffsetMs=" + mOffsetMs +
                    '}';
        }

        //endregion
    }

    //endregion
}
