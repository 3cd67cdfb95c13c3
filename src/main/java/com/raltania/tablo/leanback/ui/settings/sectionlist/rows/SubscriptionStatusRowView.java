/*
 * Shows a settings row with a subscription status title, a description and a refresh button. The
 * row itself never takes focus: a ChildFocusHelper sends focus searches and focus requests to the
 * refresh button, and it falls back to the normal FrameLayout handling when the helper returns
 * nothing. The helper's lifecycle follows the row's attach and detach from the window. Callers set
 * the texts and read the refresh button through getRefreshButton. They publish a help message
 * through a BehaviorSubject, and anyone who subscribes to getHelpMessageObservable receives it.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

public class SubscriptionStatusRowView extends FrameLayout implements SectionRow {
  private static final int LAYOUT_RESOURCE_ID =
      R.layout.leanback_view_settings_subscription_status_row;

  // SectionRow implementation.
  private String mHintMessage = "";

  // Click and focus handling.
  private ChildFocusHelper mChildFocusHelper;
  /**
   * A BehaviorSubject replays the latest help message to each new subscriber, so a late subscriber
   * still sees the current text. It starts as "", so subscribers get a value straight away.
   */
  private BehaviorSubject<String> mHelpMessageProperty;

  private TextView mStatusView;
  private TextView mDescriptionView;
  private StyledActionButton mRefreshButton;

  public SubscriptionStatusRowView(Context context) {
    super(context);
    init();
  }

  public SubscriptionStatusRowView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SubscriptionStatusRowView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public SubscriptionStatusRowView(
      Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init();
  }

  private void init() {
    // The container is not focusable, so focus can only land on the refresh button. Turning
    // clipping off lets the children's elevation shadows draw outside the row's bounds.
    setFocusable(false);
    setFocusableInTouchMode(false);
    setClipChildren(false);
    setClipToPadding(false);

    mHelpMessageProperty = BehaviorSubject.createDefault("");

    inflate(getContext(), LAYOUT_RESOURCE_ID, this);

    mStatusView = (TextView) findViewById(R.id.status);
    mDescriptionView = (TextView) findViewById(R.id.description);

    mRefreshButton = findViewById(R.id.refresh_button);
    mRefreshButton.setText(getResources().getText(R.string.settings_refresh_label));

    // View.setElevation exists only from API 21, so older devices skip the shadow depth.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      float normalElevation =
          getResources().getDimension(R.dimen.settings_section_row_unfocused_elevation_delta);
      mStatusView.setElevation(normalElevation);
      mDescriptionView.setElevation(normalElevation);
      mRefreshButton.setElevation(normalElevation);
    }

    // The delegate rebuilds its candidate list on every call. It passes a one-element list holding
    // the refresh button through filterStrictlyFocusable, so the helper reads the button's current
    // state each time.
    mChildFocusHelper =
        new ChildFocusHelper(
            this,
            new ChildFocusHelper.Delegate() {
              @Override
              public List<? extends View> getChildren() {
                return ChildFocusHelper.filterStrictlyFocusable(
                    Lists.newArrayList(mRefreshButton));
              }
            });

    mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The helper is attached and detached together with the row, so its window-level work is
    // active only while the row is on screen.
    mChildFocusHelper.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mChildFocusHelper.onDetachedFromWindow();
  }

  @Override
  public String getHintMessage() {
    return mHintMessage;
  }

  public void setHintMessage(String hintMessage) {
    this.mHintMessage = hintMessage;
  }

  public void setTitleText(String text) {
    mStatusView.setText(text);
  }

  public void setDescriptionText(String text) {
    mDescriptionView.setText(text);
  }

  public void setButtonHelpMessage(String message) {
    // Emits to every current subscriber of getHelpMessageObservable, and the subject keeps the
    // value for later subscribers.
    mHelpMessageProperty.onNext(message);
  }

  /**
   * The subject is returned with the Observable type, so callers of this method subscribe to it
   * rather than emit into it.
   */
  public Observable<String> getHelpMessageObservable() {
    return mHelpMessageProperty;
  }

  public StyledActionButton getRefreshButton() {
    return mRefreshButton;
  }

  @Override
  public View focusSearch(View focused, int direction) {
    // The helper gets the first say on focus moves, and the default ViewGroup search runs only
    // when it returns null.
    View nextFocus = mChildFocusHelper.focusSearch(focused, direction);
    if (nextFocus != null) {
      return nextFocus;
    }
    return super.focusSearch(focused, direction);
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    // If the helper places focus on the refresh button, this returns true and skips the default
    // child scan.
    if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
      return true;
    }
    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }
}
