/*
 * Builds the reactive state stream for a settings screen: a device name, a device type and an
 * ordered list of settings sections are combined into view data, which is then wrapped as a
 * Loading, Error or Ready state. The device type picks which sections appear. A switchMap drops
 * the previous section streams whenever a different type arrives. Each section follows the same
 * path: one or more APIProvider streams are combined into that section's ViewData, usually
 * deduplicated, and then wrapped in the section class. Section lists are joined with
 * combineLatest, so nothing is emitted until every section has produced a value, and an error in
 * any section fails the whole list.
 */
package com.raltania.tablo.viewmodel.leanback.settings2;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.rx.transformers.log;
import com.raltania.tablo.model.config.ClientFeature;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.account.locast.LocastInfo;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapability;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AccountSubscriptionSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.GeneralSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.GuideSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.PlaybackSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SchedulingSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SettingsSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.StorageSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SubscriptionSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.TabloConnectSection;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.content.AboutClientContentSource;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.content.AboutTabloContentSource;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;

import io.reactivex.rxjava3.core.Observable;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Holds only static stream factories; the private constructor keeps it from being instantiated,
 * and the only state used is the SettingsVM and APIProvider passed into each call.
 */
final class ContentSources {
    private ContentSources() {
    }

    /**
     * toLoaded turns the view-data stream into loaded wrappers, with exceptions mapped to
     * UserException by UserExceptions.fromException, so a failure reaches subscribers as an Error
     * state value. The wrapper is checked for loading first, then for error, and otherwise treated
     * as holding a value. distinctUntilChanged then drops repeated equal states, which relies on
     * the equality of the State classes.
     */
    public static Observable<SettingsVM.State> subscribeState(SettingsVM settingsVM, SettingsVM.APIProvider apiProvider) {
        return subscribeViewData(settingsVM, apiProvider)
            .compose(new toLoaded<>(UserExceptions::fromException))
            .map(loaded -> {
                if (loaded.isLoading()) {
                    return new SettingsVM.State.Loading();
                } else if (loaded.isError()) {
                    UserException error = loaded.getError();
                    return new SettingsVM.State.Error(error);
                } else {
                    SettingsViewData viewData = loaded.getValue();
                    return new SettingsVM.State.Ready(viewData);
                }
            })
            .distinctUntilChanged()
            .compose(new log<>("subscribeState"));
    }

    /**
     * combineLatest waits until the name, the type and the section list have each emitted once;
     * after that, any of the three re-emitting builds a new SettingsViewData. The type stream is
     * subscribed here and again inside subscribeSections, so the provider sees two subscriptions
     * to it.
     */
    private static Observable<SettingsViewData> subscribeViewData(SettingsVM settingsVM, SettingsVM.APIProvider apiProvider) {
        return Observable
            .combineLatest(
                apiProvider.subscribeTabloName(),
                apiProvider.subscribeTabloType(),
                subscribeSections(settingsVM, apiProvider),
                SettingsViewData::new
            )
            .compose(new log<>("subscribeViewData"));
    }


    /**
     * distinctUntilChanged keeps a repeated, equal type from rebuilding every section stream. When
     * a different type arrives, switchMap disposes all of the old type's section subscriptions
     * before subscribing to the new ones.
     */
    private static Observable<List<SettingsSection<?>>> subscribeSections(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return apiProvider.subscribeTabloType()
            .distinctUntilChanged()
            .switchMap((TabloType tabloType) -> subscribeSectionsForTabloType(tabloType, vm, apiProvider))
            .compose(new log<>("subscribeSections"));
    }


    /**
     * defer postpones choosing the builder until subscription time. CLOUD gets the cloud list, the
     * four HDMI types share the HDMI list, and every other value, including any type not named in
     * this switch, falls back to the default list.
     */
    private static Observable<List<SettingsSection<?>>> subscribeSectionsForTabloType(TabloType tabloType, SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return Observable.defer(() -> {
            switch (tabloType) {
                case CLOUD:
                    return subscribeSectionsForCLOUD(vm, apiProvider);
                case HDMI:
                case HDMI4:
                case HDMI_ALTICAST_DUAL:
                case HDMI_ALTICAST_QUAD:
                    return subscribeSectionsForHDMI(vm, apiProvider);
                default:
                    return subscribeSectionsForTablo(vm, apiProvider);
            }
        });
    }


