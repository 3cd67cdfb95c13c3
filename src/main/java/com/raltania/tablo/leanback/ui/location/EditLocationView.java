/*
 * Shows the location step of a setup or settings flow: a note or a location result above a
 * vertical bar of three action buttons, plus a message shown when a channel scan is still needed.
 * The constructors build the layout and buttons, and the view starts out showing the result panel.
 * setViewData then switches between the location state and the setup-required state, fills in the
 * text and moves focus to a suitable button. The three bind methods connect the buttons to
 * view-model actions through VMActions.bindClick and hand the resulting Disposable back to the
 * caller. Focus entering the view is sent to the button bar first.
 */
package com.raltania.tablo.leanback.ui.location;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.editlocation.ViewData;
import com.raltania.tablo.viewmodel.localization.Localizable;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

public final class EditLocationView extends FrameLayout {
    private static final String TAG = "EditLocationView";
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_edit_location;

    /**
     * Chooses which of the note and result panels is visible; NONE hides both.
     */
    private enum DisplayedFieldOption {
        NONE, INTRO_NOTE, RESULT
    }

    private EditLocationResultView mResultView;
    private EditLocationNoteView mNoteView;
    private ButtonBarView mButtonBar;
    private StyledActionButton mUseLocationButton;
    private StyledActionButton mEnterPostalButton;
    private StyledActionButton mContinueButton;
    private TextView mIncompleteMessageView;

    /**
     * Each constructor runs initialize, so the child views are never null once construction
     * returns.
     */
    public EditLocationView(Context context) {
        super(context);
        initialize(context);
    }

