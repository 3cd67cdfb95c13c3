/*
 * Shows the details screen for one guide show, optionally tied to one airing, through the shared
 * ShowDetailsFragment flow. create checks the kinds of both paths and packs them into arguments.
 * onCreate injects the Backstack, reads the paths back, checks them again and fetches the view
 * model. The three overrides then hand the view model, the backstack and the ready-state content
 * fragment to the parent class.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.showdetails.ShowDetailsFragment;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.leanback.guide.showdetails.GuideShowDetailsVM;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.zhuinden.simplestack.Backstack;

import javax.inject.Inject;

@ViewModelScope(scopes = GuideShowDetailsVM.class)
public final class GuideShowDetailsFragment extends ShowDetailsFragment {

  private static final String ARGS_KEY_AIRING_PATH = "GuideShowDetailsFragment.ARGS_KEY_AIRING_PATH";
  private static final String ARGS_KEY_SHOW_PATH = "GuideShowDetailsFragment.ARGS_KEY_SHOW_PATH";

  @Inject Backstack mBackstack;

  private Optional<ObjectPath> mAiringPath;
  private ObjectPath mShowPath;
  private GuideShowDetailsVM mViewModel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Injection runs before the parent's onCreate, so mBackstack is already set by the time that
    // code runs.
    LeanbackInjection.get().inject(this);
    super.onCreate(savedInstanceState);

    // getArguments must be non-null here, which create guarantees. The kinds are checked again
    // because arguments set by other means skip the checks in createArguments. The show path is
    // required; the airing path may be null.
    ObjectPath showPath = getArguments().getParcelable(ARGS_KEY_SHOW_PATH);
    if (showPath == null || !showPath.getKind().isGuideShow()) {
      throw new IllegalArgumentException("Given path is not a GuideShow: " + showPath);
    }

    ObjectPath airingPath = getArguments().getParcelable(ARGS_KEY_AIRING_PATH);
    if (airingPath != null && !airingPath.getKind().isGuideAiring()) {
      throw new IllegalArgumentException("Given path is not a GuideAiring: " + airingPath);
    }

    mAiringPath = Optional.fromNullable(airingPath);
    mShowPath = showPath;

    // The view model is requested with mShowPath alongside the class, and it is assigned only
    // after super.onCreate has returned.
    mViewModel = TabloViewModelProviders
        .of(GuideShowDetailsFragment.this)
        .get(GuideShowDetailsVM.class, mShowPath);
  }

  @Override
  protected ShowDetailsVM onCreateViewModel() {
    // Returns null if called before onCreate reaches its last step.
    return mViewModel;
  }

  @Override
  protected Backstack onCreateBackstack() {
    return mBackstack;
  }

  @Override
  protected Fragment onCreateReadyFragment(@NonNull ShowDetailsVM.State.Ready state) {
    // The ready state is not read; the content fragment is built from the paths stored in
    // onCreate.
    return GuideShowDetailsContentFragment.create(mShowPath, mAiringPath);
  }

  // ---
  // --- FACTORY
  // ---

  public static Bundle createArguments(@NonNull ObjectPath seriesPath, @NonNull Optional<ObjectPath> airingPath) {
    // These are the same checks that onCreate makes, so a bad path fails when the fragment is
    // built rather than later.
    if (!seriesPath.getKind().isGuideShow()) {
      throw new IllegalArgumentException("Given path is not a GuideShow: " + seriesPath);
    }
    if (airingPath.isPresent() && !airingPath.get().getKind().isGuideAiring()) {
      throw new IllegalArgumentException("Given path is not a GuideAiring: " + airingPath.get());
    }

    Bundle args = new Bundle();
    args.putParcelable(ARGS_KEY_SHOW_PATH, seriesPath);
    // An absent airing is stored as null, which onCreate reads back as Optional.absent.
    args.putParcelable(ARGS_KEY_AIRING_PATH, airingPath.orNull());
    return args;
  }

  public static GuideShowDetailsFragment create(@NonNull ObjectPath seriesPath) {
    return create(seriesPath, Optional.absent());
  }

  public static GuideShowDetailsFragment create(@NonNull ObjectPath seriesPath, @NonNull Optional<ObjectPath> airingPath) {
    GuideShowDetailsFragment instance = new GuideShowDetailsFragment();
    instance.setArguments(createArguments(seriesPath, airingPath));
    return instance;
  }
}
