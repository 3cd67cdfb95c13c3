/*
 * Shows the screen that matches the connected Tablo's state inside a content area and, while
 * started, pushes device preferences to HDMI settings and shows a cloud DVR grace banner.
 * Everything is bound in onStart and disposed in onStop through one CompositeDisposable. Each
 * state from TabloViewModel passes through an optional lock and becomes a ViewState wrapping a
 * fragment, which is handed to the content endpoint. Callers can pin a state class with
 * lockTabloStateOnceReached so later states are ignored until unlockTabloState.
 */
package com.raltania.tablo.leanback.ui.tablo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Optional;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.log;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.TabloAlertManager;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.banner.Banner;
import com.raltania.tablo.leanback.ui.common.banner.TabloBanners;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVFragment;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.leanback.ui.setup.SetupFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateProgressFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredFragment;
import com.raltania.tablo.leanback.ui.updaterequired.UpdateRequiredFragmentLeanback;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.variants.MenuBehaviour;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.hdmi.HDMISettingsBroadcaster;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import javax.inject.Inject;

import timber.log.Timber;

@ViewModelScope(scopes = TabloViewModel.class)
public class TabloFragmentLeanback extends ContentFragmentLeanback implements GroupParentFragment {
	private static final String TAG = "TabloFragmentLeanback";

	@Inject
	Backstack mBackstack;

	@Inject
	TabloManagerViewModel mTabloManagerViewModel;

	/**
	 * Created in onStart from the fragment's view and used in onStop to dismiss its notifications,
	 * so onStop expects onStart to have run.
	 */
	private TabloAlertManager mTabloAlertManager;
	/**
	 * Owns every subscription made while started, including the retry and cancel bindings of an
	 * error screen. It is null before onStart and after onStop.
	 */
	@Nullable
	private CompositeDisposable mDisposable;
	private TabloViewModel mViewModel;
	/**
	 * One instance is shared by the Closed and Opening states, so both map to the same loading
	 * fragment object.
	 */
	private LoadingFragmentLeanback mLoadingFragment;
	/**
	 * Holds the state class to freeze on, or absent for no lock. Because it is a BehaviorSubject
	 * that starts at absent, the view binding gets the current lock as soon as it subscribes.
	 */
	private BehaviorSubject<Optional<Class<? extends TabloViewModel.State>>> mStateLockProperty = BehaviorSubject.createDefault(Optional.absent());
	/**
	 * Never reset, so the grace banner is shown at most once per fragment instance, even across
	 * stop and start.
	 */
	private boolean cloudWarningBannerDisplayed = false;

	public TabloFragmentLeanback() {
		super();

		mLoadingFragment = new LoadingFragmentLeanback();

		setContentOverwriteBehaviour(OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);
	}

	public void lockTabloStateOnceReached(Class<? extends TabloViewModel.State> stateClass) {
		// fromNullable turns a null class into absent, so passing null acts like unlockTabloState.
		// Each new value restarts the state stream in bindViewState.
		mStateLockProperty.onNext(Optional.<Class<? extends TabloViewModel.State>>fromNullable(stateClass));
	}

	public void unlockTabloState() {
		mStateLockProperty.onNext(Optional.<Class<? extends TabloViewModel.State>>absent());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Fields are injected before the view model is fetched and before any binding in onStart
		// uses them.
		LeanbackInjection.get().inject(this);

		super.onCreate(savedInstanceState);

		mViewModel = TabloViewModelProviders.of(this).get(TabloViewModel.class);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		return new TabloView(inflater.getContext());
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.leanback_fragment_tablo;
	}

	@Override
	public int getContainerIdForChildFragment(Fragment parentFragment) {
		// Child fragments go into the popover container of TabloView, which gives focus to each
		// view added there.
		return R.id.tabloPopoverContainer;
	}

	@Override
	public void onAddChildFragment(FragmentTransaction fragmentTransaction, Fragment childFragment) {
		// Adding and removing a child both use the same fade pair.
		fragmentTransaction.setCustomAnimations(R.animator.ui_content_fade_in, R.animator.ui_content_fade_out);
	}

	@Override
	public void onRemoveChildFragment(FragmentTransaction fragmentTransaction, Fragment childFragment) {
		fragmentTransaction.setCustomAnimations(R.animator.ui_content_fade_in, R.animator.ui_content_fade_out);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Built from the current root view, so onCreateView must already have returned a view.
		mTabloAlertManager = new TabloAlertManager(getView());

		// mDisposable is assigned before setupBindings runs because fragmentForErrorState adds its
		// subscriptions to it when an Error state arrives.
		mDisposable = new CompositeDisposable();
		CompositeDisposable setupDisposables = setupBindings();
		mDisposable.add(setupDisposables);
	}

