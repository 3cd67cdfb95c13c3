/*
 * Chooses which child fragment fills the Live TV content area, based on the LiveTVViewModel's
 * state. Each state becomes a ViewState that carries a fragment: a new loading, guide-required or
 * error fragment, or the single cached schedule fragment. That ViewState is relayed into the
 * BehaviorSubject mViewState and then passed to getContentEndpoint() on the main thread. The view
 * model is obtained once in onCreate, while the bindings and the view model's loading live between
 * onStart and onStop.
 */
package com.raltania.tablo.leanback.ui.livetv;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.distinctUntilChangedClass;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.guiderequired.GuideRequiredFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.guiderequired.LiveTVGuideRequiredFragmentLeanback;
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment;
import com.raltania.tablo.leanback.ui.menu.MenuContentLoadingFragment;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

@ViewModelScope(scopes = LiveTVViewModel.class)
public final class LiveTVFragmentLeanback extends ContentFragmentLeanback
    implements MenuContentFragment {

  /**
   * Created in onStart and disposed and nulled in onStop. errorViewState also adds recover-action
   * bindings to it, so they end with the rest.
   */
  private CompositeDisposable mDisposable;

  /**
   * Kept across stop and start. On restart the fragment binding receives the last ViewState at
   * once and passes its fragment on again.
   */
  private final BehaviorSubject<ViewState> mViewState = BehaviorSubject.createDefault(
      new ViewState.Empty()
  );

  private LiveTVViewModel mViewModel;
  /**
   * Created on the first schedule state and reused afterwards, so returning to the schedule keeps
   * the same fragment instance.
   */
  private LiveTVScheduleFragmentLeanback mScheduleFragment;

  public LiveTVFragmentLeanback() {
    setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mViewModel = TabloViewModelProviders.of(this).get(LiveTVViewModel.class);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A fresh composite is needed on each start, because a disposed CompositeDisposable
    // immediately disposes anything added to it later.
    mDisposable = new CompositeDisposable();
    mDisposable.add(setupBindings());
    mViewModel.load();
  }

  @Override
  public void onStop() {
    super.onStop();
    mDisposable.dispose();
    mDisposable = null;
    // Pairs with the load() call in onStart, so the view model works only while the fragment is
    // started.
    mViewModel.unload();
  }

  private Disposable setupBindings() {
    // viewStateBind feeds mViewState from the view model and fragmentBind reads it. Both are
    // returned in one composite, so onStop disposes them together.
    final Disposable viewStateBind = ObservableExtensionsKt.relayValues(getViewState(), mViewState);
    final Disposable fragmentBind = mViewState
        .map(ViewState::getFragment)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Fragment>() {
          @Override
          public void onNext(final Fragment fragment) {
            super.onNext(fragment);
            // Hands the fragment of each ViewState that passes the distinct check to the content
            // endpoint, on the main thread.
            getContentEndpoint().accept(fragment);
          }
        });
    return new CompositeDisposable(viewStateBind, fragmentBind);
  }

  private Observable<ViewState> getViewState() {
    return mViewModel
        .getState()
        .compose(new distinctUntilChangedClass<>())
        .map(state -> {
          final ViewState viewState;
          // States are tested in this order. A state that matches none of the four throws inside
          // map, which ends the stream with an error.
          if (state.isLoading()) {
            viewState = loadingViewState();
          } else if(state.isGuideNotSeeded()) {
            viewState = guideNotSeededViewState();
          } else if (state.isSchedule()) {
            viewState = scheduleViewState();
          } else if (state.isError()) {
            final LiveTVViewModel.State.Error errorState = (LiveTVViewModel.State.Error) state.cast();
            final UserException error = errorState.getUserException();
            // The view model's reload action is attached to the new error fragment in
            // errorViewState.
            viewState = errorViewState(error, mViewModel.getReloadAction());
          } else {
            throw new IllegalStateException("Unknown State: " + state);
          }
          return viewState;
        })
        .compose(new distinctUntilChangedClass<>());
  }

  private ViewState loadingViewState() {
    final MenuContentLoadingFragment loadingFragment = new MenuContentLoadingFragment();
    return new ViewState.Loading(loadingFragment);
  }
  private ViewState guideNotSeededViewState() {
    final LiveTVGuideRequiredFragmentLeanback noGuideFragment = new LiveTVGuideRequiredFragmentLeanback();
    return new ViewState.GuideNotSeeded(noGuideFragment);
  }

  private ViewState scheduleViewState() {
    if (mScheduleFragment == null) {
      mScheduleFragment = new LiveTVScheduleFragmentLeanback();
    }
    return new ViewState.Schedule(mScheduleFragment);
  }

  private ViewState errorViewState(final UserException error, final VMAction0<Void> recoverAction) {
    final String title = getString(R.string.livetv_fragment_error_recovery_title);
    final ErrorFragment errorFragment = ErrorFragment.create(
        error,
        mViewModel.getClass().getSimpleName(),
        title
    );
    // mDisposable is null only after onStop, and then the recover action is not bound. While the
    // fragment is started, the binding joins mDisposable and is disposed in onStop.
    if (mDisposable != null) {
      mDisposable.add(errorFragment.bindRecoverAction0(recoverAction));
    }
    return new ViewState.Error(errorFragment);
  }

  @Override
  public String getMenuTag() {
    return "LiveTV";
  }

  /**
   * Base for the fragment-carrying states. Empty is the initial value of mViewState before any
   * view model state arrives. cast() is an unchecked generic cast that callers guard with the
   * state checks.
   */
  private static abstract class ViewState {

    @SuppressWarnings("unchecked")
    public <T extends ViewState> T cast() {
      return (T) this;
    }

    public abstract Fragment getFragment();

    private static final class Empty extends ViewState {

      @Override
      public Fragment getFragment() {
        return null;
      }
    }

    private static final class Loading extends ViewState {
      private final LoadingFragmentLeanback mLoadingFragment;

      public Loading(final LoadingFragmentLeanback loadingFragment) {
        mLoadingFragment = loadingFragment;
      }

      @Override
      public Fragment getFragment() {
        return mLoadingFragment;
      }
    }

    private static final class GuideNotSeeded extends ViewState {
      private final GuideRequiredFragmentLeanback mGuideRequiredFragment;

      private GuideNotSeeded(final GuideRequiredFragmentLeanback guideRequiredFragment) {
        mGuideRequiredFragment = guideRequiredFragment;
      }

      @Override
      public Fragment getFragment() {
        return mGuideRequiredFragment;
      }
    }

    private static final class Schedule extends ViewState {
      private final LiveTVScheduleFragmentLeanback mScheduleFragment;

      public Schedule(final LiveTVScheduleFragmentLeanback scheduleFragment) {
        mScheduleFragment = scheduleFragment;
      }

      @Override
      public Fragment getFragment() {
        return mScheduleFragment;
      }
    }

    private static final class Error extends ViewState {
      private final ErrorFragment mErrorFragment;

      public Error(final ErrorFragment errorFragment) {
        mErrorFragment = errorFragment;
      }

      @Override
      public Fragment getFragment() {
        return mErrorFragment;
      }
    }

  }
}
