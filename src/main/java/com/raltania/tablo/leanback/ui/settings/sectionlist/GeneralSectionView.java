/*
 * Builds the general settings section of a TV settings screen and connects its rows to view-model
 * actions. onInit creates the rows once, adding three rows that open system settings only on HDMI
 * variants. Each onBindSection stores the section's view data in mViewData, sets switch state, end
 * labels and visibility, and on a fresh bind rebuilds the click bindings through setupBindings.
 * The action lambdas read mViewData when clicked, so they act on the latest bound data. Turning
 * audio format or commercial skip on asks for confirmation first, and the quality rows open a
 * selection dialog whose choice goes to the update action.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.dialogs.InformationDialog;
import com.raltania.tablo.leanback.ui.common.dialogs.OptionSelectDialog;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ToggleButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.GeneralSection;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public final class GeneralSectionView extends SectionView<GeneralSection> {
    private ToggleButtonRowView mLEDRow;
    private ModalButtonRowView mUpdateRecordingQualityRow;
    private ModalButtonRowView mUpdateLiveTVQualityRow;
    private ToggleButtonRowView mToggleAudioFormatRow;
    private ToggleButtonRowView mCommercialSkipRow;
    private ToggleButtonRowView mFastLiveTVStartupRow;
    /**
     * These three rows are created only on HDMI variants and stay null otherwise; the focus
     * delegate puts them into its list unchanged either way.
     */
    private ModalButtonRowView mDisplaySettingsRow;
    private ModalButtonRowView mScreensaverSettingsRow;
    private ModalButtonRowView mNetworkSettingsRow;
    /**
     * Built at the end of onInit and used by both focus overrides, so neither override may run
     * before onInit.
     */
    private ChildFocusHelper mChildFocusHelper;

    /**
     * Filled by LeanbackInjection at the start of onInit through the members injector.
     */
    @Inject
    Backstack mBackstack;

    /**
     * Replaced on every bind, including configuration changes, and read later by the click lambdas
     * and configureCommercialSkipAppearance.
     */
    private GeneralSection.ViewData mViewData;

    public GeneralSectionView(Context context) {
        super(context);
    }

    public GeneralSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeneralSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GeneralSectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onInit() {
        // Injection runs before anything else in onInit so that mBackstack is set for the rest of
        // the view's life.
        LeanbackInjection.get().inject(this);

        // Rows are added in the same order that the focus delegate below lists them.
        mLEDRow = addToggleButtonRow(getString(R.string.settings_general_led_label));
        mLEDRow.setHintMessage(getString(R.string.settings_general_led_state_change_help_message));

        //Set up recording quality update
        mUpdateRecordingQualityRow = addModalButtonRow();
        mUpdateRecordingQualityRow.setHintMessage(getString(R.string.settings_general_recording_quality_help_message));
        mUpdateRecordingQualityRow.setStartLabelText(R.string.settings_general_recording_quality_label);

        //Set up livetv quality update
        mUpdateLiveTVQualityRow = addModalButtonRow();
        mUpdateLiveTVQualityRow.setHintMessage(getString(R.string.settings_general_live_quality_help_message));
        mUpdateLiveTVQualityRow.setStartLabelText(R.string.settings_general_live_quality_label);

        //Set up audio format configuration
        mToggleAudioFormatRow = addToggleButtonRow(getString(R.string.settings_general_audio_format_label));
        mToggleAudioFormatRow.setHintMessage(getString(R.string.settings_general_audio_format_help_message));

        //Set up fast live tv toggle
        mFastLiveTVStartupRow = addToggleButtonRow(getString(R.string.settings_general_fast_live_tv_startup_label));
        mFastLiveTVStartupRow.setHintMessage(getString(R.string.settings_general_fast_live_tv_startup_help_message));

        //Set up commercial skip option.
        mCommercialSkipRow = addToggleButtonRow(getString(R.string.settings_general_commercial_skip_label));

        // only show these actions if we are  HDMI
        if (TabloVariant.currentVariant().isHDMIProduct()) {
            // Intents need slightly different handling between Alticast and standalone Android
            boolean altClient = TabloVariant.currentVariant() == TabloVariant.ALTICAST_HDMI_CLIENT;

            //Set up Launch Display Settings button
            mDisplaySettingsRow = addModalButtonRow();

            mDisplaySettingsRow.setStartLabelText(getString(altClient ? R
                    .string.settings_launch_display_settings_label_alticast : R
                    .string.settings_launch_display_settings_label));

            mDisplaySettingsRow.setHintMessage(getString(altClient ? R
                    .string.settings_launch_display_settings_help_message_alticast : R
                    .string.settings_launch_display_settings_help_message));

            mDisplaySettingsRow.setHasForwardModalSwitchIndicator(true);

            mDisplaySettingsRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_MAIN with an explicit component opens one specific settings activity,
                    // and the component depends on the variant.
                    Intent intent = new Intent(Intent.ACTION_MAIN);

                    if (TabloVariant.currentVariant() == TabloVariant.HDMI_CLIENT) {
                        intent.setComponent(new ComponentName("com.droidlogic.tv.settings",
                                "com.droidlogic.tv.settings.MainSettings"));
                    } else if (TabloVariant.currentVariant() == TabloVariant.ALTICAST_HDMI_CLIENT) {
                        intent.setComponent(new ComponentName("com.android.tv.settings",
                                "com.android.tv.settings.device.displaysound.DisplaySoundActivity"));
                    } else {
                        // Any other HDMI variant only logs a warning and returns, so startActivity
                        // is never called with an intent that has no component.
                        Timber.w("Unable to launch Display and CEC; unknown variant.");
                        return;
                    }

                    getContext().startActivity(intent);
                }
            });

            //Set up Launch Screensaver Settings button
            mScreensaverSettingsRow = addModalButtonRow();

            mScreensaverSettingsRow.setStartLabelText(getString(R.string
                    .settings_launch_screensaver_settings_label));

            mScreensaverSettingsRow.setHintMessage(getString(R.string
                    .settings_launch_screensaver_settings_help_message));

            mScreensaverSettingsRow.setHasForwardModalSwitchIndicator(true);

            mScreensaverSettingsRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // Unlike the display row, this row uses the same component on every HDMI
                    // variant.
                    intent.setComponent(new ComponentName("com.android.tv.settings",
                            "com.android.tv.settings.device.display.daydream.DaydreamActivity"));
                    getContext().startActivity(intent);
                }
            });

            //Set up Network Settings button
            mNetworkSettingsRow = addModalButtonRow();

            mNetworkSettingsRow.setStartLabelText(getString(R.string
                    .settings_launch_network_settings_label));

            mNetworkSettingsRow.setHintMessage(getString(R.string
                    .settings_launch_network_settings_help_message));

            mNetworkSettingsRow.setHasForwardModalSwitchIndicator(true);

            mNetworkSettingsRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the platform's public Wi-Fi settings action instead of a named
                    // component.
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    getContext().startActivity(intent);
                }
            });
        }

        // The list is rebuilt on every call, so it reflects the rows' state when focus moves;
        // filterStrictlyFocusable decides which rows qualify.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                return ChildFocusHelper.filterStrictlyFocusable(
                        Lists.<ViewGroup>newArrayList(mLEDRow, mUpdateRecordingQualityRow, mUpdateLiveTVQualityRow,
                                mToggleAudioFormatRow, mFastLiveTVStartupRow, mCommercialSkipRow,
                                mDisplaySettingsRow, mScreensaverSettingsRow,
                                mNetworkSettingsRow)
                );
            }
        });

        // Focus moves through the rows as a vertical list, and the second flag lets vertical
        // navigation leave this section.
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    }

    /**
     * Holds the bindings built by setupBindings; onBindSection replaces it only on a fresh bind,
     * and onUnbind releases it.
     */
    private Disposable mDisposable;

    @Override
    protected Disposable onBindSection(GeneralSection section, boolean configChanged) {
        // mViewData has to be set first because setupBindings and the code below read it.
        mViewData = section.getViewData();

        // On a configuration change the current bindings and the non-animated switch states are
        // kept, and only labels, visibility and animated states are refreshed.
        if (!configChanged) {
            // Any earlier bindings are released before new ones are made, so each switch has only
            // one click handler.
            if (mDisposable != null) {
                mDisposable.dispose();
                mDisposable = null;
            }
            mDisposable = setupBindings();

            mLEDRow.setChecked(section.getViewData().getLedState() == SettingsInfo.LEDState.On.INSTANCE);
            // An absent value counts as off.
            mFastLiveTVStartupRow.setChecked(mViewData.getFastLiveTVStartupEnabled().or(false));
            mToggleAudioFormatRow.setChecked(mViewData.getAudioFormatIsAc3());
            mCommercialSkipRow.setChecked(mViewData.isCommercialSkipEnabled());
        }

        // The end labels change only when a quality is present; when it is absent, the row keeps
        // whatever label it had before.
        Optional<RecordingQuality> currentRecordingQuality = section.getViewData()
                .getCurrentRecordingQuality();

        Optional<RecordingQuality> currentLiveTVQuality = section.getViewData()
                .getCurrentLiveTVQuality();

        if (currentRecordingQuality.isPresent()) {
            mUpdateRecordingQualityRow.setEndLabelText(currentRecordingQuality.get().getName());
        }

        if (currentLiveTVQuality.isPresent()) {
            mUpdateLiveTVQualityRow.setEndLabelText(currentLiveTVQuality.get().getName());
        }

        // On a fresh bind these repeat the value that was just set without animation; on a
        // configuration change they are the only update to the switches.
        mLEDRow.setCheckedAnimated(section.getViewData().getLedState() == SettingsInfo.LEDState.On.INSTANCE);
        mFastLiveTVStartupRow.setCheckedAnimated(mViewData.getFastLiveTVStartupEnabled().or(false));
        mToggleAudioFormatRow.setCheckedAnimated(mViewData.getAudioFormatIsAc3());

        // The LED row is always shown, while the rows below follow the view data's display flags.
        mLEDRow.setVisibility(VISIBLE);

        //Set the visibility of our various rows
        mFastLiveTVStartupRow.setVisibility(mViewData.getShouldDisplayFastLiveTVStartup()
                ? VISIBLE : GONE);
        mToggleAudioFormatRow.setVisibility(mViewData.getShouldDisplayAudioFormat()
                ? VISIBLE : GONE);
        mUpdateLiveTVQualityRow.setVisibility(mViewData.getShouldDisplayLiveTVQuality()
                ? VISIBLE : GONE);
        mUpdateRecordingQualityRow.setVisibility(mViewData.getShouldDisplayRecordingQuality()
                ? VISIBLE : GONE);
        mCommercialSkipRow.setVisibility(mViewData.getShouldDisplayCommercialSkip()
                ? VISIBLE : GONE);

        mCommercialSkipRow.setCheckedAnimated(mViewData.isCommercialSkipEnabled());
        // This runs on every bind, so the hint follows changes in subscription state.
        configureCommercialSkipAppearance();

        // On a configuration change this returns the existing bindings, which are still null if no
        // fresh bind has happened yet.
        return mDisposable;
    }

    /**
     * A null premium-services value leaves the hint as it is. Active or trial state shows the
     * normal help text. Any other state formats the not-subscribed message with the service title
     * and the registration URI as a string.
     */
    private void configureCommercialSkipAppearance() {
        if (mViewData.getPremiumServices() == null) {
            return;
        }
        if (mViewData.getPremiumServices().getState().isActiveOrTrial()) {
            mCommercialSkipRow.setHintMessage(getString(R
                    .string.settings_general_commercial_skip_help_message));
        } else {
            mCommercialSkipRow.setHintMessage(getResources().getString(R
                            .string.settings_general_commercial_skip_not_subscribed_help_message,
                    mViewData.getPremiumServices().getTitle(),
                    mViewData.getRegistrationUri().toString()));
        }
    }

    @Override
    protected void onUnbind() {
        // The field is cleared after disposal so that a later bind or unbind does not dispose the
        // same bindings a second time.
        super.onUnbind();

        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * The disposables are collected in one composite, so a single dispose call in onBindSection or
     * onUnbind releases all six bindings.
     */
    private Disposable setupBindings() {
        CompositeDisposable disposables = new CompositeDisposable();

        disposables.add(bindToggleLEDStateAction(mLEDRow));
        disposables.add(bindToggleFastLiveTVStartupAction(mFastLiveTVStartupRow));
        disposables.add(bindToggleAudioFormatAction(mToggleAudioFormatRow));
        disposables.add(bindUpdateRecordingQualityAction());
        disposables.add(bindUpdateLiveTVQualityAction());
        disposables.add(bindToggleCommercialSkipAction(mCommercialSkipRow));

        return disposables;
    }

    /**
     * The LED and fast-live-TV switches run their actions directly on click, with no confirmation.
     */
    private Disposable bindToggleLEDStateAction(final ToggleButtonRowView row) {
        return VMActions.bindClickAction0(mViewData.getToggleLEDStateAction().getAction(),
                row.getSwitchView());
    }

    private Disposable bindToggleFastLiveTVStartupAction(final ToggleButtonRowView row) {
        return VMActions.bindClickAction0(mViewData.getToggleFastLiveTVStartupAction().getAction(),
                row.getSwitchView());
    }

    /**
     * Turning AC3 off runs the action at once. Turning it on first shows a yes/no dialog, and a
     * "false" answer completes empty, so the action never runs. The AC3 check reads mViewData at
     * click time. defer creates a new dialog on each click, and subscribeOn moves the display onto
     * the main thread, which Android requires for view work.
     */
    private Disposable bindToggleAudioFormatAction(final ToggleButtonRowView row) {
        final VMAction0 action = mViewData.getToggleAudioFormatAction().getAction();

        final VMAction0 actionWithConfirm = new VMAction0<>(() -> {
            if (mViewData.getAudioFormatIsAc3()) {
                return action.execute();
            } else {
                return Observable.defer(() ->
                        createAudioFormatConfirmationDialog().display()
                                .switchMap(confirmed -> {
                                    // Do nothing if the user has cancelled the selection.
                                    if (!confirmed) {
                                        return Observable.empty();
                                    }
                                    return action.execute();
                                }))
                        .subscribeOn(AndroidSchedulers.mainThread());
            }
        });

        Disposable bindClick0 = VMActions.bindClickAction0(actionWithConfirm, row.getSwitchView());
        // The wrapper's enabled state follows the inner action's, so the switch is disabled
        // whenever the inner action cannot run.
        Disposable bindEnabled = actionWithConfirm.bindEnabled(action.isEnabled());

        return new CompositeDisposable(bindClick0, bindEnabled);
    }

    /**
     * The click is wrapped in defer, so the premium-services check happens at click time; when the
     * value is null the click completes and does nothing.
     */
    private Disposable bindToggleCommercialSkipAction(final ToggleButtonRowView row) {
        return VMActions.bindClickAction0(VMAction0.createFromCompletable(() ->
                Completable.defer(() -> {
                    if (mViewData.getPremiumServices() == null) {
                        // Without premium services there is nothing to toggle
                        return Completable.complete();
                    }
                    return performToggleCommercialSkipAction();
                })
        ), row.getSwitchView());
    }

    /**
     * The current enabled flag decides the direction: turning off runs the action at once, and
     * turning on waits for confirmation. ignoreElements drops the action's values and passes on
     * only completion or error.
     */
    private Completable performToggleCommercialSkipAction() {
        final VMAction0 action = mViewData.getToggleCommercialSkipAction().getAction();
        if (mViewData.isCommercialSkipEnabled()) {
            return action.execute().ignoreElements();
        } else {
            return Completable.defer(() ->
                    createCommercialSkipConfirmationDialog().display()
                            .switchMapCompletable(confirmed -> {
                                // Do nothing if the user has cancelled the selection.
                                if (!confirmed) {
                                    return Completable.complete();
                                }
                                return action.execute().ignoreElements();
                            }))
                    .subscribeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * On each click a dialog opens with the current live TV quality preselected, and the chosen
     * quality goes to the update action through switchMap. Optional.get is called at click time,
     * so a quality must be present by then. The options come from the same available-recordings
     * list that the recording quality row uses.
     */
    private Disposable bindUpdateLiveTVQualityAction() {
        final VMAction1<RecordingQuality, Void> action = mViewData.getUpdateLiveTVQualityAction()
                .getVMAction();

        final VMAction0 actionWithConfirm = VMAction0.createFromCompletable(() ->
                Completable.defer(() ->
                        createLiveTVQualityDialog(
                                mViewData.getCurrentLiveTVQuality().get(),
                                mViewData.getAvailableRecordingQualities())
                                .display()
                                .switchMap(action::execute)
                                .ignoreElements())
                        .subscribeOn(AndroidSchedulers.mainThread()));

        Disposable bindClick0 = VMActions.bindClickAction0(actionWithConfirm,
                mUpdateLiveTVQualityRow);
        Disposable bindEnabled = actionWithConfirm.bindEnabled(action.isEnabled());

        return new CompositeDisposable(bindClick0, bindEnabled);
    }

    /**
     * Works the same way as the live TV version but uses the recording quality, the recording
     * action and its own dialog strings.
     */
    private Disposable bindUpdateRecordingQualityAction() {
        final VMAction1<RecordingQuality, Void> action = mViewData.getUpdateRecordingQualityAction()
                .getVMAction();

        final VMAction0 actionWithConfirm = VMAction0.createFromCompletable(() ->
                Completable.defer(() ->
                        createRecordingQualityDialog(mViewData.getCurrentRecordingQuality().get(),
                                mViewData.getAvailableRecordingQualities())
                                .display()
                                .switchMap(action::execute)
                                .ignoreElements())
                        .subscribeOn(AndroidSchedulers.mainThread()));

        Disposable bindClick0 = VMActions.bindClickAction0(actionWithConfirm,
                mUpdateRecordingQualityRow);
        Disposable bindEnabled = actionWithConfirm.bindEnabled(action.isEnabled());

        return new CompositeDisposable(bindClick0, bindEnabled);
    }

    /**
     * Only chooses the live TV title and body strings; the list and the labels come from
     * createQualitySelectDialog.
     */
    private OptionSelectDialog<RecordingQuality> createLiveTVQualityDialog(RecordingQuality currentLiveTVQuality,
                                                                           List<RecordingQuality> availableRecordingQualities) {
        return createQualitySelectDialog(
                getContext().getString(R.string.settings_update_live_quality_dialog_title),
                getContext().getString(R.string.settings_update_live_quality_dialog_body),
                currentLiveTVQuality,
                availableRecordingQualities);
    }

    private OptionSelectDialog<RecordingQuality> createRecordingQualityDialog(RecordingQuality currentRecordingQuality,
                                                                              List<RecordingQuality> availableRecordingQualities) {
        return createQualitySelectDialog(
                getContext().getString(R.string.settings_update_recording_quality_dialog_title),
                getContext().getString(R.string.settings_update_recording_quality_dialog_body),
                currentRecordingQuality,
                availableRecordingQualities);
    }

    /**
     * Both confirmation helpers differ only in their title and body strings.
     */
    private OptionSelectDialog<Boolean> createAudioFormatConfirmationDialog() {
        return createConfirmationDialog(
                getContext().getString(R.string.settings_update_audio_format_dialog_title),
                getContext().getString(R.string.settings_update_audio_format_dialog_body));
    }

    private OptionSelectDialog<Boolean> createCommercialSkipConfirmationDialog() {
        return createConfirmationDialog(
                getContext().getString(R.string.settings_update_commercial_skip_dialog_title),
                getContext().getString(R.string.settings_update_commercial_skip_dialog_body));
    }

    /**
     * The preselected option is the current quality's position. indexOf returns -1 when the
     * quality is not in the list, and Math.max clamps that to 0. For example, with [SD, HD, FHD]
     * and current HD, index 1 is preselected. Labels add " (Recommended)" and then " ✓", so a
     * recommended current HD reads "HD (Recommended) ✓". currentRecordingQuality must be non-null
     * because its equals is called for each label.
     */
    private OptionSelectDialog<RecordingQuality> createQualitySelectDialog(String title, String body,
                                                                           RecordingQuality currentRecordingQuality,
                                                                           List<RecordingQuality> availableRecordingQualities) {
        int index = availableRecordingQualities.indexOf(currentRecordingQuality);

        index = Math.max(0, index);

        OptionSelectDialog<RecordingQuality> dialog = new OptionSelectDialog<>(
                getContext(), title, body, availableRecordingQualities,
                index,
                recordingQuality -> {
                    String text = recordingQuality.getName();

                    if (recordingQuality.isRecommended()) {
                        text += " (Recommended)";
                    }

                    if (currentRecordingQuality.equals(recordingQuality)) {
                        text += " ✓";
                    }

                    return text;
                });

        return dialog;
    }

    private InformationDialog createInformationDialog(String title, String body) {
        return new InformationDialog(getContext(), title, body);
    }

    /**
     * The options are [true, false] and index 1 is preselected, so the focused default is cancel
     * and only an explicit confirm emits true.
     */
    private OptionSelectDialog<Boolean> createConfirmationDialog(String title, String body) {
        final String confirmText =
                getContext().getString(R.string.settings_update_audio_format_confirm_label);

        final String cancelText =
                getContext().getString(R.string.common_cancel);

        return new OptionSelectDialog<>(
                getContext(), title, body, Lists.newArrayList(true, false),
                1, (option) -> option ? confirmText : cancelText
        );
    }

    /**
     * The helper gets the first chance to place focus among the rows; the default ViewGroup
     * behaviour runs only if the helper declines.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * A null result from the helper means it found no target, so the platform search runs instead.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View view = mChildFocusHelper.focusSearch(focused, direction);
        if (view != null) {
            return view;
        }
        return super.focusSearch(focused, direction);
    }



}