    private static Observable<List<SettingsSection<?>>> subscribeSectionsForTablo(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        
            
                // Only the active-or-trial state of the guide subscription is kept. Together with
                // distinctUntilChanged, this means the section list is rebuilt only when that flag
                // flips, not on every account update.
                return apiProvider.subscribeAccountInfo()
                    .map(accountInfo -> (((accountInfo.getGuideSubscription()).getState()).isActiveOrTrial()))
                    .distinctUntilChanged()
                    .switchMap(guideSubActiveOrTrial -> {
                        // The feature check uses the version from
                        // ServerVersion.createPastVersion(), not from subscribeServerVersion, so
                        // its result does not change with any stream here and is recomputed each
                        // time the flag flips.
                        boolean isRemoteConnectFeatureEnabled = ClientFeature.REMOTE_CONNECT_VIA_WAMP.isEnabledForServerVersion(ServerVersion.createPastVersion());

                        Timber.d("subscribeSectionsForTablo() isRemoteConnectFeatureEnabled = " +isRemoteConnectFeatureEnabled);
                        Timber.d("subscribeSectionsForTablo() guideSubActiveOrTrial = " +guideSubActiveOrTrial);
                        // TabloConnectSection is included only when both the feature flag and the
                        // guide flag are true, and it sits between playback and scheduling. Both
                        // other branches produce the same eight sections without it.
                        if(isRemoteConnectFeatureEnabled && guideSubActiveOrTrial){
                            return subscribeSectionObservables(
                                subscribeAccountSection(vm, apiProvider),
                                subscribeStorageSection(vm, apiProvider),
                                subscribeGeneralSection(vm, apiProvider),
                                subscribePlaybackSection(vm, apiProvider),
                                subscribeTabloConnectSection(vm, apiProvider),

                                subscribeSchedulingSection(vm, apiProvider),
                                subscribeGuideSection(vm, apiProvider),
                                AboutClientContentSource.subscribeSection(vm, apiProvider),
                                AboutTabloContentSource.subscribeSection(vm, apiProvider)
                            );                            
                        } else if(guideSubActiveOrTrial){
                            return subscribeSectionObservables(
                                subscribeAccountSection(vm, apiProvider),
                                subscribeStorageSection(vm, apiProvider),
                                subscribeGeneralSection(vm, apiProvider),
                                subscribePlaybackSection(vm, apiProvider),

                                subscribeSchedulingSection(vm, apiProvider),
                                subscribeGuideSection(vm, apiProvider),
                                AboutClientContentSource.subscribeSection(vm, apiProvider),
                                AboutTabloContentSource.subscribeSection(vm, apiProvider)
                            );                            
                        } else {
                            return subscribeSectionObservables(
                                subscribeAccountSection(vm, apiProvider),
                                subscribeStorageSection(vm, apiProvider),
                                subscribeGeneralSection(vm, apiProvider),
                                subscribePlaybackSection(vm, apiProvider),

                                subscribeSchedulingSection(vm, apiProvider),
                                subscribeGuideSection(vm, apiProvider),
                                AboutClientContentSource.subscribeSection(vm, apiProvider),
                                AboutTabloContentSource.subscribeSection(vm, apiProvider)
                            );                            
                        }

                    });
            
    }

    // region cloud
    private static Observable<List<SettingsSection<?>>> subscribeSectionsForCLOUD(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        // The cloud list has no playback or connect section: account, storage, general,
        // scheduling, guide and the two about sections, in that order.
        return subscribeSectionObservables(
            subscribeAccountSection(vm, apiProvider),
            subscribeStorageSection(vm, apiProvider),
            subscribeGeneralSection(vm, apiProvider),
            
            subscribeSchedulingSection(vm, apiProvider),
            subscribeGuideSection(vm, apiProvider),
            AboutClientContentSource.subscribeSection(vm, apiProvider),
            AboutTabloContentSource.subscribeSection(vm, apiProvider)
        );
    }
        
    // endregion
    
