/*
 * Builds the main navigation menu and swaps the content shown next to it. From onStart to onStop
 * it holds two subscriptions to the MenuVM state stream: one rebuilds the option list in
 * MenuFragmentView and checks the startup option, and the other sends the Backstack to the
 * software update screen. Clicking an option replaces the child content fragment tagged
 * TAG_MENU_CONTENT and runs the view model's select action. An option's id is its MenuOption
 * ordinal, and that id is written into the content fragment's arguments so that a repeated click
 * on the same option is ignored.
 */
package com.raltania.tablo.leanback.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.collect.Lists;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.guide.MoviesFragment;
import com.raltania.tablo.leanback.ui.guide.PrimeTimeFragment;
import com.raltania.tablo.leanback.ui.guide.SportsFragment;
import com.raltania.tablo.leanback.ui.guide.TVShowsFragment;
import com.raltania.tablo.leanback.ui.guide.scheduled.ScheduledFragmentLeanback;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.SoftwareUpdateAvailableKey;
import com.raltania.tablo.leanback.ui.recordings.RecordingsFragmentLeanback;
import com.raltania.tablo.leanback.ui.settings.SettingsFragmentLeanback;
import com.raltania.tablo.viewmodel.menu.MenuOption;
import com.raltania.tablo.viewmodel.menu.MenuVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * A {@link Fragment} responsible for providing the navigation menu
 * experience to users.
 */
@ViewModelScope(scopes = MenuVM.class)
public final class MenuFragmentLeanback extends LeanbackFragment {
    /**
     * Arguments key for the OptionData that produced the current content fragment;
     * setOptionContentFor reads it back to compare option ids.
     */
    private static final String ARGS_KEY_OPTION = "MenuFragmentLeanback.CONTENT.OPTION";
    private MenuVM mViewModel;

    /**
     * Non-null only between onStart and onStop, so the click handler uses it to decide whether a
     * select action may be subscribed; onStop disposes every subscription added to it.
     */
    private CompositeDisposable mDisposable;

    private MenuFragmentView mView;

    /**
     * The single tag under which content fragments are added, so findContentFragment can find
     * whichever one is current.
     */
    private static final String TAG_MENU_CONTENT = "MenuFragmentLeanback.CONTENT";

