/*
 * Hosts the leanback UI. It builds a navigation stack of screen keys, swaps fragments through a
 * state changer, and maps each main view state to a key in navigateToViewState. Between onStart
 * and onStop it keeps variant-specific subscriptions in mDisposable and installs remote-control
 * key combos and support-server endpoints, then removes them all in onStop. Key-down events from
 * the main view feed the combo detector, whose listeners start the support server, upload
 * diagnostic logs, enable troubleshooting mode or unlock HDMI settings. A back press first pops
 * the stack. If the stack cannot go back, it raises an exit dialog, stays put on HDMI products, or
 * closes the activity.
 */
package com.raltania.tablo.leanback.ui;

import com.zhuinden.simplestack.StateChange;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.common.ActivityPermissionDelegate;
import com.raltania.common.collections.ListUtil;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.banner.Banner;
import com.raltania.tablo.leanback.ui.common.banner.BannerLayout;
import com.raltania.tablo.leanback.ui.common.banner.TabloBanners;
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog;
import com.raltania.tablo.leanback.ui.common.keycombo.KeyComboDetector;
import com.raltania.tablo.leanback.ui.common.keycombo.KeyCombos;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.BackstackHolder;
import com.raltania.tablo.leanback.ui.navigation.FragmentStateChanger;
import com.raltania.tablo.leanback.ui.navigation.keys.AccountLinkKey;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.EntryPointKey;
import com.raltania.tablo.leanback.ui.navigation.keys.LocalServerStartingKey;
import com.raltania.tablo.leanback.ui.navigation.keys.TabloManagementKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.http.RxHttp;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.activity.MainActivity;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.util.DialogUtil;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.support.LogFileUploader;
import com.raltania.tablo.viewmodel.support.SupportServer;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.zhuinden.simplestack.Backstack;
import com.zhuinden.simplestack.BackstackDelegate;
import com.zhuinden.simplestack.History;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

public final class ActivityLeanback extends MainActivity {
    /**
     * Owns fragment transactions for the container, and is attached to the delegate in onCreate
     * once the layout exists.
     */
    private FragmentStateChanger mFragmentStateChanger;

    /**
     * Shared holder that lets other injected components reach the same Backstack this activity
     * creates; onCreate fills it before super.onCreate runs.
     */
    @Inject BackstackHolder mBackstackHolder;
    /**
     * Read from the holder right after it is set; navigateToViewState uses it to read and replace
     * the history.
     */
    private Backstack mBackstack;
    private BackstackDelegate mBackstackDelegate;

    private ActivityPermissionDelegate mPermissionDelegate;

    private View mOverscanOverlay;

    @Inject KeyComboDetector mKeyComboDetector;
    /**
     * Each listener field is non-null only while its combo is installed, and the matching
     * uninstall method treats null as nothing to remove.
     */
    private KeyComboDetector.Listener mRRSKeyComboListener = null;
    private KeyComboDetector.Listener mEnableSupportServerComboListener = null;
    private KeyComboDetector.Listener mUploadLogsComboListener = null;
    private KeyComboDetector.Listener mHDMISettingsComboListener = null;
    @Inject SupportServer mSupportServer;

    private BannerLayout mBannerLayout;

    /**
     * Carries back presses that the backstack could not handle on the skinny basic TV variant. A
     * PublishSubject has no buffer, so a press made while nothing subscribes (outside onStart to
     * onStop) is dropped.
     */
    private PublishSubject<Boolean> mOnBackPressed;
    /**
     * Exists only from onStart to onStop and is null otherwise, so listeners check it before
     * adding work.
     */
    private CompositeDisposable mDisposable;
    @Inject AccountManager mAccountManager;
    @Inject TabloManagerViewModel mTabloManagerVM;

    private static final boolean CONFIG_OVERSCAN_OVERLAY_ENABLED = false;

