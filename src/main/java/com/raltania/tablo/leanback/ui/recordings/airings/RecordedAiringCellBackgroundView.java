/*
 * Draws the background of a recorded-airing cell: a Glide-loaded image or a loading or error
 * placeholder, plus a dimmer, a watched-progress bar, unwatched, protected and cloud indicators.
 * Callers pass an immutable BackgroundInfo to bindBackgroundInfo, which does nothing when it
 * equals the info already shown and otherwise picks one of three setters by its loaded state.
 * mInfo is the state those paths share. unbindBackgroundInfo clears any pending image request and
 * puts a fresh loading info back in mInfo, so a following done or error bind is not skipped as
 * equal. Child views are found once in init, and every constructor runs init before any bind can
 * happen.
 */
package com.raltania.tablo.leanback.ui.recordings.airings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.recordings.indicators.ProtectedIndicator;
import com.raltania.tablo.leanback.ui.recordings.indicators.UnwatchedIndicator;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;

public final class RecordedAiringCellBackgroundView extends RelativeLayout {

	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_airing_cell_background;

	private RelativeLayout mRootContainer;
	private ImageView mBackgroundImageView;
	private View mDimmer;
	private FrameLayout mProgressBarContainer;
	private ProgressBar mProgressBar;
	private UnwatchedIndicator mUnwatchedIndicator;
	private ProtectedIndicator mProtectedIndicator;

	/**
	 * Set only from the now-playing flag of a DONE info and read through isPlaying; resetView does
	 * not clear it, so it keeps the last done value after an unbind.
	 */
	private boolean mIsPlaying;

	/**
	 * Non-null only after an image request has been started for a URL; kept so resetView can clear
	 * that request on the same ImageView.
	 */
	private RequestManager mImageRequestManager;

	private int mNormalBackgroundColor;
	private int mErrorBackgroundColor;

	/**
	 * These hold drawable resource IDs, used both as Glide placeholder and error resources and set
	 * directly on the image view.
	 */
	private int mLoadingIndicator;
	private int mErrorIndicator;

	private View mCloudIndicator;

	/**
	 * Starts as loading info to match the placeholder set in init, so binding createLoadingInfo()
	 * first compares equal and changes nothing.
	 */
	private BackgroundInfo mInfo = new BackgroundInfo(Loaded.State.LOADING);

	public RecordedAiringCellBackgroundView(Context context) {
		this(context, null);
	}

