/*
 * Shows a device image and a progress bar while a guide download is pending, driven by a
 * GuideRequiredViewModel obtained in onCreate. Views are looked up in onViewCreated, Rx bindings
 * are made in onStart and disposed in onStop, so the screen only updates while the fragment is
 * started. Download progress comes from the view model's state and is turned into an integer bar
 * value before reaching the main thread. It is then animated from the bar's current value to the
 * new one.
 */
package com.raltania.tablo.leanback.ui.guiderequired;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.common.base.Optional;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.ui.tablo.TabloDeviceImage;
import com.raltania.tablo.viewmodel.leanback.guide.GuideRequiredViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

@ViewModelScope(scopes = GuideRequiredViewModel.class)
public class GuideRequiredFragmentLeanback extends LeanbackFragment {

	/**
	 * Bar maximum: progress fractions are multiplied by this, so 0.5 becomes 500 and the bar moves
	 * in steps of a tenth of a percent.
	 */
	private static final int PROGRESS_BAR_RESOLUTION = 1000;
	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_guide_download;

	private GuideRequiredView mGuideRequiredView;

	private ImageView mDeviceImage;

	private GuideRequiredViewModel mViewModel;
	private ProgressBar mProgressBar;
	/**
	 * Animation of the latest progress change; it is replaced for every new value so that only one
	 * animator writes to the bar at a time.
	 */
	private ValueAnimator mProgressAnimator;
	/**
	 * Holds the bindings made in onStart, and is null while the fragment is stopped.
	 */
	private Disposable mDisposable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewModel = TabloViewModelProviders.of(this).get(GuideRequiredViewModel.class);
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(LAYOUT_RESOURCE_ID, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mGuideRequiredView = (GuideRequiredView) view.findViewById(R.id.guideRequiredView);
		mDeviceImage = (ImageView) view.findViewById(R.id.deviceImage);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mProgressBar.setMax(PROGRESS_BAR_RESOLUTION);
	}

	/**
	 * Returns null until onViewCreated has run.
	 */
	protected GuideRequiredView getGuideRequiredView() {
		return mGuideRequiredView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bindings are made before load is requested, so any results that load produces already
		// have subscribers waiting for them.
		mDisposable = setupBindings();
		mViewModel.load();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the field after dispose means a repeated onStop does nothing, and the next
		// onStart makes fresh bindings.
		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}
	}

	private Disposable setupBindings() {
		final CompositeDisposable disposable = new CompositeDisposable();
		disposable.add(bindDeviceImage());
		disposable.add(bindDownloadProgress());
		return disposable;
	}

	/**
	 * Maps the Tablo type to a drawable resource before switching to the main thread, so only
	 * setImageResource runs there.
	 */
	private Disposable bindDeviceImage() {
		return mViewModel.subscribeTabloType()
			.map(TabloDeviceImage::imageResourceForTablo)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<Integer>() {
				@Override
				public void onNext(Integer imageResourceId) {
					mDeviceImage.setImageResource(imageResourceId);
				}
			});
	}

	private Disposable bindDownloadProgress() {
		// If the state stream fails, the binding ends quietly instead of passing the error to the
		// observer, and the bar stops changing until the next onStart.
		return mViewModel.getState()
			.map(
				(GuideRequiredViewModel.State state) -> {
					// Only the NotSeeded state carries a download progress; every other state
					// shows an empty bar.
					if (state instanceof GuideRequiredViewModel.State.NotSeeded) {
						return ((GuideRequiredViewModel.State.NotSeeded) state.cast()).getDownloadProgress();
					}
					return Optional.of(0f);
				}
			)
			.map(
				(Optional<Float> progress) -> {
					// An absent progress also counts as zero.
					return progress.or(0f);
				}
			)
			.map(
				(Float progress) -> {
					// For example, 0.4567 gives 456.7, which rounds to 457. ProgressBar keeps the
					// value it shows within 0 to 1000.
					final int progressBarValue = Math.round(progress * ((float) PROGRESS_BAR_RESOLUTION));
					return progressBarValue;
				}
			)
			.onErrorComplete()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<Integer>() {
				@Override
				public void onNext(Integer progressValue) {
					setDownloadProgress(progressValue);
				}
			});
	}

	private void setDownloadProgress(int progressValue) {
		// Cancelling and dropping listeners stops an unfinished animation from writing stale
		// values over the new one.
		if (mProgressAnimator != null) {
			mProgressAnimator.cancel();
			mProgressAnimator.removeAllUpdateListeners();
			mProgressAnimator = null;
		}

		// Starting from the bar's present value rather than the last target keeps motion
		// continuous. For example, a bar that has reached 350 on its way to 500 and then receives
		// 600 animates from 350 to 600.
		mProgressAnimator = ValueAnimator.ofInt(mProgressBar.getProgress(), progressValue);
		mProgressAnimator.setDuration(250);
		mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				final int value = (int) animator.getAnimatedValue();
				mProgressBar.setProgress(value);
			}
		});

		mProgressAnimator.start();
	}

}