    // region hdmi
    private static Observable<List<SettingsSection<?>>> subscribeSectionsForHDMI(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        
            
                // As in the default builder, the list is rebuilt only when the guide
                // subscription's active-or-trial flag flips. Both HDMI lists end with the device's
                // about section and leave out AboutClientContentSource.
                return apiProvider.subscribeAccountInfo()
                    .map(accountInfo -> (((accountInfo.getGuideSubscription()).getState()).isActiveOrTrial()))
                    .distinctUntilChanged()
                    .switchMap(guideSubActiveOrTrial -> {
                        if(TabloVariant.currentVariant() == TabloVariant.ALTICAST_HDMI_CLIENT) { 
                            // the Alticast HDMI client gets no playback section
                            return subscribeSectionObservables(
                                subscribeAccountSection(vm, apiProvider),
                                subscribeStorageSection(vm, apiProvider),
                                subscribeGeneralSection(vm, apiProvider),
                                subscribeSchedulingSection(vm, apiProvider),
                                subscribeGuideSection(vm, apiProvider),
                                AboutTabloContentSource.subscribeSection(vm, apiProvider)
                            );                                
                        } else {
                            // All other variants get the full HDMI list of seven sections, with
                            // playback placed after general.
                            return subscribeSectionObservables(
                                subscribeAccountSection(vm, apiProvider),
                                subscribeStorageSection(vm, apiProvider),
                                subscribeGeneralSection(vm, apiProvider),
                                subscribePlaybackSection(vm, apiProvider),
                                subscribeSchedulingSection(vm, apiProvider),
                                subscribeGuideSection(vm, apiProvider),
                                AboutTabloContentSource.subscribeSection(vm, apiProvider)
                            );  
                        }
                    });

    }
    
    // endregion

    @SafeVarargs
    private static Observable<List<SettingsSection<?>>> subscribeSectionObservables(Observable<? extends SettingsSection<?>>... sectionObservables) {
        // The varargs array is copied into a list because this combineLatest overload takes an
        // Iterable. The combiner receives an Object[] in the same order as the arguments, so the
        // argument order is the section order. Called with no arguments, combineLatest completes
        // without emitting.
        Iterable<Observable<? extends SettingsSection<?>>> observables = Lists.newArrayList(sectionObservables);
        return Observable.combineLatest(
            observables,
            sections -> {
                List<SettingsSection<?>> list = Lists.newArrayList();
                // Each cast holds because every source is declared as an Observable of a
                // SettingsSection subtype.
                for (Object object : sections) {
                    list.add((SettingsSection<?>) object);
                }
                return list;
            }
        );
    }


