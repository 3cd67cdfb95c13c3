/*
 * Offers start-time choices for a guide airing. A chosen option becomes the airing's start offset,
 * with the offsets marked as set per airing. The current value is read from the schedule's start
 * offset, and titles come from the start strings.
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

public final class StartOffsetOptionSelectVM extends AiringOffsetOptionSelectVM
{

    // region Constructors

    public StartOffsetOptionSelectVM(Tablo tablo, ObjectPath guideAiringPath)
    {
        this(AiringOptionsVM.APIProvider
                .createFromTablo(tablo),
                guideAiringPath);
    }

    public StartOffsetOptionSelectVM(AiringOptionsVM.APIProvider api, ObjectPath guideAiringPath)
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
        // Only the start offset changes. The end offset keeps the value just read, and the source
        // is switched to AIRING.
        return offsets
                .cloneWithStartOffset(option.getOffsetMs())
                .cloneWithSource(ScheduleOffsets.OffsetSource.AIRING);
    }

    @Override
    protected List<Long> onCreateSupportedOffsets()
    {
        // The order is zero, then negatives moving earlier, then positives ascending. For example,
        // a current -3 min is inserted before -5 min, 90 s before 2 min, and 5 min is appended
        // after 2 min.
        return Lists.newArrayList(TimeUnit.MINUTES.toMillis(0),

                TimeUnit.MINUTES.toMillis(-2),
                TimeUnit.MINUTES.toMillis(-5),
                TimeUnit.MINUTES.toMillis(-10),

                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.MINUTES.toMillis(2));
    }

    @Override
    protected long onCreateSelectedOffsetMs(GuideAiringScheduleInfo scheduleInfo)
    {
        // An airing with no schedule offsets counts as on time.
        return scheduleInfo.getScheduleOffsets()
                .transform(ScheduleOffsets::getStartMs)
                .or(0L);
    }

    @Override
    protected Localizable onCreateTitle()
    {
        return new LocalizedString(R.string.airing_options_select_start_title);
    }

    @Override
    protected Localizable onCreateDescription()
    {
        // Both strings are start-specific, matching the start offset this class edits.
        return new LocalizedString(R.string.airing_options_select_start_description);
    }

    //endregion
}
