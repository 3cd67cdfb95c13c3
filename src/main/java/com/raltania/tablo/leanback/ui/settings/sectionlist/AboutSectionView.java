/*
 * Builds and runs one settings section. Its rows show the server name, host address, device ID and
 * firmware version, plus an update check, a data-collection toggle and, depending on variant,
 * cache clearing, system-settings shortcuts and disconnect. onInit injects dependencies and
 * creates the rows once. onBindSection stores the section's ViewData, wires click bindings only on
 * a first bind, and refreshes row text through updateView. The check-or-update action reads
 * mViewData only when clicked; the other ViewData actions are captured at binding time. All
 * bindings live in one Disposable, which onUnbind releases or the next first-time bind replaces.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.collect.Lists;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.analytics.events.ClearUserInterfaceDataEvent;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.SoftwareUpdateAvailableKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.EditTabloNameKey;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ActionButtonRow;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ActionableStatusRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.KeyValueLabelRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ToggleButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AboutTabloSection;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

import kotlin.Unit;

/**
 * Manages the "About Tablo" settings screen.
 */
public final class AboutSectionView extends SectionView<AboutTabloSection> {

    /**
     * Provides the deselect action used by the disconnect row. It is filled by the injection call
     * at the start of onInit.
     */
    @Inject
    TabloManagerViewModel mManagerViewModel;
    /**
     * Navigates to the name-edit and update-available screens. It is set by the same injection
     * call in onInit.
     */
    @Inject
    Backstack mBackstack;

    /**
     * Holds the latest ViewData from onBindSection. The binding helpers dereference it, so
     * setupBindings may only run after it is assigned.
     */
    private AboutTabloSection.ViewData mViewData;
    private ActionableStatusRowView mServerNameRow;
    private KeyValueLabelRowView mServerHostAddressRow;
    /**
     * Serves as either the check-for-update or the start-update row, depending on whether
     * updateView sees available update info.
     */
    private ModalButtonRowView mCheckOrUpdateActionRow;
    private KeyValueLabelRowView mDeviceID;
    private ToggleButtonRowView mDataCollectionRow;
    /**
     * Like the next three fields, this is created only for HDMI variants and stays null otherwise.
     * Code that binds it repeats the same variant check.
     */
    private ModalButtonRowView mClearCacheDataRow;
    /**
     * Created only when the server behaviour is remote; null otherwise.
     */
    private ModalButtonRowView mDisconnectRow;
    private ModalButtonRowView mMoreInformationRow;
    private ModalButtonRowView mAndroidSettingsRow;
    private ActionButtonRow mUploadDebugLogsRow;
    private KeyValueLabelRowView mServerVersionRow;

    /**
     * Created in onInit. The focus overrides below call it without a null check, so they assume
     * onInit has already run.
     */
    private ChildFocusHelper mChildFocusHelper;
    /**
     * The composite of all subscriptions built by setupBindings. It is also the value returned
     * from onBindSection.
     */
    private Disposable mDisposable;

    public AboutSectionView(Context context) {
        super(context);
    }