	@Override
	public void onStop() {
		super.onStop();

		mTabloAlertManager.dismissAllNotifications();

		// Disposing ends every binding, including the HDMI broadcasts and the banner subscription.
		// The field is then cleared so a later start builds a fresh one.
		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}
	}

	private CompositeDisposable setupBindings() {
		CompositeDisposable disposable = new CompositeDisposable();

		// When the Tablo is not open yet, a loading screen is shown at once instead of waiting for
		// the first state.
		if (!mViewModel.getTabloState().isOpen()) {
			getContentEndpoint().accept(LoadingFragmentLeanback.create());
		}

		// The view binding and the other listeners subscribe before load() and the open action
		// run, so they are already listening when those start.
		Disposable uiDisposable = bindViewState();
		disposable.add(uiDisposable);

		TabloVariant tabloVariant = TabloVariant.currentVariant();
		if (tabloVariant.isHDMIProduct()) {
			Disposable settingsDisposable = bindHDMISettingsBroadcasts();
			disposable.add(settingsDisposable);
		}

		disposable.add(bindCloudDVRGraceBanner());

		Disposable viewModelDisposable = mViewModel.load();
		disposable.add(viewModelDisposable);

		// Errors from the open action are turned into completion here so they never reach the
		// observer. The returned Disposable is kept so that stopping cancels an open that is still
		// in progress.
		Disposable openActionDisposable = mViewModel.getOpenAction().execute().onErrorComplete().subscribeWith(new defaultSafeDisposableObserver<>());
		disposable.add(openActionDisposable);

		return disposable;
	}

	private Disposable bindHDMISettingsBroadcasts() {
		// Each of the two preferences is read from the Tablo's store as a string, mapped to its
		// enum and broadcast on the main thread. An error is logged and then ends that stream
		// quietly, so the other stream keeps running. Broadcasting is skipped while the fragment
		// has no view.
		Disposable surroundPassthroughDisposable = subscribePreference("com.raltania.tablo.viewmodel.common.player.SURROUND_SOUND_PASSTHROUGH", PlayerPreferences.SurroundSoundPassthrough.DEFAULT.name(), PlayerPreferences.SurroundSoundPassthrough::fromValue)
				.doOnError((throwable) -> Timber.e(throwable, "bindHDMISettingsBroadcasts() surroundSoundPassthroughUpdates error = " + throwable))
				.onErrorComplete()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<PlayerPreferences.SurroundSoundPassthrough>() {
					@Override
					public void onNext(PlayerPreferences.SurroundSoundPassthrough surroundSoundPassthrough) {
						View rootView = getView();
						if (rootView != null) {
							Context context = rootView.getContext();
							HDMISettingsBroadcaster.broadcast(context, surroundSoundPassthrough);
						}
					}
				});

		Disposable pcmVolumeDisposable = subscribePreference("com.raltania.tablo.viewmodel.common.player.PCMVolumeMode", PlayerPreferences.PCMVolumeMode.DEFAULT.name(), PlayerPreferences.PCMVolumeMode::fromValue)
				.doOnError((throwable) -> Timber.e(throwable, "bindHDMISettingsBroadcasts() pcmVolumeModeUpdates error = " + throwable))
				.onErrorComplete()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<PlayerPreferences.PCMVolumeMode>() {
					@Override
					public void onNext(PlayerPreferences.PCMVolumeMode pcmVolumeMode) {
						View rootView = getView();
						if (rootView != null) {
							Context context = rootView.getContext();
							HDMISettingsBroadcaster.broadcast(context, pcmVolumeMode);
						}
					}
				});

		CompositeDisposable disposable = new CompositeDisposable(surroundPassthroughDisposable, pcmVolumeDisposable);

		return disposable;
	}

	private Disposable bindCloudDVRGraceBanner() {
		// Only grace-period data passes. The banner gets the expiry date, or null when it is
		// absent.
		return mViewModel.subscribeCloudDVRServiceInfo()
				.filter(TabloViewModel.CloudDVRViewData::isGracePeriod)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<TabloViewModel.CloudDVRViewData>() {
					@Override
					public void onNext(TabloViewModel.CloudDVRViewData cloudDVR) {
						// The flag is set only when an activity exists, so an emission while
						// detached does not use up the single showing.
						if (!cloudWarningBannerDisplayed && getActivity() != null) {
							cloudWarningBannerDisplayed = true;
							Banner.show(getActivity(), TabloBanners.createCloudDVRGraceWarning(getActivity(), cloudDVR.getGraceExpiryDate().orNull()));
						}
					}
				});
	}

	private <Preference> Observable<Preference> subscribePreference(
			String preferenceKey,
			String defaultValue,
			Function<String, Preference> mapping
	) {
		// usingTablo gives the current Tablo's preference store, and switchMap drops the old
		// store's subscription if a new store arrives. The store emits the saved string or
		// defaultValue, which mapping turns into the enum.
		return mViewModel.usingTablo(tablo -> Observable.just(tablo.getPreferences()))
				.switchMap(store -> store.subscribeString(preferenceKey, defaultValue).map(mapping));
	}

	private Disposable bindViewState() {
		// switchMap restarts the inner chain each time the lock changes, so scan starts again from
		// absent and a state held under the old lock is released. Because only class changes pass
		// distinctUntilChanged, a new State of the same class with different data never reaches
		// the view.
		return mStateLockProperty.switchMap(lockProperty -> mViewModel.subscribeState()
						// Only emit if the class has changed
						.distinctUntilChanged(TabloViewModel.State::getClass)
						.compose(new log<>("bindViewState.viewModelState"))
						// Convert to Optional
						.map(Optional::of)
						// Once the locked state class has been reached, keep holding that state
						.scan(Optional.<TabloViewModel.State>absent(), (prevState, newState) -> {
							Timber.d("bindViewState() prevState = " + prevState + ", nextState = " + newState + ", lock = " + lockProperty);

							// Worked case with lock Open: the states Opening, Open, Error give the
							// scan results Opening, Open, Open, because once the previous result
							// is Open each new state is replaced by it. Without a lock, or before
							// the locked class is reached, every new state passes. The absent seed
							// is dropped by the filter below.
							if (lockProperty.isPresent() && prevState.isPresent() && prevState.get().getClass().equals(lockProperty.get())) {
								return prevState;
							} else {
								return newState;
							}
						})
						.filter(Optional::isPresent)
						.map(Optional::get)
						.observeOn(AndroidSchedulers.mainThread())
						.map(this::viewStateFromViewModelState))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<TabloFragmentLeanback.ViewState>() {
					@Override
					public void onNext(ViewState viewState) {
						// For every state except Open, navigation is moved up to the Tablo key
						// before the state's fragment is shown.
						if (!(viewState instanceof ViewState.Open)) {
							mBackstack.goUp(TabloKey.create());
						}

						getContentEndpoint().accept(viewState.getFragment());
					}
				});
	}

	private ViewState viewStateFromViewModelState(TabloViewModel.State viewModelState) {
		// Maps each state class to a ViewState and a fragment. Every call except those for Closed
		// and Opening creates a new fragment. A state class not listed throws, which ends the view
		// stream with an error.
		Timber.d("viewStateFromViewModelState() called with: viewModelState = [" + viewModelState + "]");

		ViewState viewState;

		if (viewModelState instanceof TabloViewModel.State.Closed) {
			viewState = new TabloFragmentLeanback.ViewState.Loading(mLoadingFragment);
		} else if (viewModelState instanceof TabloViewModel.State.Opening) {
			viewState = new TabloFragmentLeanback.ViewState.Loading(mLoadingFragment);
		} else if (viewModelState instanceof TabloViewModel.State.SetupIncomplete) {
			viewState = new TabloFragmentLeanback.ViewState.SetupIncomplete(new SetupFragment());
		} else if (viewModelState instanceof TabloViewModel.State.FirmwareTooOldForUpdate) {
			viewState = new TabloFragmentLeanback.ViewState.FirmwareTooOldForUpdate(new UpdateRequiredFragmentLeanback());
		} else if (viewModelState instanceof TabloViewModel.State.UpdateRequired) {
			viewState = new TabloFragmentLeanback.ViewState.UpdateRequired(new SoftwareUpdateRequiredFragment());
		} else if (viewModelState instanceof TabloViewModel.State.SoftwareUpdating) {
			viewState = new TabloFragmentLeanback.ViewState.SoftwareUpdating(new SoftwareUpdateProgressFragment());
		} else if (viewModelState instanceof TabloViewModel.State.MaintenanceMode) {
			viewState = new TabloFragmentLeanback.ViewState.MaintenanceMode(fragmentForMaintenanceMode());
		} else if (viewModelState instanceof TabloViewModel.State.Open) {
			viewState = new TabloFragmentLeanback.ViewState.Open(fragmentForOpenState());
		} else if (viewModelState instanceof TabloViewModel.State.Error) {
			viewState = new TabloFragmentLeanback.ViewState.Error(fragmentForErrorState((TabloViewModel.State.Error)viewModelState));
		} else if (viewModelState instanceof TabloViewModel.State.NoSubscriptionHDMIBarrier) {
			viewState = new TabloFragmentLeanback.ViewState.NoSubscriptionHDMIBarrier(new NoSubscriptionHDMIBarrierFragment());
		} else {
			throw new IllegalArgumentException("Unknown TabloViewModel.State: " + viewModelState);
		}

		return viewState;
	}

	private Fragment fragmentForOpenState() {
		// The variant's menu behaviour picks the open screen: the full menu, or live TV alone. Any
		// other behaviour throws.
		MenuBehaviour menuBehaviour = VariantConfig.getMenuBehaviour();

		if (menuBehaviour.isFull()) {
			return new MenuFragmentLeanback();
		} else if (menuBehaviour.isLiveTV()) {
			return new LiveTVFragment();
		} else {
			throw new IllegalStateException("Unknown menu behaviour: " + menuBehaviour);
		}
	}

	private Fragment fragmentForMaintenanceMode() {
		// Maintenance mode reuses the loading screen with a maintenance title.
		String maintenanceModeTitle = getString(R.string.maintenance_mode_title);
		return LoadingFragmentLeanback.create(maintenanceModeTitle);
	}

	private Fragment fragmentForErrorState(TabloViewModel.State.Error errorState) {
		String recoverTitle = getString(R.string.tablo_fragment_error_recovery_title);
		String cancelTitle = getString(R.string.tablo_fragment_error_cancel_title);

		// The view model's simple class name is passed to the error screen along with the error.
		ErrorFragment errorFragment = ErrorFragment.create(errorState.getError(), mViewModel.getClass().getSimpleName(), recoverTitle, cancelTitle);

		// The recover button is bound to the view model's open action and the cancel button to
		// deselecting the Tablo. Both bindings go into mDisposable so they end in onStop.
		Disposable retry = errorFragment.bindRecoverAction0(mViewModel.getOpenAction());
		mDisposable.add(retry);

		Disposable cancel = errorFragment.bindCancel(mTabloManagerViewModel.getDeselectTabloAction(), action0 -> {
			// The lambda runs the deselect action with its errors turned into completion and
			// returns the resulting Disposable.
			return action0.execute().onErrorComplete().subscribeWith(new defaultSafeDisposableObserver<>());
		});
		mDisposable.add(cancel);

		return errorFragment;
	}

	/**
	 * Pairs a fragment with a label for the state it came from. Only Open is checked by type, in
	 * bindViewState; the other subclasses just carry their fragment.
	 */
	private static abstract class ViewState {
		protected Fragment mFragment;

		public static class Loading extends ViewState {
			public Loading(Fragment fragment) {
				super(fragment);
			}
		}

		public static class SetupIncomplete extends ViewState {
			public SetupIncomplete(Fragment fragment) {
				super(fragment);
			}
		}

		public static class FirmwareTooOldForUpdate extends ViewState {
			public FirmwareTooOldForUpdate(Fragment fragment) {
				super(fragment);
			}
		}

		public static class UpdateRequired extends ViewState {
			public UpdateRequired(Fragment fragment) {
				super(fragment);
			}
		}

		public static class SoftwareUpdating extends ViewState {
			public SoftwareUpdating(Fragment fragment) {
				super(fragment);
			}
		}

		public static class MaintenanceMode extends ViewState {
			public MaintenanceMode(Fragment fragment) {
				super(fragment);
			}
		}

		public static class Open extends ViewState {
			public Open(Fragment fragment) {
				super(fragment);
			}
		}

		public static class NoSubscriptionHDMIBarrier extends ViewState {
			public NoSubscriptionHDMIBarrier(Fragment fragment) {
				super(fragment);
			}
		}

		public static class Error extends ViewState {
			public Error(Fragment fragment) {
				super(fragment);
			}
		}

		public ViewState(Fragment fragment) {
			mFragment = fragment;
		}

		public Fragment getFragment() {
			return mFragment;
		}
	}
}
