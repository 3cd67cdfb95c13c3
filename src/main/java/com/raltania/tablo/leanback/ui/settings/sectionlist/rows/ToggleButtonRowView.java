/*
 * Shows a single focusable settings row with a label and a MaterialSwitch on a rounded background,
 * and the row works as a toggle button. A ButtonAppearanceHelper takes the row's focus, enabled,
 * click and executing states and calls back animateTo. animateTo then animates the background
 * color, text color and elevation. Click key presses go first to the helper for press styling and
 * then to the switch, which may consume them. The Checkable methods and the animated variants all
 * delegate to the switch, so the checked state lives only there. Help messages are published
 * through a BehaviorSubject that starts empty.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.common.materialswitch.MaterialSwitch;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class ToggleButtonRowView extends FrameLayout
    implements SectionRow, ButtonAppearanceHelper.Listener, ExecutingStateView, Checkable {

  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_settings_toggle_button_row;

  /**
   * Alpha fraction applied to the thumb color to get the slot color.
   */
  private static final float SWITCH_SLOT_OFF_STATE_ALPHA = 0.3f;

  private ButtonAppearanceHelper mButtonAppearanceHelper;
  /**
   * Holds the running appearance animation so the next animateTo call can cancel it first.
   */
  private AnimatorSet mAnimatorSet;

  private FrameLayout mRoot;
  private TextView mLabelView;
  private MaterialSwitch mSwitchView;

  private BehaviorSubject<String> mHelpMessageProperty;

  private String mHintMessage;

  public ToggleButtonRowView(Context context) {
    super(context);
    init(context);
  }

  public ToggleButtonRowView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ToggleButtonRowView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public ToggleButtonRowView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context);
  }

  private void init(Context context) {
    mHintMessage = "";
    inflate(context, LAYOUT_RESOURCE_ID, this);

    this.setFocusable(true);
    this.setFocusableInTouchMode(true);

    this.setClipChildren(false);
    this.setClipToPadding(false);

    // The row takes focus before its children, so onFocusChanged here fires and drives the
    // appearance helper instead of the switch taking focus.
    this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

    // The helper is given this row as its Listener, and it reports appearance changes back through
    // animateTo.
    mButtonAppearanceHelper = new ButtonAppearanceHelper(context, this);
    mHelpMessageProperty = BehaviorSubject.createDefault("");

    mRoot = (FrameLayout) findViewById(R.id.rootContainer);
    mLabelView = (TextView) findViewById(R.id.label);

    mSwitchView = (MaterialSwitch) findViewById(R.id.switchView);
    mSwitchView.setThumbColorForOffState(ContextCompat.getColor(context, R.color.gray_40));
    // The off-state slot uses the gray thumb color with its alpha set to 255 scaled by 0.3, which
    // is roughly 30 percent opacity.
    mSwitchView.setSlotColorForOffState(
        ColorUtils.setAlphaComponent(
            mSwitchView.getThumbColorForOffState(),
            MathUtil.multiply(255, SWITCH_SLOT_OFF_STATE_ALPHA)));
    mSwitchView.setThumbColorForOnState(
        ContextCompat.getColor(context, R.color.tablo_fill_blue));
    // The on-state slot also uses the blue thumb color at the same 0.3 alpha fraction.
    mSwitchView.setSlotColorForOnState(
        ColorUtils.setAlphaComponent(
            mSwitchView.getThumbColorForOnState(),
            MathUtil.multiply(255, SWITCH_SLOT_OFF_STATE_ALPHA)));
    mSwitchView.setThumbShouldPulseWithColor(false);

    ViewCompat.setElevation(
        mLabelView,
        getResources().getDimension(R.dimen.settings_section_row_unfocused_elevation_delta));

    // mRoot's background must stay a RoundedGradientDrawable, because setRoundedBackgroundColor
    // and getRoundedBackgroundColor cast it to that type.
    RoundedGradientDrawable backgroundDrawable = new RoundedGradientDrawable();
    backgroundDrawable.setColor(mButtonAppearanceHelper.getUnfocusedBackgroundColor());
    backgroundDrawable.setCornerRadius(
        context.getResources()
            .getDimension(com.raltania.tablo.ui.R.dimen.common_button_corner_radius));
    mRoot.setBackground(backgroundDrawable);
  }

  @Override
  public String getHintMessage() {
    return mHintMessage;
  }

  public void setHintMessage(String hintMessage) {
    this.mHintMessage = hintMessage;
  }

  public void setLabelText(String text) {
    mLabelView.setText(text);
  }

  public void setButtonHelpMessage(String message) {
    mHelpMessageProperty.onNext(message);
  }

  public Observable<String> getHelpMessageObservable() {
    return mHelpMessageProperty;
  }

  public View getSwitchView() {
    return mSwitchView;
  }

  // ///////////////////////////////////////////////////////////////////////////
  //  ButtonAppearanceHelper.Listener
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  public void animateTo(ButtonAppearanceHelper.Appearance appearance, long durationMs) {
    // ObjectAnimator.ofArgb and view elevation need API 21. Older devices get the new colors
    // straight away, with no animation and no elevation change.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (mAnimatorSet != null) {
        // Cancelling the previous set keeps two animators from writing the same properties at
        // once, for example when focus moves quickly in and out.
        mAnimatorSet.cancel();
      }
      mAnimatorSet = new AnimatorSet();
      // ObjectAnimator looks up "roundedBackgroundColor" by reflection and reaches
      // setRoundedBackgroundColor. Renaming that method would stop the background animation.
      AnimatorSet.Builder animatorSetBuilder =
          mAnimatorSet.play(
              ObjectAnimator.ofArgb(
                  this,
                  "roundedBackgroundColor",
                  getRoundedBackgroundColor(),
                  appearance.getBackgroundColor()));
      animatorSetBuilder.with(
          ObjectAnimator.ofArgb(
              mLabelView,
              "textColor",
              mLabelView.getCurrentTextColor(),
              appearance.getTextColor()));
      // All three animators start from the current values, so an interrupted transition continues
      // smoothly from where it stopped.
      animatorSetBuilder.with(
          ObjectAnimator.ofFloat(
              mRoot, "elevation", mRoot.getElevation(), appearance.getElevation()));

      mAnimatorSet.setDuration(durationMs);
      mAnimatorSet.start();
    } else {
      mRoot.setBackgroundColor(appearance.getBackgroundColor());
      mLabelView.setTextColor(appearance.getTextColor());
    }
  }

  /**
   * Must stay public so ObjectAnimator can find it as the setter for the "roundedBackgroundColor"
   * property.
   */
  public void setRoundedBackgroundColor(int color) {
    RoundedGradientDrawable backgroundDrawable = (RoundedGradientDrawable) mRoot.getBackground();
    backgroundDrawable.setColor(color);
  }

  /**
   * Provides the animation's start color, read from the drawable through getHackedColor.
   */
  private int getRoundedBackgroundColor() {
    RoundedGradientDrawable backgroundDrawable = (RoundedGradientDrawable) mRoot.getBackground();
    return backgroundDrawable.getHackedColor();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Enabled state goes only to the appearance helper, which updates the row's look through
    // animateTo.
    mButtonAppearanceHelper.setEnabled(enabled);
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    // Lets the helper switch between focused and unfocused appearance after the framework has
    // recorded the new focus state.
    mButtonAppearanceHelper.onFocusChanged(gainFocus);
  }

  @Override
  public void setIsExecuting(boolean isExecuting) {
    mButtonAppearanceHelper.setIsExecuting(isExecuting);
    // Both the row's styling and the switch show the executing state together.
    mSwitchView.setIsExecuting(isExecuting);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // For click keys the helper first shows the pressed look, then the switch gets the event.
    // Other keys, or clicks the switch does not consume, go to the default FrameLayout handling.
    if (KeyEventUtil.isClick(keyCode)) {
      mButtonAppearanceHelper.onClickDown();
      if (mSwitchView.onKeyDown(keyCode, event)) {
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (KeyEventUtil.isClick(keyCode)) {
      // Mirrors onKeyDown: the helper ends the pressed look before the switch handles the release.
      mButtonAppearanceHelper.onClickUp();
      if (mSwitchView.onKeyUp(keyCode, event)) {
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  // ////////////////////////////////////////////////////////////////////////////
  //  Checkable methods
  // ////////////////////////////////////////////////////////////////////////////
  @Override
  public void setChecked(boolean checked) {
    // The checked state is stored only in the switch. The row keeps no copy, so this getter and
    // setter always match the switch.
    mSwitchView.setChecked(checked);
  }

  @Override
  public boolean isChecked() {
    return mSwitchView.isChecked();
  }

  @Override
  public void toggle() {
    mSwitchView.toggle();
  }

  // ////////////////////////////////////////////////////////////////////////////
  //  Similar to Checkable, but with animation
  // ////////////////////////////////////////////////////////////////////////////
  public void setCheckedAnimated(boolean checked) {
    mSwitchView.setCheckedAnimated(checked);
  }

  public void toggleAnimated() {
    // Reads the current state and animates to its opposite. For example, when isChecked() is true
    // this calls setCheckedAnimated(false).
    setCheckedAnimated(!isChecked());
  }
}
