/*
 * Builds the menu screen's state by combining the open Tablo's name, model type, guide
 * subscription status and pending software update with the prompt history kept in preferences.
 * Selecting a menu option updates mActiveOption and saves the option's ordinal, which is read back
 * as the startup option. All Tablo access goes through the API abstraction. The default API routes
 * each call through usingOpenTablo, so tests can pass in their own API.
 */
package com.raltania.tablo.viewmodel.menu;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.APIProvider;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.TabloProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MenuVM extends StatefulViewModel<MenuVM.State> {
    /**
     * Three days in milliseconds, which is 259,200,000.
     */
    private static final long MIN_TIME_BETWEEN_UPDATE_PROMPTS = TimeUnit.DAYS.toMillis(3L);
    /**
     * This is the order the menu shows, which differs from the order of the enum declaration.
     */
    private static final List<MenuOption> ALL_OPTIONS = createMenuOptions();
    private static final MenuOption DEFAULT_STARTUP_OPTION = MenuOption.LIVE_TV;

    private final API mApi;
    private final BehaviorSubject<MenuOption> mActiveOption;
    private final VMAction1<MenuOption, Void> mSelectOptionAction;

    public MenuVM(TabloProvider tabloProvider) {
        this(API.createAPIProvider(tabloProvider));
    }

    public MenuVM(API api) {
        mApi = api;
        mActiveOption = BehaviorSubject.createDefault(DEFAULT_STARTUP_OPTION);
        // Selecting HOME completes without changing the active option or writing the preference,
        // so HOME is never stored as the startup option.
        mSelectOptionAction = VMAction1.createFromCompletable(option -> {
            if (option == MenuOption.HOME) {
                return Completable.complete();
            }
            return setActiveOption(option);
        });
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        return mApi.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        final Observable<String> name = mApi.subscribeName();
        final Observable<TabloType> tabloType = mApi.subscribeTabloType();
        // The guide subscription counts if its state is active or trial, or in grace.
        final Observable<Boolean> hasSubscription = mApi.subscribeAccountInfo()
                .map(info -> {
                    final AccountInfo.Subscription guideSubscription = info.getGuideSubscription();
                    final AccountInfo.Subscription.State state = guideSubscription.getState();
                    return state.isActiveOrTrial() || state.isGrace();
                });
        final Observable<List<MenuOption>> allMenuOptions = Observable.just(ALL_OPTIONS);

        // Read once, when the state source is built. Later selections are saved but do not change
        // the startupOption of this source.
        final int startupOption = GlobalPreferences.get().readInt("com.raltania.tablo.model.preferences.GlobalPreferences.LAST_SELECTED_MENU_OPTION", DEFAULT_STARTUP_OPTION.ordinal());
        // Prompts only when an update is available and either three days have passed since the
        // last prompt time or the update's version differs from the last prompted version.
        // Example: an update was prompted one day ago for the same version, which gives false; the
        // stored time is the default 0, which gives true.
        final Observable<Boolean> shouldPromptForSWUpdate = Observable.combineLatest(
                mApi.subscribeServerUpdateInfo().map(info -> Optional.fromNullable(info.getAvailableUpdate())).distinctUntilChanged(),
                mApi.usingPreferences(preferencesStore -> preferencesStore.subscribeLong("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_TIME", 0L).map(Date::new)),
                mApi.usingPreferences(preferencesStore -> preferencesStore.subscribeString("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_VERSION", ServerVersion.createPastVersion().toString())
                        .map(json -> APIParser.fromJson(json, ServerVersion.class))),
                (releaseInfo, time, version) -> {
                    // With no available update there is never a prompt, whatever the stored time
                    // and version.
                    if (!releaseInfo.isPresent()) {
                        return false;
                    }

                    boolean enoughTimeHasPassed = DateUtil.intervalSinceNow(time) >= MIN_TIME_BETWEEN_UPDATE_PROMPTS;
                    boolean newUpdateAvailable = !releaseInfo.get().getVersion().equals(version);
                    return enoughTimeHasPassed || newUpdateAvailable;
                });

        // combineLatest emits only after all five sources have emitted at least once. After that,
        // any change rebuilds every option's enabled flag from the current subscription value.
        return Observable.combineLatest(name, tabloType, hasSubscription, allMenuOptions, shouldPromptForSWUpdate, (optName, type, subscription, options, shouldPromptForUpdate) -> {
            final List<OptionViewData> optionViewData = Lists.newArrayList();
            for (MenuOption option : options) {
                optionViewData.add(createViewDataForOption(option, subscription));
            }

            // The startup option carries an enabled flag too. A saved MOVIES selection without a
            // subscription comes back disabled.
            return new State(optName, type, optionViewData, createViewDataForOption(createMenuOptionFor(startupOption), subscription), shouldPromptForUpdate);
        });
    }

    public VMAction1<MenuOption, Void> getSelectOptionAction() { return mSelectOptionAction; }

    private Completable setActiveOption(MenuOption option) {
        // The active option is published before the preference is written, so observers see the
        // change even if the write has not run yet.
        return Completable.fromRunnable(() -> mActiveOption.onNext(option))
                .andThen(setLastSelectedMenuOption(option));
    }

    private Completable setLastSelectedMenuOption(MenuOption option) {
        // The ordinal is stored, so reordering MenuOption constants changes which option a stored
        // value means.
        return Completable.fromRunnable(() -> GlobalPreferences.get().writeInt("com.raltania.tablo.model.preferences.GlobalPreferences.LAST_SELECTED_MENU_OPTION", option.ordinal()))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private static OptionViewData createViewDataForOption(MenuOption option, boolean hasSubscription) {
        // Example: MOVIES without a subscription is disabled, while LIVE_TV is enabled either way.
        final boolean isEnabled = !option.requiresSubscription() || hasSubscription;
        return new OptionViewData(option, isEnabled);
    }

    /**
     * Any ordinal outside the enum falls back to LIVE_TV. For example, 0 gives HOME and 42 gives
     * LIVE_TV.
     */
    private static MenuOption createMenuOptionFor(int option) {
        for (MenuOption menuOption : MenuOption.values()) {
            if (option == menuOption.ordinal()) {
                return menuOption;
            }
        }

        return MenuOption.LIVE_TV;
    }

    private static List<MenuOption> createMenuOptions() {
        return Lists.newArrayList(
                MenuOption.HOME,
                MenuOption.LIVE_TV,
                MenuOption.RECORDINGS,
                MenuOption.PRIMETIME,
                MenuOption.TV_SHOWS,
                MenuOption.MOVIES,
                MenuOption.SPORTS,
                MenuOption.SCHEDULED,
                MenuOption.SETTINGS
        );
    }

    /**
     * Immutable snapshot of the menu. equals and hashCode compare all five fields, so two
     * snapshots with the same content are equal.
     */
    public static final class State {
        private final String mTabloName;
        private final TabloType mTabloType;
        private final List<OptionViewData> mAllOptions;
        private final OptionViewData mStartupOption;
        private final boolean mShouldPromptForSoftwareUpdate;

        private State(String tabloName, TabloType tabloType, List<OptionViewData> allOptions, OptionViewData startupOption, boolean shouldPromptForSoftwareUpdate) {
            mTabloName = tabloName;
            mTabloType = tabloType;
            mAllOptions = allOptions;
            mStartupOption = startupOption;
            mShouldPromptForSoftwareUpdate = shouldPromptForSoftwareUpdate;
        }

        public String getTabloName() { return mTabloName; }

        public TabloType getTabloType() { return mTabloType; }

        public List<OptionViewData> getAllOptions() { return mAllOptions; }

        public OptionViewData getStartupOption() { return mStartupOption; }

        public boolean shouldPromptForSoftwareUpdate() { return mShouldPromptForSoftwareUpdate; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            State state = (State) o;

            if (mShouldPromptForSoftwareUpdate != state.mShouldPromptForSoftwareUpdate) return false;
            if (!mTabloName.equals(state.mTabloName)) return false;
            if (mTabloType != state.mTabloType) return false;
            if (!mAllOptions.equals(state.mAllOptions)) return false;
            return mStartupOption.equals(state.mStartupOption);
        }

        @Override
        public int hashCode() {
            int result = mTabloName.hashCode();
            result = 31 * result + mTabloType.hashCode();
            result = 31 * result + mAllOptions.hashCode();
            result = 31 * result + mStartupOption.hashCode();
            result = 31 * result + (mShouldPromptForSoftwareUpdate ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "State{" +
                    "mTabloName='" + mTabloName + '\'' +
                    ", mTabloType=" + mTabloType +
                    ", mAllOptions=" + mAllOptions +
                    ", mStartupOption=" + mStartupOption +
                    ", mShouldPromptForSoftwareUpdate=" + mShouldPromptForSoftwareUpdate +
                    '}';
        }
    }

    /**
     * A menu entry paired with whether it can be selected. Two instances are equal when both the
     * option and the flag match.
     */
    public static final class OptionViewData {
        private final MenuOption mMenuOption;
        private final boolean mEnabled;

        public OptionViewData(MenuOption menuOption, boolean enabled) {
            mMenuOption = menuOption;
            mEnabled = enabled;
        }

        public MenuOption getMenuOption() { return mMenuOption; }

        public boolean isEnabled() { return mEnabled; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OptionViewData that = (OptionViewData) o;

            if (mEnabled != that.mEnabled) return false;
            return mMenuOption == that.mMenuOption;
        }

        @Override
        public int hashCode() {
            int result = mMenuOption.hashCode();
            result = 31 * result + (mEnabled ? 1 : 0);
            return result;
        }
    }

    /**
     * Abstract data access for the menu. createAPIProvider supplies the implementation used
     * outside tests.
     */
    public static abstract class API extends APIProvider {
        public API(TabloProvider tabloProvider) {
            super(tabloProvider);
        }

        public static API createAPIProvider(TabloProvider tabloProvider) {
            return new API(tabloProvider) {
                @Override
                public Observable<String> subscribeName() {
                    return usingOpenTablo(Tablo::getName);
                }

                @Override
                public Observable<TabloType> subscribeTabloType() {
                    // Fetches the server info from the open Tablo and keeps only the model's type.
                    return usingOpenTablo(tablo -> tablo.getAPI().getServerInfo())
                            .map(info -> info.getModel().getType());
                }

                @Override
                public Observable<AccountInfo> subscribeAccountInfo() {
                    return usingOpenTablo(tablo -> tablo.getAPI().getAccountInfo());
                }

                @Override
                public Observable<ServerUpdateInfo> subscribeServerUpdateInfo() {
                    return usingOpenTablo(tablo -> tablo.getAPI().getServerUpdateInfo());
                }

                @Override
                public <T> Observable<T> usingPreferences(Function<PreferencesStore, Observable<T>> function) {
                    // Function.apply may throw any Throwable. That exception is returned as an
                    // error Observable instead of escaping from the inner lambda.
                    return usingOpenTablo(tablo -> tablo.usingPreferences(preferencesStore -> {
                        try {
                            return function.apply(preferencesStore);
                        }
                        catch (Throwable e) {
                            return Observable.error(e);
                        }
                    }));
                }

                @Override
                public Observable<Object> didOpen() {
                    return usingOpenTablo(Tablo::didOpen);
                }
            };
        }

        public abstract Observable<String> subscribeName();

        public abstract Observable<TabloType> subscribeTabloType();

        public abstract Observable<AccountInfo> subscribeAccountInfo();

        public abstract Observable<ServerUpdateInfo> subscribeServerUpdateInfo();

        public abstract <T> Observable<T> usingPreferences(Function<PreferencesStore, Observable<T>> function);

        @Override
        public abstract Observable<Object> didOpen();
    }
}
