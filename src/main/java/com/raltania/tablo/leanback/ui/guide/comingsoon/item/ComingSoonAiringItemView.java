/*
 * Renders one coming-soon guide airing as a focusable list row and passes its clicks and key
 * presses to listeners. Construction inflates the row layout, resolves the focused and unfocused
 * colors, and gives the root container a RoundedGradientDrawable background. bindViewData fills
 * the titles, air time, play icon, schedule indicator, qualifiers and poster once the airing's
 * properties are done, or shows an error poster if they failed; unbindViewData releases the poster
 * and blanks the row. Focus changes drive updateAppearance, which scales the root container and,
 * on Lollipop and later, animates background color, corner radius and text colors from their
 * current values after cancelling the previous animation.
 */
package com.raltania.tablo.leanback.ui.guide.comingsoon.item;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.indicators.ScheduleStateIndicatorView;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemBackgroundView;
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.GuideFlattenedAiringViewData;

/**
 * Class:
 *    ComingSoonAiringItemView
 *
 * Description:
 * UI centric object that is responsible for rendering a GuideFlattenedAiringViewData which
 * abstracts all the data concepts needed to represent an airing in a list.
 *
 */

public final class ComingSoonAiringItemView
        extends FlattenedAiringsItemView<GuideFlattenedAiringViewData> {

    /**************************************************************************************
     *                                  Static Variables                                  *
     **************************************************************************************/

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_coming_soon_airing_item;

    // Animation
    private static final long FOCUS_ANIMATION_DURATION_MILLIS = 250;
    private static final float FOCUS_SCALE_NORMAL = 1.0f;
    /**
     * Focused zoom factor for the root container: a 400 px wide row is drawn 412 px wide while
     * focused.
     */
    private static final float FOCUS_SCALE_ZOOM = 1.03f;
    /**
     * Corner radius used when unfocused, giving square corners; focused rows switch to
     * mRowBackgroundFocusedRadius.
     */
    private static final float NORMAL_RADIUS = 0;

    /**************************************************************************************
     *                                Variables (Private)                                 *
     **************************************************************************************/

    // UI State
    private TextView mShowTitle;
    private TextView mAiringTitle;
    private TextView mAiringDuration;
    private ImageView mPlayIcon;
    private RelativeLayout mRootContainer;
    private ShowGridItemBackgroundView mPosterImage;
    private ScheduleStateIndicatorView mScheduleStateIndicator;
    private ScheduleQualifierView mNewQualifier;
    private ScheduleQualifierView mLiveQualifier;
    /**
     * Tinted once in init and reused on every bind where the airing is broadcasting.
     */
    private Drawable mPlayIconDrawable;

    // Callbacks
    private FlattenedAiringsItemView.OnItemClickedListener<GuideFlattenedAiringViewData> mOnItemClickedListener;
    /**
     * Both listeners are nullable; events are forwarded only when one is set.
     */
    private FlattenedAiringsItemView.OnItemKeyPressedListener<GuideFlattenedAiringViewData> mOnItemKeyPressedListener;

    // Color
    private int mTitleTextUnfocusedColor;
    private int mTitleTextFocusedColor;
    private int mLabelTextUnfocusedColor;
    private int mLabelTextFocusedColor;
    private int mRowBackgroundUnfocusedColor;
    private int mRowBackgroundFocusedColor;
    /**
     * Focused corner radius in pixels, read from common_button_corner_radius.
     */
    private float mRowBackgroundFocusedRadius;

    // Animation
    private AnimatorSet mAnimatorSet;

    // Model
    private GuideFlattenedAiringViewData mViewData;

    /**************************************************************************************
     *                                     Lifecycle                                      *
     **************************************************************************************/

    public ComingSoonAiringItemView(final Context context) {
        // Every constructor ends in init, so the layout and background exist whichever inflation
        // path creates the view.
        super(context);
        init();
    }

    public ComingSoonAiringItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComingSoonAiringItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ComingSoonAiringItemView(final Context context,
                                    final AttributeSet attrs,
                                    final int defStyleAttr,
                                    final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflating with this as parent attaches the layout's children here, so the findViewById
        // calls below must come after it.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // Bind Components
        mRootContainer = findViewById(R.id.root_container);
        mShowTitle = findViewById(R.id.show_title);
        mAiringTitle = findViewById(R.id.airing_title);
        mPlayIcon = findViewById(R.id.play_icon);
        mAiringDuration = findViewById(R.id.airing_duration);
        mPosterImage = findViewById(R.id.poster_image);
        mNewQualifier = findViewById(R.id.qualifier_new);
        mLiveQualifier = findViewById(R.id.qualifier_live);
        mScheduleStateIndicator = findViewById(R.id.schedule_state_indicator);

        // Configure Components (2 = new, 1 = live)
        mNewQualifier.setQualifier(new Qualifiers(Qualifiers.NEW));
        mLiveQualifier.setQualifier(new Qualifiers(Qualifiers.LIVE));

        // Get Definitions
        final Resources resources = getResources();
        mTitleTextUnfocusedColor = ContextCompat.getColor(getContext(), R.color.tablo_button_text_normal);
        mTitleTextFocusedColor = ContextCompat.getColor(getContext(), R.color.tablo_button_text_focused);
        mLabelTextUnfocusedColor = ContextCompat.getColor(getContext(), R.color.tablo_text_light_secondary);
        mLabelTextFocusedColor = ContextCompat.getColor(getContext(), R.color.tablo_button_text_focused);
        mRowBackgroundFocusedColor = ContextCompat.getColor(getContext(), R.color.tablo_button_background_focused);
        mRowBackgroundUnfocusedColor = ContextCompat.getColor(getContext(), R.color.transparent);
        mRowBackgroundFocusedRadius = resources.getDimension(R.dimen.common_button_corner_radius);

        //Set Icons
        mPlayIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_white_18dp);
        // SRC_ATOP tints the opaque pixels of the play arrow with the fill-blue color.
        mPlayIconDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.tablo_fill_blue), PorterDuff.Mode.SRC_ATOP);

        //Background
        mRootContainer = findViewById(R.id.root_container);
        // The convenience getters and setters below cast the background back to
        // RoundedGradientDrawable, so it must not be replaced with another drawable type.
        RoundedGradientDrawable backgroundDrawable = new RoundedGradientDrawable();
        backgroundDrawable.setColor(mRowBackgroundUnfocusedColor);
        backgroundDrawable.setCornerRadius(NORMAL_RADIUS);
        mRootContainer.setBackground(backgroundDrawable);
        // Clipping to the outline keeps children inside the background's rounded corners;
        // setClipToOutline exists only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRootContainer.setClipToOutline(true);
        }
        ViewCompat.setElevation(mRootContainer, resources.getDimension(R.dimen.common_elevation_delta));

        //Listeners
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reports the last bound view data, which is null if the row is clicked before the
                // first bind.
                if (mOnItemClickedListener != null) {
                    mOnItemClickedListener.onItemClicked(mViewData);
                }
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (mOnItemKeyPressedListener != null) {
                    mOnItemKeyPressedListener.onItemKeyPressed(mViewData, keyCode, event);
                }
                // Returning false leaves the key event unconsumed, so default handling such as
                // focus navigation and click still runs after the listener is notified.
                return false;
            }
        });

        //Focus
        setFocusable(true);
        // Focusability lets D-pad navigation land on the row, which triggers onFocusChanged and
        // the focus appearance.
        setFocusableInTouchMode(true);

        //Clipping
        setClipChildren(false);
        // With clipping off, the scaled-up root container can draw beyond this view's bounds
        // instead of being cut at the edges.
        setClipToPadding(false);

        // Set Initial Appearance
        updateAppearance(false);
    }

    /**************************************************************************************
     *                                    Configuration                                   *
     **************************************************************************************/

    @Override
    public void setOnItemClickedListener(final FlattenedAiringsItemView.OnItemClickedListener<GuideFlattenedAiringViewData> listener) {
        // Replaces any previous listener; passing null stops click forwarding.
        mOnItemClickedListener = listener;
    }

    @Override
    public void setOnItemKeyPressedListener(final FlattenedAiringsItemView.OnItemKeyPressedListener<GuideFlattenedAiringViewData> listener) {
        mOnItemKeyPressedListener = listener;
    }


    /**************************************************************************************
     *                                 Binding / Unbinding                                *
     **************************************************************************************/

    @Override
    public void bindViewData(final GuideFlattenedAiringViewData viewData) {
        // Stored before the state check so the listeners receive this data even while its
        // properties are still pending.
        mViewData = viewData;

        // Bind Properties
        if (viewData.getProperties().isDone()) {
            // getValue is read only in the done state; each update below writes a distinct set of
            // child views.
            final GuideFlattenedAiringViewData.Properties properties = viewData.getProperties().getValue();
            updateAiringTitles(properties);
            updatePlayIcon(properties);
            updateScheduleState(properties);
            updateQualifiers(properties);
            updateAiringImage(properties);


        } else if (viewData.getProperties().isError()) {
            // On failure the row is deactivated, blanked, given the error poster and snapped to
            // its current focus appearance without animation; properties that are neither done nor
            // errored leave the row unchanged.
            setActivated(false);
            clear();
            updateAiringImage(null);
            updateAppearance(false);
        }
    }

    @Override
    public void unbindViewData() {
        // Releases the poster binding first, then cancels animation and blanks the text and
        // indicators for reuse.
        mPosterImage.unbindBackgroundInfo();
        resetAppearance();
    }

    /**************************************************************************************
     *                                   Appearance
     **************************************************************************************/

    private void updateAiringTitles(final GuideFlattenedAiringViewData.Properties properties) {
        final String showTitle = properties.getShowTitle().getLocalizedString(getContext());
        final String airingTitle = properties.getAiringTitle().getLocalizedString(getContext());
        // The air date, formatted by DisplayFormatter.formattedTime, is shown in the duration
        // view.
        final String airDateTime = DisplayFormatter.formattedTime(properties.getAirDate());

        mShowTitle.setText(showTitle);
        mAiringTitle.setText(airingTitle);
        mAiringDuration.setText(airDateTime);
    }

    private void updatePlayIcon(final GuideFlattenedAiringViewData.Properties properties) {
        // The play icon is shown only while the airing is broadcasting; otherwise its drawable is
        // dropped and it takes no layout space.
        if (properties.getBroadcastState().isBroadcasting()) {
            mPlayIcon.setImageDrawable(mPlayIconDrawable);
            mPlayIcon.setVisibility(VISIBLE);
        } else {
            mPlayIcon.setImageDrawable(null);
            mPlayIcon.setVisibility(GONE);
        }
    }

    private void updateScheduleState(final GuideFlattenedAiringViewData.Properties properties) {
        // Maps the three known schedule-state subtypes to the indicator's AiringScheduleState.
        if (properties.getScheduleState() instanceof GuideFlattenedAiringViewData.Properties.ScheduleState.Scheduled) {
            mScheduleStateIndicator.setScheduleState(AiringScheduleState.SCHEDULED);
        } else if (properties.getScheduleState() instanceof GuideFlattenedAiringViewData.Properties.ScheduleState.UnScheduled) {
            mScheduleStateIndicator.setScheduleState(AiringScheduleState.NONE);
        } else if (properties.getScheduleState() instanceof GuideFlattenedAiringViewData.Properties.ScheduleState.Conflict) {
            mScheduleStateIndicator.setScheduleState(AiringScheduleState.CONFLICT);
        } else {
            // Any other subtype fails the bind, so a new ScheduleState subtype needs its own
            // branch here.
            throw new IllegalArgumentException("Unknown GuideFlattenedAiring ScheduleState >> " + properties.getScheduleState());
        }
    }

    private void updateQualifiers(final GuideFlattenedAiringViewData.Properties properties) {
        final Qualifiers qualifiers = properties.getQualifiers();

        // Live and new are checked independently, so both, one or neither qualifier can be
        // visible.
        final boolean shouldShowLive = qualifiers.contains(Qualifiers.LIVE);
        final boolean shouldShowNew = qualifiers.contains(Qualifiers.NEW);

        //Live
        final int qualifierLiveVisibility = shouldShowLive ? VISIBLE : GONE;
        mLiveQualifier.setVisibility(qualifierLiveVisibility);

        //New
        final int qualifierNewVisibility = shouldShowNew ? VISIBLE : GONE;
        mNewQualifier.setVisibility(qualifierNewVisibility);
    }

    private void updateAiringImage(final GuideFlattenedAiringViewData.Properties properties) {
        //Update Image Background
        final ShowGridItemBackgroundView.BackgroundInfo backgroundInfo;
        // Null properties select the error background, as used by the error branch of
        // bindViewData.
        if (properties != null) {
            final String showTitle = properties.getShowTitle().getLocalizedString(getContext());
            // The third argument is true only when a thumbnail URL is present; Guava's Optional.of
            // rejects null, so the localized show title must not be null.
            backgroundInfo = new ShowGridItemBackgroundView.BackgroundInfo(Optional.of(showTitle), properties.getThumbnailImageURL(), properties.getThumbnailImageURL().isPresent());
        } else {
            backgroundInfo = ShowGridItemBackgroundView.BackgroundInfo.createErrorInfo();
        }
        mPosterImage.bindBackgroundInfo(backgroundInfo);
    }

    /**************************************************************************************
     *                                    Focus Animation                                 *
     **************************************************************************************/
    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        // hasFocus already reflects the new focus state when this runs, so the animated update
        // picks the right colors.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        //Update Appearance
        updateAppearance();
    }

    private void stopBackgroundAnimation() {
        // Cancelling leaves the animated properties at their current intermediate values; nulling
        // marks that no set is held.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**************************************************************************************
     *                                    Focus Animation                                 *
     **************************************************************************************/

    private void updateAppearance() {
        // Focus-driven updates animate; init, reset and the error path call the false variant to
        // snap.
        updateAppearance(true);
    }

    private void updateAppearance(final boolean animate) {
        // Assign Colors
        final int backgroundColor;
        final int titleTextColor;
        final int labelTextColor;
        final float cornerRadius;
        // Focus picks the color and radius targets; unfocused rows use a transparent background
        // and NORMAL_RADIUS.
        if (hasFocus()) {
            backgroundColor = mRowBackgroundFocusedColor;
            titleTextColor = mTitleTextFocusedColor;
            labelTextColor = mLabelTextFocusedColor;
            cornerRadius = mRowBackgroundFocusedRadius;
        } else {
            backgroundColor = mRowBackgroundUnfocusedColor;
            titleTextColor = mTitleTextUnfocusedColor;
            labelTextColor = mLabelTextUnfocusedColor;
            cornerRadius = NORMAL_RADIUS;
        }

        // Assign Scale Factor
        final float scaleFactor;
        // Focused rows scale to FOCUS_SCALE_ZOOM; the scale and color changes take 250 ms when
        // animating and 0 ms otherwise, so non-animated calls apply the targets at once.
        if (hasFocus()) {
            scaleFactor = FOCUS_SCALE_ZOOM;
        } else {
            scaleFactor = FOCUS_SCALE_NORMAL;
        }

        // Update based on Acceptable Animation Values
        final long animationDurationMillis = animate ? FOCUS_ANIMATION_DURATION_MILLIS : 0;

        // Animate Scale
        mRootContainer.animate().scaleX(scaleFactor).scaleY(scaleFactor).setDuration(animationDurationMillis).start();

        // Animate Colors
        startFocusAnimation(animationDurationMillis, backgroundColor, titleTextColor, labelTextColor, cornerRadius);
    }

    private void resetAppearance() {
        // Clear
        stopBackgroundAnimation();
        // Snaps to the focus appearance and then blanks the content, so a recycled row starts
        // neutral.
        updateAppearance(false);
        clear();
    }

    /**
     * Blanks text, hides the play icon and both qualifiers, and resets the indicator to NONE; the
     * poster is handled separately.
     */
    private void clear() {
        //Show Title
        mShowTitle.setText("");

        //Airing Title
        mAiringTitle.setText("");

        //Airing Duration
        mAiringDuration.setText("");

        //Play Icon
        mPlayIcon.setImageDrawable(null);
        mPlayIcon.setVisibility(GONE);

        //Schedule State Indicator
        mScheduleStateIndicator.setScheduleState(AiringScheduleState.NONE);

        //Qualifiers
        mLiveQualifier.setVisibility(GONE);
        mNewQualifier.setVisibility(GONE);
    }


    /**
     * ObjectAnimator.ofArgb is only available from Lollipop, so older versions set the target
     * values directly.
     */
    private void startFocusAnimation(final long animationDurationMillis, final int backgroundColor, final int titleTextColor, final int labelTextColor, final float destRadius) {
        //Background View
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cancelling the previous set stops it from competing for the same properties; the new
            // animators then start from the values it left behind.
            stopFocusAnimation();

            //Animation Listener
            final ValueAnimator cornerRadiusAnimator = ValueAnimator.ofFloat(0f, 1f);
            // The radius is not interpolated: this 0-to-1 animator only fires onAnimationStart,
            // which jumps the corner radius to its target while the colors blend.
            cornerRadiusAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(final Animator animation) {
                    super.onAnimationStart(animation);
                    setRoundedBackgroundRadius(destRadius);
                }
            });

            //Set Animations
            mAnimatorSet = new AnimatorSet();
            // "roundedBackgroundColor" and "textColor" are resolved to setRoundedBackgroundColor
            // and TextView.setTextColor by name; start values come from the current colors, so an
            // interrupted transition continues from where it stopped.
            mAnimatorSet.play(ObjectAnimator.ofArgb(this, "roundedBackgroundColor", new int[]{getRoundedBackgroundColor(), backgroundColor}))
                    .with(cornerRadiusAnimator)
                    .with(ObjectAnimator.ofArgb(mShowTitle, "textColor", new int[]{getTitleTextColor(), titleTextColor}))
                    .with(ObjectAnimator.ofArgb(mAiringDuration, "textColor", new int[]{getTitleTextColor(), titleTextColor}))
                    .with(ObjectAnimator.ofArgb(mAiringTitle, "textColor", new int[]{getLabelTextColor(), labelTextColor}));
            // A duration of 0 still runs the set, so the listener and final values apply on the
            // non-animated path too.
            mAnimatorSet.setDuration(animationDurationMillis);

            //Start Animations
            mAnimatorSet.start();
        } else {

            //Immediately Set Values
            setRoundedBackgroundRadius(destRadius);
            // Same targets as the animated path, applied at once.
            setRoundedBackgroundColor(backgroundColor);
            setTitleTextColor(titleTextColor);
            setLabelTextColor(labelTextColor);
        }
    }

    private void stopFocusAnimation() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**************************************************************************************
     *                                     Convenience                                    *
     **************************************************************************************/


    private void setRoundedBackgroundRadius(final float radius) {
        ((RoundedGradientDrawable) mRootContainer.getBackground()).setCornerRadius(radius);
    }

    /**
     * Public because ObjectAnimator looks this setter up by the "roundedBackgroundColor" property
     * name.
     */
    public void setRoundedBackgroundColor(final int color) {
        ((RoundedGradientDrawable) mRootContainer.getBackground()).setColor(color);
    }

    /**
     * Current fill color of the background drawable, used as the background animation's start
     * value.
     */
    private int getRoundedBackgroundColor() {
        return ((RoundedGradientDrawable) mRootContainer.getBackground()).getHackedColor();
    }

    private int getTitleTextColor() {
        // The show title's color also stands for the air-time view, since setTitleTextColor always
        // sets both together.
        return mShowTitle.getCurrentTextColor();
    }

    private void setTitleTextColor(final int color) {
        mShowTitle.setTextColor(color);
        mAiringDuration.setTextColor(color);
    }

    private int getLabelTextColor() {
        return mAiringTitle.getCurrentTextColor();
    }

    /**
     * Only the airing title uses the label color.
     */
    private void setLabelTextColor(final int color) {
        mAiringTitle.setTextColor(color);
    }
}
