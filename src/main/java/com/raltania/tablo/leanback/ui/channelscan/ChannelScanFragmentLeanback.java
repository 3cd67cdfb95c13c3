/*
 * Hosts the channel scan screen and picks its child fragment from the ChannelScanVM state: a
 * loading fragment, an error fragment with recover and cancel actions, or the scan content for any
 * other state. The StatefulContentFragment base gets the view model through getViewModel and asks
 * onCreateFragment for the child. The scan-on-start flag from this fragment's arguments is passed
 * on to the content fragment.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.viewmodel.channelscan.ChannelScanVM;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(scopes = ChannelScanVM.class)
public final class ChannelScanFragmentLeanback extends StatefulContentFragment<ChannelScanVM.State> {

  /**
   * Read by shouldScanOnStart. The string differs from the content fragment's key of the same
   * name.
   */
  private static final String ARGS_KEY_SCAN_ON_START =
      "ChannelScanFragmentLeanback.ARGS_KEY_SCAN_ON_START";

  @Nullable private ChannelScanVM mViewModel;

  @Inject Backstack mBackstack;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    LeanbackInjection.get().inject(this);
    super.onCreate(savedInstanceState);
    setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);
    // Obtained after injection and the overwrite setting. getViewModel returns this instance to
    // the base class.
    mViewModel = TabloViewModelProviders.of(this).get(ChannelScanVM.class);
  }

  @Override protected StatefulViewModel<ChannelScanVM.State> getViewModel() {
    return mViewModel;
  }

  /**
   * Loading and Error each get their own fragment. Every other state, such as Scanning or Ready,
   * gets the content fragment, created with the same scan-on-start flag this host was given.
   */
  @Override protected Fragment onCreateFragment(Context context, ChannelScanVM.State state) {
    if (state instanceof ChannelScanVM.State.Loading) {
      return LoadingFragmentLeanback.create();
    } else if (state instanceof ChannelScanVM.State.Error) {
      return createErrorFragment((ChannelScanVM.State.Error) state);
    } else {
      return ChannelScanContentFragmentLeanback.create(shouldScanOnStart());
    }
  }

  /**
   * The recover action runs the view model's reload, and cancel goes back. Both bindings are
   * handed to addDisposable so the host owns their disposal.
   */
  private Fragment createErrorFragment(ChannelScanVM.State.Error state) {
    final ErrorFragment fragment = ErrorFragment.create(
        state.getError(),
        mViewModel.getClass().getSimpleName(),
        getString(R.string.common_recovery_title),
        getString(R.string.common_cancel));
    final Disposable recoveryDisposable = fragment.bindRecoverAction0(mViewModel.getReloadAction());
    final Disposable cancelDisposable = fragment.bindCancelAction0(NavUtil.createGoBackAction(mBackstack));
    addDisposable(recoveryDisposable);
    addDisposable(cancelDisposable);
    return fragment;
  }

  /**
   * Missing arguments and a missing key both give false.
   */
  private boolean shouldScanOnStart() {
    final Bundle args = getArguments();
    if (args != null) {
      return args.getBoolean(ARGS_KEY_SCAN_ON_START, /* defaultValue */false);
    } else {
      return false;
    }
  }

  public static Bundle createArguments(boolean scanOnStart) {
    final Bundle fragmentArgs = new Bundle();
    fragmentArgs.putBoolean(ARGS_KEY_SCAN_ON_START, scanOnStart);
    return fragmentArgs;
  }

  public static ChannelScanFragmentLeanback create() {
    return create(false);
  }

  /**
   * The flag is stored in the arguments, so it is read back after recreation too.
   */
  public static ChannelScanFragmentLeanback create(boolean scanOnStart) {
    final ChannelScanFragmentLeanback fragment = new ChannelScanFragmentLeanback();
    fragment.setArguments(createArguments(scanOnStart));
    return fragment;
  }
}