    /**
     * Set by MenuFragmentLeanback_MembersInjector during the inject call in onCreate.
     */
    @Inject Backstack mBackstack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mBackstack is already set for any code that
        // runs later.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        mViewModel = TabloViewModelProviders.of(this).get(MenuVM.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = new MenuFragmentView(inflater.getContext());
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView.setOnOptionClickedListener(new MenuOptionView.OnOptionClickedListener() {
            @Override
            public void onOptionClicked(OptionData menuOption) {
                // The content is swapped first; the select action runs only while the bindings are
                // live and is disposed together with them.
                setOptionContentFor(menuOption);
                if(mDisposable != null && !mDisposable.isDisposed()) {
                    mDisposable.add(performSelectOptionAction(menuOption));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mView.getContext();
        // The subscriptions are made before load(), so they are already in place when loading
        // begins.
        mDisposable = setupBindings();

        mViewModel.load();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with load() in onStart; the subscriptions are then disposed and cleared so a later
        // click sees a null mDisposable.
        mViewModel.unload();

        if(mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindViewState());
        disposable.add(bindSoftwareUpdatePrompts());
        return disposable;
    }

    @NonNull
    private Disposable bindViewState() {
        // This stream is subscribed twice, here and in bindSoftwareUpdatePrompts, so both handlers
        // run for each emitted state.
        return mViewModel.getState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new safeDisposableObserver<MenuVM.State>() {
                @Override
                public void onNext(MenuVM.State state) {
                    List<OptionData> options = transformMenuOptionsToListData(state);

                    mView.setOptions(options);

                    // A content fragment exists after an earlier click, or when the child fragment
                    // manager restores one after recreation; only when none exists is the startup
                    // option checked.
                    if(findContentFragment() != null) {
                        restoreMenuOptionState();
                    } else {
                        configureInitialMenuOptionState(state);
                    }
                }
            });
    }

    @NonNull
    private Disposable bindSoftwareUpdatePrompts() {
        return mViewModel.getState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new safeDisposableObserver<MenuVM.State>() {
                @Override
                public void onNext(MenuVM.State state) {
                    if (state.shouldPromptForSoftwareUpdate()) {
                        // Runs for every emitted state whose flag is set, not only the first one.
                        mBackstack.goTo(SoftwareUpdateAvailableKey.create());
                    }
                }
            });
    }

    @NonNull
    private Disposable performSelectOptionAction(@NonNull OptionData option) {
        // onErrorComplete turns a failed action into completion, so the error never reaches the
        // observer.
        return mViewModel.getSelectOptionAction()
            .execute(createMenuOptionFor(option))
            .onErrorComplete()
            .subscribeWith(new defaultSafeDisposableObserver<>());
    }

    @NonNull
    private MenuOption createMenuOptionFor(OptionData option) {
        // Reverses createOptionDataFor: id 0 maps to the first declared MenuOption. An id that
        // matches no ordinal throws.
        MenuOption[] values = MenuOption.values();
        for(MenuOption o : values) {
            if(option.getId() == o.ordinal()) {
                return o;
            }
        }

        throw new IllegalArgumentException("Unknown OptionData: " + option);
    }

    @NonNull
    private List<OptionData> transformMenuOptionsToListData(@NonNull MenuVM.State state) {
        List<OptionData> options = Lists.newArrayList();

        // The menu shows options in the order that state.getAllOptions() returns them.
        for(MenuVM.OptionViewData optionData : state.getAllOptions()) {
            options.add(createOptionDataFor(state.getTabloName(), optionData));
        }

        return options;
    }

    @NonNull
    private static OptionData createOptionDataFor(@NonNull String tabloName, @NonNull MenuVM.OptionViewData optionData) {
        // The ordinal becomes the id, which createMenuOptionFor and createFragmentForMenuOption
        // turn back into the enum constant.
        int id = optionData.getMenuOption().ordinal();
        String displayString = optionData.getMenuOption().getDisplayString();

        String label = optionData.getMenuOption() == MenuOption.HOME ?
            tabloName   : // If we're talking about the Home option, show the Tablo's name
            displayString; // Otherwise, show its display string

        int normalIcon = normalIconForOption(optionData.getMenuOption());
        int focusedIcon = focusedIconForOption(optionData.getMenuOption());
        // The boolean from isLastInSection is passed into OptionData unchanged.
        boolean isLastInSection = isLastInSection(optionData.getMenuOption());

        return new OptionData(
            id,
            label,
            normalIcon,
            focusedIcon,
            optionData.isEnabled(),
            isLastInSection
        );
    }

    /**
     * This switch, the two icon switches and createFragmentForMenuOption all throw for a constant
     * they don't list, so a new MenuOption must be added to each of them.
     */
    private static boolean isLastInSection(@NonNull MenuOption menuOption) {
        switch(menuOption) {
            case HOME:
            case RECORDINGS:
            case SPORTS:
            case SCHEDULED:
            case SETTINGS: return true;
            case LIVE_TV:
            case PRIMETIME:
            case TV_SHOWS:
            case MOVIES: return false;
            default: throw new IllegalArgumentException("Unknown MenuOption: " + menuOption);
        }
    }

    /**
     * Returns the drawable resource ID for the state drawable for the not-selected
     * state of the {@link MenuOption}.
     */
    private static int normalIconForOption(@NonNull MenuOption menuOption) {
        switch(menuOption) {
            case HOME: return R.drawable.ic_main_menu_tablo_normal;
            case LIVE_TV: return R.drawable.ic_main_menu_livetv_normal;
            case RECORDINGS: return R.drawable.ic_main_menu_recordings_normal;
            case PRIMETIME: return R.drawable.ic_main_menu_primetime_normal;
            case TV_SHOWS: return R.drawable.ic_main_menu_tvshows_normal;
            case MOVIES: return R.drawable.ic_main_menu_movies_normal;
            case SPORTS: return R.drawable.ic_main_menu_sports_normal;
            case SCHEDULED: return R.drawable.ic_main_menu_scheduled_normal;
            case SETTINGS: return R.drawable.ic_main_menu_settings_normal_28;
            default: throw new IllegalArgumentException("Unknown MenuOption: " + menuOption);
        }
    }

    /**
     * Returns the drawable resource ID for the state drawable for the selected
     * state of the {@link MenuOption}.
     */
    private static int focusedIconForOption(@NonNull MenuOption menuOption) {
        switch(menuOption) {
            case HOME: return R.drawable.ic_main_menu_tablo_focused;
            case LIVE_TV: return R.drawable.ic_main_menu_livetv_focused;
            case RECORDINGS: return R.drawable.ic_main_menu_recordings_focused;
            case PRIMETIME: return R.drawable.ic_main_menu_primetime_focused;
            case TV_SHOWS: return R.drawable.ic_main_menu_tvshows_focused;
            case MOVIES: return R.drawable.ic_main_menu_movies_focused;
            case SPORTS: return R.drawable.ic_main_menu_sports_focused;
            case SCHEDULED: return R.drawable.ic_main_menu_scheduled_focused;
            case SETTINGS: return R.drawable.ic_main_menu_settings_focused_28;
            default: throw new IllegalArgumentException("Unknown MenuOption: " + menuOption);
        }
    }

    /**
     * Only logs; the checked option is left as the view already has it.
     */
    private void restoreMenuOptionState() {
        Timber.d("restoreMenuOptionState() called");
    }

    private void configureInitialMenuOptionState(MenuVM.State state) {
        // Only checks the startup option in the view; no content fragment is added here, because
        // content is created in setOptionContentFor.
        OptionData optionData = createOptionDataFor(state.getTabloName(), state.getStartupOption());
        mView.checkOption(optionData);
    }

    @Nullable
    private Fragment findContentFragment() {
        return getChildFragmentManager().findFragmentByTag(TAG_MENU_CONTENT);
    }

    private void setOptionContentFor(OptionData option) {
        // A fragment transaction committed after onSaveInstanceState throws IllegalStateException,
        // so the click is logged and skipped; the click handler still runs the select action
        // afterwards.
        if(isStateSaved()) {
           Timber.w("setOptionContentFor: Fragment state already saved. Cannot call this after onSaveInstanceState()");
           return;
        }

        // There is already a Fragment active
        Fragment currentContentFragment = findContentFragment();
        if(currentContentFragment != null) {
            // check to see if the user wants the same fragment, and if so, don't do anything
            OptionData currentOption = readOptionFromFragmentArgs(currentContentFragment);
            if(option.getId() == currentOption.getId()) {
                // Nothing to do here.
                return;
            }
        }

        // Creating the fragment throws for HOME and for unknown ids, and it does so before any
        // transaction begins.
        Fragment newContentFragment = createFragmentForMenuOption(option);
        // This reuses the existing Bundle if there is one, so arguments set by factories such as
        // PrimeTimeFragment.create() are kept. It must happen before the fragment is added.
        saveOptionToFragmentArgs(newContentFragment, option);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.animator.ui_content_fade_in,
                R.animator.ui_content_fade_out
        );
        // Replace removes whatever fragment is in the container and adds the new one under
        // TAG_MENU_CONTENT.
        transaction.replace(mView.getContentFragmentContainerId(), newContentFragment, TAG_MENU_CONTENT);
        // commitNow applies the transaction synchronously, so the next click's findContentFragment
        // already sees the new fragment; a deferred commit would let a quick second click compare
        // against the old one.
        transaction.commitNow();
    }

