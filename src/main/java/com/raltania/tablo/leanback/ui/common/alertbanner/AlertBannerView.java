/*
 * Shows a stack of alert notifications as a banner, with the newest one on screen. Show and
 * dismiss calls change the list, refresh the title and detail text through updateFields, and then
 * start a presentation or dismissal animation chosen by a four-state machine. Only one
 * ValueAnimator exists at a time; it moves mAnimationProgress from its current value toward 1 or
 * 0, and each update turns that progress into a bottom margin on the inner container. When a
 * dismissal finishes while the view still has a parent, a posted callback lets the owner remove
 * the view.
 */
package com.raltania.tablo.leanback.ui.common.alertbanner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.common.collect.Lists;
import com.raltania.common.HtmlCompat;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.alertbanner.AlertNotification;

import java.util.ArrayList;

import timber.log.Timber;

public class AlertBannerView extends FrameLayout {

    /**
     * Length of every presentation or dismissal run, applied in runAnimationIfPossible whatever
     * distance is left to travel.
     */
    private static final long ANIMATION_DURATION = 400L; // milliseconds

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_alert_banner;

    /**
     * PRESENTING and DISMISSING are set by the animators' start callbacks; PRESENTED and DISMISSED
     * are set by their end callbacks, by initialize or by onDetachedFromWindow.
     */
    private enum AnimationState {
        PRESENTED,
        PRESENTING,
        DISMISSING,
        DISMISSED,
    }

    /**
     * Kept in submission order; the last entry is the one displayed, and equal entries may repeat,
     * so each show needs its own dismiss.
     */
    private final ArrayList<AlertNotification> mNotifications = Lists.newArrayList();
    /**
     * Runs from 0, hidden, to 1, fully shown; new animations start from it, so a reversed run
     * carries on from where the canceled one stopped.
     */
    private float mAnimationProgress;
    private AnimationState mAnimationState;
    private FrameLayout mContainerView;
    private TextView mTitleView;
    private TextView mDetailView;
    /**
     * Set only while an animation is prepared or running; the start methods throw if it is already
     * set, so callers cancel first.
     */
    private ValueAnimator mAnimation;
    private Consumer<AlertBannerView> mOnDismissalComplete;
    private int mBannerHeight;

    public AlertBannerView(Context context) {
        super(context);

        initialize(context);
    }