    /**
     * Widens AccountSubscriptionSection to SettingsSection<?> so it fits the varargs list.
     * distinctUntilChanged relies on the section's own equality to suppress repeats.
     */
    private static Observable<SettingsSection<?>> subscribeAccountSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeAccountSubscriptionSection(vm, apiProvider)
            .distinctUntilChanged()
            .compose(new log<>("subscribeAccountSection"));
    }

    private static Observable<AccountSubscriptionSection> subscribeAccountSubscriptionSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeAccountSubscriptionViewData(vm, apiProvider)
            .map(AccountSubscriptionSection::new)
            .compose(new log<>("subscribeAccountSubscriptionSection"));
    }

    /**
     * createViewData runs on every account emission. distinctUntilChanged means an account change
     * that produces equal view data does not rebuild the section.
     */
    private static Observable<AccountSubscriptionSection.ViewData> subscribeAccountSubscriptionViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return apiProvider.subscribeAccountInfo()
            .map(accountInfo -> AccountSubscriptionSection.createViewData(vm, accountInfo))
            .distinctUntilChanged()
            .compose(new log<>("subscribeAccountSubscriptionViewData"));
    }

    @SuppressWarnings("unused")
    private static Observable<SubscriptionSection> subscribeSubscriptionSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeSubscriptionViewData(vm, apiProvider)
            .map(SubscriptionSection::new)
            .compose(new log<>("subscribeSubscriptionSection"));
    }

    /**
     * Follows the same account-driven pattern as the account subscription view data: one
     * createViewData call per account emission, with equal results dropped.
     */
    private static Observable<SubscriptionSection.ViewData> subscribeSubscriptionViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return apiProvider.subscribeAccountInfo()
            .map(accountInfo -> SubscriptionSection.createViewData(vm, accountInfo))
            .distinctUntilChanged()
            .compose(new log<>("subscribeSubscriptionViewData"));
    }

    private static Observable<StorageSection> subscribeStorageSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeStorageViewData(vm, apiProvider)
            .map(StorageSection::new)
            .compose(new log<>("subscribeStorageSection"));
    }


    /**
     * Both the drive list and the auto-delete flag must emit before the first ViewData is built. A
     * change to either one recomputes the formatting and busy flags from the current first drive.
     */
    private static Observable<StorageSection.ViewData> subscribeStorageViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return Observable.combineLatest(
            apiProvider.subscribeHardDrives(),
            apiProvider.subscribeAutoDeleteEnabled(),
            (drives, enableAutoDelete) -> {
                // Only the first drive decides formatting and busy flags; an empty drive list
                // needs no formatting and is not busy.
                if (drives.isEmpty()) {
                    return new StorageSection.ViewData(drives, enableAutoDelete, false, false, vm.getToggleAutoDeleteAction());
                }
                Drive drive = drives.get(0);
                Drive.FormatState formatState = drive.getFormatState();
                Drive.BusyState busyState = drive.getBusyState();
                // A disconnected drive never requires formatting, whatever its format state. A
                // connected drive requires it only in the NONE, PENDING, DECLINED or REFORMAT
                // states. For example, connected with PENDING gives true, while disconnected with
                // PENDING gives false.
                boolean requiresFormatting = drive.isConnected() && (formatState == Drive.FormatState.NONE || formatState == Drive.FormatState.PENDING || formatState == Drive.FormatState.DECLINED || formatState == Drive.FormatState.REFORMAT);
                // Only FORMATTING counts as busy; every other busy state leaves the flag false.
                boolean busy = busyState == Drive.BusyState.FORMATTING;
                return new StorageSection.ViewData(drives, enableAutoDelete, requiresFormatting, busy, vm.getToggleAutoDeleteAction());
            }
        )
            .distinctUntilChanged()
            .compose(new log<>("subscribeStorageViewData"));
    }

    private static Observable<GeneralSection> subscribeGeneralSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeGeneralViewData(vm, apiProvider)
            .map(GeneralSection::new)
            .compose(new log<>("subscribeGeneralSection"));
    }

    /**
     * Thirteen inputs are combined through the Iterable overload, because the typed combineLatest
     * overloads stop at nine sources. The combiner therefore gets an untyped Object[] whose
     * indices follow the list order below.
     */
    @SuppressWarnings("Guava")
    private static Observable<GeneralSection.ViewData> subscribeGeneralViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        Observable<ServerVersion> serverVersion = apiProvider.subscribeServerVersion();
        Observable<SettingsInfo.LEDState> ledState = apiProvider.subscribeLEDState();
        Observable<Optional<RecordingQuality>> preferredRecordingQuality = apiProvider.subscribePreferredRecordingQuality();
        Observable<Optional<RecordingQuality>> liveTVQuality = apiProvider.subscribeLiveTVQuality();
        Observable<List<RecordingQuality>> availableRecordingQualities = apiProvider.subscribeAvailableRecordingQualities();
        Observable<List<RecordingQuality>> availableLiveTVQualities = apiProvider.subscribeAvailableLiveTVQualities();
        Observable<Optional<Boolean>> fastLiveTVStartup = apiProvider.subscribeFastLiveTVStartupEnabled();
        Observable<Boolean> audioFormat = apiProvider.supportsAudioFormat();
        // True only when an audio format is present and is the AC3 singleton, compared by
        // reference. An absent format gives false.
        Observable<Boolean> ac3Enabled = apiProvider
                .subscribeAudioFormat()
                .map(audioFormat1 -> audioFormat1.isPresent() && (audioFormat1.get() == SettingsInfo.AudioFormat.AC3.INSTANCE));
        Observable<SettingsInfo.CommercialSkipSetting> commercialSkipSetting = apiProvider.subscribeCommercialSkipSetting().distinctUntilChanged();
        // Takes the first PremiumServices entry in the account's subscription list, or absent when
        // there is none. distinctUntilChanged stops unrelated account changes from re-emitting an
        // equal Optional.
        Observable<Optional<AccountInfo.Subscription.PremiumServices>> premiumServices = apiProvider
                .subscribeAccountInfo()
                .map(accountInfo -> {
                    for (AccountInfo.Subscription subscription : accountInfo.getSubscriptions()) {
                        if (subscription instanceof AccountInfo.Subscription.PremiumServices) {
                            return Optional.of((AccountInfo.Subscription.PremiumServices) subscription);
                        }
                    }
                    return Optional.<AccountInfo.Subscription.PremiumServices>absent();
                })
                .distinctUntilChanged();
        // Re-read on every account emission without deduplication, so any account update re-runs
        // the combiner below.
        Observable<URI> registrationUri = apiProvider
                .subscribeAccountInfo()
                .map(accountInfo -> accountInfo.getRegistrationInfo().getRegistrationUri());
        
        return Observable.combineLatest(
            Lists.newArrayList(
                serverVersion,
                ledState,
                preferredRecordingQuality,
                liveTVQuality,
                availableRecordingQualities,
                availableLiveTVQualities,
                fastLiveTVStartup,
                apiProvider.subscribeTabloType(),
                audioFormat,
                ac3Enabled,
                commercialSkipSetting,
                premiumServices,
                registrationUri
            ),
            (values) -> {
                // first log out the input args about the config/subscription info
                Timber.d("subscribeGeneralViewData() items emitted, size = " + values.length);
                // Logs every input value each time the combiner runs, which happens on every
                // emission from any of the thirteen sources.
                for(Object item: values) {
                    Timber.d("item = "+item);
                }
                
                // Each cast depends on position: values[0] is the server version because it is
                // first in the list, and values[7] is the type because it is eighth. Adding,
                // removing or reordering an input means updating both the list and these indices,
                // or a ClassCastException will surface as a stream error.
                ServerVersion $serverVersion = (ServerVersion) values[0];
                SettingsInfo.LEDState $ledState = (SettingsInfo.LEDState) values[1];
                Optional<RecordingQuality> $preferredRecordingQuality = (Optional<RecordingQuality>) values[2];
                Optional<RecordingQuality> $liveTVQuality = (Optional<RecordingQuality>) values[3];
                List<RecordingQuality> $availableRecordingQualities = (List<RecordingQuality>) values[4];
                List<RecordingQuality> $availableLiveTVQualities = (List<RecordingQuality>) values[5];
                Optional<Boolean> $fastLiveTVStartup = (Optional<Boolean>) values[6];
                TabloType tabloType = (TabloType) values[7];
                Boolean audioFormatSupported = (Boolean) values[8];
                Boolean ac3 = (Boolean) values[9];
                SettingsInfo.CommercialSkipSetting commercialSkipSetting1 = (SettingsInfo.CommercialSkipSetting) values[10];
                Optional<AccountInfo.Subscription.PremiumServices> premiumServices1 = (Optional<AccountInfo.Subscription.PremiumServices>) values[11];
                URI $registrationUri = (URI) values[12];
                
                // now to derive computed settings
                Date transitionDate = CommercialSkipShutdown.getTransitionDate();
                Date endDate = CommercialSkipShutdown.getEndDate();
                Date currentDate = new Date();
                
                boolean premiumServicesActive;
                
                // Premium status depends on the wall clock compared with the two dates from
                // CommercialSkipShutdown. Once the current time is later than the end date, only
                // an active subscription counts. Up to that point, active or trial counts. The
                // clock is read only when an input emits, so crossing a date does not by itself
                // refresh the view.
                if (currentDate.after(endDate)) {
                    premiumServicesActive = premiumServices1.isPresent() && premiumServices1.get().getState().isActive();
                } else if (currentDate.after(transitionDate)) {
                    premiumServicesActive = premiumServices1.isPresent() && premiumServices1.get().getState().isActiveOrTrial();
                } else {
                    premiumServicesActive = premiumServices1.isPresent() && premiumServices1.get().getState().isActiveOrTrial();
                }
                
                
                //noinspection ConstantConditions
                boolean audioFormatVisible = audioFormatSupported && (TabloVariant.currentVariant() == TabloVariant.CLIENT);
                
                // The presence flags are passed alongside the Optionals themselves, so the view
                // data carries both.
                boolean preferredRecordingQualityPresent = $preferredRecordingQuality.isPresent();
                boolean recordingQualityPresent = $liveTVQuality.isPresent();
                boolean fastLiveTVStartupPresent = $fastLiveTVStartup.isPresent();
                GeneralSection.ViewData $viewData = new GeneralSection.ViewData(
                    vm.getToggleLEDStateAction(),
                    $ledState,
                    vm.getUpdateRecordingQualityAction(),
                    vm.getUpdateLiveTVQualityAction(),
                    vm.getToggleAudioFormatAction(),
                    preferredRecordingQualityPresent,
                    recordingQualityPresent,
                    $preferredRecordingQuality,
                    $liveTVQuality,
                    $availableRecordingQualities,
                    $availableLiveTVQualities,
                    fastLiveTVStartupPresent,
                    vm.getToggleFastLiveTVStartupAction(),
                    $fastLiveTVStartup,
                    
                    vm.getToggleCommercialSkipAction(),
                    commercialSkipSetting1 == SettingsInfo.CommercialSkipSetting.On.INSTANCE,
                    premiumServicesActive,
                    
                    audioFormatVisible,
                    ac3,
                    premiumServices1.orNull(),
                    $registrationUri
                );
                // Unlike most builders in this class, this one has no distinctUntilChanged, so
                // each emission from any input yields a new GeneralSection.
                return $viewData;
            }
        )
            .compose(new log<>("subscribeGeneralViewData"));
    }
    
    private static Observable<TabloConnectSection> subscribeTabloConnectSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeTabloConnectViewData(vm, apiProvider)
            .map(TabloConnectSection::new)
            .compose(new log<>("subscribeTabloConnectSection"));
    }
    
    /**
     * The section is rebuilt whenever either the pairing info or the remote playback bitrate
     * changes. The list of bitrates offered comes from the static
     * TabloConnectSection.getAvailableBitrates().
     */
    private static Observable<TabloConnectSection.ViewData> subscribeTabloConnectViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        Observable<Integer> remotePlaybackBitrate = apiProvider.subscribeRemotePlaybackBitrate();
        
        // Paired is true only for a WampPaired pairing info. Any other pairing state maps to
        // false.
        Observable<Boolean> isPaired = apiProvider.subscribeRemotePairingInfo()
                .map(pairingInfo -> pairingInfo instanceof PairingManager.PairingInfo.WampPaired);
        
        return Observable
                .combineLatest(
                        isPaired,
                        remotePlaybackBitrate,
                        (paired, bitrate) -> new TabloConnectSection.ViewData(paired, vm.getUpdateRemotePlaybackBitrateAction(), bitrate, TabloConnectSection.getAvailableBitrates())
                )
                .distinctUntilChanged()
                .compose(new log<>("subscribeTabloConnectViewData"));
    }

    
    private static Observable<SchedulingSection> subscribeSchedulingSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeScheduleViewData(vm, apiProvider)
            .map(SchedulingSection::new)
            .compose(new log<>("subscribeSchedulingSection"));
    }

    /**
     * Both scheduling flags must emit before the first ViewData is built. Each flag is paired with
     * its toggle action from the view model.
     */
    private static Observable<SchedulingSection.ViewData> subscribeScheduleViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        Observable<Boolean> dontRecordDuplicatesEnabled = apiProvider.subscribeDontRecordDuplicatesEnabled();
        Observable<Boolean> extendLiveRecordingsEnabled = apiProvider.subscribeExtendLiveRecordingsEnabled();

        return Observable
            .combineLatest(
                dontRecordDuplicatesEnabled,
                extendLiveRecordingsEnabled,
                (dontRecordDuplicatesEnabled1, enableAutoReschedule) -> new SchedulingSection.ViewData(vm.getToggleDontRecordDuplicatesAction(), dontRecordDuplicatesEnabled1, vm.getToggleExtendLiveRecordingsAction(), enableAutoReschedule)
            )
            .distinctUntilChanged();
    }

    private static Observable<GuideSection> subscribeGuideSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribeGuideViewData(vm, apiProvider)
            .map(GuideSection::new)
            .compose(new log<>("subscribeGuideSection"));
    }

    private static Observable<GuideSection.ViewData> subscribeGuideViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        // Emits true only on the transition into executing. The false values are filtered out, so
        // each refresh start produces exactly one signal.
        Observable<Boolean> refreshing = vm.getUpdateGuideDataAction().getAction().isExecuting()
            .distinctUntilChanged()
            .filter(x -> x);

        Observable<GuideState> guideState = apiProvider.subscribeGuideState();

        // Every raw guide state passes straight through. On top of that, at each refresh start the
        // latest state is re-emitted with progress 0 if it has none, so a refresh shows as in
        // progress right away. sample emits only when guideState has produced a new value since
        // the previous sample, and merge subscribes to guideState twice.
        Observable<GuideState> guideStateProgress = Observable.merge(
            guideState,
            guideState
                // sample progress every time the refresh action is toggled on
                .sample(refreshing)
                // if there is already progress, the action callback will handle it
                .filter(s -> !s.getProgress().isPresent())
                // otherwise, we need to manually emit progress
                .map(state -> {
                    // A seeded state keeps its last-updated date and limit but gets progress 0. An
                    // unseeded state becomes Unseeded with progress 0.
                    if (state.isSeeded()) {
                        GuideState.Seeded seeded = (GuideState.Seeded) state;
                        Date lastUpdated = seeded.getLastUpdated().get();
                        Optional<Date> limit = seeded.getLimit();
                        return new GuideState.Seeded(lastUpdated, 0f, limit);
                    } else {
                        return new GuideState.Unseeded(0f);
                    }
                })
        );

        // A present Location becomes its name. An absent one becomes the unknown-location string.
        // A NotFoundException is replaced by that same unknown label. Any other error propagates
        // and, through the combineLatest calls, fails the guide section and the whole section
        // list.
        Observable<LocalizedString> locationLabel = apiProvider
            .subscribeLocationInfo()
            .map(locationInfo ->
                locationInfo.getLocation()
            .transform(new Function<LocationInfo.Location, LocalizedString>() {
                @Nullable
                @Override
                public LocalizedString apply(@Nullable LocationInfo.Location input) {
                    return new LocalizedString(input.getName());
                }
            })
            .or(new LocalizedString(R.string.settings_guide_location_unknown_label))
            )
            .onErrorResumeNext(error -> {
                if (error instanceof NotFoundException) {
                    return Observable.just(new LocalizedString(R.string.settings_guide_location_unknown_label));
                }
                return Observable.error(error);
            });

        Observable<LocalizedString> channelLineupLabel = apiProvider
            .subscribeChannelCount()
            .map(channelCount -> {
                // A count of 42 gives the value label formatted with 42. A count of zero or below
                // gives the "none" label.
                if (channelCount > 0) {
                    return new LocalizedString(R.string.settings_guide_channel_lineup_value_label, channelCount);
                } else {
                    return new LocalizedString(R.string.settings_guide_channel_lineup_value_label_none);
                }
            });
            
        
        // The locast info stream is subscribed only while the server reports the LOCAST
        // capability. When the capability is lost, switchMap disposes that subscription and emits
        // absent. fromNullable turns a null info into absent.
        Observable<Optional<LocastInfo>> locastInfo = apiProvider
                .subscribeServerCapabilities()
                .map(capabilities -> capabilities.hasCapability(ServerCapability.LOCAST))
                .switchMap(locastSupported -> {
                    if (locastSupported) {
                        return apiProvider
                                .subscribeLocastInfo()
                                .map(Optional::fromNullable);
                    } else {
                        return Observable.just(Optional.absent());
                    }
                });
        
        
        // All four inputs must emit before the first ViewData is built. Any of them re-emitting
        // rebuilds the guide section, and the locast Optional is converted on each rebuild.
        return Observable.combineLatest(
            guideStateProgress,
            locationLabel,
            channelLineupLabel,
            locastInfo,
            (state, locationLabel1, channelLabel, locastInfo1) -> new GuideSection.ViewData(vm.getUpdateGuideDataAction(), state, locationLabel1, channelLabel, createLocastViewData(locastInfo1))
            )
            .distinctUntilChanged()
            .compose(new log<>("subscribeGuideViewData"));
    }

    /**
     * Returns null when no locast info is present. Otherwise it returns a fixed title plus a value
     * label and a hint, both chosen from the info's state.
     */
    @Nullable
    private static GuideSection.LocastViewData createLocastViewData(Optional<LocastInfo> locastInfo) {

        if (!locastInfo.isPresent()) {
            return null;
        } else {
            //noinspection OptionalGetWithoutIsPresent
            LocastInfo $locastInfo = locastInfo.get();
            return new GuideSection.LocastViewData(
                    new LocalizedString(R.string.settings_guide_configure_locast_label),
                    valueLabelForLocastState($locastInfo.getState()),
                    hintForLocastState($locastInfo.getState())
            );
        }
    }
    
    /**
     * Maps the three known states to value labels. Any other State subtype throws
     * IllegalArgumentException, and because this runs inside the combineLatest combiner, the throw
     * becomes an error on the guide stream.
     */
    private static LocalizedString valueLabelForLocastState(LocastInfo.State state) {
        if (state instanceof LocastInfo.State.LoginRequired) {
            return new LocalizedString(R.string.settings_guide_configure_locast_value_label_sign_in_required);
        }
        
        if (state instanceof LocastInfo.State.AccountInvalid) {
            return new LocalizedString(R.string.settings_guide_configure_locast_value_label_not_ready);
        }
        
        if (state instanceof LocastInfo.State.Ready) {
            return new LocalizedString(R.string.settings_guide_configure_locast_value_label_ready);
        }

        throw new IllegalArgumentException("Unknown LocastInfo.State: "+ state);
    }
    
    /**
     * Mirrors valueLabelForLocastState with help messages in place of labels. The two methods must
     * cover the same state types, or a state that one accepts will fail in the other.
     */
    private static LocalizedString hintForLocastState(LocastInfo.State state) {
        if (state instanceof LocastInfo.State.LoginRequired) {
            return new LocalizedString(R.string.settings_guide_configure_locast_help_message_sign_in_required);
        }
        
        if (state instanceof LocastInfo.State.AccountInvalid) {
            return new LocalizedString(R.string.settings_guide_configure_locast_help_message_not_ready);
        }
        
        if (state instanceof LocastInfo.State.Ready) {
            return new LocalizedString(R.string.settings_guide_configure_locast_help_message_ready);
        }
        
        throw new IllegalArgumentException("Unknown LocastInfo.State: "+ state);
    }

    private static Observable<PlaybackSection> subscribePlaybackSection(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        return subscribePlaybackSectionViewData(vm, apiProvider)
            .map(PlaybackSection::new)
            .compose(new log<>("subscribePlaybackSection"));
    }

    /**
     * Both player preferences must emit before the first ViewData is built. Each preference is
     * paired with the view model's update action, and equal results are dropped.
     */
    private static Observable<PlaybackSection.ViewData> subscribePlaybackSectionViewData(SettingsVM vm, SettingsVM.APIProvider apiProvider) {
        Observable<PlayerPreferences.SurroundSoundPassthrough> surroundSoundPassthroughPreference = apiProvider.subscribeSurroundSoundPassthroughPreference();
        Observable<PlayerPreferences.PCMVolumeMode> pcmVolumeModePreference = apiProvider.subscribePCMVolumeModePreference();
        return Observable
            .combineLatest(
                surroundSoundPassthroughPreference,
                pcmVolumeModePreference,
                (passthrough, mode) -> new PlaybackSection.ViewData(vm.getUpdateSurroundSoundPassthroughAction(), passthrough, vm.getUpdatePCMVolumeModeAction(), mode)
            )
            .distinctUntilChanged()
            .compose(new log<>("subscribePlaybackSectionViewData"));
    }

}
