/*
 * Hosts the airing options screen: it inflates a layout with a show title, an airing title, a
 * description, an option image and three buttons (start, stop, use default), fills the text from
 * AiringOptionsViewData, and binds button clicks to view-model actions. Focusing the start or stop
 * button swaps in that button's image and description, and focusing the use-default button clears
 * both. Up and down focus moves among the three buttons go through a ChildFocusHelper, while left
 * and right searches find nothing. Key events reach an optional DispatchKeyDelegate first, and the
 * focus helper follows the view's window attach and detach.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsViewData;
import com.raltania.tablo.viewmodel.common.options.airing.select.AiringOptionSelectVM;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

public class AiringOptionsView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_airing_options;

    /**
     * Optional: while null, dispatchKeyEvent goes straight to the default FrameLayout handling.
     */
    private DispatchKeyDelegate mDispatchKeyDelegate;

    private BackgroundImageView mBackgroundImageView;

    private TextView mShowTitle;
    private TextView mAiringTitle;
    private TextView mOptionDescription;
    private ImageView mOptionImage;

    private ModalButtonRowView mStartButton;

    private ModalButtonRowView mStopButton;

    private StyledActionButton mUseDefaultButton;

    /**
     * Created in init and kept in step with window attach and detach; every focus override below
     * asks it first.
     */
    private ChildFocusHelper mChildFocusHelper;

    public AiringOptionsView(Context context) {
        super(context);

        init();

    }

    public AiringOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

    }

    public AiringOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

    }

    public AiringOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();

    }

    /**
     * All four constructors share this. Inflation comes first because every findViewById below
     * looks up a child of the inflated layout.
     */
    private void init() {
        Context context = this.getContext();

        inflate(context, LAYOUT_RESOURCE_ID, this);

        // getChildren reads the button fields each time it is called, not when the delegate is
        // built, so it sees the buttons assigned later in this method.
        mChildFocusHelper = new ChildFocusHelper(
                this,
                new ChildFocusHelper.Delegate() {

                    @Override
                    public List<? extends View> getChildren() {
                        return Lists.<View>newArrayList(
                                mStartButton,
                                mStopButton,
                                mUseDefaultButton
                        );
                    }

                }
        );
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

        mBackgroundImageView = findViewById(R.id.background);

        mShowTitle = findViewById(R.id.showTitle);
        mAiringTitle = findViewById(R.id.subtitleWrapper);
        mOptionDescription = findViewById(R.id.options_description);

        mOptionImage = findViewById(R.id.option_background);
        mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    updateImageAndDescription(R.drawable.rec_options_background_start, R.string.recording_options_description_start);
                }
            }
        });
        mStopButton = findViewById(R.id.stop_button);
        mStopButton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    updateImageAndDescription(R.drawable.rec_options_background_stop, R.string.recording_options_description_stop);
                }
            }
        });
        mUseDefaultButton = findViewById(R.id.use_default_button);
        mUseDefaultButton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Clears both views rather than keeping the last button's content, so the
                    // use-default row shows no image or description.
                    mOptionImage.setImageDrawable(null);
                    mOptionDescription.setText("");
                }
            }
        });

        // The left labels are fixed strings set once here; the right labels hold the offset values
        // and are filled later by updateViewData.
        mStartButton.setStartLabelText(R.string.recording_options_button_start_text);
        mStopButton.setStartLabelText(R.string.recording_options_button_stop_text);

    }

    /**
     * An absent background URL is passed on as null through orNull. Each text is localized with
     * this view's context, and the start and end offsets become the right-hand labels of the start
     * and stop buttons.
     */
    public void updateViewData(AiringOptionsViewData viewData) {
        setBackgroundImageFromURL(viewData.getBackgroundImageURL().orNull());

        setShowTitle(viewData.getShowTitle().getLocalizedString(this.getContext()));
        setAiringTitle(viewData.getAiringTitle().getLocalizedString(this.getContext()));

        setStartOptionValaue(viewData.getStartOffset().getLocalizedString(this.getContext()));
        setStopOptionValue(viewData.getEndOffset().getLocalizedString(this.getContext()));

    }

    /**
     * Takes resource ids, not loaded objects; only the start and stop focus listeners call it.
     */
    private void updateImageAndDescription(int imageId, int descriptionId) {
        mOptionImage.setImageResource(imageId);
        mOptionDescription.setText(descriptionId);
    }

    public void setBackgroundImageFromURL(URL imageURL) {
        mBackgroundImageView.setImageFromURL(imageURL);

    }

    private void setShowTitle(String value) {
        mShowTitle.setText(value);

    }

    private void setAiringTitle(String value) {
        mAiringTitle.setText(value);
    }

    /**
     * Sets the right-hand label of the start button; the left label was fixed in init.
     */
    private void setStartOptionValaue(String value) {
        mStartButton.setEndLabelText(value);
    }

    private void setStopOptionValue(String value) {
        mStopButton.setEndLabelText(value);
    }

    /**
     * Returns whatever the converter builds for the start button's click binding; the caller owns
     * that Disposable and must dispose it to end the binding. The stop and use-default binds below
     * follow the same pattern.
     */
    public Disposable bindStartButton(VMAction0<Class<? extends AiringOptionSelectVM>> action, Function<VMAction0<Class<? extends AiringOptionSelectVM>>, Disposable> converter) {
        return VMActions.bindClick(action, mStartButton, converter);
    }

    public Disposable bindStopButton(VMAction0<Class<? extends AiringOptionSelectVM>> action, Function<VMAction0<Class<? extends AiringOptionSelectVM>>, Disposable> converter) {
        return VMActions.bindClick(action, mStopButton, converter);
    }

    public Disposable bindUseDefaultButton(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> converter) {
        return VMActions.bindClick(action, mUseDefaultButton, converter);
    }

    public void setDispatchKeyDelegate(DispatchKeyDelegate dispatchKeyDelegate) {
        this.mDispatchKeyDelegate = dispatchKeyDelegate;

    }

    /**
     * The helper is attached after the superclass so the view is already in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mChildFocusHelper.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mChildFocusHelper.onDetachedFromWindow();

    }

    /**
     * The delegate gets the first chance at each key; when it returns true the event is consumed,
     * and neither the children nor FrameLayout see it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mDispatchKeyDelegate != null && mDispatchKeyDelegate.dispatchKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * A null result for left or right means no focus target, so focus stays where it is. For other
     * directions, the helper's choice wins, with the default search used only when it returns
     * null.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (ViewUtil.isHorizontalFocusDirection(direction)) {
            return null;
        }

        View nextView = mChildFocusHelper.focusSearch(focused, direction);
        if (nextView != null) {
            return nextView;
        }

        return super.focusSearch(focused, direction);
    }

    /**
     * If the helper places focus in a child it reports true and the default descendant search is
     * skipped.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect, true)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

}
