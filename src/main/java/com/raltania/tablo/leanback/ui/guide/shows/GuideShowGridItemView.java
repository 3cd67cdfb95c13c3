/*
 * Draws one guide show tile and chooses its look from the show's loaded properties.
 * onGetViewStateForShow turns the load result into a ready, error or loading state, and one of the
 * three update hooks then applies it. The ready hook fills in the title and background and picks a
 * status indicator from the scheduled and conflict counts, the schedule-rule flag and the
 * manual-program kind. Every hook sets both the show info and the indicator, so a reused tile
 * never keeps the previous show's state.
 */
package com.raltania.tablo.leanback.ui.guide.shows;

import android.content.Context;
import android.util.AttributeSet;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemBackgroundView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemStatusIndicator;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.model.objects.guide.GuideManualProgramKind;
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;

public final class GuideShowGridItemView extends ShowGridItemView<GuideShowElementViewData> {
    public GuideShowGridItemView(Context context) {
        super(context);
    }

    public GuideShowGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideShowGridItemView(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GuideShowGridItemView(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected ViewState onGetViewStateForShow(GuideShowElementViewData show) {
        Loaded<GuideShowElementViewData.Properties> property = show.getLoadedProperty();

        // Done is tested before error, and anything that is neither (still pending) counts as
        // loading.
        if (property.isDone()) {
            return new ViewState.Ready<>(show);
        } else if (property.isError()) {
            return new ViewState.Error();
        } else {
            return new ViewState.Loading();
        }
    }

    @Override
    protected void onUpdateReadyState(ViewState.Ready<GuideShowElementViewData> state) {
        GuideShowElementViewData data = state.getShow();
        // Reading the value directly is sound because this class only builds a Ready state once
        // the property is done.
        GuideShowElementViewData.Properties props = data.getLoadedProperty().getValue();

        String title = props.getTitle();
        // An absent thumbnail becomes null here and is wrapped again below, and the title is
        // wrapped the same way in case it is null.
        URL thumbnailURL = props.getThumbnailURL().orNull();

        ShowGridItemBackgroundView.BackgroundInfo backgroundInfo =
                new ShowGridItemBackgroundView.BackgroundInfo(
                        Optional.fromNullable(title),
                        Optional.fromNullable(thumbnailURL),
                        props.thumbnailHasTitle());

        setShowInfo(title, backgroundInfo);

        int scheduledEpisodeCount = props.getScheduledCount();
        int conflictCount = props.getConflictCount();
        boolean hasScheduleRule = props.isScheduleRuleIsSet();
        boolean isManualProgram = props.isManualProgram();

        //
        // No activity.
        //
        if ((scheduledEpisodeCount + conflictCount <= 0) &&
                !hasScheduleRule) {
            // For example, 0 scheduled and 0 conflicts with no rule is blank. A rule with 0
            // episodes skips this branch and later shows the recurring indicator.
            setShowState(ShowGridItemStatusIndicator.State.BLANK);
        }

        //
        // Conflicts.
        //
        else if (conflictCount > 0) {
            // Conflicts outrank the manual and rule cases, so 3 scheduled with 1 conflict shows
            // only the conflict indicator, with no count.
            setShowState(ShowGridItemStatusIndicator.State.GUIDE_CONFLICT);
        }

        //
        // Manual Program.
        //

        else if (isManualProgram) {
            // Only a kind that is present and equal to ONCE shows a count. An absent kind or any
            // other kind falls to the recurring indicator.
            if (props.getManualProgramKind().isPresent() &&
                    props.getManualProgramKind().get() == GuideManualProgramKind.ONCE) {
                setShowState(
                        ShowGridItemStatusIndicator.State.MANUAL_PROGRAM_SCHEDULED_COUNT,
                        scheduledEpisodeCount);
            } else {
                setShowState(ShowGridItemStatusIndicator.State.MANUAL_PROGRAM_RECURRING);
            }
        }

        //
        // Schedule Rule Set.
        //
        else if (hasScheduleRule) {
            // This reads the scheduled count again, which is the same value as
            // scheduledEpisodeCount, so a rule with 0 episodes passes 0.
            setShowState(
                    ShowGridItemStatusIndicator.State.GUIDE_SCHEDULED_RECURRING,
                    props.getScheduledCount());
        }

        //
        // All else is some schedule activity.
        //
        else {
            // Reaching this branch means no rule, no conflicts above zero and not manual, yet a
            // positive sum, so the count passed here is at least 1.
            setShowState(
                    ShowGridItemStatusIndicator.State.GUIDE_SCHEDULED_COUNT,
                    scheduledEpisodeCount);
        }
    }

    @Override
    protected void onUpdateLoadingState(ViewState state) {
        // A null title plus the loading background, with a blank indicator so no stale count
        // remains visible.
        setShowInfo(null, ShowGridItemBackgroundView.BackgroundInfo.createLoadingInfo());
        setShowState(ShowGridItemStatusIndicator.State.BLANK);
    }

    @Override
    protected void onUpdateErrorState(ViewState state) {
        setShowInfo(null, ShowGridItemBackgroundView.BackgroundInfo.createErrorInfo());
        setShowState(ShowGridItemStatusIndicator.State.BLANK);
    }
}
