/*
 * Shows the paywall screen on a leanback UI by building a PaywallView with a snapshot image URL
 * and, while the fragment is started, binding view-model state and actions to that view. On start,
 * three subscriptions are gathered into one CompositeDisposable, and on stop they are disposed
 * together, so bindings live only between onStart and onStop. The view must exist before onStart,
 * because every binding reads mPaywallView.
 */
package com.raltania.tablo.leanback.ui.paywall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.player.standalone.StandalonePlayerActivityLeanback;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

import timber.log.Timber;

public class PaywallContentFragmentLeanback extends Fragment
{
	/**
	 * Taken from the JVM system property "tablo.paywall.snapshot_url" when it is set, otherwise
	 * from the fixed default; it is read once when the class initializes, and because it is public
	 * and non-final it can be reassigned before a view is created.
	 */
	public static String VIDEO_SNAPSHOT_URL = System.getProperty("tablo.paywall.snapshot_url", "https://www.snapshots.example/client-paywall-snapshots/android");

	@Inject
	TabloManagerViewModel mViewModel;

	private PaywallView mPaywallView;
	private CompositeDisposable mDisposable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Injection runs before super.onCreate, so mViewModel is set before onCreateView and
		// onStart use it.
		LeanbackInjection.get().inject(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view inflates its layout in its constructor, so the image can be set right after.
		mPaywallView = new PaywallView(getActivity());
		mPaywallView.setVideoButtonImage(VIDEO_SNAPSHOT_URL);

		return mPaywallView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A fresh container is made on each start and disposed on stop, so restarting does not
		// stack duplicate subscriptions.
		mDisposable = setupBindings();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The null check and reset make a second stop, or a stop with no bindings, a no-op.
		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}
	}

	/**
	 * Holding all three subscriptions in one container lets a single dispose end them together.
	 */
	private CompositeDisposable setupBindings()
	{
		CompositeDisposable disposables = new CompositeDisposable();

		disposables.add(bindFocusState());
		disposables.add(bindRescanClick());
		disposables.add(bindVideoViewClick());

		return disposables;
	}

	/**
	 * Sets initial focus from whether a Tablo was found before: true focuses the rescan button,
	 * false the video button; results are observed on the main thread because focus changes touch
	 * views.
	 */
	private Disposable bindFocusState()
	{
		return mViewModel
				.hasDiscoveredTabloPreviously()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Boolean>()
				{
					@Override
					public void onNext(Boolean previouslyDiscoveredTablo)
					{
						if (previouslyDiscoveredTablo) {
							mPaywallView.focusRescanButton();
						} else {
							mPaywallView.focusVideoButton();
						}
					}
				});
	}

	/**
	 * On each click the transform executes the rescan action and subscribes with a default
	 * observer, discarding the result.
	 */
	private Disposable bindRescanClick()
	{
		return mPaywallView.bindRescanButton(mViewModel.getRescanAction(),
				action -> action.execute().subscribeWith(new defaultSafeDisposableObserver<>())
		);
	}

	/**
	 * On click the play-video action runs; its String result is a playlist URL, delivered on the
	 * main thread and used to launch the standalone player.
	 */
	private Disposable bindVideoViewClick()
	{
		return mPaywallView.bindVideoButton(mViewModel.getPlayVideoAction(),
				action -> action.execute()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeWith(new safeDisposableObserver<String>()
						{
							@Override
							public void onNext(String playlistUrl)
							{
								Context activity = getActivity();
								// The fragment may be detached by the time the result arrives;
								// then the request is logged and dropped.
								if (activity == null) {
									Timber.w("bindVideoViewClick(): Not attached to an activity. " +
											"Ignoring playback request.");
									return;
								}

								// The intent carries the URL as the playlist extra and is started
								// from the host activity.
								Intent launchIntent = StandalonePlayerActivityLeanback.createLaunchIntent(
										getActivity(), playlistUrl);
								activity.startActivity(launchIntent);
							}
						})
		);
	}
}
