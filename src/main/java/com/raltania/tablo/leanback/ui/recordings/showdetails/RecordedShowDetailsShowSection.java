/*
 * A FrameLayout that inflates the show header: a poster, the title, an info line, a two-line plot
 * with a read-more button, and a bar with watch-next, bulk-delete and options controls. Setters
 * push text and images into those child views. The bind methods tie view-model actions to button
 * clicks through VMActions.bindClick and return a Disposable the caller owns. A vertical
 * ChildFocusHelper over the options bar and the action bar drives focus, and focusSearch adds
 * special cases for the plot button and for leaving the section downward. The stack-animation
 * callbacks are no-ops.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ShowPosterView;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.common.SummaryView;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsBarView;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

/** Displays a show (poster, title, ...) and provides action buttons. */
public final class RecordedShowDetailsShowSection extends FrameLayout
        implements RecordedShowDetailsView.ShowDetailsContentSection {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_show_details_show_section;

    /**
     * Child view fields are assigned only in init, after inflation.
     */
    private ShowPosterView mShowPoster;
    private TextView mShowTitle;
    private TextView mShowInfo;
    private SummaryView mShowPlot;
    private ButtonBarView mActionBar;
    private StyledActionButton mBulkDelete;
    private StyledButton mWatchNext;
    private ChildFocusHelper mChildFocusHelper;
    private ShowOptionsBarView mShowOptionsBar;

    /**
     * Every constructor calls this. The layout must be inflated into this view before the
     * findViewById lookups can succeed.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        // The delegate reads mShowOptionsBar and mActionBar when it is called, not when it is
        // created, so it sees the values assigned further down in init.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                // Order is options bar first, then action bar. The list is filtered, so it can
                // hold fewer than two views; focusSearch checks for an empty list.
                return ChildFocusHelper.filterStrictlyFocusable(Lists.<ViewGroup>newArrayList(
                        mShowOptionsBar,
                        mActionBar
                ));
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);

        mShowPoster = (ShowPosterView) findViewById(R.id.showPoster);
        mShowTitle = (TextView) findViewById(R.id.showTitle);
        mShowInfo = (TextView) findViewById(R.id.showInfo);
        mShowPlot = (SummaryView) findViewById(R.id.showPlot);
        // The plot is capped at two lines; the read-more button set through
        // setOnShowPlotReadMoreClicked leads to the rest.
        mShowPlot.setMaxLines(2);
        mActionBar = (ButtonBarView) findViewById(R.id.actionBar);
        mWatchNext = (StyledButton) findViewById(R.id.watchNext);
        mBulkDelete = (StyledActionButton) findViewById(R.id.bulkDelete);

        mShowOptionsBar = (ShowOptionsBarView) findViewById(R.id.show_options_bar);

        // When focus enters this section, the helper is told to prefer the action bar.
        mChildFocusHelper.setPreferredInitialFocusView(mActionBar);
    }

    public RecordedShowDetailsShowSection(Context context) {
        super(context);
        init();
    }

    public RecordedShowDetailsShowSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedShowDetailsShowSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedShowDetailsShowSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * This section needs no changes during stack animations, so all three callbacks do nothing.
     */
    @Override
    public void onStackAnimationStarted(boolean showing, int focusedChildOffsetXFromFocusedViewHolder, int focusedChildOffsetYFromFocusedViewHolder) {
        // ignore
    }

    @Override
    public void onStackAnimationFinished(boolean showing, int focusedChildOffsetXFromFocusedViewHolder, int focusedChildOffsetYFromFocusedViewHolder) {
        // ignore
    }

    @Override
    public void onUpdateAppearanceForStackAnimation(boolean showing, int focusedChildOffsetXFromFocusedViewHolder, int focusedChildOffsetYFromFocusedViewHolder, float showProgress) {
        // ignore
    }

    public void setOnShowPlotReadMoreClicked(OnClickListener listener) {
        mShowPlot.setOnButtonClickListener(listener);
    }

    public void setPosterImageFromURL(Optional<URL> posterURL) {
        mShowPoster.setPosterURL(posterURL);
    }

    /**
     * The title goes to the poster as well as to the text view.
     */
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
     * GONE takes the options bar out of the layout entirely, not just out of sight.
     */
    public void updateRecordingOptionsVisibility(boolean shouldShowOptionsBar) {
        if (!shouldShowOptionsBar) {
            mShowOptionsBar.setVisibility(GONE);
        } else {
            mShowOptionsBar.setVisibility(VISIBLE);
        }
    }

    public void updateShowOptionsBar(ShowOptionsViewData pathPresenterViewData) {
        mShowOptionsBar.updateView(pathPresenterViewData);
    }

    /**
     * Each bind method returns the Disposable from VMActions.bindClick; the caller must dispose it
     * to release the binding.
     */
    public Disposable bindWatchNextButton(VMAction0<ObjectPath> action, Function<VMAction0<ObjectPath>, Disposable> binder) {
        return VMActions.bindClick(action, mWatchNext, binder);
    }

    public Disposable bindBulkDelete(VMAction1<RecordedShowDetailsVM.BulkDeleteOption, Void> action, Function<VMAction1<RecordedShowDetailsVM.BulkDeleteOption, Void>, Disposable> binder) {
        return VMActions.bindClick(action, mBulkDelete, binder);
    }

    /**
     * The whole options bar acts as the click target for this action.
     */
    public Disposable bindShowRecordingOptions(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> binder) {
        return VMActions.bindClick(action, mShowOptionsBar, binder);
    }

    /* Moving down from the plot button goes to the first managed child. Moving down onto the
     * action bar from any other child leaves this section instead. */
    @Override
    public View focusSearch(View focused, int direction) {
        // Example: the plot button has focus and the user presses down. Focus goes to the first
        // managed child, which is the options bar when it passes the filter and the action bar
        // otherwise. With no managed children, the normal path below is used.
        if (direction == View.FOCUS_DOWN && mShowPlot.getButton().hasFocus()) {
            final List<? extends View> children = mChildFocusHelper.getManagedChildren();
            if (children.size() > 0) {
                final View firstChild = children.get(0);
                return firstChild;
            }
        }
        // The helper searches among the managed children first; its result is then checked against
        // the special cases.
        final View result = mChildFocusHelper.focusSearch(focused, direction);
        if (focused != mShowPlot.getButton() && focused != mShowOptionsBar && result == mActionBar && direction == View.FOCUS_DOWN) {
            return super.focusSearch(focused, direction);
        }
        // Any other helper result is used as is.
        if (result != null) {
            return result;
        }
        // Left or right with no helper result returns null, so focus does not move.
        if (ViewUtil.isHorizontalFocusDirection(direction)) {
            return null;
        }

        // Up with no helper result always lands on the plot button, which sits above the managed
        // bars.
        if (direction == FOCUS_UP) {
            return mShowPlot.getButton();
        }

        // The remaining case, down with no helper result, goes to the normal parent search, which
        // can move focus out of this section.
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // See focusSearch(...)
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

}
