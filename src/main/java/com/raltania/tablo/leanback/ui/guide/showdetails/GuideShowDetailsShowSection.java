/*
 * Lays out the top section of the guide show details screen: poster, title, info, a two-line plot,
 * a record-all / record-new / unschedule segmented bar, a show options bar and a manual program
 * edit button. Callers push content in through the setters and attach view-model actions through
 * the bind methods, each of which returns a Disposable. A vertical ChildFocusHelper routes focus
 * over the edit button, the options bar and the schedule bar, and focusSearch adds rules for
 * moving between the plot's read-more button and that stack. The edit button and the options bar
 * are shown as alternatives.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ShowPosterView;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.common.SummaryView;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.segmented.SegmentedButtonGroup;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

public final class GuideShowDetailsShowSection extends FrameLayout implements GuideShowDetailsView.ShowDetailsContentSection {

  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_show_details_show_section;

  /**
   * Created before the view fields are assigned. This works because getChildren reads the fields
   * only when it is called, not when the delegate is built.
   */
  private ChildFocusHelper mChildFocusHelper;

  private TextView mShowTitle;
  private TextView mShowInfo;
  private ShowPosterView mShowPoster;
  private SummaryView mShowPlot;
  private StyledButton mManualProgramEditButton;

  /**
   * The bar's option list is replaced by setEnabledScheduleOptions, so the three Option objects
   * are kept here to be re-added, checked and bound later.
   */
  private SegmentedButtonGroup mScheduleActionBar;
  private ShowOptionsBarView mShowOptionsBar;
  /**
   * Holds the SCHEDULE_OPTION_UNSCHEDULE choice.
   */
  private SegmentedButtonGroup.Option mOptionRecordNone;
  private SegmentedButtonGroup.Option mOptionRecordAll;
  private SegmentedButtonGroup.Option mOptionRecordNew;

  public GuideShowDetailsShowSection(Context context) {
    super(context);
    init();
  }

  public GuideShowDetailsShowSection(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public GuideShowDetailsShowSection(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public GuideShowDetailsShowSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    inflate(getContext(), LAYOUT_RESOURCE_ID, this);

    Resources res = getContext().getResources();

    // ---
    // --- CHILD FOCUS HELPER
    // ---

    mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
      @Override
      public List<? extends View> getChildren() {
        // Listed top to bottom for the vertical helper. The list is rebuilt and filtered on every
        // call, so it follows the controls' current state.
        return ChildFocusHelper.filterStrictlyFocusable(
            Lists.<View>newArrayList(
                mManualProgramEditButton,
                mShowOptionsBar,
                mScheduleActionBar
            )
        );
      }
    });
    mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

    // ---
    // --- INIT VIEWS
    // ---

    mShowPoster = (ShowPosterView) findViewById(R.id.showPoster);
    mShowTitle = (TextView) findViewById(R.id.showTitle);
    mShowInfo = (TextView) findViewById(R.id.showInfo);
    mShowPlot = (SummaryView) findViewById(R.id.showPlot);

    mShowPlot.setMaxLines(2);

    // ---
    // --- INIT SCHEDULE ACTION BAR
    // ---

    String resAiringPlural = res.getString(R.string.common_airing_plural);
    // The plural airing word is formatted into the record-all and record-new labels; the
    // unschedule label takes no argument.
    String optRecordAllLabel = getResources().getString(R.string.common_record_all_airing_button_text, resAiringPlural);
    String optRecordNewLabel = getResources().getString(R.string.common_record_new_airing_button_text, resAiringPlural);
    String optUnscheduleLabel = getResources().getString(R.string.common_unschedule_airing_button_text);

    // Each Option's key comes from the ScheduleOption enum, so ScheduleOption.valueForOption can
    // map a key back to its enum value.
    mOptionRecordAll = createOption(ScheduleOption.SCHEDULE_OPTION_RECORD_ALL.getOption(), optRecordAllLabel);
    mOptionRecordNew = createOption(ScheduleOption.SCHEDULE_OPTION_RECORD_NEW.getOption(), optRecordNewLabel);
    mOptionRecordNone = createOption(ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE.getOption(), optUnscheduleLabel);

    mScheduleActionBar = (SegmentedButtonGroup) findViewById(R.id.scheduleActionBar);
    // All three options start in the bar, in this order, until setEnabledScheduleOptions replaces
    // the list with a subset.
    mScheduleActionBar.setOptions(
        Lists.newArrayList(
            mOptionRecordAll,
            mOptionRecordNew,
            mOptionRecordNone
        )
    );

    mShowOptionsBar = (ShowOptionsBarView) findViewById(R.id.show_options_bar);

    mManualProgramEditButton = (StyledButton) findViewById(R.id.manualProgramEdit);

    // ---
    // --- FOCUS MANAGEMENT
    // ---

    mChildFocusHelper.setPreferredInitialFocusView(mScheduleActionBar);
  }

  protected static SegmentedButtonGroup.Option createOption(String option, String title) {
    return new SegmentedButtonGroup.Option(option, title);
  }

  // ---
  // --- VIEW UPDATES
  // ---

  public void setOnShowPlotReadMoreClicked(View.OnClickListener listener) {
    mShowPlot.setOnButtonClickListener(listener);
  }

  public void setPosterImageFromURL(Optional<URL> posterUrl) {
    mShowPoster.setPosterURL(posterUrl);
  }

  public void setShowTitle(String title) {
    mShowPoster.setTitle(title);
    mShowTitle.setText(title);
  }

  public void setShowInfo(String info) {
    mShowInfo.setText(info);
  }

  public void setShowPlot(String plot) {
    mShowPlot.setSummaryText(plot);
  }

  /**
   * Rebuilds the bar in the fixed order record all, record new, unschedule, whatever order options
   * has. For example, [UNSCHEDULE, RECORD_ALL] gives the bar [record all, unschedule]. Duplicates
   * add nothing, since each value is tested once with contains. A null current leaves the check
   * state as setOptions left it.
   */
  public void setEnabledScheduleOptions(List<ScheduleOption> options, @Nullable ScheduleOption current) {
    List<SegmentedButtonGroup.Option> enabledOptions = Lists.newArrayList();
    if (options.contains(ScheduleOption.SCHEDULE_OPTION_RECORD_ALL)) {
      enabledOptions.add(mOptionRecordAll);
    }
    if (options.contains(ScheduleOption.SCHEDULE_OPTION_RECORD_NEW)) {
      enabledOptions.add(mOptionRecordNew);
    }
    if (options.contains(ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE)) {
      enabledOptions.add(mOptionRecordNone);
    }
    mScheduleActionBar.setOptions(enabledOptions);

    if (current != null) {
      setCheckedScheduleOption(current);
    }
  }

  /**
   * Maps each enum value to the Option stored for it in init; the switch covers all three values.
   */
  public void setCheckedScheduleOption(@NonNull ScheduleOption option) {
    switch (option) {
      case SCHEDULE_OPTION_RECORD_ALL:
        mScheduleActionBar.setCheckedOption(mOptionRecordAll);
        break;
      case SCHEDULE_OPTION_RECORD_NEW:
        mScheduleActionBar.setCheckedOption(mOptionRecordNew);
        break;
      case SCHEDULE_OPTION_UNSCHEDULE:
        mScheduleActionBar.setCheckedOption(mOptionRecordNone);
        break;
    }
  }

  /**
   * The options bar is shown only when visible is true and the edit button is not visible. For
   * example, visible=true on a manual program still leaves the bar GONE, so this cannot undo
   * setIsManualprogram.
   */
  public void updateRecordingOptionsVisibility(boolean visible) {
    if (!visible || mManualProgramEditButton.getVisibility() == VISIBLE)
      mShowOptionsBar.setVisibility(View.GONE);
    else
      mShowOptionsBar.setVisibility(VISIBLE);
  }

  public void updateShowOptionsBar(@NonNull ShowOptionsViewData viewData) {
    mShowOptionsBar.updateView(viewData);
  }

  /**
   * Shows one of the two controls and hides the other. For a non-manual program it shows the
   * options bar again even if updateRecordingOptionsVisibility hid it, so the order of these calls
   * matters.
   */
  public void setIsManualprogram(boolean isManualProgram) {
    mManualProgramEditButton.setVisibility(isManualProgram ? VISIBLE : GONE);
    mShowOptionsBar.setVisibility(isManualProgram ? GONE : VISIBLE);
  }

  public void setManualProgramEditClickListener(View.OnClickListener listener) {
    mManualProgramEditButton.setOnClickListener(listener);
  }

  // ---
  // --- REACTIVE BINDINGS
  // ---

  public Disposable bindRecordAll(VMAction1<ShowScheduleState, ShowScheduleState> onClickAction, Function<VMAction1<ShowScheduleState, ShowScheduleState>, Disposable> bindFunction) {
    // Clicks on this Option are tied to onClickAction through bindFunction; the returned
    // Disposable is the caller's handle for ending the binding.
    return mScheduleActionBar.bindOptionClick(mOptionRecordAll, onClickAction, bindFunction);
  }

  public Disposable bindRecordNew(VMAction1<ShowScheduleState, ShowScheduleState> onClickAction, Function<VMAction1<ShowScheduleState, ShowScheduleState>, Disposable> bindFunction) {
    return mScheduleActionBar.bindOptionClick(mOptionRecordNew, onClickAction, bindFunction);
  }

  public Disposable bindRecordNone(VMAction1<ShowScheduleState, ShowScheduleState> onClickAction, Function<VMAction1<ShowScheduleState, ShowScheduleState>, Disposable> bindFunction) {
    return mScheduleActionBar.bindOptionClick(mOptionRecordNone, onClickAction, bindFunction);
  }

  /**
   * Binds clicks on the whole options bar view, not on any control inside it.
   */
  public Disposable bindShowRecordingOptions(VMAction0<Void> onClickAction, Function<VMAction0<Void>, Disposable> bindFunction) {
    return VMActions.bindClick(onClickAction, mShowOptionsBar, bindFunction);
  }


  // ---
  // --- FOCUS MANAGEMENT
  // ---

  @Override
  public View focusSearch(View focused, int direction) {
    // Down from the plot's read-more button jumps straight to the first managed child, the top of
    // the stack. If there are none, the search falls through to the rules below.
    if (direction == View.FOCUS_DOWN && mShowPlot.getButton().hasFocus()) {
      List<? extends View> managedChildren = mChildFocusHelper.getManagedChildren();
      if (managedChildren.size() > 0) {
        return managedChildren.get(0);
      }
    }

    View targetView = mChildFocusHelper.focusSearch(focused, direction);

    // Do not shortcut children navigation for managed child views
    if (focused != mShowPlot.getButton() && focused != mShowOptionsBar &&
        targetView == mScheduleActionBar && direction == View.FOCUS_DOWN) {
      // When moving down from any view other than the read-more button or the options bar, a
      // helper target of the schedule bar is ignored and the default ViewGroup search decides
      // instead.
      return super.focusSearch(focused, direction);
    }

    // Return target view if provided by focus helper
    if (targetView != null) {
      return targetView;
    }

    // Do not shortcut navigation sideways
    if (ViewUtil.isHorizontalFocusDirection(direction)) {
      // Sideways moves the helper cannot resolve end here with null and are not passed to the
      // parent.
      return null;
    }

    if (direction == View.FOCUS_UP) {
      // Up with no helper target, such as from the top of the stack, goes to the plot's read-more
      // button.
      return mShowPlot.getButton();
    }

    return super.focusSearch(focused, direction);
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    // The helper gets the first chance to place incoming focus; init named the schedule bar as its
    // preferred initial view.
    if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
      return true;
    }

    // If the helper places nothing, the poster is made focusable on demand and tried next. Nothing
    // here resets it, so it stays focusable afterwards.
    mShowPoster.setFocusable(true);
    if (mShowPoster.requestFocus(direction)) {
      return true;
    }

    // Only when neither the helper nor the poster takes focus does the default descendant search
    // run.
    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }

  // ---
  // --- STACK ANIMATION CALLBACK
  // ---

  @Override
  public void onStackAnimationStarted(boolean pushing, int previousIndex, int newIndex) {

  }

  /**
   * All three stack animation callbacks are empty, so this section does nothing while the stack
   * animates.
   */
  @Override
  public void onUpdateAppearanceForStackAnimation(boolean pushing, int previousIndex, int newIndex, float visibilityVal) {

  }

  @Override
  public void onStackAnimationFinished(boolean pushing, int previousIndex, int newIndex) {

  }

  // ---
  // --- INNER CLASSES
  // ---

  public enum ScheduleOption {
    /**
     * Each value's key string is passed as the first argument of its SegmentedButtonGroup.Option
     * in init.
     */
    SCHEDULE_OPTION_RECORD_ALL("record_all"),
    SCHEDULE_OPTION_RECORD_NEW("record_new"),
    SCHEDULE_OPTION_UNSCHEDULE("unschedule");

    private final String mOption;

    ScheduleOption(String option) {
      mOption = option;
    }

    public String getOption() {
      return mOption;
    }

    /**
     * Compares the keys of all three values with equals. An unknown key or null returns null
     * instead of throwing.
     */
    public static ScheduleOption valueForOption(String option) {
      for (ScheduleOption value : values()) {
        if (value.getOption().equals(option)) {
          return value;

        }
      }

      return null;
    }
  }

}