    private static void saveOptionToFragmentArgs(@NonNull Fragment fragment, @NonNull OptionData option) {
        Bundle args = fragment.getArguments();
        if(args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }

        args.putParcelable(ARGS_KEY_OPTION, option);
    }

    @NonNull
    private static OptionData readOptionFromFragmentArgs(@NonNull Fragment fragment) {
        // The caller must pass a fragment that saveOptionToFragmentArgs has tagged; otherwise
        // getArguments() can be null.
        return fragment.getArguments().getParcelable(ARGS_KEY_OPTION);
    }

    @NonNull
    private Fragment createFragmentForMenuOption(OptionData option) {
        int optionId = option.getId();
        // An id outside the range of ordinals throws ArrayIndexOutOfBoundsException here, before
        // the switch is reached.
        MenuOption menuOption = MenuOption.values()[optionId];

        switch(menuOption) {
            case HOME: throw new IllegalStateException("Home screen is not yet implemented!");
            case LIVE_TV: return new LiveTVFragment();
            case RECORDINGS: return new RecordingsFragmentLeanback();
            case PRIMETIME: return PrimeTimeFragment.create();
            case TV_SHOWS: return TVShowsFragment.create();
            case MOVIES: return MoviesFragment.create();
            case SPORTS: return SportsFragment.create();
            case SCHEDULED: return new ScheduledFragmentLeanback();
            case SETTINGS: return new SettingsFragmentLeanback();
            default: throw new IllegalArgumentException("Unknown option: '" + option.getLabel() + "'");
        }
    }
}
