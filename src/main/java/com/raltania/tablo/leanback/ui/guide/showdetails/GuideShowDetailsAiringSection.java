/*
 * Airing-list section of the guide show-details stack. It inflates its layout, adds a
 * GuideAiringListView to a container built in code, and swaps that container for an empty label
 * when there are no airings. Callers install data through generateContentProvider and watch focus
 * and readiness through the list's observables. On every dispatchDraw, a fader ImageView on top is
 * repainted with a copy of the separate BackgroundImageView's pixels beneath it. That copy is
 * masked by a vertical gradient, so list items fade out under the background. Stack-animation
 * callbacks slide the list and empty label and animate the show title, and focus goes first
 * through a ChildFocusHelper.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.IndexPath;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails.GuideAiringDetailsView;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.GuideAiringListAdapter;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.GuideAiringListView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.ui.collection.CollectionViewAdapter;
import com.raltania.tablo.ui.collection.ContentProvider;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public class GuideShowDetailsAiringSection extends FrameLayout implements GuideShowDetailsView.ShowDetailsContentSection {

    /**
     * The full duration applies only when the title's alpha travels the whole 0 to 1 range;
     * shorter trips scale it down.
     */
    private static final long SHOW_TITLE_ANIMATION_DURATION_MS = 300;

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_show_details_airing_section;

    private ViewGroup mAiringListContainer;
    private TextView mEmptyListLabel;
    private ViewGroup mShowTitleWrapper;
    private TextView mShowTitleView;
    private ImageView mAiringListFader;

    /**
     * Top margin of the list container when fully expanded, read once from resources in init.
     */
    private int mAiringListSlideDownAmount;
    private Paint mFaderGradientPaint;
    private LinearGradient mFaderGradient;
    /**
     * Canvas and bitmap are reused across frames; the bitmap is recreated only when it is missing,
     * recycled, or a different size from the fader's measured size.
     */
    private Canvas mFaderCanvas;
    /**
     * Two-element out-array reused for getLocationInWindow, so each draw avoids an allocation.
     */
    private int[] mFaderPositionCache;
    private Bitmap mFaderBitmap;
    private BackgroundImageView mBackgroundView;
    private ValueAnimator mShowTitleAnimator;
    private ChildFocusHelper mChildFocusHelper;
    private GuideAiringListView mAiringListView;

    public GuideShowDetailsAiringSection(Context context) {
        super(context);
        // Every constructor calls init(), so the views and paints are set up however the view is
        // created.
        init();
    }

    public GuideShowDetailsAiringSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideShowDetailsAiringSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GuideShowDetailsAiringSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // The delegate offers only the airing list as a focus candidate. It reads mAiringListView
        // when called, and that field is assigned only further down in init.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<View> getChildren() {
                return Lists.newArrayList(mAiringListView);
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.HORIZONTAL);

        mAiringListContainer = (ViewGroup) findViewById(R.id.airingListContainer);
        mEmptyListLabel = (TextView) findViewById(R.id.emptyListLabel);
        mAiringListView = createAiringListView(getContext());
        mAiringListContainer.addView(mAiringListView);
        // addView gives the child the container's default layout params, so this cast assumes
        // airingListContainer in the layout is a FrameLayout.
        FrameLayout.LayoutParams airingsListLayoutParams = (FrameLayout.LayoutParams) mAiringListView.getLayoutParams();
        airingsListLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        airingsListLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        Resources resources = getResources();
        mAiringListSlideDownAmount = (int) resources.getDimension(R.dimen.guide_show_details_airing_list_slide_down_amount);

        mShowTitleWrapper = (ViewGroup) findViewById(R.id.showTitleWrapper);
        mShowTitleView = (TextView) findViewById(R.id.showTitle);
        mAiringListFader = (ImageView) findViewById(R.id.airingListFader);
        // Raised above the list container so it draws over the list items.
        mAiringListFader.bringToFront();
        int faderHeight = (int) getContext().getResources().getDimension(R.dimen.guide_show_details_list_fader_height);
        int faderTargetColor = ContextCompat.getColor(getContext(), R.color.white);
        int faderStartColor = ColorUtils.setAlphaComponent(faderTargetColor, 0);
        // The gradient runs vertically from y=0 to faderHeight, from the white resource at its own
        // alpha to the same colour at alpha 0. CLAMP keeps everything below faderHeight at alpha
        // 0.
        mFaderGradient = new LinearGradient(
                0, 0,
                0, faderHeight,
                faderTargetColor, faderStartColor,
                Shader.TileMode.CLAMP);

        mFaderGradientPaint = new Paint();
        mFaderGradientPaint.setDither(true);
        mFaderGradientPaint.setShader(mFaderGradient);
        // DST_IN keeps the copied background only where the gradient has alpha. The copy is
        // therefore solid at the top and gone by faderHeight.
        mFaderGradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mFaderPositionCache = new int[2];
        mFaderCanvas = new Canvas();

        // SRC_ATOP tints only pixels that already have alpha, so transparent parts of the fader
        // stay clear.
        mAiringListFader.setColorFilter(ContextCompat.getColor(getContext(), R.color.black_alpha25), PorterDuff.Mode.SRC_ATOP);
    }

    public void setBackgroundView(BackgroundImageView backgroundView) {
        mBackgroundView = backgroundView;
        // Triggers a redraw so dispatchDraw rebuilds the fader from the new background.
        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the bitmap and clears the image while detached; the next draw after reattaching
        // builds a new one.
        mFaderBitmap = null;
        mAiringListFader.setImageResource(R.color.transparent);
        super.onDetachedFromWindow();
    }

    private void updateFaderImageBitmap() {
        // With no background there is nothing to copy. The fader is cleared once, and later draws
        // just return.
        if (mBackgroundView == null) {
            if (mFaderBitmap != null) {
                mFaderBitmap = null;
                mAiringListFader.setImageResource(R.drawable.drawable_transparent);
            }
            return;
        }

        // Window coordinates of the fader. The copy lines up only if the background view's own
        // coordinates match window coordinates, because the translate below uses these as offsets
        // into it.
        mAiringListFader.getLocationInWindow(mFaderPositionCache);
        int width = mAiringListFader.getMeasuredWidth();
        int height = mAiringListFader.getMeasuredHeight();
        int left = mFaderPositionCache[0];
        int top = mFaderPositionCache[1];

        // Example: the fader grows from 200 to 240 px tall, so the height check fails and a new
        // 240 px bitmap is allocated; an unchanged size reuses the old one.
        boolean needsToCreateBitmap = mFaderBitmap == null
                || mFaderBitmap.isRecycled()
                || mFaderBitmap.getWidth() != mAiringListFader.getMeasuredWidth()
                || mFaderBitmap.getHeight() != mAiringListFader.getMeasuredHeight();

        if (needsToCreateBitmap) {
            try {
                mFaderBitmap = Bitmap.createBitmap(
                        mAiringListFader.getMeasuredWidth(),
                        mAiringListFader.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                mAiringListFader.setImageBitmap(mFaderBitmap);
            } catch (OutOfMemoryError error) {
                mFaderBitmap = null;
                return;
            }
        }

        // Cleared first so that pixels left untouched by the background drawing do not carry over
        // from the previous frame.
        mFaderBitmap.eraseColor(Color.TRANSPARENT);
        mFaderCanvas.setBitmap(mFaderBitmap);
        // Example: if the fader is at window (0, 480), the canvas shifts by (0, −480), so the
        // background's row 480 lands on bitmap row 0. The translate back then lets the gradient be
        // drawn in bitmap coordinates.
        mFaderCanvas.translate(-left, -top);
        mBackgroundView.draw(mFaderCanvas);
        mFaderCanvas.translate(left, top);
        // Masks the copy in place. The bitmap is already the fader's image, so no further
        // setImageBitmap call is needed.
        mFaderCanvas.drawRect(0, 0, width, height, mFaderGradientPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Runs before the children draw, so the fader child draws the freshly built bitmap in this
        // same pass. The bitmap is rebuilt on every draw of this section.
        updateFaderImageBitmap();
        super.dispatchDraw(canvas);
    }

    public void setAiringListEmpty(boolean empty) {
        if (empty) {
            mAiringListContainer.setVisibility(GONE);
            mEmptyListLabel.setVisibility(VISIBLE);
        } else {
            mAiringListContainer.setVisibility(VISIBLE);
            mEmptyListLabel.setVisibility(GONE);
        }
    }

    public boolean isAiringListEmpty() {
        // Derived from the label's visibility, so before any setAiringListEmpty call it reflects
        // the layout's initial visibility.
        return mEmptyListLabel.getVisibility() == VISIBLE;
    }

    public Observable<Boolean> isAiringListDisplayReady() {
        return mAiringListView.getDisplayReady();
    }

    public boolean scrollToTopOfList(boolean animated) {
        // Returns true when focus was asked to move to index path ZERO, including when nothing is
        // focused yet. Returns false when the top item already has focus.
        IndexPath topOfListIndexPath = IndexPath.ZERO;
        IndexPath currentFocusedIndexPath = mAiringListView.getFocusedIndexPath().orNull();
        if (currentFocusedIndexPath == null || !currentFocusedIndexPath.equals(topOfListIndexPath)) {
            mAiringListView.setFocusedItem(topOfListIndexPath, animated);
            return true;
        }
        return false;
    }

    public Observable<Optional<GuideAiringElementViewData>> getFocusedAiring() {
        return mAiringListView.getFocusedItem();
    }

    public boolean isDetailsInActionMode() {
        return mAiringListView.isDetailsInActionMode();
    }

    public void setExpandedAiring(Optional<GuideAiringDetailsVM> airingDetails) {
        mAiringListView.setExpandedAiring(airingDetails);
    }

    public void selectExpandedAiring(boolean animated) {
        mAiringListView.selectExpandedAiring(animated);
    }

    public void setOnFocusedAiringClickedListener(GuideAiringListView.OnFocusedAiringClickedListener listener) {
        mAiringListView.setOnFocusedAiringClickedListener(listener);
    }

    public void generateContentProvider(ContentProviderGenerator generator) {
        // The generator receives the list view so it can build the provider against it; the
        // section then installs the result on that same list.
        ContentProvider<GuideAiringElementViewData, Optional<LocalizedString>, Void> provider = generator.onCreateContentProvider(mAiringListView);
        mAiringListView.setContentProvider(provider);
    }

    public void setShowTitle(String title) {
        mShowTitleView.setText(title);
    }

    @Override
    public void onStackAnimationStarted(boolean pushToExpanded, int sectionIndex, int total) {
        // A running title animation is cancelled, and the new one starts from the current margin
        // and alpha, so reversing midway continues without a jump.
        if (mShowTitleAnimator != null && mShowTitleAnimator.isRunning()) {
            mShowTitleAnimator.cancel();
            mShowTitleAnimator = null;
        }

        final int showTitleMarginTopStart = ((MarginLayoutParams)mShowTitleWrapper.getLayoutParams()).topMargin;
        // Collapsing pushes the title down by its own height while fading it out; expanding brings
        // the margin back to 0 at full alpha.
        final int showTitleMarginTopEnd = pushToExpanded ? 0 : mShowTitleView.getMeasuredHeight();
        final float showTitleAlphaStart = mShowTitleWrapper.getAlpha();
        final float showTitleAlphaEnd = pushToExpanded ? 1 : 0;

        mShowTitleAnimator = ValueAnimator.ofFloat(0, 1);
        mShowTitleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                int showTitleMarginTop = MathUtil.lerp(showTitleMarginTopStart, showTitleMarginTopEnd, fraction);
                float showTitleAlpha = MathUtil.lerp(showTitleAlphaStart, showTitleAlphaEnd, fraction);
                ((MarginLayoutParams)mShowTitleWrapper.getLayoutParams()).topMargin = showTitleMarginTop;
                mShowTitleWrapper.requestLayout();
                mShowTitleWrapper.setAlpha(showTitleAlpha);
            }
        });
        // Shorter animation when the title is already partway to its target alpha
        long animationDurationTotal = (long) (SHOW_TITLE_ANIMATION_DURATION_MS * Math.abs(showTitleAlphaEnd - showTitleAlphaStart));
        // Example: alpha at 0.4 heading to 1 gives 300 × 0.6 = 180 ms. If alpha already equals its
        // target, the duration is 0 and the margin jumps straight to its end value.
        mShowTitleAnimator.setDuration(animationDurationTotal);
        mShowTitleAnimator.start();
    }

    @Override
    public void onUpdateAppearanceForStackAnimation(boolean pushToExpanded, int sectionIndex, int total, float amount) {
        // The list container's top margin moves between minus the fader height (hidden) and the
        // slide-down amount as amount goes from 0 to 1, in the direction given by pushToExpanded.
        int hiddenTopMargin = -(int) getContext().getResources().getDimension(R.dimen.guide_show_details_list_fader_height);
        int slideDownTopMargin = mAiringListSlideDownAmount;
        int airingListTopMargin;
        int emptyListLabelTopPadding;
        // Top padding that centres the empty label vertically: for example, a section height of
        // 600 and a label height of 40 give 300 − 20 = 280.
        int emptyListCenteredTopPadding = (getMeasuredHeight() / 2) - (mEmptyListLabel.getMeasuredHeight() / 2);
        if (pushToExpanded) {
            airingListTopMargin = MathUtil.lerp(hiddenTopMargin, slideDownTopMargin, amount);
            emptyListLabelTopPadding = MathUtil.lerp(0, emptyListCenteredTopPadding, amount);
        } else {
            airingListTopMargin = MathUtil.lerp(slideDownTopMargin, hiddenTopMargin, amount);
            emptyListLabelTopPadding = MathUtil.lerp(emptyListCenteredTopPadding, 0, amount);
        }
        ((FrameLayout.LayoutParams) mAiringListContainer.getLayoutParams()).topMargin = airingListTopMargin;
        // The layout pass is requested on the section because the container's margin changed;
        // setPadding on the label requests its own.
        requestLayout();

        mEmptyListLabel.setPadding(0, emptyListLabelTopPadding, 0, 0);
    }

    @Override
    public void onStackAnimationFinished(boolean pushToExpanded, int sectionIndex, int total) {

    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The helper gets the first say, as set up horizontally in init; a null result falls back
        // to the normal FrameLayout search.
        View result = mChildFocusHelper.focusSearch(focused, direction);
        if (result != null) {
            return result;
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Focus entering the section is offered to the helper first, which knows only the airing
        // list.
        boolean handled = mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        if (handled) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    private GuideAiringListView createAiringListView(Context context) {
        // The anonymous subclass fills in the list's hooks: each expanded-details holder gets a
        // GuideAiringDetailsView bound to its view model, and items use a GuideAiringListAdapter.
        GuideAiringListView listView = new GuideAiringListView(context) {
            @Override
            protected ViewHolder onCreateAiringDetailsView() {
                GuideAiringDetailsView detailsView = new GuideAiringDetailsView(context);
                return new ViewHolder(detailsView);
            }

            @Override
            protected void onBindAiringDetailsView(ViewHolder viewHolder, GuideAiringDetailsVM guideAiringDetailsVM) {
                GuideAiringDetailsView detailsView = (GuideAiringDetailsView) viewHolder.getView();
                detailsView.bindAiringDetailsViewModel(guideAiringDetailsVM);
            }

            @Override
            protected CollectionViewAdapter<GuideAiringElementViewData, Optional<LocalizedString>, Void> onCreateAdapter() {
                return new GuideAiringListAdapter(getContext());
            }
        };

        listView.setReadyWhenEmpty(false);
        return listView;
    }

    /**
     * Builds the list's ContentProvider; generateContentProvider calls it once per call and
     * installs what it returns.
     */
    public interface ContentProviderGenerator {
        ContentProvider<GuideAiringElementViewData, Optional<LocalizedString>, Void> onCreateContentProvider(GuideAiringListView airingListView);
    }
}
