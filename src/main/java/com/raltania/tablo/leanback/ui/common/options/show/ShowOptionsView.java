/*
 * Builds the recording options panel for one show: a background image, a title, five option rows
 * with a fixed label and a current value, and a use-default button. Focus on a row shows that
 * option's image and description beside the rows, and focus on use-default clears them.
 * updateViewData fills the title, background and row values from ShowOptionsViewData. The bind
 * methods connect each button's clicks to a view-model action and return a Disposable that the
 * caller holds. Focus moves only vertically through ChildFocusHelper, and an optional delegate
 * sees key events before the children do.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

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
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.common.options.show.select.ShowOptionSelectVM;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

public class ShowOptionsView extends FrameLayout {
  /**
   * The layout is inflated into this frame by init, which every constructor calls.
   */
  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_options;

  private BackgroundImageView mBackgroundImageView;
  private TextView mShowTitle;

  private ModalButtonRowView mRecordButton;
  private ModalButtonRowView mKeepButton;
  private ModalButtonRowView mChannelButton;
  private ModalButtonRowView mStartButton;
  private ModalButtonRowView mStopButton;

  private TextView mOptionDescription;
  private ImageView mOptionImage;
  private StyledActionButton mUseDefaultButton;

  /**
   * Handles vertical focus among the five option rows and the use-default button.
   */
  private ChildFocusHelper mChildFocusHelper;

  /**
   * Optional; while it is null, key events go straight to normal dispatch.
   */
  private DispatchKeyDelegate mDispatchKeyDelegate;

  public ShowOptionsView(Context context) {
    super(context);
    // Every constructor calls init, so the child references are set whichever constructor is used.
    init();
  }

  public ShowOptionsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ShowOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public ShowOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    // The layout has to be inflated first, because the findViewById calls below only find children
    // once the layout is attached to this frame.
    inflate(getContext(), LAYOUT_RESOURCE_ID, this);

    // The delegate reads the fields each time getChildren is called, so it sees the buttons even
    // though they are assigned after the helper is created; the list order runs from the record
    // row down to use-default.
    mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
      @Override
      public List<? extends View> getChildren() {
        return Lists.<View>newArrayList(
            mRecordButton,
            mKeepButton,
            mChannelButton,
            mStartButton,
            mStopButton,
            mUseDefaultButton
        );
      }
    });

    mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

    mBackgroundImageView = findViewById(R.id.background);

    mShowTitle = findViewById(R.id.showTitle);

    mOptionDescription = findViewById(R.id.options_description);
    mOptionImage = findViewById(R.id.option_background);

    mRecordButton = findViewById(R.id.record_button);
    // Each listener acts only when its row gains focus; losing focus leaves the image and text in
    // place until another row takes focus.
    mRecordButton.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          updateImageAndDescription(R.drawable.rec_options_background_record, R.string.recording_options_description_record);
        }
      }
    });

    mKeepButton = findViewById(R.id.keep_button);
    mKeepButton.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          updateImageAndDescription(R.drawable.rec_options_background_keep, R.string.recording_options_description_keep);
        }
      }
    });

    mChannelButton = findViewById(R.id.channel_button);
    mChannelButton.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          updateImageAndDescription(R.drawable.rec_options_background_channel, R.string.recording_options_description_channel);
        }
      }
    });

    mStartButton = findViewById(R.id.start_button);
    mStartButton.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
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
          // A null drawable and empty text mean no option is described while use-default has
          // focus.
          mOptionImage.setImageDrawable(null);
          mOptionDescription.setText("");
        }
      }
    });

    // These start labels are fixed here, while the end labels hold values that updateViewData
    // rewrites.
    mRecordButton.setStartLabelText(R.string.recording_options_button_record_text);
    mKeepButton.setStartLabelText(R.string.recording_options_button_keep_text);
    mChannelButton.setStartLabelText(R.string.recording_options_button_channel_text);
    mStartButton.setStartLabelText(R.string.recording_options_button_start_text);
    mStopButton.setStartLabelText(R.string.recording_options_button_stop_text);
  }

  /**
   * Each call overwrites the title, background and all five values; a missing background URL
   * becomes null through orNull, and the other fields are localized with this view's context.
   */
  public void updateViewData(ShowOptionsViewData viewData) {
    setBackgroundImageFromURL(viewData.getBackgroundImageURL().orNull());
    setShowTitle(viewData.getShowTitle().getLocalizedString(getContext()));
    setRecordOptionValue(viewData.getShowScheduleRule().getLocalizedString(getContext()));
    setKeepOptionValue(viewData.getKeepConfig().getLocalizedString(getContext()));
    setChannelOptionValue(viewData.getChannelLimit().getLocalizedString(getContext()));
    setStartOptionValaue(viewData.getStartOffset().getLocalizedString(getContext()));
    setStopOptionValue(viewData.getEndOffset().getLocalizedString(getContext()));
  }

  /**
   * Shared by the five row focus listeners so that each row only supplies its own drawable and
   * string.
   */
  private void updateImageAndDescription(int imageResId, int descriptionResId){
    mOptionImage.setImageResource(imageResId); 
    mOptionDescription.setText(descriptionResId);
  }


  /**
   * Public so a caller can change the background without sending a full set of view data.
   */
  public void setBackgroundImageFromURL(URL url) {
    mBackgroundImageView.setImageFromURL(url);
  }

  private void setShowTitle(String title) {
    mShowTitle.setText(title);
  }

  private void setRecordOptionValue(String value){
    mRecordButton.setEndLabelText(value);
  }

  private void setKeepOptionValue(String value){
    mKeepButton.setEndLabelText(value);
  }
  private void setChannelOptionValue(String value){
    mChannelButton.setEndLabelText(value);
  }
  private void setStartOptionValaue(String value){
    mStartButton.setEndLabelText(value);
  }

  private void setStopOptionValue(String value){
    mStopButton.setEndLabelText(value);
  }

  /**
   * The action's value is the select view-model class for this option. The click is wired by
   * VMActions.bindClick with the record row as source, and disposing the result ends the binding.
   */
  public Disposable bindRecordButton(VMAction0<Class<? extends ShowOptionSelectVM>> action, Function<VMAction0<Class<? extends ShowOptionSelectVM>>, Disposable> flowChainer) {
    return VMActions.bindClick(action, mRecordButton, flowChainer);
  }

  public Disposable bindKeepButton(VMAction0<Class<? extends ShowOptionSelectVM>> action, Function<VMAction0<Class<? extends ShowOptionSelectVM>>, Disposable> flowChainer) {
    return VMActions.bindClick(action, mKeepButton, flowChainer);
  }

  public Disposable bindChannelButton(VMAction0<Class<? extends ShowOptionSelectVM>> action, Function<VMAction0<Class<? extends ShowOptionSelectVM>>, Disposable> flowChainer) {
    return VMActions.bindClick(action, mChannelButton, flowChainer);
  }

  public Disposable bindStartButton(VMAction0<Class<? extends ShowOptionSelectVM>> action, Function<VMAction0<Class<? extends ShowOptionSelectVM>>, Disposable> flowChainer) {
    return VMActions.bindClick(action, mStartButton, flowChainer);
  }

  public Disposable bindStopButton(VMAction0<Class<? extends ShowOptionSelectVM>> action, Function<VMAction0<Class<? extends ShowOptionSelectVM>>, Disposable> flowChainer) {
    return VMActions.bindClick(action, mStopButton, flowChainer);
  }

  /**
   * Unlike the rows, this button's action carries no value and so is typed as Void.
   */
  public Disposable bindUseDefaultButton(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> flowChainer) {
    return VMActions.bindClick(action, mUseDefaultButton, flowChainer);
  }

  /**
   * Passing null removes the delegate and returns key handling to the default path.
   */
  public void setDispatchKeyDelegate(DispatchKeyDelegate dispatchKeyDelegate) {
    mDispatchKeyDelegate = dispatchKeyDelegate;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The helper's attach and detach calls are paired with this view's own window lifecycle.
    mChildFocusHelper.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mChildFocusHelper.onDetachedFromWindow();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // When the delegate is null or returns false, the event goes on to normal dispatch to the
    // focused child.
    if (mDispatchKeyDelegate != null && mDispatchKeyDelegate.dispatchKeyEvent(event)) {
      // Swallows the event if dispatchKeyEvent responded
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public View focusSearch(View focused, int direction) {
    // Returning null for left or right means no next view is found, so focus stays where it is.
    if (ViewUtil.isHorizontalFocusDirection(direction)) {
      return null;
    }

    // The helper chooses the next vertical target first; the framework search is used only when it
    // returns null.
    View focusSearch = mChildFocusHelper.focusSearch(focused, direction);
    if (focusSearch != null) {
      return focusSearch;
    }
    return super.focusSearch(focused, direction);
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    // The helper gets the first chance to place incoming focus, and the default descendant search
    // is the fallback.
    if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect, true)) {
      return true;
    }
    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }
}
