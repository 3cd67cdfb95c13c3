/*
 * Shows one recorded airing's details and actions. setAiringProperties fills the title, schedule,
 * plot, status, a single warning line and the toggle button labels from a Properties object, and
 * stores the airing path. The bind methods connect ViewModel actions to the buttons and return a
 * Disposable for each binding. Focus moves vertically between the more button and the button bar
 * through ChildFocusHelper, which is wired into attach, detach, focusSearch and
 * onRequestFocusInDescendants. Stop and delete share one slot, and a flag keeps focus on that slot
 * when they swap.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails.airingdetails;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.VideoInfo;
import com.raltania.tablo.ui.rx.action.CompositeBindStrategy;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.recordings.airingdetails.Properties;
import com.raltania.tablo.viewmodel.recordings.airingdetails.Status;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class RecordedAiringDetailsReadyView extends FrameLayout {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_airing_details;

    /**
     * Null until setAiringProperties first runs, so getAiringPath returns null before then.
     */
    private ObjectPath mAiringPath;

    private ChildFocusHelper mChildFocusHelper;

    private TextView mAiringTitle;
    private TextView mAiringSchedule;
    private TextView mAiringPlot;
    private TextView mAiringStatus;
    private ViewGroup mWarningContainer;
    private ImageView mWarningIcon;
    private TextView mWarningMessage;
    private StyledButton mMoreButton;
    private ButtonBarView mButtonBar;
    private StyledButton mWatch;
    private StyledActionButton mToggleWatched;
    private StyledActionButton mToggleProtected;
    private StyledActionButton mDelete;
    private StyledActionButton mStop;

    // Because we don't know between down presses from the stop and delete buttons whether
    // the context is a recording or a deletion, we need to track which of the two of these is focused
    // so that we can re-focus the correct view when we flip hide these.
    //
    private boolean mIsStopOrDeleteButtonFocused = false;

    public RecordedAiringDetailsReadyView(Context context) {
        super(context);
        init();
    }

    public RecordedAiringDetailsReadyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedAiringDetailsReadyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedAiringDetailsReadyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // The list is built each time getChildren runs, from the fields' values at that moment.
        // Both fields are still null here and are assigned further down in init.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<View> getChildren() {
                return Lists.newArrayList(
                        mMoreButton,
                        mButtonBar
                );
            }
        });

        // Vertical orientation, with children listed top to bottom: the more button is above the
        // button bar.
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

        mAiringTitle = findViewById(R.id.subtitleWrapper);
        mAiringSchedule = findViewById(R.id.airingSchedule);
        mAiringPlot = findViewById(R.id.airingPlot);
        mAiringStatus = findViewById(R.id.airingStatus);
        mWarningContainer = findViewById(R.id.warningContainer);
        mWarningIcon = findViewById(R.id.warningIcon);
        mWarningMessage = findViewById(R.id.warningMessage);
        mMoreButton = findViewById(R.id.moreSummary);
        mButtonBar = findViewById(R.id.actionBar);
        mWatch = findViewById(R.id.watch);
        mToggleWatched = findViewById(R.id.toggleWatched);
        mToggleProtected = findViewById(R.id.toggleProtected);
        mDelete = findViewById(R.id.delete);
        mStop = findViewById(R.id.stop);

        // Both start hidden; each setAiringProperties call makes exactly one of them visible.
        mDelete.setVisibility(GONE);
        mStop.setVisibility(GONE);

        // We need to track the focus of delete/stop because they toggle places underneath the user depending on
        // whether the recording in program or completed
        //
        mStop.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // A focus change reported by a button that is no longer visible is ignored. Hiding
                // the focused button therefore does not clear the flag the swap depends on.
                if (v.getVisibility() == VISIBLE) {
                    mIsStopOrDeleteButtonFocused = hasFocus;
                }
            }
        });
        mDelete.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (v.getVisibility() == VISIBLE) {
                    mIsStopOrDeleteButtonFocused = hasFocus;
                }
            }
        });
    }

    private void setTextViewIconWithColorFilter(final TextView textView, final int drawableId, final int colorId) {
        // The icon is tinted with SRC_ATOP, so its shape takes the given color, and it is placed
        // at the text's start edge.
        final Drawable statusIcon = ContextCompat.getDrawable(getContext(), drawableId);
        statusIcon.setColorFilter(ContextCompat.getColor(getContext(), colorId), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(statusIcon, null, null, null);
        textView.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen.common_element_horizontal_margin));
    }

    /**
     * Removes any status icon and its padding, so the text is not offset by a gap left from an
     * earlier failed status.
     */
    private void clearTextViewIcon(final TextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        textView.setCompoundDrawablePadding(0);
    }

    public void setAiringProperties(final Properties properties) {
        // Kept so getAiringPath can report which airing is currently shown.
        mAiringPath = properties.getAiring().getPath();

        mAiringTitle.setText(properties.getTitle());
        mAiringPlot.setText(properties.getPlot().or("No Description."));
        mAiringSchedule.setText(
                properties.getSchedule().getLocalizedString(getContext())
        );
        mAiringStatus.setText(
                properties.getStatus().getDisplayText().getLocalizedString(getContext())
        );

        Status status = properties.getStatus();
        VideoInfo.CommercialSkipState commercialSkipState = properties.getAiring()
                                                                      .getVideoState()
                                                                      .getVideoInfo()
                                                                      .getCommercialSkipState();

        // A Failed status gets a red error icon and also suppresses the warning list below;
        // comskip state can still fill the warning line.
        final boolean hasStatusError = status instanceof Status.Failed;
        if (hasStatusError) {
            setTextViewIconWithColorFilter(mAiringStatus, R.drawable.ic_error_white_16dp, R.color.tablo_fill_red);
        } else {
            clearTextViewIcon(mAiringStatus);
        }

        final List<Localizable> warnings = properties.getWarnings();
        // Order for the warning line: first warning (only if not failed), then comskip ready, then
        // comskip error, else hidden. Example: Failed status with comskip Ready shows the comskip
        // success message.
        if (warnings.size() > 0 && !hasStatusError) {
            // Only the first warning is shown; any further entries are ignored.
            final Localizable warning = warnings.get(0);
            mWarningContainer.setVisibility(VISIBLE);
            mWarningMessage.setText(warning.getLocalizedString(getContext()));
            mWarningIcon.setImageResource(R.drawable.ic_warning_white_16dp);
            mWarningIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.tablo_fill_orange), PorterDuff.Mode.SRC_ATOP);
        } else if (commercialSkipState instanceof VideoInfo.CommercialSkipState.Ready) {
            mWarningContainer.setVisibility(VISIBLE);
            mWarningMessage.setText(R.string.recorded_airing_comskip_success);
            mWarningIcon.setImageResource(R.drawable.ic_comskip_success);
            // The ImageView is reused across calls, so the orange tint from an earlier warning
            // must be cleared or it would stain this icon.
            mWarningIcon.clearColorFilter();
        } else if (commercialSkipState instanceof VideoInfo.CommercialSkipState.Error) {
            VideoInfo.CommercialSkipState.Error error = (VideoInfo.CommercialSkipState.Error) commercialSkipState;
            final int textRes;
            // The four listed error types get their own text; any other type falls back to the
            // internal-error message.
            switch (error.getErrorType()) {
                case FILTERED:
                    textRes = R.string.recorded_airing_comskip_error_filtered;
                    break;
                case UNSUITABLE:
                    textRes = R.string.recorded_airing_comskip_error_unsuitable;
                    break;
                case RECEPTION:
                    textRes = R.string.recorded_airing_comskip_error_reception;
                    break;
                case NETWORK:
                    textRes = R.string.recorded_airing_comskip_error_network;
                    break;
                default:
                    textRes = R.string.recorded_airing_comskip_error_internal;
                    break;
            }
            mWarningContainer.setVisibility(VISIBLE);
            mWarningMessage.setText(textRes);
            // The icon is chosen separately from the text, because the icon mapping groups the
            // error types differently.
            configureWarningIconForCommercialSkipError(error.getErrorType());
        } else {
            // Invisible instead of gone to preserve spacing.
            mWarningContainer.setVisibility(INVISIBLE);
            // Text and tint are reset so no stale warning content remains while the container only
            // takes up space.
            mWarningMessage.setText("");
            mWarningIcon.clearColorFilter();
        }

        // Only a Finished status carries a watch state; every other status counts as unwatched, so
        // the button offers to mark watched.
        boolean isWatched = status instanceof Status.Finished
                && ((Status.Finished) status).getWatchState().isWatched();

        // Labels describe the action, the opposite of the current state: a protected airing shows
        // the unprotect text.
        mToggleProtected.setText(
                getContext().getString(
                        properties.isProtected()
                                ? R.string.recorded_airing_details_unprotect_button_text
                                : R.string.recorded_airing_details_protect_button_text
                )
        );
        mToggleWatched.setText(
                getContext().getString(
                        isWatched
                                ? R.string.recorded_airing_details_mark_unwatched_button_text
                                : R.string.recorded_airing_details_mark_watched_button_text
                )
        );

        // We need to hide one of the stop or delete buttons and keep its focus state as we do so.
        //
        if (status instanceof Status.Recording || status instanceof Status.Uploading) {
            // The new button is shown and focused before the other is hidden, so focus moves
            // across rather than dropping when the focused button goes away.
            mStop.setVisibility(VISIBLE);
            updateStopAndDeleteFocus(mStop);
            mDelete.setVisibility(GONE);
        } else {
            mDelete.setVisibility(VISIBLE);
            updateStopAndDeleteFocus(mDelete);
            mStop.setVisibility(GONE);
        }
    }

    /**
     * UNSUITABLE and FILTERED get the warning icon; RECEPTION, NETWORK and any other type get the
     * failed icon. The tint is cleared in both cases.
     */
    private void configureWarningIconForCommercialSkipError(final VideoInfo.CommercialSkipState.ErrorType errorType) {
        switch (errorType) {
            case UNSUITABLE:
            case FILTERED:
                mWarningIcon.setImageResource(R.drawable.ic_comskip_warning);
                mWarningIcon.clearColorFilter();
                break;
            case RECEPTION:
            case NETWORK:
            default:
                mWarningIcon.setImageResource(R.drawable.ic_comskip_failed);
                mWarningIcon.clearColorFilter();
                break;
        }
    }

    /**
     * Focus is only moved if stop or delete held it, so refreshing properties never pulls focus
     * away from another control.
     */
    private void updateStopAndDeleteFocus(View displayedButton) {
        if (mIsStopOrDeleteButtonFocused) {
            displayedButton.requestFocus();
        }
    }

    public ObjectPath getAiringPath() {
        return mAiringPath;
    }

    public Disposable bindWatchButton(
            VMAction0<ObjectPath> action,
            Function<VMAction0<ObjectPath>, Disposable> errorHandler
    ) {
        // The watch button fires on a click and also on a playable key press, through the
        // composite strategy; each call adds a new binding.
        return VMActions.bind(
                action,
                mWatch,
                new CompositeBindStrategy(VMActions.ON_CLICK, VMActions.ON_PLAYABLE_KEY_PRESS),
                errorHandler
        );
    }

    public Disposable bindToggleWatchedButton(
            VMAction0<Void> action,
            Function<VMAction0<Void>, Disposable> errorHandler
    ) {
        // The toggle, delete and stop buttons are bound on click only. Each call returns its own
        // Disposable for the caller to dispose.
        return VMActions.bindClick(action, mToggleWatched, errorHandler);
    }

    public Disposable bindToggleProtectedButton(
            VMAction0<Void> action,
            Function<VMAction0<Void>, Disposable> errorHandler
    ) {
        return VMActions.bindClick(action, mToggleProtected, errorHandler);
    }

    public Disposable bindDeleteButton(
            VMAction0<Void> action,
            Function<VMAction0<Void>, Disposable> errorHandler
    ) {
        // Delete and stop are bound independently of their visibility, so both bindings can exist
        // while only one button shows.
        return VMActions.bindClick(action, mDelete, errorHandler);
    }

    public Disposable bindStopButton(
            VMAction0<Void> action,
            Function<VMAction0<Void>, Disposable> errorHandler
    ) {
        return VMActions.bindClick(action, mStop, errorHandler);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The helper is attached after the framework's attach work and detached before it, in
        // mirror order.
        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mChildFocusHelper.onDetachedFromWindow();

        super.onDetachedFromWindow();
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The helper's candidate is used unless it is the more button while hidden. Example:
        // pressing up from the bar with the more button GONE falls through to the default search.
        final View focusSearchFocus = mChildFocusHelper.focusSearch(focused, direction);
        if (focusSearchFocus != null) {
            if (focusSearchFocus != mMoreButton || mMoreButton.getVisibility() == VISIBLE) {
                return focusSearchFocus;
            }
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper gets the first chance to place focus on a child; the default FrameLayout
        // behaviour runs only when it declines.
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