	public RecordedAiringCellBackgroundView(Context context,
			@Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecordedAiringCellBackgroundView(Context context,
			@Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public RecordedAiringCellBackgroundView(Context context,
			@Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		init();
	}

	private void init() {
		// Inflating with this view as root attaches the layout's children, which is what lets the
		// findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(LAYOUT_RESOURCE_ID, this);

		mRootContainer = findViewById(R.id.root_container);

		mBackgroundImageView = findViewById(R.id.background);
		mDimmer = findViewById(R.id.dimmer);

		mProgressBarContainer = findViewById(R.id.progressBarContainer);
		mProgressBar = findViewById(R.id.progressBar);

		mUnwatchedIndicator = findViewById(R.id.unwatchedIndicator);
		mProtectedIndicator = findViewById(R.id.protectedIndicator);

		mNormalBackgroundColor = ContextCompat.getColor(getContext(),
				R.color.black);
		mErrorBackgroundColor = ContextCompat.getColor(getContext(),
				R.color.black_alpha10);

		mLoadingIndicator = R.drawable.leanback_show_cell_loading_indicator;
		mErrorIndicator = R.drawable.leanback_show_cell_failed_indicator;

		mCloudIndicator = findViewById(R.id.cloudIndicator);

		setBackgroundPlaceholder(mLoadingIndicator);

		// An outline taken from the view bounds; the outline API exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setOutlineProvider(ViewOutlineProvider.BOUNDS);
		}
	}

	public View getDimmerView() {
		return mDimmer;
	}

	public void bindBackgroundInfo(BackgroundInfo info) {
		// equals compares every field, so rebinding an identical info neither restarts the image
		// load nor re-runs the indicator animations.
		if (mInfo == null || !mInfo.equals(info)) {
			mInfo = info;

			// No default branch: a state other than these three updates mInfo but leaves the views
			// as they were.
			switch (mInfo.getLoadedState()) {
			case LOADING:
				setLoadingInfo();
				break;
			case DONE:
				setDoneInfo();
				break;
			case ERROR:
				setErrorInfo();
				break;
			}
		}
	}

	public void unbindBackgroundInfo() {
		resetView();
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	/**
	 * The root color is set back to normal here because an earlier error bind or failed image load
	 * may have left the error color.
	 */
	private void setDoneInfo() {
		setBackgroundImageURL(mInfo.getBackgroundURL().orNull());
		setWatchedProgress(mInfo.getWatchedProgress());
		setProtected(mInfo.isProtected());
		setWatched(mInfo.isWatched());
		setNowPlaying(mInfo.isNowPlaying());
		setRootBackgroundColor(mNormalBackgroundColor);
		setCloudIndicatorVisible(mInfo.shouldDisplayCloud());
	}

	/**
	 * Only the placeholder and cloud change; the root color, progress bar and indicators keep
	 * whatever the previous bind set.
	 */
	private void setLoadingInfo() {
		setBackgroundPlaceholder(mLoadingIndicator);
		setCloudIndicatorVisible(false);
	}

	private void setErrorInfo() {
		setBackgroundPlaceholder(mErrorIndicator);
		setRootBackgroundColor(mErrorBackgroundColor);
		setCloudIndicatorVisible(false);
	}

	private void setBackgroundImageURL(@Nullable URL imageURL) {
		// Without a URL the image view is emptied, leaving the root container's background color
		// showing.
		if (imageURL == null) {
			mBackgroundImageView.setImageDrawable(null);
		} else {
			String imageURLString = imageURL.toString();

			RequestOptions options = new RequestOptions()
					.centerCrop().placeholder(mLoadingIndicator)
							.error(mErrorIndicator);

			// Glide.with(getContext()) ties the request to that context's lifecycle.
			mImageRequestManager = Glide.with(getContext());
			mImageRequestManager
					.load(imageURLString).apply(options)
					.transition(DrawableTransitionOptions.withCrossFade())
					.listener(new RequestListener<Drawable>() {
						
						@Override
						public boolean onResourceReady(Drawable resource,
								Object model, Target<Drawable> target,
								DataSource dataSource, boolean isFirstResource) {
							// Empties the image view, then returning false lets Glide still
							// deliver the loaded drawable to the image view with the cross-fade
							// transition.
							mBackgroundImageView.setImageDrawable(null);
							return false;
						}
						
						@Override
						public boolean onLoadFailed(GlideException e, Object model,
								Target<Drawable> target, boolean isFirstResource) {
							// Returning true marks the failure as handled by this listener, which
							// shows the error indicator and error color just as setErrorInfo does.
							setBackgroundPlaceholder(mErrorIndicator);
							setRootBackgroundColor(mErrorBackgroundColor);
							return true;
						}
					}).into(mBackgroundImageView);
		}
	}

	private void setBackgroundPlaceholder(@DrawableRes int placeholderResID) {
		mBackgroundImageView.setImageResource(placeholderResID);
	}

	private void setRootBackgroundColor(@ColorInt int color) {
		mRootContainer.setBackgroundColor(color);
	}

	private void setCloudIndicatorVisible(boolean isVisible) {
		// INVISIBLE rather than GONE keeps the indicator's space in the layout.
		mCloudIndicator.setVisibility(isVisible ? VISIBLE : INVISIBLE);
	}

	private void resetView() {
		// Clearing the request on the image view stops a late image or failure callback from
		// replacing the placeholder set just below.
		if (mImageRequestManager != null) {
			mImageRequestManager.clear(mBackgroundImageView);
			mImageRequestManager = null;
		}

		setBackgroundPlaceholder(mLoadingIndicator);
		// A new loading info makes the next done or error bind differ from mInfo and redraw.
		mInfo = new BackgroundInfo(Loaded.State.LOADING);
		setRootBackgroundColor(mNormalBackgroundColor);
	}

	private void setWatched(boolean isWatched) {
		// The unwatched indicator is shown only while the airing is not watched.
		int watchedRes = (isWatched ? GONE : VISIBLE);
		ViewUtil.animateUpdateViewVisibility(mUnwatchedIndicator, watchedRes);
	}

	private void setProtected(boolean isProtected) {
		int protectedRes = (isProtected ? VISIBLE : GONE);
		ViewUtil.animateUpdateViewVisibility(mProtectedIndicator, protectedRes);
	}

	private void setWatchedProgress(float progress) {
		// Zero or negative progress hides the bar's container, but the bar's value is still set
		// below.
		if (progress <= 0) {
			ViewUtil.animateUpdateViewVisibility(mProgressBarContainer, GONE);
		} else {
			ViewUtil.animateUpdateViewVisibility(mProgressBarContainer, VISIBLE);
		}

		// Scales the fraction to a whole percentage rounded up: 0.456 becomes 45.6 and then 46,
		// and 0.001 becomes 1, so any positive progress shows at least one step.
		progress = (float) Math.ceil(progress * 100);
		int progressResult = MathUtil.valueWithBounds(0, 100, (int) progress);
		// The animated setProgress overload exists only from API 24; older versions set the value
		// without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mProgressBar.setProgress(progressResult, true);
		} else {
			mProgressBar.setProgress(progressResult);
		}
	}

	private void setNowPlaying(boolean isNowPlaying) {
		mIsPlaying = isNowPlaying;
	}

	/**
	 * Immutable value passed to bindBackgroundInfo. The public constructor always yields DONE,
	 * while the private one, reached through the factory methods, builds LOADING or ERROR with no
	 * URL, zero progress and every flag false.
	 */
	public static final class BackgroundInfo {

		private final Optional<URL> mBackgroundURL;
		private final float mWatchedProgress;
		private final boolean mIsWatched;
		private final boolean mIsProtected;
		private final boolean mIsNowPlaying;
		private final boolean mShouldDisplayCloud;

		private final Loaded.State mLoadedState;

		public BackgroundInfo(Optional<URL> backgroundURL,
				float watchedProgress, boolean watched, boolean isProtected,
				boolean shouldHighlight, boolean shouldDisplayCloud) {

			mBackgroundURL = backgroundURL;
			mWatchedProgress = watchedProgress;
			mIsWatched = watched;
			mIsProtected = isProtected;
			// The shouldHighlight argument is stored as the now-playing flag that setNowPlaying
			// reads.
			mIsNowPlaying = shouldHighlight;
			mShouldDisplayCloud = shouldDisplayCloud;

			mLoadedState = Loaded.State.DONE;
		}

		private BackgroundInfo(Loaded.State loadedState) {
			mBackgroundURL = Optional.absent();
			mWatchedProgress = 0.0f;
			mIsWatched = false;
			mIsProtected = false;
			mIsNowPlaying = false;
			mLoadedState = loadedState;
			mShouldDisplayCloud = false;
		}

		public Optional<URL> getBackgroundURL() {
			return mBackgroundURL;
		}

		public float getWatchedProgress() {
			return mWatchedProgress;
		}

		public boolean isWatched() {
			return mIsWatched;
		}

		public boolean isProtected() {
			return mIsProtected;
		}

		public boolean isNowPlaying() {
			return mIsNowPlaying;
		}

		public Loaded.State getLoadedState() {
			return mLoadedState;
		}

		public boolean shouldDisplayCloud() {
			return mShouldDisplayCloud;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			BackgroundInfo that = (BackgroundInfo) o;

			// Float.compare counts NaN as equal to itself and tells 0.0f apart from -0.0f, unlike
			// ==.
			if (Float.compare(that.mWatchedProgress, mWatchedProgress) != 0) {
				return false;
			}

			if (mIsWatched != that.mIsWatched) {
				return false;
			}

			if (mIsProtected != that.mIsProtected) {
				return false;
			}

			if (mIsNowPlaying != that.mIsNowPlaying) {
				return false;
			}

			if (mShouldDisplayCloud != that.mShouldDisplayCloud) {
				return false;
			}

			if (!mBackgroundURL.equals(that.mBackgroundURL)) {
				return false;
			}

			return (mLoadedState == that.mLoadedState);
		}

		@Override
		public int hashCode() {
			int result = mBackgroundURL.hashCode();
			// -0.0f != +0.0f is false in Java, so both zeros hash as 0; equals still tells them
			// apart, which hashCode allows because unequal objects may share a hash.
			result = 31 * result
					+ (mWatchedProgress != +0.0f ? Float
							.floatToIntBits(mWatchedProgress) : 0);
			result = 31 * result + (mIsWatched ? 1 : 0);
			result = 31 * result + (mIsProtected ? 1 : 0);
			result = 31 * result + (mIsNowPlaying ? 1 : 0);
			result = 31 * result + (mShouldDisplayCloud ? 1 : 0);
			result = 31 * result + mLoadedState.hashCode();
			return result;
		}

		/**
		 * Binding this shows the failed indicator and the error root color and hides the cloud.
		 */
		public static BackgroundInfo createErrorInfo() {
			return new BackgroundInfo(Loaded.State.ERROR);
		}

		public static BackgroundInfo createLoadingInfo() {
			return new BackgroundInfo(Loaded.State.LOADING);
		}
	}
}
