/*
 * Start-time variant of the offset picker. It lists the start offsets the user can choose, reads
 * the current start offset from the show's schedule info, and turns a chosen option into new
 * schedule offsets marked with the SHOW source. The title and description are localized string
 * resources.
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

public final class StartOffsetOptionSelectVM extends OffsetOptionSelectVM {
    public StartOffsetOptionSelectVM(final Tablo tablo, final ObjectPath primaryShowPath) {
        this(ShowOptionsVM.APIProvider.createFromTablo(tablo), primaryShowPath);
    }

    public StartOffsetOptionSelectVM(final ShowOptionsVM.APIProvider api,
                                     final ObjectPath primaryShowPath) {
        super(api, primaryShowPath);
    }

    @Override
    protected ScheduleOffsets onTransformOffsetsForOption(final ScheduleOffsets offsets,
                                                          final OffsetOptionSelectVM.OffsetOption offsetOption) {
        // Sets the option's millisecond value as the start offset on a clone, then marks the
        // clone's source as SHOW. The offsets passed in are only used as the base for the clone
        // calls.
        return offsets.cloneWithStartOffset(offsetOption.getOffsetMs())
                .cloneWithSource(ScheduleOffsets.OffsetSource.SHOW);
    }

    @Override
    protected List<Long> onCreateSupportedOffsets() {
        // Values in milliseconds, in display order 0, -2, -5, -10, 1 and 2 minutes. For example,
        // TimeUnit.MINUTES.toMillis(-2) gives -120000.
        return Lists.newArrayList(
                TimeUnit.MINUTES.toMillis(0),
                TimeUnit.MINUTES.toMillis(-2),
                TimeUnit.MINUTES.toMillis(-5),
                TimeUnit.MINUTES.toMillis(-10),
                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.MINUTES.toMillis(2)
        );
    }

    @Override
    protected long onCreateSelectedOffsetMs(final ShowScheduleInfo scheduleInfo) {
        // The show's stored start offset in milliseconds. A stored value of -120000 matches the -2
        // minute entry in the supported list.
        return scheduleInfo.getOffsets().getStartMs();
    }

    @Override
    protected Localizable onCreateTitle() {
        return new LocalizedString(R.string.show_options_select_start_title);
    }

    @Override
    protected Localizable onCreateDescription() {
        return new LocalizedString(R.string.show_options_select_start_description);
    }
}
