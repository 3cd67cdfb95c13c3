package com.raltania.tablo.leanback.ui.submenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

/**
 * Base for a two-pane sub menu: a list of options on the left and, in a child fragment, content
 * for the checked option. Subclasses supply the view data stream and the fragment for each option.
 */
public abstract class SubMenuFragment extends LeanbackFragment {
    private static final String TAG_SUB_MENU_CONTENT = "SubMenuFragment.CONTENT";
    private static final String CONTENT_ARGS_KEY_OPTION = "SubMenuFragment.CONTENT.OPTION";

    private SubMenuFragmentView mView;
    private Disposable mDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new SubMenuFragmentView(inflater.getContext());
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView.setOnSubMenuOptionClickedListener(new SubMenuOptionView.OnSubMenuOptionClickedListener() {
            @Override
            public void onOptionClicked(SubMenuOption option) {
                setOptionContentFor(option);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bindings live from onStart to onStop, so view data is only applied while the fragment is
        // started.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Called when the sub menu should auto-select an initial option.
     * This method will be called to help select starting menu option when view-data first arrives.
     * @param optionList The current list of menu options available to view
     * @return Return the menu option that should be selected initially.
     *         If null is returned, index=0 will be used for initial option.
     */
    protected SubMenuOption onSelectInitialOption(List<SubMenuOption> optionList) {
        // The key comes from the concrete class name, so each subclass keeps its own last choice.
        String key = createPreferencesKeyForPreviousMenuOptionId();
        GlobalPreferences preferences = GlobalPreferences.get();
        String previousMenuOptionId = preferences.readString(key, null);

        // Attempt to find the previous option id in current options.
        for (SubMenuOption option : optionList) {
            // The id is matched against a stored value that may be null. String.equals(null) is
            // false, so with nothing stored no option matches.
            if (option.getId().equals(previousMenuOptionId)) {
                return option;
            }
        }

        // Could not find previous menu option id.
        return null;
    }

    /**
     * Called when the sub menu changes the option content.
     * @param option The new option to store.
     */
    protected void onOptionContentChanged(SubMenuOption option) {
        // Persists the option id so onSelectInitialOption can restore it next time.
        String key = createPreferencesKeyForPreviousMenuOptionId();
        GlobalPreferences.get().writeString(key, option.getId());
    }

    /**
     * Get a unique ID that will be used to store preferences about this sub menu.
     */
    protected String createPreferencesKeyForPreviousMenuOptionId() {
        // The key comes from getSimpleName, so two subclasses with the same simple name in
        // different packages share one key.
        return getClass().getSimpleName() + ".PREFS_KEY_PREVIOUS_MENU_OPTION_ID";
    }

    private Disposable setupBindings() {
        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindSubMenuViewData());
        return disposables;
    }

    private Disposable bindSubMenuViewData() {
        return onSubscribeViewData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<SubMenuViewData>() {
                    @Override
                    public void onNext(SubMenuViewData data) {
                        // The list is always refreshed. The auto-selection below runs only while
                        // there is no content fragment, so later emissions do not override the
                        // user's choice.
                        mView.setViewData(data);

                        List<SubMenuOption> optionList = data.getOptionList();

                        Fragment contentFragment = findContentFragment();
                        if (contentFragment != null) {
                            // Content fragment is already set.
                            // Do not auto select initial option.
                            return;
                        }

                        if (optionList.size() > 0) {
                            // Select initial option
                            SubMenuOption option = onSelectInitialOption(optionList);
                            // The contains check rejects an override that returns an option
                            // outside the current list. A mismatch falls back to the first item.
                            if (option != null && optionList.contains(option)) {
                                mView.checkOption(option);
                                setOptionContentFor(option);
                            } else {
                                // No initial option provided.
                                // Fallback to first menu item.
                                mView.checkOption(optionList.get(0));
                                setOptionContentFor(optionList.get(0));
                            }
                        }
                    }
                });
    }

    private Fragment findContentFragment() {
        return getChildFragmentManager().findFragmentByTag(TAG_SUB_MENU_CONTENT);
    }

    /**
     * Replaces the content fragment unless it already holds an equal option. The option is stored
     * in the fragment args so this comparison still works after the fragment is recreated.
     */
    private void setOptionContentFor(SubMenuOption option) {
        // Check if current fragment is already set.
        Fragment currentFragment = findContentFragment();
        if (currentFragment != null) {
            SubMenuOption currentOption = readOptionFromFragmentArgs(currentFragment);
            if (option.equals(currentOption)) {
                // Fragment is already set.
                return;
            }
        }

        // Create new fragment.
        Fragment fragment = onCreateFragmentForSubMenuOption(option);

        // Save option within fragment args for later reference.
        saveOptionToFragmentArgs(fragment, option);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.ui_content_fade_in, R.animator.ui_content_fade_out);
        transaction.replace(SubMenuFragmentView.OPTION_CONTENT_CONTAINER_ID, fragment, TAG_SUB_MENU_CONTENT);
        // commitNow makes the fragment findable by tag right away, so a second call right after
        // this one sees it and skips the repeat.
        transaction.commitNow();

        // The option is persisted only after the replace commits, and never when the content is
        // left unchanged.
        onOptionContentChanged(option);
    }

    private static void saveOptionToFragmentArgs(Fragment fragment, SubMenuOption option) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putParcelable(CONTENT_ARGS_KEY_OPTION, option);
    }

    private static SubMenuOption readOptionFromFragmentArgs(Fragment fragment) {
        // Assumes the tagged fragment always has args, which holds for fragments added here
        // because saveOptionToFragmentArgs creates them.
        return fragment.getArguments().getParcelable(CONTENT_ARGS_KEY_OPTION);
    }

    protected abstract Fragment onCreateFragmentForSubMenuOption(SubMenuOption option);

    protected abstract Observable<SubMenuViewData> onSubscribeViewData();
}