    public EditLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EditLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public EditLocationView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Inflates the layout into this view, then adds the buttons in a fixed order (use location,
     * enter postal code, continue), which is also their top-to-bottom order in the vertical bar.
     */
    private void initialize(Context context) {
        inflate(context, LAYOUT_RESOURCE_ID, this);

        // Turning off clipping lets the button elevation shadows draw past the bounds of the
        // parent views.
        setClipChildren(false);
        setClipToPadding(false);

        String locationType = EditLocationUtil.getLocalizedLocationType(context);

        setBackgroundColor(ContextCompat.getColor(context, R.color.tablo_background_main));

        mIncompleteMessageView = findViewById(R.id.incompleteMessageView);
        // INVISIBLE keeps the message's space in the layout until the first setViewData call sets
        // it to VISIBLE or GONE.
        mIncompleteMessageView.setVisibility(View.INVISIBLE);

        mNoteView = findViewById(R.id.noteView);
        mResultView = findViewById(R.id.resultView);

        mButtonBar = findViewById(R.id.buttonContainer);
        mButtonBar.setOrientation(LinearLayout.VERTICAL);

        float elevation = getResources().getDimension(R.dimen.common_elevation_delta);

        mUseLocationButton = new StyledActionButton(context);
        mUseLocationButton.setText(context.getString(R.string.edit_location_use_current_location_button_title));
        mUseLocationButton.setGravity(Gravity.CENTER);
        ViewCompat.setElevation(mUseLocationButton, elevation);
        // The use-location button is the default focus target when the window has no other focus
        // preference.
        ViewCompat.setFocusedByDefault(mUseLocationButton, true);
        mButtonBar.addView(mUseLocationButton);

        mEnterPostalButton = new StyledActionButton(context);
        mEnterPostalButton.setText(context.getString(R.string.edit_location_enter_postal_button_title, locationType));
        mEnterPostalButton.setGravity(Gravity.CENTER);
        ViewCompat.setElevation(mEnterPostalButton, elevation);
        mButtonBar.addView(mEnterPostalButton);

        mContinueButton = new StyledActionButton(context);
        mContinueButton.setText(context.getText(R.string.edit_location_continue_button_title));
        mContinueButton.setGravity(Gravity.CENTER);
        ViewCompat.setElevation(mContinueButton, elevation);
        mButtonBar.addView(mContinueButton);

        // Starts out showing the result panel until setViewData picks a state.
        setDisplayedField(DisplayedFieldOption.RESULT);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden use-location button takes up no space and the
     * remaining buttons close up.
     */
    public void setUseCurrentLocationVisible(boolean isUseCurrentLocationVisible) {
        int useLocationButtonVisibility = isUseCurrentLocationVisible ? View.VISIBLE : View.GONE;
        mUseLocationButton.setVisibility(useLocationButtonVisibility);
    }

    public void setContinueButtonText(String continueButtonText) {
        mContinueButton.setText(continueButtonText);
    }

    /**
     * Gives the button bar the first chance at focus, so focus entering this view lands on a
     * button rather than a panel; if the bar takes no focus, the default search runs.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (mButtonBar.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }

    /**
     * A null argument fails both instanceof checks and reaches the IllegalArgumentException, just
     * as an unknown subtype does.
     */
    public void setViewData(ViewData viewData) {
        if (viewData instanceof ViewData.Location) {
            ViewData.Location v = (ViewData.Location) viewData;
            setLocationViewData(v);
        } else if (viewData instanceof ViewData.SetupRequired) {
            ViewData.SetupRequired v = (ViewData.SetupRequired) viewData;
            setSetupRequiredViewData(v);
        } else {
            throw new IllegalArgumentException("Unknown ViewData: " + viewData);
        }
    }

    private void setLocationViewData(ViewData.Location viewData) {
        setDisplayedField(DisplayedFieldOption.RESULT);

        mResultView.setLocation(localize(viewData.getLocationName()));
        mResultView.setTimeZone(localize(viewData.getTimeZone()));

        // The message needs both flags: scan required true with setup complete false gives GONE.
        boolean isIncompleteMessageVisible = viewData.isChannelScanRequired() && viewData.isInitialSetupComplete();
        mIncompleteMessageView.setVisibility(isIncompleteMessageVisible ? View.VISIBLE : View.GONE);

        setUseCurrentLocationVisible(viewData.canUseCurrentLocation());
        mNoteView.setCanUseCurrentLocation(viewData.canUseCurrentLocation());
        // When a location is known, focus goes to continue, the usual next step.
        mContinueButton.requestFocus(View.FOCUS_DOWN);
    }

    private void setSetupRequiredViewData(ViewData.SetupRequired viewData) {
        setDisplayedField(DisplayedFieldOption.INTRO_NOTE);

        // Clears the result text so no earlier location remains in the hidden panel.
        mResultView.setLocation("");
        mResultView.setTimeZone("");

        mIncompleteMessageView.setVisibility(View.GONE);

        setUseCurrentLocationVisible(viewData.canUseCurrentLocation());
        mNoteView.setCanUseCurrentLocation(viewData.canUseCurrentLocation());

        // default focus away from "continue" button, which is not very useful when there is no location
        // to "continue" with.
        if (mUseLocationButton.getVisibility() == View.VISIBLE) {
            mUseLocationButton.requestFocus(View.FOCUS_DOWN);
        } else {
            mEnterPostalButton.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Hides both panels and then shows only the chosen one, so at most one is ever visible; with
     * NONE both stay hidden.
     */
    private void setDisplayedField(DisplayedFieldOption option) {
        View displayedView;
        switch (option) {
            case NONE:
                displayedView = null;
                break;
            case INTRO_NOTE:
                displayedView = mNoteView;
                break;
            case RESULT:
                displayedView = mResultView;
                break;
            default:
                throw new IllegalStateException("unrecognized DisplayedFieldOption");
        }

        mNoteView.setVisibility(View.GONE);
        mResultView.setVisibility(View.GONE);

        if (displayedView != null) {
            displayedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each bind method ties one button's clicks to the given action through bindFunction; the
     * caller keeps the returned Disposable and ends the binding with it.
     */
    public Disposable bindUseLocationAction(VMAction1<Context, Void> action,
                                            Function<VMAction1<Context, Void>, Disposable> bindFunction) {
        return VMActions.bindClick(action, mUseLocationButton, bindFunction);
    }

    public Disposable bindEnterPostalAction(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> bindFunction) {
        return VMActions.bindClick(action, mEnterPostalButton, bindFunction);
    }

    public Disposable bindCommitLocationAction(VMAction1<Context, Void> action,
                                               Function<VMAction1<Context, Void>, Disposable> bindFunction) {
        return VMActions.bindClick(action, mContinueButton, bindFunction);
    }

    /**
     * Returns true only if the continue button actually took focus.
     */
    public boolean requestFocusContinueAction() {
        return mContinueButton.requestFocus();
    }

    /**
     * Resolves the text against this view's own context.
     */
    private String localize(Localizable localizable) {
        return localizable.getLocalizedString(getContext());
    }
}
