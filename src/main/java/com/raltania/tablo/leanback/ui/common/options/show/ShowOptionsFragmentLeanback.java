/*
 * Shows the recording options for one show by swapping a child fragment for each state of a
 * ShowOptionsVM: loading, error, ready content or deleted. onCreate injects the Backstack, reads
 * the show path from the arguments built by create/createArguments, and gets the view model for
 * that path. onCreateFragment picks the child for each state. The error child binds retry to the
 * view model's reload action and cancel to going back, and both bindings are held in the
 * fragment's disposable container.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.EmptyFragment;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(scopes = {
    ShowOptionsVM.class
})
public final class ShowOptionsFragmentLeanback extends StatefulContentFragment<ShowOptionsVM.State> {
  // The same key is used to write the path in createArguments and to read it back in onCreate.
  private static final String ARGS_KEY_SHOW_PATH = "ShowOptionsFragmentLeanback.ARGS_KEY_SHOW_PATH";

  // Set by LeanbackInjection at the start of onCreate and used to leave the screen on deletion or
  // on error cancel.
  @Inject
  Backstack mBackstack;

  private ObjectPath mShowPath;
  private ShowOptionsVM mViewModel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Injection runs first so mBackstack is set before onCreateFragment can need it.
    LeanbackInjection.get().inject(this);
    super.onCreate(savedInstanceState);
    setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

    // The path is read before the view model is requested because it is passed to the provider and
    // later to the content fragment.
    mShowPath = (ObjectPath) getParcelableArgument(ARGS_KEY_SHOW_PATH);

    mViewModel = TabloViewModelProviders.of(this).get(ShowOptionsVM.class, mShowPath);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.fragment_background_default));
  }

  @Override
  protected StatefulViewModel<ShowOptionsVM.State> getViewModel() {
    return mViewModel;
  }

  @Override
  protected Fragment onCreateFragment(Context context, ShowOptionsVM.State state) {
    if (state.isLoading()) {
      return LoadingFragmentLeanback.create();
    }

    if (state.isError()) {
      // The cast assumes that any state reporting isError is a State.Error; otherwise this throws
      // ClassCastException.
      return createErrorFragment(((ShowOptionsVM.State.Error)state).getUserException());
    }

    if (state.isReady()) {
      return ShowOptionsContentFragmentLeanback.create(mShowPath);
    }

    // The method must still return a fragment, so an EmptyFragment fills the slot while goBack
    // leaves the screen.
    if (state.isDeleted()) {
      mBackstack.goBack();
      return new EmptyFragment();
    }

    throw new IllegalStateException("Unknown ShowOptionsVM.State: " + state);
  }

  // The error screen is labelled with the view model's simple class name and the common recovery
  // title and cancel text.
  private Fragment createErrorFragment(UserException userException) {
    final String title = getString(R.string.common_recovery_title);
    final String cancelText = getString(R.string.common_cancel);
    final ErrorFragment errorFragment = ErrorFragment.create(userException, mViewModel.getClass().getSimpleName(), title, cancelText);

    Disposable recoverDisposable = errorFragment.bindRecoverAction0(mViewModel.getReloadAction());
    Disposable cancelDisposable = errorFragment.bindCancelAction0(NavUtil.createGoBackAction(mBackstack));

    // Adding both bindings to the fragment's container releases them with it rather than leaving
    // them tied to the error fragment.
    getDisposable().add(recoverDisposable);
    getDisposable().add(cancelDisposable);

    return errorFragment;
  }

  // The path is stored as a Parcelable and cast back to ObjectPath in onCreate.
  public static Bundle createArguments(ObjectPath showPath) {
    Bundle args = new Bundle();
    args.putParcelable(ARGS_KEY_SHOW_PATH, showPath);
    return args;
  }

  public static ShowOptionsFragmentLeanback create(ObjectPath showPath) {
    ShowOptionsFragmentLeanback fragment = new ShowOptionsFragmentLeanback();
    fragment.setArguments(createArguments(showPath));
    return fragment;
  }
}
