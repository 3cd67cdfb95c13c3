/*
 * Lets the user pick how long a recording runs past the show's scheduled end, from a fixed list of
 * offsets. The current end offset is read from the show's schedule info. A chosen option's offset
 * is written as the new end offset, with the offset source marked as SHOW.
 */
package com.raltania.tablo.viewmodel.common.options.show.select;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class EndOffsetOptionSelectVM extends OffsetOptionSelectVM {

    public EndOffsetOptionSelectVM(final Tablo tablo, final ObjectPath guideShowPath) {
        this(ShowOptionsVM.APIProvider.createFromTablo(tablo), guideShowPath);
    }

    public EndOffsetOptionSelectVM(final ShowOptionsVM.APIProvider apiProvider, final ObjectPath guideShowPath) {
        super(apiProvider, guideShowPath);
    }

    @Override
    protected ScheduleOffsets onTransformOffsetsForOption(
            final ScheduleOffsets scheduleOffsets,
            final OffsetOption offsetOption
    ) {
        // The new end offset is set first, and then the source is set to SHOW, so the value counts
        // as chosen for this show.
        return scheduleOffsets
                .cloneWithEndOffset(offsetOption.getOffsetMs())
                .cloneWithSource(ScheduleOffsets.OffsetSource.SHOW);
    }

    @Override
    protected List<Long> onCreateSupportedOffsets() {
        // Values are in milliseconds, for example 5 minutes is 300000. Zero to three hours come in
        // ascending order, and the negative offsets of one and two minutes come last.
        return Lists.newArrayList(
                TimeUnit.MINUTES.toMillis(0),
                TimeUnit.MINUTES.toMillis(5),
                TimeUnit.MINUTES.toMillis(15),
                TimeUnit.MINUTES.toMillis(30),
                TimeUnit.HOURS.toMillis(1),
                TimeUnit.HOURS.toMillis(2),
                TimeUnit.HOURS.toMillis(3),
                TimeUnit.MINUTES.toMillis(-1),
                TimeUnit.MINUTES.toMillis(-2)
        );
    }

    @Override
    protected long onCreateSelectedOffsetMs(final ShowScheduleInfo showScheduleInfo) {
        // The end offset is read in milliseconds to match the supported offset values.
        return showScheduleInfo.getOffsets().getEndMs();
    }

    @Override
    protected Localizable onCreateTitle() {
        return new LocalizedString(R.string.show_options_select_stop_title);
    }

    @Override
    protected Localizable onCreateDescription() {
        return new LocalizedString(R.string.show_options_select_stop_description);
    }
}
