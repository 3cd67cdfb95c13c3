/*
 * Hosts the channel scan screen: it inflates its layout, feeds channel lists to a ChannelAdapter
 * and writes a found-channels summary, and switches between a scanning and an editing
 * presentation. A state change updates the adapter and the spinner, fades the bottom scanning
 * section against the left panel, and passes the same state to the ChannelScanPanelLayout
 * container, which moves the panels. Rescan, commit and per-channel toggle clicks are wired to
 * view-model actions through the bind methods, and each returns a Disposable the caller owns. A
 * ChildFocusHelper moves focus between the button bar and the right panel, and key events go first
 * to an optional delegate.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.raltania.common.HtmlCompat;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.common.SmoothProgressBar;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.channelscan.ChannelViewData;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

public final class ChannelScanFragmentView extends FrameLayout {

  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_channel_scan;

  /**
   * SCANNING shows the scanning section and moves the panel guideline to the left edge; EDITING
   * hides that section and keeps the panels split at mid-width.
   */
  public enum State {
    SCANNING,
    EDITING
  }

  private TextView mTitle;
  private TextView mScanSummary;
  private ChannelScanPanelLayout mPanelContainer;
  private ViewGroup mLeftPanel;
  private ViewGroup mRightPanel;
  private VerticalRecyclerView mChannelListRecycler;
  private ChannelAdapter mChannelAdapter;
  private ButtonBarView mButtonBar;
  private StyledActionButton mRescanAction;
  private StyledActionButton mCommitChannelsAction;
  private ViewGroup mScanningSection;
  private TextView mExplanation;
  private SmoothProgressBar mProgressBar;
  private ProgressBar mScanningSpinner;
  private TextView mFoundChannels;
  private ValueAnimator mAnimator;
  private DispatchKeyDelegate mDispatchKeyDelegate;

  private ChildFocusHelper mChildFocusHelper;
  /**
   * Holds the last list given to setChannels and starts empty, so the spinner check works before
   * any results arrive.
   */
  private List<ChannelViewData> mChannelViewData = new ArrayList<>();
  /**
   * Starts as EDITING, so setState(EDITING) on a new view returns early and leaves every child
   * untouched; setStateImmediate applies a state regardless.
   */
  private State mState = State.EDITING;

  public ChannelScanFragmentView(Context context) {
    super(context);
    init();
  }

  public ChannelScanFragmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ChannelScanFragmentView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public ChannelScanFragmentView(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    inflate(getContext(), LAYOUT_RESOURCE_ID, this);

    mTitle = findViewById(R.id.title);
    mScanSummary = findViewById(R.id.scanSummary);
    mExplanation = findViewById(R.id.explanation);
    mScanningSpinner = findViewById(R.id.scanningSpinner);
    mPanelContainer = findViewById(R.id.container);
    mLeftPanel = findViewById(R.id.leftPanel);
    mRightPanel = findViewById(R.id.rightPanel);
    mChannelListRecycler = findViewById(R.id.channelListRecycler);
    mChannelAdapter = new ChannelAdapter();
    mChannelListRecycler.setAdapter(mChannelAdapter);
    mButtonBar = findViewById(R.id.buttonBar);
    mRescanAction = findViewById(R.id.rescanAction);
    mCommitChannelsAction = findViewById(R.id.commitChannelsAction);
    mScanningSection = findViewById(R.id.bottomContainer);
    mProgressBar = findViewById(R.id.progressBar);
    mFoundChannels = findViewById(R.id.foundChannelsLabel);

    setClipChildren(false);
    setClipToPadding(false);

    // Focus is managed across two targets, the button bar and the right panel, searched along the
    // horizontal axis.
    mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
      @Override
      public List<? extends View> getChildren() {
        return Lists.newArrayList(mButtonBar, mRightPanel);
      }
    });

    mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.HORIZONTAL);
  }

  public void setIsModal(boolean isModal) {
    final int string = isModal ? R.string.channel_scan_commit :
          R.string.channel_scan_continue;
    mCommitChannelsAction.setText(string);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mChildFocusHelper.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    mChildFocusHelper.onDetachedFromWindow();

    super.onDetachedFromWindow();
    // Ends rather than cancels a running fade, so the scanning section and left panel are left at
    // their target alphas instead of mid-transition.
    endAnimation();
  }

  @Override
  public View focusSearch(View focused, int direction) {
    // Only the helper decides: when it finds nothing, null is returned and FrameLayout's default
    // search is never consulted, so focus stays where it is.
    final View newFocus = mChildFocusHelper.focusSearch(focused, direction);
    if (newFocus != null) {
      return newFocus;
    }

    return null;
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
      return true;
    }

    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }

  /**
   * Stores the list by reference and refreshes the spinner before building the summary, because
   * spinner visibility depends on whether any channels exist.
   */
  public void setChannels(List<ChannelViewData> channels) {
    mChannelAdapter.setChannels(channels);
    mChannelViewData = channels;
    updateScanningSpinnerVisibility();

    int atsc1ChannelsCount = 0;
    int atsc3ChannelsCount = 0;
    int networkChannelsCount = 0;

    // Network channels are added to the ATSC 1 count below; any other source is not counted.
    for (ChannelViewData channelViewData : channels) {
      switch (channelViewData.getChannelSource()) {
        case OVER_THE_AIR_ATSC1:
          ++atsc1ChannelsCount;
          break;
        case OVER_THE_AIR_ATSC3:
          ++atsc3ChannelsCount;
          break;
        case NETWORK:
          ++networkChannelsCount;
          break;
        default:
          break;
      }
    }

    // Example: 5 ATSC 1, 2 network and 3 ATSC 3 channels give atsc1Count 7 and the combined format
    // with 7 and 3. A non-empty list with none of the three counted sources matches no branch and
    // leaves both labels at their previous text.
    if (mChannelViewData.size() > 0) {
      // The flag value depends on the SDK level; only the overload that takes the ATSC 3 icon
      // drawable receives it.
      final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? 2 : 1;
      final String summaryString;
      final Spanned spanned;

      final int atsc1Count = atsc1ChannelsCount + networkChannelsCount;

      if (atsc1Count > 0 && atsc3ChannelsCount > 0) {
        summaryString = getResources().getString(R.string.channel_scan_summary_format_atsc1_and_atsc3, atsc1Count, atsc3ChannelsCount);
        spanned = HtmlCompat.fromHtml(getContext(), summaryString, R.drawable.atsc_3_light_36px, flags);
        mFoundChannels.setText(spanned);
        mScanSummary.setText(spanned);
      } else if (atsc1Count > 0) {
        summaryString = getResources().getString(R.string.channel_scan_summary_format_atsc1_only, atsc1Count);
        spanned = HtmlCompat.fromHtml(summaryString);
        mFoundChannels.setText(spanned);
        mScanSummary.setText(spanned);
      } else if (atsc3ChannelsCount > 0) {
        summaryString = getResources().getString(R.string.channel_scan_summary_format_atsc3_only, atsc3ChannelsCount);
        spanned = HtmlCompat.fromHtml(getContext(), summaryString, R.drawable.atsc_3_light_36px, flags);
        mFoundChannels.setText(spanned);
        mScanSummary.setText(spanned);
      }
    } else {
      // With no channels the found-channels label is blanked, and only the summary shows the
      // no-results text.
      final String noChannelsFound = getResources().getString(R.string.channel_scan_action_no_results);
      mFoundChannels.setText("");
      mScanSummary.setText(noChannelsFound);
    }
  }

  /**
   * Returns the subscription from VMActions.bindClick; disposing it is up to the caller.
   */
  public Disposable bindRescanAction(VMAction0<Void> action,
                                     Function<VMAction0<Void>, Disposable> vmActionFunction) {
    return VMActions.bindClick(action, mRescanAction, vmActionFunction);
  }

  public Disposable bindCommitChannelsAction(VMAction0<Void> action,
                                             Function<VMAction0<Void>, Disposable> vmActionFunction) {
    return VMActions.bindClick(action, mCommitChannelsAction, vmActionFunction);
  }

  public Disposable bindToggleChannelAction(VMAction1<ObjectPath, Void> action,
                                            BiFunction<ObjectPath, VMAction1<ObjectPath, Void>, Disposable> vmAction) {
    return mChannelAdapter.bindToggleChannelAction(action, vmAction);
  }

  /**
   * Animated transition: a call with the current state is ignored, so a running animation is not
   * restarted.
   */
  public void setState(State state) {
    if (state == mState) {
      return;
    }

    setStateInternal(state);
    animateStateChange(state);
    mPanelContainer.setState(state);
  }

  /**
   * Jumps straight to the state with no equality check and cancels any fade. Only the scanning
   * section's alpha is set here; the left panel keeps whatever alpha it already had.
   */
  public void setStateImmediate(State state) {
    cancelAnimation();
    setStateInternal(state);

    {
      final float endAlpha = calculateScanningSectionEndAlphaForState(state);
      mScanningSection.setAlpha(endAlpha);
    }

    mPanelContainer.setStateImmediate(state);
  }

  /**
   * Shared by both transition paths; the state is recorded first so that
   * updateScanningSpinnerVisibility reads the new value.
   */
  private void setStateInternal(State state) {
    mState = state;
    final boolean isScanning = state == State.SCANNING;
    mChannelAdapter.setScanning(isScanning);
    updateScanningSpinnerVisibility();
  }

  private void updateScanningSpinnerVisibility() {
    // only show spinner when no channels have been found yet.
    final boolean isScanning = mState == State.SCANNING;
    final boolean shouldShowSpinner = isScanning && mChannelViewData.size() == 0;
    mScanningSpinner.setVisibility(shouldShowSpinner ? View.VISIBLE : View.GONE);
  }

  /**
   * Forwarded to the SmoothProgressBar, which animates toward the given value.
   */
  public void setScanProgress(float progress) {
    mProgressBar.setProgressAnimated(progress);
  }

  private void animateStateChange(State state) {
    // Cancelling rather than ending leaves the alpha where the previous fade stopped, and that
    // alpha becomes this fade's start, so reversing partway continues from the current look.
    cancelAnimation();

    final float scanningSectionStartAlpha = calculateScanningSectionStartAlphaForState(state);
    final float scanningSectionEndAlpha = calculateScanningSectionEndAlphaForState(state);

    mAnimator = ValueAnimator.ofFloat(0, 1);
    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        final float fraction = animator.getAnimatedFraction();

        {
          // The left panel mirrors the section. Example: fading to SCANNING from alpha 0, an
          // animated fraction of 0.25 gives section alpha 0.25 and left panel alpha 0.75; Math.max
          // keeps the panel alpha from going below zero.
          float alpha = MathUtil.lerp(scanningSectionStartAlpha,
              scanningSectionEndAlpha, fraction);

          mScanningSection.setAlpha(alpha);
          mLeftPanel.setAlpha(Math.max(0.0f, 1.0f - alpha));
        }
      }
    });

    // No duration is set, so the animator's default applies; the accelerate curve starts slowly
    // and speeds up.
    mAnimator.setInterpolator(new AccelerateInterpolator());
    mAnimator.start();
  }

  /**
   * The state argument is unused; the start is the section's current alpha.
   */
  private float calculateScanningSectionStartAlphaForState(State newState) {
    return mScanningSection.getAlpha();
  }

  private float calculateScanningSectionEndAlphaForState(State newState) {
    return newState == State.SCANNING? 1 : 0;
  }

  private void cancelAnimation() {
    if (mAnimator != null) {
      mAnimator.cancel();
      mAnimator = null;
    }
  }

  private void endAnimation() {
    if (mAnimator != null) {
      mAnimator.end();
      mAnimator = null;
    }
  }

  public void setDispatchKeyDelegate(DispatchKeyDelegate delegate) {
    mDispatchKeyDelegate = delegate;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The delegate sees each key event first; only events it does not consume reach the normal
    // dispatch.
    if (mDispatchKeyDelegate != null) {
      if (mDispatchKeyDelegate.dispatchKeyEvent(event)) {
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }
}
