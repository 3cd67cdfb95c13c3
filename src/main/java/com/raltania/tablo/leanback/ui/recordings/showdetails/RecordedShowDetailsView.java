/*
 * The root view of the recorded-show details screen. It inflates a background image and a
 * FocusStackLayout that holds the show section and the airing section. Most public methods forward
 * to one of the two sections, and setShowTitle forwards to both. Stack-layout animation events go
 * to each back or front view that implements ShowDetailsContentSection, with that view's position
 * relative to the stack's current scroll. Key events go first to an optional DispatchKeyDelegate.
 * Focus moves vertically between the two sections and is not handed to the parent.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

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
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.stack.FocusStackLayout;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.Season;
import com.raltania.tablo.viewmodel.recordings.airingdetails.RecordedAiringDetailsVM;
import com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

/**
 * Displays the details of a recorded show together with its airings.
 * */
public final class RecordedShowDetailsView extends FrameLayout {

    /**
     * Receives stack-animation events. The flag is false for the view going to the back and true
     * for the one coming to the front, and the two ints are the view's layout position minus the
     * stack scroll offset.
     */
    public interface ShowDetailsContentSection {
        void onStackAnimationStarted(boolean showing, int focusedChildOffsetXFromFocusedViewHolder, int focusedChildOffsetYFromFocusedViewHolder);
        void onStackAnimationFinished(boolean showing, int focusedChildOffsetXFromFocusedViewHolder, int focusedChildOffsetYFromFocusedViewHolder);
        void onUpdateAppearanceForStackAnimation(boolean showing, int focusedChildOffsetXFromFocusedViewHolder, int focusedChildOffsetYFromFocusedViewHolder, float showProgress);
    }

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_show_details;

    private BackgroundImageView mBackgroundImageView;
    private FocusStackLayout mStackLayout;
    /**
     * Optional; stays null until setDispatchKeyDelegate is called, and dispatchKeyEvent then skips
     * it.
     */
    private DispatchKeyDelegate mKeyDelegate;

    private RecordedShowDetailsShowSection mShowSection;
    private RecordedShowDetailsAiringSection mAiringSection;

    private ChildFocusHelper mChildFocusHelper;

    /**
     * Every constructor calls this; the layout must be inflated before the lookups below.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // Both sections are always returned, unfiltered and in top-to-bottom order. The fields are
        // read when the delegate is called, so they are assigned after this point.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<View> getChildren() {
                return Lists.newArrayList(mShowSection, mAiringSection);
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

        mBackgroundImageView = (BackgroundImageView) findViewById(R.id.background);
        mStackLayout = (FocusStackLayout) findViewById(R.id.stackLayout);
        mShowSection = (RecordedShowDetailsShowSection) findViewById(R.id.showSection);
        mAiringSection = (RecordedShowDetailsAiringSection) findViewById(R.id.airingSection);

        // The offsets below assume both sections' layout params are ScrollView2D.LayoutParams; any
        // other params type makes the cast throw ClassCastException.
        mStackLayout.setOnFocusBehaviourAnimationUpdate(new FocusStackLayout.OnFocusBehaviourAnimationUpdate() {
            /**
             * Calls scroll value adjusted 'onStackAnimationStarted' on the childViews of the same
             * type as the argument one (i.e. ShowDetailsContentSection)
             */

