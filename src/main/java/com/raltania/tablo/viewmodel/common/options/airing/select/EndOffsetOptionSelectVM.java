/*
 * Offers stop-time choices for a guide airing. A chosen option becomes the airing's end offset,
 * with the offsets marked as set per airing. The current value is read from the schedule's end
 * offset, and titles come from the stop strings.
 */
package com.raltania.tablo.viewmodel.common.options.airing.select;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.guide.GuideAiringScheduleInfo;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class EndOffsetOptionSelectVM extends AiringOffsetOptionSelectVM
{

    // region Constructors

    public EndOffsetOptionSelectVM(Tablo tablo, ObjectPath guideAiringPath)
    {
        this(AiringOptionsVM.APIProvider
                .createFromTablo(tablo),
                guideAiringPath);
    }

    public EndOffsetOptionSelectVM(AiringOptionsVM.APIProvider api, ObjectPath guideAiringPath)
    {
        super(api,
                guideAiringPath);
    }

    //endregion


    // region AiringOffsetOptionSelectVM

    @Override
    protected ScheduleOffsets onTransformOffsetsForOption(ScheduleOffsets offsets,
                                                          OffsetOption option)
    {
        // Only the end offset changes. The start offset keeps the value just read, and the source
        // is switched to AIRING.
        return offsets
                .cloneWithEndOffset(option.getOffsetMs())
                .cloneWithSource(ScheduleOffsets.OffsetSource.AIRING);
    }

    @Override
    protected List<Long> onCreateSupportedOffsets()
    {
        // These should be in the right order.
        return Lists.newArrayList(TimeUnit.MINUTES.toMillis(0),
                TimeUnit.MINUTES.toMillis(5),
                TimeUnit.MINUTES.toMillis(15),
                TimeUnit.MINUTES.toMillis(30),

                TimeUnit.HOURS.toMillis(1),
                TimeUnit.HOURS.toMillis(2),
                TimeUnit.HOURS.toMillis(3),

                TimeUnit.MINUTES.toMillis(-1),
                TimeUnit.MINUTES.toMillis(-2));
    }

    @Override
    protected long onCreateSelectedOffsetMs(GuideAiringScheduleInfo scheduleInfo)
    {
        // An airing with no schedule offsets counts as on time.
        return scheduleInfo.getScheduleOffsets()
                .transform(ScheduleOffsets::getEndMs)
                .or(0L);
    }

    @Override
    protected Localizable onCreateTitle()
    {
        return new LocalizedString(R.string.airing_options_select_stop_title);
    }

    @Override
    protected Localizable onCreateDescription()
    {
        // Both strings are stop-specific, matching the end offset this class edits.
        return new LocalizedString(R.string.airing_options_select_stop_description);
    }

    //endregion
}
