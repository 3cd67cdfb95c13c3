/*
 * Builds a TV guide show-details screen from an inflated layout with a background image, a focus
 * stack, a show section and an airing section, and forwards most of its public setters, bind calls
 * and observables straight to one of those two sections. Focus search and initial focus go first
 * through a ChildFocusHelper that treats the show and airing sections as a vertical pair, falling
 * back to the FrameLayout defaults when the helper gives nothing. Animation callbacks from the
 * FocusStackLayout are turned into each section's position relative to the stack's scroll offset
 * and passed to any section implementing ShowDetailsContentSection. Key events reach an optional
 * delegate before normal dispatch. Every constructor runs init, so the child fields are set before
 * any public method can be called.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.GuideAiringListView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.stack.FocusStackLayout;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

final public class GuideShowDetailsView extends FrameLayout
{
  // Statics
  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_show_details;

  // ChildFocusHelper members
  private ChildFocusHelper mChildFocusHelper;

  // Views
  private FocusStackLayout mStackLayout;
  /**
   * Shared with the airing section in init, so both this view and that section drive the same
   * background image.
   */
  private BackgroundImageView mBackgroundImageView;
  private GuideShowDetailsShowSection mShowSection;
  private GuideShowDetailsAiringSection mAiringSection;

  // Others
  private DispatchKeyDelegate mKeyDelegate;

  public GuideShowDetailsView(Context context)
  {
    super(context);
    init();
  }

  public GuideShowDetailsView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public GuideShowDetailsView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }

  public GuideShowDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  /**
   * Called from each constructor; the order of steps matters because the helper delegate and the
   * stack listener read fields assigned here.
   */
  private void init()
  {
    // Inflating into this frame must come before the findViewById lookups below, which would
    // otherwise find none of the child views.
    inflate(getContext(), LAYOUT_RESOURCE_ID, this);

    // The children list is built anew on each call, so it reads mShowSection and mAiringSection at
    // call time rather than now, while they are still unassigned; the helper gets the show section
    // first, then the airing section.
    mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
      @Override
      public List<View> getChildren()
      {
        return Lists.<View>newArrayList(mShowSection, mAiringSection);
      }
    });

    // Vertical orientation matches the two sections being handed over as a top-to-bottom pair.
    mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

    mBackgroundImageView = (BackgroundImageView) findViewById(R.id.background);
    mStackLayout = (FocusStackLayout) findViewById(R.id.stackLayout);
    mShowSection = (GuideShowDetailsShowSection) findViewById(R.id.showSection);
    mAiringSection = (GuideShowDetailsAiringSection) findViewById(R.id.airingSection);

    // Lets the airing section work with the same background image view that
    // setBackgroundImageFromURL loads.
    mAiringSection.setBackgroundView(mBackgroundImageView);

    mStackLayout.setOnFocusBehaviourAnimationUpdate(new FocusStackLayout.OnFocusBehaviourAnimationUpdate() {
      // Cancellation is ignored, so a section keeps whatever appearance the last update or start
      // call gave it.
      @Override
      public void onStackAnimationCancelled(View fromView, View toView, int opaqueChildCount)
      {
      }

      @Override
      public void onStackAnimationStarted(View fromView, View toView, int opaqueChildCount)
      {
        // lp.x and lp.y are the section's position in the scrolling content; subtracting the
        // stack's scroll offset gives its position on screen, e.g. lp.y 900 with scroll offset 600
        // gives localY 300. The cast requires the section to carry ScrollView2D layout params.
        if (fromView instanceof ShowDetailsContentSection)
        {
          ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) fromView.getLayoutParams();
          int localX = lp.x - mStackLayout.getScrollOffsetX();
          int localY = lp.y - mStackLayout.getScrollOffsetY();

          ((ShowDetailsContentSection) fromView).onStackAnimationStarted(false, localX, localY);
        }

        // The view gaining focus is told it is moving in (true), while the one losing it above
        // gets false.
        if (toView instanceof ShowDetailsContentSection)
        {
          ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) toView.getLayoutParams();
          int localX = lp.x - mStackLayout.getScrollOffsetX();
          int localY = lp.y - mStackLayout.getScrollOffsetY();

          ((ShowDetailsContentSection) toView).onStackAnimationStarted(true, localX, localY);
        }
      }

      // Same offset conversion as on start, so a section sees matching coordinates at both ends of
      // the animation.
      @Override
      public void onStackAnimationFinished(View fromView, View toView, int opaqueChildCount)
      {
        if (fromView instanceof ShowDetailsContentSection)
        {
          ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) fromView.getLayoutParams();
          int localX = lp.x - mStackLayout.getScrollOffsetX();
          int localY = lp.y - mStackLayout.getScrollOffsetY();

          ((ShowDetailsContentSection) fromView).onStackAnimationFinished(false, localX, localY);
        }

        if (toView instanceof ShowDetailsContentSection)
        {
          ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) toView.getLayoutParams();
          int localX = lp.x - mStackLayout.getScrollOffsetX();
          int localY = lp.y - mStackLayout.getScrollOffsetY();

          ((ShowDetailsContentSection) toView).onStackAnimationFinished(true, localX, localY);
        }
      }

      // The fineFactor from the stack is passed through unchanged to both sections, each also told
      // whether it is moving in or out.
      @Override
      public void onStackAnimationUpdated(View fromView, View toView, int opaqueChildCount, float fineFactor)
      {
        if (fromView instanceof ShowDetailsContentSection)
        {
          ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) fromView.getLayoutParams();
          int localX = lp.x - mStackLayout.getScrollOffsetX();
          int localY = lp.y - mStackLayout.getScrollOffsetY();
          ((ShowDetailsContentSection) fromView).onUpdateAppearanceForStackAnimation(false, localX, localY, fineFactor);
        }

        if (toView instanceof ShowDetailsContentSection)
        {
          ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) toView.getLayoutParams();
          int localX = lp.x - mStackLayout.getScrollOffsetX();
          int localY = lp.y - mStackLayout.getScrollOffsetY();
          ((ShowDetailsContentSection) toView).onUpdateAppearanceForStackAnimation(true, localX, localY, fineFactor);
        }
      }
    });
  }

  /**
   * Implemented by sections that want to adjust their look while the stack animates between them;
   * movingIn is true for the section gaining focus, and localX and localY are its scroll-adjusted
   * position.
   */
  public interface ShowDetailsContentSection
  {
    void onStackAnimationStarted(boolean movingIn, int localX, int localY);

    void onStackAnimationFinished(boolean movingIn, int localX, int localY);

    void onUpdateAppearanceForStackAnimation(boolean movingIn, int localX, int localY, float fineFactor);
  }

  /**
   * Keeps the focus helper's attach and detach in step with this view's own.
   */
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    mChildFocusHelper.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    mChildFocusHelper.onDetachedFromWindow();
  }

  public boolean isAiringSectionFocused()
  {
    return mAiringSection.hasFocus();
  }

  public void scrollToTopOfAirings()
  {
    // Here we explicitly scroll the airing section's contents
    mAiringSection.scrollToTopOfList(false);
  }

  /**
   * The airing list is reset to its top first, so returning to the airing section later starts
   * from the first airing.
   */
  public void requestFocusShowSection()
  {
    scrollToTopOfAirings();
    mShowSection.requestFocus();
  }

  /**
   * Emits the airing the airing section reports as focused, wrapped in Optional so that no focused
   * airing can be emitted too.
   */
  public Observable<Optional<GuideAiringElementViewData>> getFocusedAiring()
  {
    return mAiringSection.getFocusedAiring();
  }

  public void setAiringListEmpty(boolean isEmpty)
  {
    mAiringSection.setAiringListEmpty(isEmpty);
  }

  /**
   * Same as the overload with permitRecycledViews set to false.
   */
  public void selectExpandedAiring()
  {
    selectExpandedAiring(false);
  }

  public void selectExpandedAiring(boolean permitRecycledViews)
  {
    mAiringSection.selectExpandedAiring(permitRecycledViews);
  }

  public Observable<Boolean> isAiringListDisplayReady()
  {
    return mAiringSection.isAiringListDisplayReady();
  }

  public boolean isDetailsInActionMode()
  {
    return mAiringSection.isDetailsInActionMode();
  }

  public void setExpandedAiring(Optional<GuideAiringDetailsVM> item)
  {
    mAiringSection.setExpandedAiring(item);
  }

  public void setOnFocusedAiringClickedListener(GuideAiringListView.OnFocusedAiringClickedListener listener)
  {
    mAiringSection.setOnFocusedAiringClickedListener(listener);
  }

  public void setBackgroundImageFromURL(URL url)
  {
    mBackgroundImageView.setImageFromURL(url);
  }

  public void setPosterImageFromURL(Optional<URL> url)
  {
    mShowSection.setPosterImageFromURL(url);
  }

  public void setOnShowPlotReadMoreClicked(OnClickListener listener)
  {
    mShowSection.setOnShowPlotReadMoreClicked(listener);
  }

  /**
   * The title is shown in both sections, unlike the other show fields, which go only to the show
   * section.
   */
  public void setShowTitle(String title)
  {
    mShowSection.setShowTitle(title);
    mAiringSection.setShowTitle(title);
  }

  public void setShowInfo(String info)
  {
    mShowSection.setShowInfo(info);
  }

  public void setShowPlot(String plot)
  {
    mShowSection.setShowPlot(plot);
  }

  public void setIsManualProgram(boolean isManualProgram)
  {
    mShowSection.setIsManualprogram(isManualProgram);
  }

  public void setManualProgramEditClickListener(OnClickListener listener)
  {
    mShowSection.setManualProgramEditClickListener(listener);
  }

  public void setEnabledScheduleOptions(List<GuideShowDetailsShowSection.ScheduleOption> scheduleOptions, GuideShowDetailsShowSection.ScheduleOption checkedOption)
  {
    mShowSection.setEnabledScheduleOptions(scheduleOptions, checkedOption);
  }

  public void setCheckedScheduleOption(GuideShowDetailsShowSection.ScheduleOption checkedOption)
  {
    mShowSection.setCheckedScheduleOption(checkedOption);
  }

  /**
   * The caller's bindMethod turns the callback into a subscription; the returned Disposable is the
   * caller's to dispose. The record-new and record-none variants below follow the same pattern.
   */
  public Disposable bindRecordAll(
      VMAction1<ShowScheduleState, ShowScheduleState> callback,
      Function<VMAction1<ShowScheduleState, ShowScheduleState>, Disposable> bindMethod)
  {
    return mShowSection.bindRecordAll(callback, bindMethod);
  }

  public Disposable bindRecordNew(
      VMAction1<ShowScheduleState, ShowScheduleState> callback,
      Function<VMAction1<ShowScheduleState, ShowScheduleState>, Disposable> bindMethod)
  {
    return mShowSection.bindRecordNew(callback, bindMethod);
  }

  public Disposable bindRecordNone(
      VMAction1<ShowScheduleState, ShowScheduleState> callback,
      Function<VMAction1<ShowScheduleState, ShowScheduleState>, Disposable> bindMethod)
  {
    return mShowSection.bindRecordNone(callback, bindMethod);
  }

  public Disposable bindShowRecordingOptions(VMAction0<Void> callback, Function<VMAction0<Void>, Disposable> bindMethod)
  {
    return mShowSection.bindShowRecordingOptions(callback, bindMethod);
  }

  /**
   * The generator is handed to the airing section, which builds its own content provider from it.
   */
  public void generateAiringListContentProvider(GuideShowDetailsAiringSection.ContentProviderGenerator generator)
  {
    mAiringSection.generateContentProvider(generator);
  }

  public void updateRecordingOptionsVisibility(boolean isVisible)
  {
    mShowSection.updateRecordingOptionsVisibility(isVisible);
  }

  public void updateShowOptionsBar(ShowOptionsViewData state)
  {
    mShowSection.updateShowOptionsBar(state);
  }

  /**
   * May be left unset or set to null; dispatchKeyEvent then skips it.
   */
  public void setDispatchKeyDelegate(DispatchKeyDelegate delegate)
  {
    mKeyDelegate = delegate;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // A key the delegate consumes never reaches the child views; otherwise normal FrameLayout
    // dispatch runs.
    if ((mKeyDelegate != null) &&
        mKeyDelegate.dispatchKeyEvent(event))
      return true;

    return super.dispatchKeyEvent(event);
  }

  @Override
  public View focusSearch(View focused, int direction)
  {
    // The helper decides moves between the two sections first; a null result means it has no
    // opinion, and the default search is used.
    View next = mChildFocusHelper.focusSearch(focused, direction);
    if (next != null)
      return next;

    return super.focusSearch(focused, direction);
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
  {
    // Short-circuit evaluation means the default descendant focus request runs only when the
    // helper returns false.
    return mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect) || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }
}