            @Override
            public void onStackAnimationStarted(View backView, View frontView, int scrollValueBeforeAnimation) {
                // Example: back view at layout y = 900 while the stack is scrolled to y = 600
                // gives an offset Y of 300, with the flag false.
                if (backView instanceof  ShowDetailsContentSection) {
                    ShowDetailsContentSection castView = (ShowDetailsContentSection)backView;
                    ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) backView.getLayoutParams();
                    int focusedChildViewHolderOffsetX = layoutParams.x - mStackLayout.getScrollOffsetX();
                    int focusedChildViewHolderOffsetY = layoutParams.y - mStackLayout.getScrollOffsetY();
                    castView.onStackAnimationStarted(false, focusedChildViewHolderOffsetX, focusedChildViewHolderOffsetY);
                }
                // The front view gets the same computation with the flag true.
                if (frontView instanceof ShowDetailsContentSection) {
                    ShowDetailsContentSection castView = (ShowDetailsContentSection)frontView;
                    ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) frontView.getLayoutParams();
                    int focusedChildViewHolderOffsetX = layoutParams.x - mStackLayout.getScrollOffsetX();
                    int focusedChildViewHolderOffsetY = layoutParams.y - mStackLayout.getScrollOffsetY();
                    castView.onStackAnimationStarted(true, focusedChildViewHolderOffsetX, focusedChildViewHolderOffsetY);
                }
            }

            @Override
            public void onStackAnimationFinished(View backView, View frontView, int scrollValueBeforeAnimation) {
                // Scroll offsets are read again here, after the animation, so they can differ from
                // those passed at start.
                if (backView instanceof ShowDetailsContentSection) {
                    ShowDetailsContentSection castView = (ShowDetailsContentSection)backView;
                    ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) backView.getLayoutParams();
                    int focusedChildViewHolderOffsetX = layoutParams.x - mStackLayout.getScrollOffsetX();
                    int focusedChildViewHolderOffsetY = layoutParams.y - mStackLayout.getScrollOffsetY();
                    castView.onStackAnimationFinished(false, focusedChildViewHolderOffsetX, focusedChildViewHolderOffsetY);
                }
                if (frontView instanceof ShowDetailsContentSection) {
                    ShowDetailsContentSection castView = (ShowDetailsContentSection)frontView;
                    ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) frontView.getLayoutParams();
                    int focusedChildViewHolderOffsetX = layoutParams.x - mStackLayout.getScrollOffsetX();
                    int focusedChildViewHolderOffsetY = layoutParams.y - mStackLayout.getScrollOffsetY();
                    castView.onStackAnimationFinished(true, focusedChildViewHolderOffsetX, focusedChildViewHolderOffsetY);
                }
            }

            @Override
            public void onStackAnimationUpdated(View backView, View frontView, int scrollValueBeforeAnimation, float showProgress) {
                // showProgress is passed unchanged to both views on each animation frame.
                if (backView instanceof ShowDetailsContentSection) {
                    ShowDetailsContentSection castView = (ShowDetailsContentSection)backView;
                    ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) backView.getLayoutParams();
                    int focusedChildViewHolderOffsetX = layoutParams.x - mStackLayout.getScrollOffsetX();
                    int focusedChildViewHolderOffsetY = layoutParams.y - mStackLayout.getScrollOffsetY();
                    castView.onUpdateAppearanceForStackAnimation(false, focusedChildViewHolderOffsetX, focusedChildViewHolderOffsetY, showProgress);
                }
                if (frontView instanceof ShowDetailsContentSection) {
                    ShowDetailsContentSection castView = (ShowDetailsContentSection)frontView;
                    ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) frontView.getLayoutParams();
                    int focusedChildViewHolderOffsetX = layoutParams.x - mStackLayout.getScrollOffsetX();
                    int focusedChildViewHolderOffsetY = layoutParams.y - mStackLayout.getScrollOffsetY();
                    castView.onUpdateAppearanceForStackAnimation(true, focusedChildViewHolderOffsetX, focusedChildViewHolderOffsetY, showProgress);
                }
            }

            // A cancelled animation is not passed on to the sections.
            @Override
            public void onStackAnimationCancelled(View backView, View frontView, int scroll) {

            }
        });
    }

    /**
     * All constructors call init so the child views are always set up.
     */
    public RecordedShowDetailsView(Context context) {
        super(context);
        init();
    }

    public RecordedShowDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedShowDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedShowDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * True when focus is anywhere inside the airing section.
     */
    public boolean isAiringSectionFocused() {
        return mAiringSection.hasFocus();
    }

    public void scrollToAiring(ObjectPath airingPath, boolean forced) {
        mAiringSection.scrollToAiring(airingPath, forced);
    }

    public Observable<Boolean> airingListIsDisplayReady() {
        return mAiringSection.airingListIsDisplayReady();
    }

    public void setBackgroundImageFromString(String imageURL) {
        mBackgroundImageView.setImageFromURL(imageURL);
    }

    public void setPosterImageFromURL(Optional<URL> posterURL) {
        mShowSection.setPosterImageFromURL(posterURL);
    }

    public void setOnShowPlotReadMoreClicked(OnClickListener listener) {
        mShowSection.setOnShowPlotReadMoreClicked(listener);
    }

    public void setShowTitle(String title) {
        // The title is sent to both sections; the airing section keeps its own copy.
        mShowSection.setShowTitle(title);
        mAiringSection.setShowTitle(title);
    }

    public void setShowInfo(String info) {
        mShowSection.setShowInfo(info);
    }

    public void setShowPlot(String plot) {
        mShowSection.setShowPlot(plot);
    }

    public void setOnFocusedAiringChangedListener(RecordedShowDetailsAiringSection.OnFocusedAiringChangedListener listener) {
        mAiringSection.setOnFocusedAiringChangedListener(listener);
    }

    public void setOnAiringDetailsFocusedListener(RecordedShowDetailsAiringSection.OnAiringDetailsFocusedListener listener) {
        mAiringSection.setOnAiringDetailsFocusedListener(listener);
    }

    public void setOnPlayAiringListener(RecordedShowDetailsAiringSection.OnPlayAiringListener listener) {
        mAiringSection.setOnPlayAiringListener(listener);
    }

    /**
     * The returned Disposable ends the airing view-model binding; the caller disposes it when the
     * airing changes or the view goes away.
     */
    public Disposable bindAiringDetailsViewModel(RecordedAiringDetailsVM airingDetails) {
        return mAiringSection.bindAiringViewModel(airingDetails);
    }

    public void setAiringListContent(SectionedList<Optional<Season>, RecordedAiringElementViewData> sectionedVM) {
        mAiringSection.setAiringListContent(sectionedVM);
    }

    public void updateRecordingOptionsVisibility(boolean shouldShowOptionsBar) {
        mShowSection.updateRecordingOptionsVisibility(shouldShowOptionsBar);
    }

    public void updateShowOptionsBar(ShowOptionsViewData pathPresenterViewData) {
        mShowSection.updateShowOptionsBar(pathPresenterViewData);
    }

    public void setDispatchKeyDelegate(DispatchKeyDelegate dispatchKeyDelegate) {
        // Passing null turns delegation off again.
        mKeyDelegate = dispatchKeyDelegate;
    }

    public Disposable bindWatchNextButton(VMAction0<ObjectPath> action, Function<VMAction0<ObjectPath>, Disposable> binder) {
        return mShowSection.bindWatchNextButton(action, binder);
    }

    public Disposable bindBulkDelete(VMAction1<RecordedShowDetailsVM.BulkDeleteOption, Void> action, Function<VMAction1<RecordedShowDetailsVM.BulkDeleteOption, Void>, Disposable> binder) {
        return mShowSection.bindBulkDelete(action, binder);
    }

    public Disposable bindShowRecordingOptions(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> binder) {
        return mShowSection.bindShowRecordingOptions(action, binder);
    }

    /** Gives the key delegate the first chance to handle key events. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the delegate consumes the event, normal dispatch to children is skipped.
        if (mKeyDelegate != null && mKeyDelegate.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The helper moves focus between the show and airing sections. Unlike the show section,
        // there is no fallback to super.focusSearch.
        View result = mChildFocusHelper.focusSearch(focused, direction);
        if (result != null) {
            return result;
        }

        // Focus does not leave this view
        return null;

    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper first places entering focus among the two sections; the default descendant
        // search is only the fallback.
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

}