    public ActivityLeanback() {
        mPermissionDelegate = new ActivityPermissionDelegate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection must run first because the next lines read mBackstackHolder.
        LeanbackInjection.get().inject(this);

        mBackstackDelegate = new BackstackDelegate(null);
        // Restores history from the saved bundle or from the instance returned by
        // onRetainCustomNonConfigurationInstance; only when neither holds one does the stack start
        // at the entry point key.
        mBackstackDelegate.onCreate(savedInstanceState, getLastCustomNonConfigurationInstance(), History.of(EntryPointKey.create()));
        mBackstackDelegate.registerForLifecycleCallbacks(this);
        // The stack is published before super.onCreate, so the holder already has it if the base
        // class's creation reaches it.
        mBackstackHolder.setBackstack(mBackstackDelegate.getBackstack());
        mBackstack = mBackstackHolder.getBackstack();

        super.onCreate(savedInstanceState);

        mOverscanOverlay = findViewById(R.id.overscanOverlay);

        // The state changer is built after super.onCreate, when the fragment manager and layout
        // are available, and from then on the delegate routes history changes to it.
        mFragmentStateChanger = new FragmentStateChanger(this, getSupportFragmentManager(), R.id.fragmentContainer);
        mBackstackDelegate.setStateChanger(mFragmentStateChanger);

        installKeyComboDetector();
        setupBannerLayout();

        mOnBackPressed = PublishSubject.create();
    }