    public AlertBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public AlertBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    public AlertBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context);
    }

    /**
     * Every constructor calls this; it caches the child views that updateFields and the update
     * listener use, so it must run before any show or dismiss.
     */
    public void initialize(Context context) {
        inflate(context, LAYOUT_RESOURCE_ID, this);

        // Get the height of this view from the dimension resources
        final Resources resources = context.getResources();
        // Truncated to whole pixels; this is how far the container moves between fully hidden and
        // fully shown.
        mBannerHeight = (int) resources.getDimension(R.dimen.alert_banner_height);

        mAnimationState = AnimationState.DISMISSED;
        mAnimationProgress = 0.0f;

        mContainerView = findViewById(R.id.animationContainer);
        mTitleView = findViewById(R.id.titleView);
        mDetailView = findViewById(R.id.detailView);

        ImageView warningIconView = findViewById(R.id.warningIcon);
        warningIconView.setColorFilter(ContextCompat.getColor(context, R.color.tablo_fill_orange));
    }

    /**
     * Shows the given alert notification. If this method is called again before the notification
     * has been dismissed or has finished dismissing, this notification will be shown
     * instead. Once it has been dismissed, the most recently submitted, non-dismissed notification
     * will be shown instead.
     * <p>
     * Note: This view must be added using {@link ViewGroup#addView(View)}
     * before this method is called. Otherwise an {@link IllegalStateException} will be thrown.
     *
     * @param notification the notification to display
     */
    public void showNotification(AlertNotification notification) {
        // A parent is required because runAnimationIfPossible only animates an attached view, and
        // the dismissal callback is only posted while a parent exists.
        if (getParent() == null) {
            throw new IllegalStateException(
                    "showNotification() must only be called after adding to parent view");
        }

        // Add this notification to the list of active notifications
        if (mNotifications.contains(notification)) {
            // Only a warning: the duplicate is still appended and will need a second dismissal.
            Timber.w("showNotification: Notification " + notification + " already added to AlertBannerView");
        }

        mNotifications.add(notification);
        updateFields();
        startPresentationAnimationIfNeeded();
    }

    /**
     * Dismisses the most recent notification that equals the given notification.
     * <p>
     * If there are no other active notifications, this view will be hidden.
     * Otherwise, the notification that was previously active will be shown instead.
     *
     * @param notification the notification to dismiss
     */
    public void dismissNotification(AlertNotification notification) {
        // lastIndexOf removes the newest equal entry; for example, dismissing A from [A, B, A]
        // removes index 2, and since 2 equals the new size, updateFields then shows B.
        int index = mNotifications.lastIndexOf(notification);
        if (index >= 0) {
            mNotifications.remove(index);

            // updateFields is not called on this path, so the banner stays visible with the old
            // text while it slides out; removing an older entry leaves the display unchanged.
            if (mNotifications.isEmpty()) {
                startDismissalAnimationIfNeeded();
            } else if (index == mNotifications.size()) {
                // The current notification was dismissed. Next notification in the queue
                // will be shown.
                updateFields();
            }
        } else {
            Timber.w("Notification " + notification + " was never added to AlertBannerView");
        }
    }

    /**
     * Dismisses all currently active notifications.
     */
    public void dismissAllNotifications() {
        // Unlike a single dismissal, updateFields runs before the animation here, so the view
        // becomes GONE and its text is cleared at once.
        mNotifications.clear();

        updateFields();
        startDismissalAnimationIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Snaps an unfinished run to its target state and progress, so a later show or dismiss
        // starts from a consistent point.
        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;

            if (mAnimationState == AnimationState.DISMISSING) {
                mAnimationProgress = 0.0f;
                mAnimationState = AnimationState.DISMISSED;
            } else if (mAnimationState == AnimationState.PRESENTING) {
                mAnimationProgress = 1.0f;
                mAnimationState = AnimationState.PRESENTED;
            }
        }
    }

    /**
     * From DISMISSING, the slide-out is dropped and a slide-in starts from the current progress;
     * PRESENTING and PRESENTED need nothing, because the caller has already updated the text.
     */
    private void startPresentationAnimationIfNeeded() {
        switch (mAnimationState) {
            case DISMISSING:
                cancelAnimation();
                startPresentationAnimation();
                break;
            case DISMISSED:
                startPresentationAnimation();
                break;
        }
    }

    /**
     * Mirror of the presentation case: a slide-in canceled at progress 0.6 is followed by a
     * dismissal running from 0.6 down to 0.
     */
    private void startDismissalAnimationIfNeeded() {
        switch (mAnimationState) {
            case PRESENTING:
                cancelAnimation();
                startDismissalAnimation();
                break;
            case PRESENTED:
                startDismissalAnimation();
                break;
        }
    }

    private void startPresentationAnimation() {
        if (mAnimation != null) {
            throw new IllegalStateException("Animation already running");
        }

        // Starting from the stored progress rather than 0 keeps the motion continuous after a
        // reversal.
        mAnimation = ValueAnimator.ofFloat(mAnimationProgress, 1.0f);
        mAnimation.addUpdateListener(createAnimationUpdateListener());
        mAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                mAnimationState = AnimationState.PRESENTING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimationState = AnimationState.PRESENTED;
                mAnimation = null;
            }
        });

        runAnimationIfPossible();
    }

    private ValueAnimator.AnimatorUpdateListener createAnimationUpdateListener() {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The margin is the product of the height and -(1 - progress): with a height of
                // 120 and progress 0.25 the margin is -90, at progress 1 it is 0, and at progress
                // 0 it is -120.
                mAnimationProgress = (float) animation.getAnimatedValue();
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                        mContainerView.getLayoutParams();

                layoutParams.bottomMargin =
                        MathUtil.multiply(mBannerHeight, -1 * (1 - mAnimationProgress));
                // Re-applying the params is what makes the changed margin take effect in layout.
                mContainerView.setLayoutParams(layoutParams);
            }
        };
    }

    private void startDismissalAnimation() {
        if (mAnimation != null) {
            throw new IllegalStateException("Animation already running");
        }

        mAnimation = ValueAnimator.ofFloat(mAnimationProgress, 0.0f);
        mAnimation.addUpdateListener(createAnimationUpdateListener());
        mAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                mAnimationState = AnimationState.DISMISSING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimationState = AnimationState.DISMISSED;
                mAnimation = null;

                // The callback is posted rather than called directly, so the owner can remove this
                // view outside the animator's end callback; the parent is checked again when it
                // runs because the view may have been removed in the meantime.
                if (getParent() != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (getParent() != null && mOnDismissalComplete != null) {
                                // The view is still attached to a parent
                                mOnDismissalComplete.accept(AlertBannerView.this);
                            }
                        }
                    });
                }
            }
        });

        runAnimationIfPossible();
    }

    /**
     * Without a parent, end() jumps the animator to its final value and end state, and the field
     * is cleared so that the next start does not throw.
     */
    private void runAnimationIfPossible() {
        if (mAnimation == null) {
            throw new IllegalStateException("runAnimationIfPossible(): animation not present");
        }

        if (this.getParent() != null) {
            mAnimation.setDuration(ANIMATION_DURATION);
            mAnimation.start();
        } else {
            mAnimation.end();
            mAnimation = null;
        }
    }

    /**
     * Listeners are removed before cancel, so the dropped run's end callback cannot overwrite the
     * state, clear the new animator or fire mOnDismissalComplete.
     */
    private void cancelAnimation() {
        if (mAnimation != null) {
            mAnimation.removeAllListeners();
            mAnimation.cancel();
            mAnimation = null;
        }
    }

    /**
     * AlertBanner uses this to remove the banner from its parent once it has slid out with no
     * notifications left.
     */
    public void setOnDismissalComplete(Consumer<AlertBannerView> onDismissalComplete) {
        mOnDismissalComplete = onDismissalComplete;
    }

    public boolean hasNotifications() {
        return !mNotifications.isEmpty();
    }

    /**
     * The newest notification's title and detail pass through HtmlCompat.fromHtml, so they may
     * carry markup.
     */
    private void updateFields() {
        if (hasNotifications()) {
            this.setVisibility(View.VISIBLE);

            final AlertNotification notification = mNotifications.get(mNotifications.size() - 1);
            mTitleView.setText(HtmlCompat.fromHtml(notification.getTitle()));
            mDetailView.setText(HtmlCompat.fromHtml(notification.getDetail()));
        } else {
            this.setVisibility(View.GONE);
            mTitleView.setText("");
            mDetailView.setText("");
        }
    }

    // CRITICAL TO INPUT HANDLING
    // Disable focusable
    @Override
    public void setFocusable(boolean focusable) {
        throw new IllegalArgumentException("AlertBannerView is not focusable");
    }

    // CRITICAL TO INPUT HANDLING
    // Disable focusable
    @Override
    public void setFocusableInTouchMode(boolean focusable) {
        throw new IllegalArgumentException("AlertBannerView is not focusable");
    }

    // CRITICAL TO INPUT HANDLING
    // Always return null on focus search since we don't want to participate in the focus hierarchy
    @Override
    public View focusSearch(View focused, int direction) {
        return null;
    }

    // CRITICAL TO INPUT HANDLING
    // Always return false on request focus since we don't want to participate in the focus hierarchy
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return false;
    }
}
