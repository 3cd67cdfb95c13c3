/*
 * Hosts the details screen for one recorded show, optionally centred on one of its recorded
 * airings. Both paths travel in the fragment arguments: the static create methods build them
 * through createArguments, and onCreate reads them back and checks them again, so a wrong path
 * kind fails both when the fragment is created and when it is restored. onCreate also injects the
 * backstack and fetches the view model. The base-class hooks return those fields, and
 * onCreateReadyFragment builds the content fragment from the stored paths.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.showdetails.ShowDetailsFragment;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM;
import com.zhuinden.simplestack.Backstack;

import javax.inject.Inject;

@ViewModelScope(scopes = RecordedShowDetailsVM.class)
public final class RecordedShowDetailsFragment extends ShowDetailsFragment {

    /**
     * Argument key for the required recorded-show path.
     */
    private static final String ARGS_KEY_SHOW_PATH = "RecordedShowDetailsFragment.ARGS_KEY_SHOW_PATH";
    /**
     * Argument key for the airing path; its value is null when no airing was given.
     */
    private static final String ARGS_KEY_AIRING_PATH = "RecordedShowDetailsFragment.ARGS_KEY_AIRING_PATH";

    /**
     * Filled by LeanbackInjection at the start of onCreate.
     */
    @Inject Backstack mBackstack;

    private RecordedShowDetailsVM mViewModel;
    private ObjectPath mShowPath;
    /**
     * Absent rather than null when the arguments carried no airing path.
     */
    private Optional<ObjectPath> mAiringPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate so mBackstack is already set when any base-class
        // code in onCreate runs.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment is expected to be built through
        // create(...), which always sets arguments.
        final ObjectPath showPath = getArguments().getParcelable(ARGS_KEY_SHOW_PATH);
        // A missing show path is rejected with the same exception as a wrong kind; the message
        // then ends in "null".
        if (showPath == null || !showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Given path is not a RecordedShow: " + showPath);
        }
        final ObjectPath airingPath = getArguments().getParcelable(ARGS_KEY_AIRING_PATH);
        // A null airing path is allowed; only a present one must be of recorded-airing kind.
        if (airingPath != null && !airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("Given path is not a RecordedAiring: " + airingPath);
        }

        mAiringPath = Optional.fromNullable(airingPath);
        mShowPath = showPath;
        // The view model is looked up by class, with the show path passed as an extra argument.
        mViewModel = TabloViewModelProviders.of(this).get(RecordedShowDetailsVM.class, mShowPath);
    }

    @Override
    protected ShowDetailsVM onCreateViewModel() {
        return mViewModel;
    }

    @Override
    protected Backstack onCreateBackstack() {
        return mBackstack;
    }

    @Override
    protected Fragment onCreateReadyFragment(ShowDetailsVM.State.Ready viewModel) {
        // The content fragment gets the paths read in onCreate, not data from the ready state.
        return RecordedShowDetailsContentFragment.create(mShowPath, mAiringPath);
    }

    /**
     * Creates a Bundle usable as arguments for creating RecordedShowDetailsFragments
     * @param showPath path of RecordedShow
     * @param airingPath path of optional RecordedAiring
     * @return bundle
     */
    public static Bundle createArguments(ObjectPath showPath, Optional<ObjectPath> airingPath) {
        // Same kind checks as onCreate, so bad input fails when the fragment is created rather
        // than later, on creation or restore.
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Given path is not a RecordedShow: " + showPath);
        }
        if (airingPath.isPresent() && !airingPath.get().getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("Given path is not a RecordedAiring: " + airingPath.get());
        }
        final Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_SHOW_PATH, showPath);
        // An absent airing is stored as null, which onCreate reads back and wraps as
        // Optional.absent() again.
        args.putParcelable(ARGS_KEY_AIRING_PATH, airingPath.orNull());
        return args;
    }

    /**
     * Creates a RecordedShowDetailsFragment
     * @param showPath RecordedShow path
     * @return RecordedShowDetailsFragment
     */
    public static RecordedShowDetailsFragment create(ObjectPath showPath) {
        // Same as the two-argument form with no airing.
        return create(showPath, Optional.<ObjectPath>absent());
    }

    /**
     * Creates a RecordedShowDetailsFragment
     * @param showPath RecordedShow path
     * @param airingPath optional RecordedAiring path
     * @return RecordedShowDetailsFragment
     */
    public static RecordedShowDetailsFragment create(ObjectPath showPath, Optional<ObjectPath> airingPath) {
        RecordedShowDetailsFragment result = new RecordedShowDetailsFragment();
        // Storing the paths as arguments lets Android rebuild the fragment with the same bundle
        // after recreation.
        result.setArguments(createArguments(showPath, airingPath));
        return result;
    }

}