    /**
     * Hooks the main view's key dispatch so each key-down code, including auto-repeats, reaches
     * the combo detector.
     */
    private void installKeyComboDetector() {
        getMainView().setDispatchKeyDelegate(new DispatchKeyDelegate() {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mKeyComboDetector.onKeyDown(event.getKeyCode());
                }
                // Returns false for every event, so observing a key never reports it as handled.
                return false;
            }
        });
    }

    /**
     * Inserts the banner layer right after the fragment container. For example, a container at
     * index 0 puts the banner at index 1; later children draw on top, so banners overlay the
     * fragments.
     */
    private void setupBannerLayout() {
        ViewGroup containerContent = findViewById(R.id.activity_tablo_container);
        ViewGroup fragmentContainer = containerContent.findViewById(R.id.fragmentContainer);
        int fragmentContainerIndex = containerContent.indexOfChild(fragmentContainer);
        mBannerLayout = new BannerLayout(this);
        containerContent.addView(mBannerLayout, fragmentContainerIndex + 1);
    }

    /**
     * Resolves back in stages. It pops the navigation stack if it can. Otherwise, on the skinny
     * basic TV variant with a linked account, it hands the choice to the exit dialog. Failing
     * both, it lets the platform handle back unless this is an HDMI product.
     */
    @Override public void onBackPressed() {
        if (mBackstackDelegate.getBackstack().goBack()) {
            return;
        }

        if (TabloVariant.currentVariant() == TabloVariant.SKINNY_BASIC_TV
         && mAccountManager.getLinkState() instanceof AccountManager.LinkState.Linked) {
            // Consumed by bindOnBackPressed, which is subscribed only while started on this
            // variant.
            mOnBackPressed.onNext(true);
            return;
        }

        // HDMI products stay in the app when the backstack is empty
        if (!TabloVariant.currentVariant().isHDMIProduct()) {
            super.onBackPressed();
        }
    }

    public BannerLayout getBannerLayout() {
        return mBannerLayout;
    }

    /**
     * Hands the live backstack across configuration changes; onCreate picks it up through
     * getLastCustomNonConfigurationInstance.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        return mBackstackDelegate.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onStart() {
        super.onStart();

        // A fresh container is needed on each start because onStop disposes the previous one, and
        // a disposed CompositeDisposable disposes anything added to it.
        mDisposable = new CompositeDisposable();
        if (TabloVariant.currentVariant() == TabloVariant.SKINNY_BASIC_TV) {
            mDisposable.add(setupSkinnyBasicTVBindings());
        }

        if (TabloVariant.currentVariant() == TabloVariant.PREVIEW_CLIENT) {
            mDisposable.add(bindUpgradeToNativeBanner(this));
        }

        // Support handlers and key combos are registered on each start and removed in onStop.
        installSupportEndpoints(this);
        installKeyComboDetectors(this);
    }

    @Override protected void onStop() {
        super.onStop();

        // Nulling the field tells late callbacks, such as a sign-out or log upload finishing after
        // stop, not to add to a disposed container.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        // Removes this activity's combos through their listener fields, then clears anything still
        // left in the shared detector.
        uninstallKeyComboDetectors();
        mKeyComboDetector.uninstallAll();
        mKeyComboDetector.clearListeners();

        uninstallSupportEndpoints();
    }

    /**
     * Picks one key per view state, testing starting server, then management, then selected
     * device, then account link, so when several flags are true the earlier one wins. An unmatched
     * state makes the returned Completable fail with IllegalArgumentException. All of this runs on
     * subscription, not when the method is called.
     */
    @Override protected Completable navigateToViewState(MainActivity.ViewState viewState) {
        return Completable.fromRunnable(() -> {
            BaseKey nextKey;
            if (viewState.isStartingServer()) {
                String message = getString(R.string.local_server_startup_loading);
                nextKey = LocalServerStartingKey.create(message);

            } else if (viewState.isTabloManagement()) {
                nextKey = TabloManagementKey.create();

            } else if (viewState.isTabloSelected()) {
                nextKey = TabloKey.create();

            } else if (viewState.isAccountLink()) {
                nextKey = AccountLinkKey.create();

            } else {
                throw new IllegalArgumentException("Unknown ViewState: " + viewState);
            }

            // If an equal TabloKey is already in the history, the stack is not reset: going to the
            // current top key keeps every existing entry. Every other state replaces the whole
            // history with the single new key.
            if (nextKey instanceof TabloKey && mBackstack.getHistory().contains(nextKey)) {
                BaseKey topKey = ListUtil.lastOrNull(mBackstack.getHistory());
                if (topKey != null) {
                    mBackstack.goTo(topKey);
                }

            } else {
                // The REPLACE direction passed here is handed to the state changer.
                mBackstack.setHistory(History.of(nextKey), StateChange.REPLACE);
            }
        });
    }

    /**
     * The fade pair is set right after finish, and after startActivity below, so it replaces the
     * default window transition.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.ui_animation_content_fade_in, R.anim.ui_animation_content_fade_out);
    }

    @Override public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.ui_animation_content_fade_in, R.anim.ui_animation_content_fade_out);
    }

    /**
     * The base class sees the result first, then the delegate that backs requestPermission
     * receives it.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the upgrade banner at most once per randomly drawn interval, tracked across launches
     * by a stored timestamp. The interval is drawn once per call, so each onStart picks a new
     * threshold.
     */
    private Disposable bindUpgradeToNativeBanner(Context context) {
        double random = Math.random();
        // spread the display interval uniformly over 6 to 8 days
        random = MathUtil.lerp(-1, 1, random);
        double meanDuration = 7;
        double standardDeviation = 1;
        double daysTillNextDisplay = meanDuration + random*standardDeviation;
        // Days become milliseconds at 86,400,000 per day, so the mean of 7 days gives 604,800,000
        // ms.
        long minTimeBetweenDialogDisplaysMs = (long)Math.round(daysTillNextDisplay*24*60*60*1000);

        // Waits five seconds before reading the stored time, so a stop within those seconds
        // disposes the chain and no banner shows for that start.
        return Observable.timer(5, TimeUnit.SECONDS)
                .take(1)
                .switchMap((v) -> {
            // The default of 0 makes a never-shown banner appear on the first check, since any
            // current clock minus 0 far exceeds 8 days. distinctUntilChanged ignores repeats of
            // the same stored value.
            return GlobalPreferences.get().subscribeLong("ActivityLeanback.lastBannerDisplayTimeKey", 0L).distinctUntilChanged();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new safeDisposableObserver<Long>() {
            @Override
            public void onNext(Long lastDisplayTimeMs) {
                super.onNext(lastDisplayTimeMs);
                long currentTimeMs = System.currentTimeMillis();
                // Example: a banner last shown 5 days ago against a threshold of 6.5 days gives
                // false, so nothing shows until a later check passes the threshold.
                boolean showNewDialogForTimeStamp = (currentTimeMs - lastDisplayTimeMs) >= minTimeBetweenDialogDisplaysMs;
                if (showNewDialogForTimeStamp) {
                    BannerLayout.BannerInfo banner = TabloBanners.createUpgradeTabloPREVIEWWarning(context);
                    Banner.show(context, banner);
                    // Storing the show time resets the gap. If the preference stream re-emits it,
                    // the difference is near zero and no second banner appears.
                    GlobalPreferences.get().writeLong("ActivityLeanback.lastBannerDisplayTimeKey", System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Results arrive through onRequestPermissionsResult, which forwards them to the same delegate.
     */
    public Observable<ActivityPermissionDelegate.RequestPermissionsResult> requestPermission(String ...permissions) {
        return mPermissionDelegate.requestPermission(permissions);
    }

    public Observable<ActivityPermissionDelegate.RequestPermissionsResult> getRequestPermissionsResult(int requestCode) {
        return mPermissionDelegate.getRequestPermissionsResult(requestCode);
    }

    //=== Skinny Basic TV Bindings ===//

    private CompositeDisposable setupSkinnyBasicTVBindings() {
        CompositeDisposable bindings = new CompositeDisposable();
        bindings.add(bindOnBackPressed());
        return bindings;
    }

    /**
     * Turns each forwarded back press into an exit dialog whose positive action means sign out and
     * whose negative action means exit. The strings are resolved once, when the binding is made in
     * onStart.
     */
    private Disposable bindOnBackPressed() {
        String title = getString(R.string.tablo_cloud_exit_dialog_title);
        String message = getString(R.string.tablo_cloud_exit_dialog_message);
        String actionNegative = getString(R.string.tablo_cloud_exit_dialog_exit);
        String actionPositive = getString(R.string.tablo_cloud_exit_dialog_sign_out);

        // Moving to the main thread before switchMap builds the dialog on the UI thread. A new
        // press while a dialog is pending replaces the old dialog's stream.
        return mOnBackPressed.observeOn(AndroidSchedulers.mainThread()).switchMap((shouldHandle) -> {
            return DialogUtil.requestConfirmation(this, title, message, actionPositive, actionNegative, 1).toObservable();
        }).subscribeWith(new safeDisposableObserver<Boolean>() {
            @Override public void onNext(Boolean shouldSignOut) {
                super.onNext(shouldSignOut);
                // Sign-out runs the manager view model's deselect action, and its subscription is
                // tied to this start so onStop cancels it.
                if (shouldSignOut) {
                    // sign out
                    Disposable disposable = mTabloManagerVM.getDeselectTabloAction().execute().subscribeWith(new defaultSafeDisposableObserver<>());
                    if (mDisposable != null) {
                        mDisposable.add(disposable);
                    }
                } else {
                    // exit
                    ActivityLeanback.this.finish();
                }
            }
        });
    }

    /**
     * The RRS and HDMI settings combos are installed only on HDMI products, because
     * variantSupportsRRS uses the same test. The support-mode and log upload combos are installed
     * on every variant. Each install pairs a combo with a listener kept in a field for later
     * removal.
     */
    private void installKeyComboDetectors(Context context) {
        if (variantSupportsRRS()) {
            installRRSKeyCombo(context);
        }

        if (TabloVariant.currentVariant().isHDMIProduct()) {
            installHDMISettingsKeyCombo(context);
        }

        installEnableSupportServerCombo(context);
        installUploadLogsCombo(context);
    }

    /**
     * Mirrors the install conditions. Each uninstall returns early when its listener is null, so a
     * second call does nothing.
     */
    private void uninstallKeyComboDetectors() {
        if (variantSupportsRRS()) {
            uninstallRRSKeyCombo();
        }

        if (TabloVariant.currentVariant().isHDMIProduct()) {
            uninstallHDMISettingsKeyCombo();
        }

        uninstallSupportServerCombo();
        uninstallUploadLogsKeyCombo();
    }

    private boolean variantSupportsRRS() {
        return TabloVariant.currentVariant().isHDMIProduct();
    }

    private void installRRSKeyCombo(Context context) {
        KeyComboDetector.KeyCombo comboEnableRRS = KeyCombos.getEnableRRS();

        mKeyComboDetector.install(comboEnableRRS);

        mKeyComboDetector.addListener(mRRSKeyComboListener = new KeyComboDetector.Listener() {
            @Override public void onComboDetected(String comboId, List<Integer> keyCodes) {
                // All listeners share one detector, so each listener ignores combo ids that are
                // not its own.
                if (!comboId.equals(comboEnableRRS.getId())){
                    return;
                }

                // The variant is tested again when the combo is detected, not only at install.
                if (!TabloVariant.currentVariant().isHDMIProduct()){
                    return;
                }

                launchRRSHDMI(context);

                // The toast shows right away without waiting for the request, and a failed request
                // gives no feedback.
                Toast.makeText(context, "Troubleshooting Mode Enabled", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void launchRRSHDMI(Context context) {
        String url = "http://127.0.0.1:8885/priv/enable_rrs";
        // Errors complete silently, and the subscription is not added to mDisposable, so it runs
        // on past onStop.
        RxHttp.post(url).onErrorComplete().subscribe(new defaultSafeDisposableObserver<>());
    }

    private void broadcastEnableRRS(Context context) {
        String packageName = "com.raltania.nvtz";
        String cls = "com.raltania.nvtz.NVTZService";
        String action = "com.raltania.nvtz.action.ENABLE_RRS";

        Intent intent = new Intent();
        intent.setClassName(packageName, cls);
        intent.setAction(action);
        context.startService(intent);
    }

    private void installHDMISettingsKeyCombo(Context context) {
        KeyComboDetector.KeyCombo combo = KeyCombos.getEnableHDMISettings();
        mKeyComboDetector.install(combo);

        mKeyComboDetector.addListener(mHDMISettingsComboListener = new KeyComboDetector.Listener() {
            @Override public void onComboDetected(String comboId, List<Integer> keyCodes) {
                if (!comboId.equals(combo.getId())) {
                    return;
                }

                // Only ever sets the flag to true; nothing here clears it.
                GlobalPreferences.get().writeBoolean("com.raltania.tablo.model.preferences.GlobalPreferences.HDMI_ANDROID_SETTINGS_ENABLED", true);
            }
        });
    }

    private void installEnableSupportServerCombo(Context context) {
        KeyComboDetector.KeyCombo comboEnableSupportMode = KeyCombos.getEnableSupportMode();
        mKeyComboDetector.install(comboEnableSupportMode);
        mKeyComboDetector.addListener(mEnableSupportServerComboListener = new KeyComboDetector.Listener() {
            @Override public void onComboDetected(String comboId, List<Integer> keyCodes) {
                if (!comboId.equals(comboEnableSupportMode.getId())) {
                    return;
                }

                // Checks isRunning so the server is not started twice. Any Throwable from start,
                // checked or not, ends in a failure toast.
                if (mSupportServer.isRunning()) {
                    Toast.makeText(context, "Support Mode Already Enabled", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        mSupportServer.start();
                        Toast.makeText(context, "Support Mode Enabled", Toast.LENGTH_LONG).show();

                    } catch (Throwable e) {
                        Toast.makeText(context, "Failed to enable Support Mode: " + e, Toast.LENGTH_LONG).show();

                    }
                }
            }
        });
    }

    /**
     * Chains a public IP lookup, then a log upload tagged with an ID built from a random UUID,
     * that IP and the current time. On HDMI products it then asks the local server to upload its
     * logs. Finally it shows the first five characters of the ID as a reference code.
     */
    private void installUploadLogsCombo(Context context) {
        final KeyComboDetector.KeyCombo comboUploadSupportLogs = KeyCombos.getUploadLogs();
        mKeyComboDetector.install(comboUploadSupportLogs);
        mKeyComboDetector.addListener(mUploadLogsComboListener = new KeyComboDetector.Listener() {
            @Override public void onComboDetected(String comboId, List<Integer> keyCodes) {
                if (!comboId.equals(comboUploadSupportLogs.getId())) {
                    return;
                }

                LogFileUploader logFileUploader = new LogFileUploader(context);

                Toast.makeText(context, "Uploading diagnostic information to Tablo Support. This may take a while.", Toast.LENGTH_LONG).show();

                // The tablo.public_ip.url system property can override the lookup address, and the
                // query asks for JSON.
                Disposable disposable = RxHttp.get(System.getProperty("tablo.public_ip.url", "https://api.ipify.org") + "?format=json").map((json) -> {
                    Gson gson = APIParser.createGson();
                    JsonObject root = gson.fromJson(json, JsonObject.class);
                    JsonElement ipJson = root.get("ip");
                    // A response without an ip field makes get return null, so getAsString throws
                    // and the chain goes to onError.
                    String ip = ipJson.getAsString();
                    return ip;

                }).switchMapSingle((ip) -> {
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String tabloID =
                        UUID.randomUUID().toString() + "_" +
                        ip + "_" + timestamp;

                    // The uploader's own result is discarded and replaced with the ID, so later
                    // steps and the message can use it.
                    return logFileUploader.uploadLogs(context, "SID_000000000000", tabloID).map((value) -> tabloID);

                }).switchMapSingle((tabloID) -> {
                    if (TabloVariant.currentVariant().isHDMIProduct()) {
                        // uploadLocalServerLogs swallows its errors, so this step never fails the
                        // chain.
                        return uploadLocalServerLogs().andThen(Single.just(tabloID));
                    } else {
                        return Single.just(tabloID);
                    }

                }).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new safeDisposableObserver<String>() {
                    @Override
                    public void onNext(String tabloID) {
                        String completeTitle = "Upload Complete";
                        // Example: an ID starting 3f2a9c1e- shows the code 3F2A9. The code comes
                        // from the UUID part, so it never includes the IP.
                        String completeMessage = "Your diagnostic information has been uploaded. <br/>Please provide the following code to Tablo Support: <strong>" + tabloID.substring(0, 5).toUpperCase() + "</strong>";

                        SelectItemDialog.showMessage(context, completeTitle, completeMessage);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A throttled upload reports how long to wait, formatted for display;
                        // every other failure is logged and gets a generic message.
                        if (e instanceof LogFileUploader.UploadThrottledException) {
                            LogFileUploader.UploadThrottledException throttledException = (LogFileUploader.UploadThrottledException)e;
                            long throttleTimeMillis = throttledException.getTimeUntilUploadAllowed();
                            String thottleTimeFormatted = DisplayFormatter.formattedIntervalMillisLong(throttleTimeMillis);

                            String completeTitle = "Upload Not Completed";
                            String completeMessage = "You have recently uploaded diagnostic information. <br/>Please wait <strong>" + thottleTimeFormatted + "</strong> before trying again.";
                            SelectItemDialog.showMessage(context, completeTitle, completeMessage);
                        } else {
                            Timber.e(e, "Error uploading diagnostic information");
                            String completeTitle = "Upload Not Completed";
                            String completeMessage = "Your diagnostic information could not be uploaded. <br/>Please try again later.";
                            SelectItemDialog.showMessage(context, completeTitle, completeMessage);
                        }
                    }
                });
                // Tied to the current start, so onStop cancels an upload still in progress.
                if (mDisposable != null) {
                    mDisposable.add(disposable);
                }
            }
        });
    }

    /**
     * Returns early when the combo was never installed, as on variants that are not HDMI products.
     */
    private void uninstallRRSKeyCombo() {
        if (mRRSKeyComboListener == null) {
            return;
        }

        KeyComboDetector.KeyCombo comboEnableRRS = KeyCombos.getEnableRRS();
        mKeyComboDetector.uninstall(comboEnableRRS);
        mKeyComboDetector.removeListener(mRRSKeyComboListener);
        mRRSKeyComboListener = null;
    }

    private void uninstallHDMISettingsKeyCombo() {
        if (mHDMISettingsComboListener == null) {
            return;
        }

        KeyComboDetector.KeyCombo combo = KeyCombos.getEnableHDMISettings();
        mKeyComboDetector.uninstall(combo);
        mKeyComboDetector.removeListener(mHDMISettingsComboListener);
        mHDMISettingsComboListener = null;
    }

    private void uninstallSupportServerCombo() {
        if (mEnableSupportServerComboListener == null) {
            return;
        }

        KeyComboDetector.KeyCombo comboEnableSupportMode = KeyCombos.getEnableSupportMode();
        mKeyComboDetector.uninstall(comboEnableSupportMode);
        mKeyComboDetector.removeListener(mEnableSupportServerComboListener);
        mEnableSupportServerComboListener = null;
    }

    private void uninstallUploadLogsKeyCombo() {
        if (mUploadLogsComboListener == null) {
            return;
        }

        KeyComboDetector.KeyCombo comboUploadSupportLogs = KeyCombos.getUploadLogs();
        mKeyComboDetector.uninstall(comboUploadSupportLogs);
        mKeyComboDetector.removeListener(mUploadLogsComboListener);
        mUploadLogsComboListener = null;
    }

    /**
     * Registers the upload-log and pairing-data handlers on the support server at each start; the
     * server itself is started separately, by the support-mode combo.
     */
    private void installSupportEndpoints(Context context) {
        mSupportServer.registerUploadLogsHandler(context, true);
        mSupportServer.registerInjectPairingDataHandler(mTabloManagerVM.getPairingManager());
    }

    private void uninstallSupportEndpoints() {
        mSupportServer.unregisterUploadLogsHandler();
        mSupportServer.unregisterInjectPairingDataHandler();
    }

    /**
     * Asks the local server on the loopback port to upload its logs. It logs any error and
     * completes anyway, discarding the response.
     */
    private Completable uploadLocalServerLogs() {
        String url = "http://127.0.0.1:8885/maint/upload_logs";
        return RxHttp.post(url)
                .doOnError((error) -> {
                    Timber.e(error, "Error calling " + "/maint/upload_logs");
                })
                .onErrorComplete()
                .ignoreElements();
    }
}
