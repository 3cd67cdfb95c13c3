/*
 * Draws one row of the recent-recordings list and animates it when focus changes. The row holds a
 * poster, the show and airing titles, a duration or status line, and icons for warnings, errors,
 * unwatched airings and comskip. Each constructor runs init, which inflates the layout, caches
 * colors and drawables, installs the rounded background that every later color and radius change
 * casts and writes to, and routes click and key events to the listeners. bindViewData fills the
 * row from the data's properties and marks it activated unless the recording failed; focus changes
 * then pick colors from that activated flag. unbindViewData releases the poster and returns the
 * row to a blank, unanimated look so it can be reused.
 */
package com.raltania.tablo.leanback.ui.recordings.recent.item;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemBackgroundView;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.recent.RecordedFlattenedAiringViewData;

public final class RecentRecordedAiringItemView
    extends FlattenedAiringsItemView<RecordedFlattenedAiringViewData>
{
    private TextView mShowTitle;
    private TextView mAiringTitle;
    private TextView mAiringDuration;
    private ShowGridItemBackgroundView mPosterImage;
    private View mStatusIndicator;
    private View mSeenIndicator;
    private View mComskipIndicator;
    /**
     * The set that is currently changing the focus colors and radius, or null when none is
     * running; it is cancelled before each new one starts, so two sets never drive the same
     * properties.
     */
    private AnimatorSet mAnimatorSet;
    private RelativeLayout mRootContainer;
    /**
     * Corner radius of the row background while focused; unfocused rows use NORMAL_RADIUS, so
     * their corners are square.
     */
    private float mRowBackgroundFocusedRadius;
    private int mTitleTextFocusedColor;
    private int mTitleTextUnfocusedColor;
    private int mLabelTextFocusedColor;
    private int mLabelTextUnfocusedColor;
    private int mRowBackgroundFocusedColor;
    private int mRowBackgroundUnfocusedColor;
    /**
     * Background used when the row is focused but not activated, which means a failed recording or
     * an errored load.
     */
    private int mRowBackgroundDisabledFocusedColor;
    private Drawable mSeenDrawable;
    private Drawable mWarningDrawable;
    private Drawable mErrorDrawable;
    /**
     * Last data passed to bindViewData and handed to the click and key listeners; they receive
     * null if an event arrives before the first bind.
     */
    private RecordedFlattenedAiringViewData mViewData;
    /**
     * Either listener may be null, and the matching event is then ignored.
     */
    private OnItemClickedListener<RecordedFlattenedAiringViewData> mOnItemClickedListener;
    private OnItemKeyPressedListener<RecordedFlattenedAiringViewData> mOnItemKeyPressedListener;
    private static final float NORMAL_RADIUS = 0.0F;
    /**
     * Failed airings draw the whole root container at half opacity.
     */
    private static final float FAILED_AIRING_ALPHA = 0.5F;
    private static final float NORMAL_AIRING_ALPHA = 1.0F;
    private static final float FOCUS_SCALE_NORMAL = 1.0F;
    /**
     * Focused rows grow by 3%: a container 400 px wide is drawn 412 px wide.
     */
    private static final float FOCUS_SCALE_ZOOM = 1.03F;
    private static final long FOCUS_ANIMATION_DURATION_MILLIS = 250L;

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recent_recorded_airing_item;

    /**
     * Every constructor ends in init, so the cached views, colors and drawables are set before the
     * row can be bound or focused.
     */
    public RecentRecordedAiringItemView(final Context context)
    {
        super( context );
        init();
    }

    public RecentRecordedAiringItemView(final Context context, final AttributeSet attrs)
    {
        super( context, attrs );
        init();
    }

    public RecentRecordedAiringItemView(final Context context,
                                        final AttributeSet attrs,
                                        final int defStyleAttr)
    {
        super( context, attrs, defStyleAttr );
        init();
    }

    public RecentRecordedAiringItemView(final Context context,
                                        final AttributeSet attrs,
                                        final int defStyleAttr,
                                        final int defStyleRes)
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        init();
    }

    private void init()
    {
        // Inflates into this view itself, so the layout's children become children of this row and
        // the findViewById calls below resolve against them.
        inflate( getContext(), LAYOUT_RESOURCE_ID, this );

        mRootContainer = findViewById( R.id.root_container );
        mShowTitle = findViewById( R.id.show_title );
        mAiringTitle = findViewById( R.id.airing_title );
        mAiringDuration = findViewById( R.id.airing_duration );
        mPosterImage = findViewById( R.id.poster_image );
        mStatusIndicator = findViewById( R.id.status_indicator );
        mSeenIndicator = findViewById( R.id.seen_indicator );
        mComskipIndicator = findViewById( R.id.comskipIndicator );

        final Resources resources = getResources();

        // The show title and the duration line share the title colors; the airing title uses the
        // label colors.
        mTitleTextUnfocusedColor = ContextCompat.getColor( getContext(),
                                                           R.color.tablo_button_text_normal );
        mTitleTextFocusedColor = ContextCompat.getColor( getContext(),
                                                         R.color.tablo_button_text_focused );
        mLabelTextUnfocusedColor = ContextCompat.getColor( getContext(),
                                                           R.color.tablo_text_light_secondary );
        mLabelTextFocusedColor = ContextCompat.getColor( getContext(),
                                                         R.color.tablo_button_text_focused );
        mRowBackgroundFocusedColor
            = ContextCompat.getColor( getContext(), R.color.tablo_button_background_focused );
        mRowBackgroundUnfocusedColor = ContextCompat.getColor( getContext(), R.color.transparent );
        mRowBackgroundDisabledFocusedColor
            = ContextCompat.getColor( getContext(),
                                      R.color.tablo_button_background_disabled_focused );
        mRowBackgroundFocusedRadius = resources.getDimension( R.dimen.common_button_corner_radius );
        mSeenDrawable = ContextCompat.getDrawable( getContext(),
                                                   R.drawable.leanback_drawable_airing_seen_indicator );
        mWarningDrawable = ContextCompat.getDrawable( getContext(),
                                                      R.drawable.ic_warning_white_24dp );
        // SRC_ATOP tints the white icon orange and keeps its shape; the error icon below is tinted
        // red the same way.
        mWarningDrawable.setColorFilter( ContextCompat.getColor( getContext(),
                                                                 R.color.tablo_fill_orange ),
                                         PorterDuff.Mode.SRC_ATOP);

        mErrorDrawable = ContextCompat.getDrawable( getContext(),
                                                            R.drawable.ic_error_white_32dp );
        mErrorDrawable.setColorFilter( ContextCompat.getColor( getContext(),
                                                                   R.color.tablo_fill_red ),
                                           PorterDuff.Mode.SRC_ATOP);

        mRootContainer = findViewById( R.id.root_container );
        // Every later color and radius change casts this background to RoundedGradientDrawable, so
        // it has to be installed before the updateAppearance call at the end of init, and
        // replacing it with another drawable type would make those casts fail.
        final RoundedGradientDrawable backgroundDrawable = new RoundedGradientDrawable();
        backgroundDrawable.setColor( mRowBackgroundUnfocusedColor );
        backgroundDrawable.setCornerRadius( NORMAL_RADIUS );
        mRootContainer.setBackground( backgroundDrawable );
        // setClipToOutline exists only from API 21; it clips each view's drawing to its background
        // outline, so the rounded corners also clip the content.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            mRootContainer.setClipToOutline( true );
            mStatusIndicator.setClipToOutline( true );
            mSeenIndicator.setClipToOutline( true );
        }

        ViewCompat.setElevation( mRootContainer,
                                 resources.getDimension( R.dimen.common_elevation_delta ) );

        setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                if ( mOnItemClickedListener != null )
                {
                    mOnItemClickedListener.onItemClicked( mViewData );
                }
            }
        } );

        setOnKeyListener( new OnKeyListener()
        {
            @Override
            public boolean onKey(final View view, final int keyCode, final KeyEvent event)
            {
                if ( mOnItemKeyPressedListener != null )
                {
                    mOnItemKeyPressedListener.onItemKeyPressed(mViewData, keyCode,event);
                }
                // Returning false leaves the event unconsumed, so the view's default key handling
                // still runs after the listener has been told.
                return false;
            }
        } );

        setFocusable( true );
        setFocusableInTouchMode( true );

        // Lets the root container draw past this view's bounds while it is zoomed, instead of
        // being cut off.
        setClipChildren( false );
        setClipToPadding( false );

        // Applies the unfocused look at once, with no animation, because the view has not been
        // shown yet.
        updateAppearance( false );
    }

    @Override
    public void setOnItemClickedListener(OnItemClickedListener<RecordedFlattenedAiringViewData> listener)
    {
        mOnItemClickedListener = listener;
    }

    @Override
    public void setOnItemKeyPressedListener(OnItemKeyPressedListener<RecordedFlattenedAiringViewData> listener)
    {
        mOnItemKeyPressedListener = listener;
    }

    /**
     * Only properties that are done or errored change the row; in any other case just mViewData is
     * replaced and the row keeps what it showed before.
     */
    @Override
    public void bindViewData(final @NonNull RecordedFlattenedAiringViewData viewData)
    {
        mViewData = viewData;

        if ( viewData.getProperties().isDone() )
        {
            final RecordedFlattenedAiringViewData.Properties data = viewData.getProperties().getValue();
            // Activated means "not failed"; updateAppearance reads this flag to choose between the
            // normal and the disabled focused colors.
            setActivated( !(data.getRecordingState() instanceof RecordedFlattenedAiringViewData.Properties.RecordingState.Failed) );
            updateAiringTitles( data );
            updateAiringStatus( data );
            updateAiringImage( data );
            // Runs without animation so a reused row shows its new state immediately, matching
            // whatever focus it has now.
            updateAppearance( false );
        }
        else if ( viewData.getProperties().isError() )
        {
            // An errored load is treated like a failed recording for focus colors, with blank text
            // and the error poster.
            setActivated( false );
            clear();
            updateAiringImage( null );
            updateAppearance( false );
        }
    }

    /**
     * Releases the poster first, then resetAppearance cancels any focus animation, applies the
     * look for the current focus without animating and blanks the texts and indicator icons.
     */
    @Override
    public void unbindViewData()
    {
        mPosterImage.unbindBackgroundInfo();
        resetAppearance();
    }

    private void updateAiringTitles(final RecordedFlattenedAiringViewData.Properties properties)
    {
        final String showTitle = properties.getShowTitle().getLocalizedString( getContext() );
        final String airingTitle = properties.getAiringTitle().getLocalizedString( getContext() );
        mShowTitle.setText( showTitle );
        mAiringTitle.setText( airingTitle );

        // GONE rather than INVISIBLE, so the comskip icon takes no space in the row when the
        // airing has no comskip data ready.
        mComskipIndicator.setVisibility( properties.isComSkipReady() ? VISIBLE : GONE );
    }

    private void updateAiringStatus(final RecordedFlattenedAiringViewData.Properties properties)
    {
        // Branches on the runtime type of the recording state: Success shows the formatted length,
        // Recording and Uploading show a fixed status string in the same line, and Failed and
        // unknown states hide that line.
        if ( properties.getRecordingState() instanceof RecordedFlattenedAiringViewData.Properties.RecordingState.Success )
        {
            // Update as a successfully recorded airing.
            final RecordedFlattenedAiringViewData.Properties.RecordingState.Success successRecordingState
                = (RecordedFlattenedAiringViewData.Properties.RecordingState.Success)properties.getRecordingState();
            updateAiringDuration( true, createFormattedDuration( successRecordingState.getDurationMillis() ) );
            // The status icon shows the orange warning only when the recording reports a warning;
            // otherwise it is hidden.
            updateRecordingStatus( successRecordingState.hasWarning(), mWarningDrawable );
            updateWatchedStatus( successRecordingState.getWatchState().isWatched() );
            mRootContainer.setAlpha( NORMAL_AIRING_ALPHA );
        }
        else if ( properties.getRecordingState() instanceof RecordedFlattenedAiringViewData.Properties.RecordingState.Recording )
        {
            // Recording now!
            final RecordedFlattenedAiringViewData.Properties.RecordingState.Recording recordingRecordingState
                = (RecordedFlattenedAiringViewData.Properties.RecordingState.Recording)properties.getRecordingState();
            updateAiringDuration( true, getResources().getString( R.string.recent_recorded_airing_status_recording_now) );
            updateWatchedStatus( recordingRecordingState.getWatchState().isWatched() );
            mRootContainer.setAlpha( NORMAL_AIRING_ALPHA );
        }
        else if ( properties.getRecordingState() instanceof RecordedFlattenedAiringViewData.Properties.RecordingState.Uploading )
        {
            // Update as an uploading airing.
            final RecordedFlattenedAiringViewData.Properties.RecordingState.Uploading uploadingRecordingState
                = (RecordedFlattenedAiringViewData.Properties.RecordingState.Uploading)properties.getRecordingState();
            updateAiringDuration( true, getResources().getString( R.string.recent_recorded_airing_status_uploading_now) );
            updateWatchedStatus( uploadingRecordingState.getWatchState().isWatched() );
            mRootContainer.setAlpha( NORMAL_AIRING_ALPHA );
        }
        else if ( properties.getRecordingState() instanceof RecordedFlattenedAiringViewData.Properties.RecordingState.Failed )
        {
            // Update as a failed airing.
            updateAiringDuration( false, "" );
            updateRecordingStatus( true, mErrorDrawable );
            // Passing true hides the unwatched marker, so a failed row shows only the red error
            // icon.
            updateWatchedStatus( true );
            mRootContainer.setAlpha( FAILED_AIRING_ALPHA );
        }
        else // Unknown
        {
            updateAiringDuration( false, "" );
            updateRecordingStatus( false, null );
            mRootContainer.setAlpha( NORMAL_AIRING_ALPHA );
        }
    }

    /**
     * The icon is drawn as the indicator's background; hiding it also drops the reference to the
     * drawable.
     */
    private void updateRecordingStatus(final boolean showStatus,
                                       final Drawable iconDrawable)
    {
        if ( showStatus )
        {
            mStatusIndicator.setVisibility( VISIBLE );
            mStatusIndicator.setBackground( iconDrawable );
        }
        else
        {
            mStatusIndicator.setVisibility( GONE );
            mStatusIndicator.setBackground( null );
        }
    }

    /**
     * The indicator marks unwatched airings: it is visible only when showWatched is false.
     */
    private void updateWatchedStatus(final boolean showWatched)
    {
        if ( showWatched )
        {
            mSeenIndicator.setBackground( null );
            mSeenIndicator.setVisibility( GONE );
        }
        else
        {
            mSeenIndicator.setBackground( mSeenDrawable );
            mSeenIndicator.setVisibility( VISIBLE );
        }
    }

    /**
     * Hiding the line also blanks its text, so stale text cannot reappear if a later call only
     * changes the visibility.
     */
    private void updateAiringDuration(final boolean showDuration,
                                      final String duration)
    {
        if ( showDuration )
        {
            mAiringDuration.setVisibility( VISIBLE );
            mAiringDuration.setText( duration );
        }
        else
        {
            mAiringDuration.setVisibility( GONE );
            mAiringDuration.setText( "" );
        }
    }

    /**
     * Wraps the formatter's output in a LocalizedString and resolves it against this view's
     * context.
     */
    private String createFormattedDuration(final long durationMillis)
    {
        return new LocalizedString( DisplayFormatter.formattedDurationMillis( durationMillis ) ).getLocalizedString(
            getContext() );
    }

    /**
     * Null properties, which come from an errored load, bind the error poster; otherwise the
     * poster gets the show title and the thumbnail URL, with the flag set from whether that URL is
     * present.
     */
    private void updateAiringImage(final RecordedFlattenedAiringViewData.Properties properties)
    {
        final ShowGridItemBackgroundView.BackgroundInfo backgroundInfo;
        if (properties != null) {
            final String showTitle = properties.getShowTitle().getLocalizedString(getContext());
            backgroundInfo = new ShowGridItemBackgroundView.BackgroundInfo(Optional.of(showTitle),
                                                                           properties.getThumbnailImageURL(),
                                                                           properties.getThumbnailImageURL()
                                                                                     .isPresent());
        } else {
            backgroundInfo = ShowGridItemBackgroundView.BackgroundInfo.createErrorInfo();
        }
        mPosterImage.bindBackgroundInfo(backgroundInfo);
    }

    /**
     * Every focus change animates; the bind and unbind paths call updateAppearance(false) instead.
     */
    @Override
    protected void onFocusChanged(final boolean gainFocus,
                                  final int direction,
                                  final Rect previouslyFocusedRect)
    {
        super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );

        updateAppearance();
    }

    private void stopBackgroundAnimation() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    private void updateAppearance()
    {
        updateAppearance( true );
    }

    /**
     * Reads the focus and activated state now and moves the row toward the matching look. When
     * focused, activated rows get the focused colors, while others get the disabled focused
     * background with unfocused text colors; both get the rounded radius. When unfocused, the row
     * gets a transparent background, unfocused colors and square corners.
     */
    private void updateAppearance(final boolean animate)
    {
        final int backgroundColor;
        final int titleTextColor;
        final int subtitleTextColor;
        final float radius;
        if ( hasFocus() )
        {
            backgroundColor = focusedBackgroundColorForState( isActivated() );
            titleTextColor = focusedTitleTextColorForState( isActivated() );
            subtitleTextColor = focusedLabelTextColorForState( isActivated() );
            radius = mRowBackgroundFocusedRadius;
        }
        else
        {
            backgroundColor = mRowBackgroundUnfocusedColor;
            titleTextColor = mTitleTextUnfocusedColor;
            subtitleTextColor = mLabelTextUnfocusedColor;
            radius = NORMAL_RADIUS;
        }

        // For example, a row gaining focus scales from 1.0 to 1.03, and one losing focus scales
        // back to 1.0.
        final float scale = ( hasFocus() ) ? FOCUS_SCALE_ZOOM : FOCUS_SCALE_NORMAL;

        // A duration of 0 makes both the scale and the color change reach their end values at
        // once.
        final long duration = animate ? FOCUS_ANIMATION_DURATION_MILLIS : 0L;

        // The scale runs on the container's ViewPropertyAnimator, which is separate from
        // mAnimatorSet, so cancelling the set does not stop it.
        mRootContainer.animate()
                      .scaleX( scale )
                      .scaleY( scale )
                      .setDuration( duration )
                      .start();

        startFocusAnimation( duration, backgroundColor, titleTextColor, subtitleTextColor, radius );
    }

    private void resetAppearance() {
        stopBackgroundAnimation();
        updateAppearance(false);
        clear();
    }

    /**
     * Blanks the texts and indicator icons but leaves visibilities and alpha as they were.
     */
    private void clear() {
        mStatusIndicator.setBackground( null );
        mSeenIndicator.setBackground( null );
        mShowTitle.setText( "" );
        mAiringTitle.setText( "" );
        mAiringDuration.setText( "" );
    }


    /**
     * Each animator starts from the value currently shown, so cancelling a half-finished set and
     * starting a new one continues from mid-transition instead of jumping. ObjectAnimator.ofArgb
     * exists only from API 21, so older versions get the end values set directly.
     */
    private void startFocusAnimation(final long duration,
                                     final int backgroundColor,
                                     final int titleTextColor,
                                     final int subtitleTextColor,
                                     final float radius)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            stopFocusAnimation();

            // Applies the target corner radius as soon as the animation starts.
            final ValueAnimator guaranteeAnimator = ValueAnimator.ofFloat( 0f, 1f );
            // The 0 to 1 values are never read; this animator exists only for its start callback,
            // so the radius jumps to its target rather than being interpolated.
            guaranteeAnimator.addListener( new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart( animation );
                    setRoundedBackgroundRadius(radius);
                }
            } );

            mAnimatorSet = new AnimatorSet();
            // The "roundedBackgroundColor" property is resolved by name to
            // setRoundedBackgroundColor on this view. The duration text animates from the show
            // title's current color, because setTitleTextColor keeps the two equal.
            mAnimatorSet.play( ObjectAnimator.ofArgb( RecentRecordedAiringItemView.this,
                                                      "roundedBackgroundColor",
                                                      getRoundedBackgroundColor(),
                                                      backgroundColor ) )
                        .with( guaranteeAnimator )
                        .with( ObjectAnimator.ofArgb( mShowTitle,
                                                      "textColor",
                                                      getTitleTextColor(),
                                                      titleTextColor ) )
                        .with( ObjectAnimator.ofArgb( mAiringDuration,
                                                      "textColor",
                                                      getTitleTextColor(),
                                                      titleTextColor ) )
                        .with( ObjectAnimator.ofArgb( mAiringTitle,
                                                      "textColor",
                                                      getLabelTextColor(),
                                                      subtitleTextColor ) );
            // The duration is applied to every child animator; a duration of 0 makes them jump to
            // their end values.
            mAnimatorSet.setDuration( duration );
            mAnimatorSet.start();
        }
        else
        {
            setRoundedBackgroundRadius( radius );
            setRoundedBackgroundColor( backgroundColor );
            setTitleTextColor( titleTextColor );
            setLabelTextColor( subtitleTextColor );
        }
    }

    /**
     * Cancelling leaves each property at its current, partly animated value, which the next set
     * reads as its starting point.
     */
    private void stopFocusAnimation()
    {
        if ( mAnimatorSet != null )
        {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * Rows that are not activated keep the unfocused text colors even while focused.
     */
    private int focusedTitleTextColorForState(final boolean active)
    {
        return active ? mTitleTextFocusedColor : mTitleTextUnfocusedColor;
    }

    private int focusedLabelTextColorForState(final boolean active)
    {
        return active ? mLabelTextFocusedColor : mLabelTextUnfocusedColor;
    }

    private int focusedBackgroundColorForState(final boolean active)
    {
        return active ? mRowBackgroundFocusedColor : mRowBackgroundDisabledFocusedColor;
    }

    /**
     * These accessors cast the root background that init installed, so they depend on it still
     * being a RoundedGradientDrawable.
     */
    private void setRoundedBackgroundRadius(final float radius) {
        ((RoundedGradientDrawable)mRootContainer.getBackground()).setCornerRadius( radius );
    }

    /**
     * Public so that ObjectAnimator can find it by the "roundedBackgroundColor" property name.
     */
    public void setRoundedBackgroundColor(final int color) {
        ((RoundedGradientDrawable)mRootContainer.getBackground()).setColor( color );
    }

    private int getRoundedBackgroundColor() {
        return ((RoundedGradientDrawable)mRootContainer.getBackground()).getHackedColor();
    }

    /**
     * The color read here also stands for the duration text, which always gets the same color as
     * the title.
     */
    private int getTitleTextColor() {
        return mShowTitle.getCurrentTextColor();
    }

    private void setTitleTextColor(final int color)
    {
        mShowTitle.setTextColor( color );
        mAiringDuration.setTextColor( color );
    }

    private int getLabelTextColor()
    {
        return mAiringTitle.getCurrentTextColor();
    }

    private void setLabelTextColor(final int color)
    {
        mAiringTitle.setTextColor( color );
    }
}