    public AboutSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AboutSectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onInit() {

        // Injection has to come first, because later bindings use mManagerViewModel and
        // mBackstack.
        LeanbackInjection.get().inject(this);

        // Rows are added in this order, and the focus list given to ChildFocusHelper below follows
        // the same sequence.
        mServerNameRow = addActionableStatusRow();
        mServerNameRow.setButtonText(getString(R.string.settings_about_tablo_edit_name_button));
        mServerNameRow.setLabelText(getString(R.string.settings_about_tablo_edit_name_label));
        mServerNameRow.setHintMessage(getString(R.string.settings_about_tablo_edit_name_hint));

        mServerHostAddressRow = addKeyValueLabelRow();
        mServerHostAddressRow.setKeyText(getString(R.string.settings_about_tablo_host_address_label));
        mServerHostAddressRow.setHintMessage(getString(R.string.settings_about_tablo_host_address_hint));

        // The key, value and hint are all set later by updateView, because they come from the view
        // data and are localized there.
        mDeviceID = addKeyValueLabelRow();

        mServerVersionRow = addKeyValueLabelRow();
        mServerVersionRow.setKeyText(getString(R.string.settings_about_tablo_firmware_version_label));
        mServerVersionRow.setHintMessage(getString(R.string.settings_about_tablo_firmware_version_help_message));

        mCheckOrUpdateActionRow = addModalButtonRow();
        mCheckOrUpdateActionRow.setStartLabelText(getString(R.string.settings_about_check_for_update_label));
        mCheckOrUpdateActionRow.setHintMessage(getString(R.string.settings_about_check_for_update_hint));
        // Starts in the check form. updateView changes the label, hint and arrow once an update is
        // known.
        mCheckOrUpdateActionRow.setHasForwardModalSwitchIndicator(false);

        mDataCollectionRow = addToggleButtonRow(getString(R.string.settings_about_toggle_data_collection_label));
        mDataCollectionRow.setHintMessage(getString(R.string.settings_about_toggle_data_collection_hint));
        // default to hidden, updateView shows it when data collection applies
        mDataCollectionRow.setVisibility(GONE);

        // Keep this variant check in step with the one in setupBindings, which binds
        // mClearCacheDataRow and mAndroidSettingsRow only under the same condition.
        if (TabloVariant.currentVariant().isHDMIProduct()) {
            mClearCacheDataRow = addModalButtonRow();
            mClearCacheDataRow.setStartLabelText(getString(R.string.settings_clear_cache_label));
            mClearCacheDataRow.setHintMessage(getString(R.string.settings_clear_cache_help_message));
            mClearCacheDataRow.setHasForwardModalSwitchIndicator(false);

            mMoreInformationRow = addModalButtonRow();
            mMoreInformationRow.setStartLabelText(getString(R.string.settings_launch_more_information_label));
            mMoreInformationRow.setHintMessage(getString(R.string.settings_launch_more_information_help_message));
            mMoreInformationRow.setHasForwardModalSwitchIndicator(true);
            // Opens the system device-info settings screen. The listener is set once here and does
            // not depend on bind state.
            mMoreInformationRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
                    getContext().startActivity(intent);
                }
            });

            mAndroidSettingsRow = addModalButtonRow();
            mAndroidSettingsRow.setStartLabelText(getString(R.string.settings_launch_android_settings_label));
            mAndroidSettingsRow.setHintMessage(getString(R.string.settings_launch_android_settings_help_message));
            mAndroidSettingsRow.setHasForwardModalSwitchIndicator(true);
            mAndroidSettingsRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    getContext().startActivity(intent);
                }
            });

            //hide setting unless asked
            boolean isHdmiAndroidSettingsEnabled = GlobalPreferences.get().readBoolean("com.raltania.tablo.model.preferences.GlobalPreferences.HDMI_ANDROID_SETTINGS_ENABLED", false);
            // Sets the initial visibility from the stored flag, hidden by default.
            // bindAndroidSettingsVisibility then keeps it in step with changes to the same key.
            mAndroidSettingsRow.setVisibility(isHdmiAndroidSettingsEnabled ? VISIBLE : GONE);
        }


        // The disconnect row exists only for a remote server, and bindDisconnectAction is added
        // under the same check.
        if (VariantConfig.getServerBehaviour().isRemoteServer()) {
            mDisconnectRow = addModalButtonRow();
            mDisconnectRow.setStartLabelText(getString(R.string.settings_about_disconnect_label));
            mDisconnectRow.setHintMessage(getString(R.string.settings_about_disconnect_help_message));
            mDisconnectRow.setHasForwardModalSwitchIndicator(false);
        }

        // The delegate builds a new list on every call, so the helper sees the rows' current state
        // each time instead of a snapshot taken here.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                return ChildFocusHelper.filterStrictlyFocusable(
                        Lists.<View>newArrayList(
                                mServerNameRow, mServerHostAddressRow, mDeviceID, mServerVersionRow, mCheckOrUpdateActionRow,
                                mDataCollectionRow, mClearCacheDataRow, mMoreInformationRow, mAndroidSettingsRow, mUploadDebugLogsRow, mDisconnectRow
                        )
                );
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    }

    @Override
    protected Disposable onBindSection(final AboutTabloSection section, final boolean wasBound) {
        // Stored first so that setupBindings and updateView both read this section's data.
        mViewData = section.getViewData();

        // Bindings are made only on a first bind; a rebind with wasBound true only refreshes the
        // view. Any older disposable is released first, so two sets of click handlers never pile
        // up on the same rows.
        if (!wasBound) {
            if (mDisposable != null) {
                mDisposable.dispose();
                mDisposable = null;
            }
            mDisposable = setupBindings();
        }

        // Runs on every bind, including rebinds, so labels and toggle state follow the newest
        // ViewData.
        updateView(mViewData);
        // The same disposable goes to the caller, and onUnbind may also release it. Disposing an
        // RxJava CompositeDisposable twice has no further effect.
        return mDisposable;
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        // Clearing the reference means the next first-time bind does not dispose a set that is
        // already released.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Gathers every binding into one composite, so a single dispose releases all of them. The
     * variant checks must match those in onInit, because each binder here uses a row that onInit
     * creates only under that condition.
     */
    private Disposable setupBindings() {
        CompositeDisposable compositeDisposable = new CompositeDisposable();

        compositeDisposable.add(bindEditTabloNameAction());
        compositeDisposable.add(bindCheckOrUpdateAction());
        compositeDisposable.add(bindToggleDataCollectionAction());

        if (TabloVariant.currentVariant().isHDMIProduct()) {
            compositeDisposable.add(bindClearCacheDataAction());
            compositeDisposable.add(bindAndroidSettingsVisibility());
        }

        if (VariantConfig.getServerBehaviour().isRemoteServer()) {
            compositeDisposable.add(bindDisconnectAction());
        }

        return compositeDisposable;
    }

    private Disposable bindClearCacheDataAction() {
        // The action is read from mViewData when the binding is made. The analytics event is
        // logged when the action's stream is subscribed, emitted values are dropped, and errors
        // are turned into completion so a failed clear does not reach the observer.
        return VMActions.bindClick(mViewData.getClearCachedDataAction().getAction(), mClearCacheDataRow, action -> {
            return action.execute()
                    .doOnSubscribe(disposable -> Analytics.getInstance().logEvent(new ClearUserInterfaceDataEvent()))
                    .ignoreElements()
                    .onErrorComplete()
                    .subscribeWith(new defaultSafeDisposableCompletableObserver());
        });
    }

    private Disposable bindEditTabloNameAction() {
        // Builds an Action that navigates to the Name Edit screen when executed.
        VMAction0<Void> editNameAction = VMAction0.createFromCompletable(() -> {
            // fromRunnable delays goTo until subscription, and subscribeOn runs it on the Android
            // main thread.
            return Completable.fromRunnable(() -> mBackstack.goTo(new EditTabloNameKey()))
                    .subscribeOn(AndroidSchedulers.mainThread());
        });

        // Bound to the row's inner button, whereas the other actions are bound to the whole row.
        return VMActions.bindClick(editNameAction, mServerNameRow.getButton(), action -> {
            return action
                    .execute()
                    .onErrorComplete()
                    .subscribeWith(new defaultSafeDisposableObserver<>());
        });
    }

    private Disposable bindUploadDebugLogsAction() {
        return VMActions.bindClick(mViewData.getUploadDebugLogsAction().getAction(), mUploadDebugLogsRow, action -> {
            return action.execute()
                    .onErrorComplete()
                    .subscribeWith(new defaultSafeDisposableObserver<>());
        });
    }

    private Disposable bindCheckOrUpdateAction() {

        // Builds an Action that either progresses to the Software Update Available screen when a
        // server update is available or otherwise calls CheckForAvailableUpdate to find a new
        // server update.
        VMAction0<Void> checkOrUpdateAction = VMAction0.createFromCompletable(() -> {
            // defer reads mViewData again on each click, so the branch follows the most recently
            // bound ViewData rather than the one current when the binding was made.
            return Completable
                    .defer(() -> {
                        // With no known update, the check action runs. If its result has a null
                        // available update, the Already Updated dialog is shown. If the update is
                        // non-null, this click completes without navigating.
                        if (mViewData.getAvailableUpdateInfo() == null) {
                            return mViewData.getCheckForAvailableUpdateAction().getAction().execute().flatMapCompletable(checkForAvailableUpdateResult -> {
                                // If no new updates are found, display an alert stating the update status.
                                // Down the line, this Completable returns no value and the observer is expected to
                                // ignore the observed value anyways.
                                if (checkForAvailableUpdateResult.getAvailableUpdate() == null) {
                                    return showAlreadyUpdatedDialog();
                                } else {
                                    return Completable.complete();
                                }
                            });
                        }

                        // Begin navigating to the "Software Update Available Fragment" Fragment.
                        return Completable
                                .fromRunnable(() -> mBackstack.goTo(SoftwareUpdateAvailableKey.create()))
                                .subscribeOn(AndroidSchedulers.mainThread());
                    });
        });

        // onErrorComplete swallows errors from either branch, including a failed check or dialog,
        // so the click subscription ends without an error.
        return VMActions.bindClick(checkOrUpdateAction, mCheckOrUpdateActionRow, action -> {
            return action
                    .execute()
                    .onErrorComplete()
                    .subscribeWith(new defaultSafeDisposableObserver<>());
        });
    }

    private Disposable bindToggleDataCollectionAction() {
        // The view model's action is bound directly with no custom execute chain. It is taken from
        // mViewData as it stands when the binding is made.
        return VMActions.bindClickAction0(mViewData.getToggleDataCollectionAction().getAction(), mDataCollectionRow);
    }

    private Disposable bindAndroidSettingsVisibility() {
        // Emits the flag's value and later changes to it. distinctUntilChanged skips repeated
        // values, and observeOn moves the visibility change to the main thread, where Android
        // views must be updated.
        return GlobalPreferences.get()
                .subscribeBoolean("com.raltania.tablo.model.preferences.GlobalPreferences.HDMI_ANDROID_SETTINGS_ENABLED", false)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean androidSettingsVisibility) {
                        mAndroidSettingsRow.setVisibility(androidSettingsVisibility ? VISIBLE : GONE);
                    }
                });
    }

    private Completable showAlreadyUpdatedDialog() {
        // defer builds a new dialog for each subscription, so every no-update result shows its own
        // dialog. subscribeOn makes sure the dialog is created on the main thread.
        return Completable.defer(() -> {
            SelectItemDialog dialog = new SelectItemDialog(getContext(), false);
            return dialog.rxSelect(d -> {
                // Only a dismiss item is offered, and the height is 250dp converted to pixels for
                // the current density. ignoreElements discards the selection, so the Completable
                // finishes when rxSelect completes.
                d
                        .title(null, "Already Updated")
                        .message(null, "Your Tablo's Firmware is up-to-date.<br/>")
                        .height(null, (float) UiUtils.convertDpToPixel(getContext(), 250))
                        .setItems(SelectItemDialog.createItemList(
                                SelectItemDialog.createGenericItem("item_dismiss", getString(R.string.common_dismiss)))
                        );
                return Unit.INSTANCE;
            })
                    .ignoreElements();
        })
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private Disposable bindDisconnectAction() {
        // Uses the manager view model's deselect action rather than one from ViewData, so this
        // binding does not depend on mViewData.
        return VMActions.bindClick(mManagerViewModel.getDeselectTabloAction(), mDisconnectRow, action -> {
            return action.execute()
                    .onErrorComplete()
                    .subscribeWith(new defaultSafeDisposableObserver<>());
        });
    }

    private void updateView(final AboutTabloSection.ViewData viewData) {
        mServerNameRow.setValueText(viewData.getServerName());
        mServerHostAddressRow.setValueText(viewData.getServerHostAddress());
        // Version and device fields pass through localize, while the name and host address are
        // shown as given.
        mServerVersionRow.setValueText(localize(viewData.getServerVersion()));
        mDeviceID.setKeyText(localize(viewData.getDeviceIDLabel()));
        mDeviceID.setValueText(localize(viewData.getDeviceID()));
        mDeviceID.setHintMessage(localize(viewData.getDeviceIDHint()));

        ServerUpdateInfo.AvailableReleaseInfo availableUpdateInfo = viewData.getAvailableUpdateInfo();
        // A null value means no release is known, so the row shows the check form without the
        // forward arrow; otherwise it shows the start-update form with the arrow. This matches the
        // branch bindCheckOrUpdateAction takes on click.
        if (availableUpdateInfo == null) {
            mCheckOrUpdateActionRow.setStartLabelText(getString(R.string.settings_about_check_for_update_label));
            mCheckOrUpdateActionRow.setHintMessage(getString(R.string.settings_about_check_for_update_hint));
            mCheckOrUpdateActionRow.setHasForwardModalSwitchIndicator(false);
        } else {
            mCheckOrUpdateActionRow.setStartLabelText(getString(R.string.settings_about_start_update_label));
            mCheckOrUpdateActionRow.setHintMessage(getString(R.string.settings_about_start_update_hint));
            mCheckOrUpdateActionRow.setHasForwardModalSwitchIndicator(true);
        }

        // The row is checked only for On and hidden only for None, so any other DataCollection
        // value shows it visible and unchecked. This overrides the GONE set in onInit.
        mDataCollectionRow.setChecked(viewData.getDataCollection() == SettingsInfo.DataCollection.On.INSTANCE);
        mDataCollectionRow.setVisibility(viewData.getDataCollection() == SettingsInfo.DataCollection.None.INSTANCE ? GONE : VISIBLE);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper handles focus first; when it returns false, the default ViewGroup focus
        // handling applies.
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }

    @Override
    public View focusSearch(final View focused, final int direction) {
        // A null from the helper means it picked no target for this direction, so the standard
        // focus search runs instead.
        View v = mChildFocusHelper.focusSearch(focused, direction);
        if (v != null) {
            return v;
        } else {
            return super.focusSearch(focused, direction);
        }
    }
}
