/*
 * Shows the scheduling settings as two toggle rows, each with a label and hint, and connects their
 * switch clicks to actions taken from the bound section's view data. The rows and a vertical
 * ChildFocusHelper over them are built once in onInit. Binding fills the checked states, and on a
 * first bind it also creates the click bindings, whose Disposable goes back to SectionView. Focus
 * requests and focus searches ask the helper first and fall back to the layout's default handling.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ToggleButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SchedulingSection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

public final class SchedulingSectionView extends SectionView<SchedulingSection> {

  /**
   * Holds the latest view data from onBindSection. setupBindings reads its actions, so it must be
   * assigned before setupBindings runs.
   */
  private SchedulingSection.ViewData mViewData;

  private ToggleButtonRowView mDontRecordDuplicatesRow;
  private ToggleButtonRowView mExtendLiveRecordingsRow;

  /**
   * Created in onInit, which runs inside the superclass constructor, so it already exists when the
   * attach and detach overrides forward to it.
   */
  private ChildFocusHelper mChildFocusHelper;

  /**
   * Holds the click bindings for both switches. The same object is returned to SectionView, which
   * uses it to tell a first bind from a rebind.
   */
  private Disposable mDisposable;

  public SchedulingSectionView(Context context) {
    super(context);
  }

  public SchedulingSectionView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SchedulingSectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SchedulingSectionView(
      Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onInit() {
    mDontRecordDuplicatesRow = addToggleButtonRow(
        getString(R.string.settings_scheduling_dont_record_duplicates_label)
    );
    mDontRecordDuplicatesRow.setHintMessage(
        getString(R.string.settings_scheduling_dont_record_duplicates_help_message)
    );
    mExtendLiveRecordingsRow = addToggleButtonRow(
        getString(R.string.settings_scheduling_extend_live_recordings_label)
    );
    mExtendLiveRecordingsRow.setHintMessage(
        getString(R.string.settings_scheduling_extend_live_recordings_help_message)
    );

    // The delegate builds the list on each call in top-to-bottom order; with VERTICAL orientation,
    // this list is what the helper moves focus through.
    mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
      @Override
      public List<? extends View> getChildren() {
        return Lists.newArrayList(mDontRecordDuplicatesRow, mExtendLiveRecordingsRow);
      }
    });
    mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
    mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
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
  }

  @Override
  protected Disposable onBindSection(SchedulingSection section, boolean wasBound) {
    mViewData = section.getViewData();

    // wasBound is false on the first bind or after unbind. Only then are click bindings made, so
    // on a rebind the switches keep calling the actions fetched from the view data of the earlier
    // first bind.
    if (!wasBound) {
      if (mDisposable != null) {
        mDisposable.dispose();
        mDisposable = null;
      }
      mDisposable = setupBindings();

      // The state is set here without animation, so a freshly bound row shows its value at once;
      // the animated calls below then get the same values.
      mDontRecordDuplicatesRow.setChecked(mViewData.isDontRecordDuplicatesEnabled());
      mExtendLiveRecordingsRow.setChecked(mViewData.isExtendLiveRecordingsEnabled());
    }

    // Runs on every bind, so a rebind with changed view data animates each switch to its new
    // state.
    mDontRecordDuplicatesRow.setCheckedAnimated(mViewData.isDontRecordDuplicatesEnabled());
    mExtendLiveRecordingsRow.setCheckedAnimated(mViewData.isExtendLiveRecordingsEnabled());

    return mDisposable;
  }

  @Override
  protected void onUnbind() {
    super.onUnbind();
    // Disposing here and clearing the field means the next bind is treated as a first bind and
    // sets up new click bindings.
    if (mDisposable != null) {
      mDisposable.dispose();
      mDisposable = null;
    }
  }

  private Disposable setupBindings() {
    CompositeDisposable disposable = new CompositeDisposable();
    disposable.add(bindToggleDontRecordDuplicates(mDontRecordDuplicatesRow));
    disposable.add(bindToggleExtendLiveRecordings(mExtendLiveRecordingsRow));
    return disposable;
  }

  private Disposable bindToggleDontRecordDuplicates(ToggleButtonRowView rowView) {
    return VMActions.bindClickAction0(
        mViewData.getToggleDontRecordDuplicatesAction().getAction(),
        rowView.getSwitchView()
    );
  }

  private Disposable bindToggleExtendLiveRecordings(ToggleButtonRowView rowView) {
    return VMActions.bindClickAction0(
        mViewData.getToggleExtendLiveRecordingsAction().getAction(),
        rowView.getSwitchView()
    );
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    // The helper gets the first chance to choose the row to focus; if it declines, SectionView's
    // override tries the row container.
    if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
      return true;
    }

    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }

  @Override
  public View focusSearch(View focused, int direction) {
    // A null result means the helper made no choice, so the search falls back to the normal view
    // search.
    View foundFocusTarget = mChildFocusHelper.focusSearch(focused, direction);
    if (foundFocusTarget != null) {
      return foundFocusTarget;
    }

    return super.focusSearch(focused, direction);
  }
}
