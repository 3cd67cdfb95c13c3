/*
 * Backs a settings screen: it exposes one stream of screen states (loading, ready with view data,
 * or error) and a fixed set of action objects that the screen uses to change settings. Every read
 * and write goes through an APIProvider; the nested factory builds one from a Tablo by mapping the
 * device's server-info, settings-info and capability streams, plus local player and global
 * preferences, onto that interface. Toggle writes read the current value once, then send the
 * opposite value. The constructor wires the state pipeline and the actions, load() starts it and
 * relays states into a replaying subject, and unload() or onCleared() tears it down so a later
 * load() can start again.
 */
package com.raltania.tablo.viewmodel.leanback.settings2;

import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.account.locast.LocastInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.HardDriveInfo;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.objects.server.SettingsInfo.AudioFormat;
import com.raltania.tablo.model.objects.server.SettingsInfo.CommercialSkipSetting;
import com.raltania.tablo.model.objects.server.SettingsInfo.DataCollection;
import com.raltania.tablo.model.objects.server.SettingsInfo.LEDState;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapability;
import com.raltania.tablo.model.pairing.PairingManager.PairingInfo;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.CheckForAvailableSoftwareUpdateAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ClearCacheDataAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.RefreshSubscriptionAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleAudioFormatAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleAutoDeleteAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleCommercialSkipAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleDataCollectionAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleDontRecordDuplicatesAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleExtendLiveRecordingsAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleFastLiveTVStartupAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleLEDStateAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateGuideDataAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateLiveTVQualityAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdatePCMVolumeModeAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateRecordingQualityAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateRemotePlaybackBitrateAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateSurroundSoundPassthroughAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UploadDebugLogsAction;
import com.raltania.tablo.viewmodel.types.ContentSource;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

import timber.log.Timber;

/**
 * The Guava warning is suppressed because the provider returns com.google.common.base.Optional for
 * values the device may not report, such as the recording qualities, fast live startup and audio
 * format.
 */
@SuppressWarnings("Guava")
public final class SettingsVM extends ViewModel {

    /**
     * Abstract seam between the view model and its data: each subscribe method returns an
     * Observable that emits the current value and later updates, and each update or toggle method
     * returns a Completable that completes when the write finishes. Every action object and the
     * state pipeline receive this same instance.
     */
    public static abstract class APIProvider {
        /**
         * Used in the constructor as the trigger for the content source, so it must complete, or
         * emit through toObservable(), once the device is ready to be read.
         */
        public abstract Completable didOpen();
        public abstract Observable<String> subscribeTabloName();
        public abstract Completable refreshAccountInfo();
        public abstract Completable updateRecordingQuality(RecordingQuality quality);
        public abstract Completable updateLiveTVQuality(RecordingQuality quality);
        public abstract Observable<Boolean> subscribeServerSupportsDistinctLiveTVQualities();
        public abstract Observable<TabloType> subscribeTabloType();
        public abstract Observable<ServerVersion> subscribeServerVersion();
        public abstract Observable<AccountInfo> subscribeAccountInfo();
        public abstract Completable updateLEDState(LEDState ledState);
        public abstract Completable toggleLEDState();
        public abstract Observable<LEDState> subscribeLEDState();
        public abstract Observable<Optional<RecordingQuality>> subscribePreferredRecordingQuality();
        public abstract Observable<Optional<RecordingQuality>> subscribeLiveTVQuality();
        public abstract Observable<List<RecordingQuality>> subscribeAvailableRecordingQualities();
        public abstract Observable<List<RecordingQuality>> subscribeAvailableLiveTVQualities();
        public abstract Observable<List<Drive>> subscribeHardDrives();
        public abstract Observable<Boolean> subscribeAutoDeleteEnabled();
        public abstract Completable toggleAutoDelete();
        public abstract Observable<Optional<Boolean>> subscribeFastLiveTVStartupEnabled();
        public abstract Completable toggleFastLiveTVStartup();
        public abstract Observable<Boolean> subscribeDontRecordDuplicatesEnabled();
        public abstract Completable toggleDontRecordDuplicatesEnabled();
        public abstract Observable<Boolean> subscribeExtendLiveRecordingsEnabled();
        public abstract Completable toggleExtendLiveRecordingsEnabled();
        public abstract Observable<GuideState> subscribeGuideState();
        public abstract Completable refreshGuideData();
        public abstract Observable<LocationInfo> subscribeLocationInfo();
        public abstract Observable<Integer> subscribeChannelCount();
        public abstract Observable<Integer> subscribeServerFirmwareBuild();
        public abstract Observable<String> subscribeDeviceID();

        public abstract Observable<PlayerPreferences.SurroundSoundPassthrough> subscribeSurroundSoundPassthroughPreference();
        public abstract Completable updateSurroundSoundPassthroughSetting(PlayerPreferences.SurroundSoundPassthrough value);
        public abstract Observable<PlayerPreferences.PCMVolumeMode> subscribePCMVolumeModePreference();
        public abstract Completable updatePCMVolumeModeSetting(PlayerPreferences.PCMVolumeMode value);
        public abstract Completable toggleAudioFormat();
        public abstract Completable toggleCommercialSkip();
        public abstract Observable<SettingsInfo.CommercialSkipSetting> subscribeCommercialSkipSetting();
        public abstract Observable<Boolean> supportsAudioFormat();
        public abstract Observable<Optional<AudioFormat>> subscribeAudioFormat();
        public abstract Completable uploadDebugLogs();
        /**
         * Returns synchronously, unlike the other members, so callers can read it without
         * subscribing.
         */
        public abstract String getServerID();
        public abstract Observable<ServerInfo> subscribeServerInfo();
        public abstract Observable<ResolvedTabloInfo> subscribeResolvedTabloInfo();
        public abstract Observable<Integer> subscribeRemotePlaybackBitrate();
        public abstract Observable<PairingInfo> subscribeRemotePairingInfo();
        /**
         * Returns an Observable rather than a Completable because the update check produces a
         * ServerUpdateInfo result that the caller needs.
         */
        public abstract Observable<ServerUpdateInfo> checkForAvailableFirmwareUpdate();
        public abstract Observable<ServerUpdateInfo> subscribeServerUpdateInfo();
        public abstract Observable<LocastInfo> subscribeLocastInfo();
        public abstract Observable<ServerCapabilities> subscribeServerCapabilities();
        public abstract Completable clearTabloCacheData();
        public abstract Observable<DataCollection> subscribeDataCollection();
        public abstract Completable toggleDataCollection();

        /**
         * Adapts a Tablo to the provider: nearly all server data comes from tablo.getAPI()
         * streams, the audio preferences come from the device-scoped preferences through
         * usingPreferences, and the remote playback bitrate comes from the app-wide
         * GlobalPreferences.
         */
        public static APIProvider createFromTablo(Tablo tablo) {
            return new APIProvider() {

                @Override
                public Completable didOpen() {
                    // ignoreElements drops whatever didOpen emits and keeps only completion or
                    // error, so a failure to open reaches the content source as an error.
                    return tablo.didOpen().ignoreElements();
                }

                @Override
                public Observable<String> subscribeTabloName() {
                    // Every server-info emission is mapped to its name, so an unchanged name can
                    // be emitted again whenever other server fields change.
                    return tablo.getAPI().getServerInfo().map(ServerInfo::getName);
                }

                @Override
                public Completable refreshAccountInfo() {
                    return tablo.getAPI().refreshAccountInfo();
                }

                @Override
                public Completable updateRecordingQuality(RecordingQuality quality) {
                    // Only the quality's ObjectPath is sent; the device identifies the chosen
                    // quality by that path, the same path that subscribePreferredRecordingQuality
                    // later reads back from the settings.
                    return tablo.getAPI().updatePreferredRecordingQuality(quality.getPath());
                }

                @Override
                public Completable updateLiveTVQuality(RecordingQuality quality) {
                    return tablo.getAPI().updateLiveQuality(quality.getPath());
                }

                @Override
                public Observable<Boolean> subscribeServerSupportsDistinctLiveTVQualities() {
                    // distinctUntilChanged sits before the map, so repeated equal capability
                    // objects are dropped, but two different capability sets that both have or
                    // both lack the flag still emit the same boolean twice.
                    return tablo.getAPI().getServerCapabilities()
                            .distinctUntilChanged()
                            .map(capabilities -> capabilities.hasCapability(ServerCapability.DISTINCT_LIVE_QUALITIES));
                }

                @Override
                public Observable<TabloType> subscribeTabloType() {
                    // Reads the type through the model, so a server-info value whose model is null
                    // would fail this stream with an exception.
                    return tablo.getAPI().getServerInfo().map(info -> info.getModel().getType());
                }

                @Override
                public Observable<ServerVersion> subscribeServerVersion() {
                    return tablo.getAPI().getServerInfo().map(ServerInfo::getVersion);
                }

                @Override
                public Observable<AccountInfo> subscribeAccountInfo() {
                    return tablo.getAPI().getAccountInfo();
                }

                @Override
                public Completable updateLEDState(LEDState ledState) {
                    return tablo.getAPI().updateLEDState(ledState);
                }

                @Override
                public Completable toggleLEDState() {
                    // take(1) reads only the current LED state and then stops, so the toggle
                    // performs one write and completes instead of reacting to the settings update
                    // its own write may cause.
                    return subscribeLEDState().take(1)
                            .switchMapCompletable(ledState -> {
                                // Only Off switches to On; On and any other LEDState subtype
                                // switch to Off.
                                if ( ledState instanceof LEDState.Off ) {
                                    return updateLEDState(LEDState.On.INSTANCE);
                                } else {
                                    return updateLEDState(LEDState.Off.INSTANCE);
                                }
                            });
                }

                @Override
                public Observable<LEDState> subscribeLEDState() {
                    return tablo.getAPI().getSettingsInfo().map(SettingsInfo::getLedState);
                }

                @Override
                public Observable<Optional<RecordingQuality>> subscribePreferredRecordingQuality() {
                    // switchMap drops the previous quality subscription whenever settings emit
                    // again, so a changed quality path is followed without the old path's values
                    // leaking through.
                    return tablo.getAPI().getSettingsInfo()
                        .switchMap(settingsInfo -> {
                            ObjectPath path = settingsInfo.getRecordingQualityPath();
                            // A null path means no quality is set, which becomes an absent
                            // Optional rather than an error or a stream with no items.
                            if ( path == null ) {
                                return Observable.just(Optional.<RecordingQuality>absent());
                            }
                            // fromNullable turns a null quality into absent, and the trailing
                            // distinctUntilChanged compares Optionals by value, so a settings
                            // change that keeps the same quality emits nothing new.
                            return tablo.getAPI().subscribeRecordingQuality(path)
                                    .map(Optional::fromNullable);
                        }).distinctUntilChanged();
                }

                @Override
                public Observable<Optional<RecordingQuality>> subscribeLiveTVQuality() {
                    return tablo.getAPI().getSettingsInfo()
                            .switchMap(settingsInfo -> {
                                ObjectPath path = settingsInfo.getLiveQualityPath();
                                if ( path == null ) {
                                    return Observable.just(Optional.<RecordingQuality>absent());
                                }
                                return tablo.getAPI().subscribeRecordingQuality(path)
                                        .map(Optional::fromNullable);
                            }).distinctUntilChanged();
                }

                // Shared by the recording and live TV lists: the supplier is called once,
                // unfulfilled lists are skipped, each fulfilled list is reduced to its available
                // entries, and equal lists in a row are emitted only once. For example, a
                // fulfilled list of three qualities where one is unavailable emits a two-element
                // list.
                private Observable<List<RecordingQuality>> subscribeRecordingQualitiesList(Supplier<Observable<? extends FulfilledList<RecordingQuality>>> listProvider) {
                    // RxJava's Supplier.get() is declared to throw Throwable, so the call has to
                    // be wrapped even though the lambdas passed in here only build streams.
                    try {
                        return listProvider.get()
                                .filter(FulfilledList::isFulfilled)
                                .map(FulfilledList::extractObjects)
                                .switchMap(recordingQualities ->
                                        Observable.fromIterable(recordingQualities)
                                                .filter(RecordingQuality::isAvailable)
                                                .toList()
                                                .toObservable())
                                .distinctUntilChanged();
                    } catch (Throwable t) {
                        // A throwing supplier becomes an error stream, so subscribers see the
                        // failure through onError instead of the exception escaping this method.
                        return Observable.error(t);
                    }
                }

                @Override
                public Observable<List<RecordingQuality>> subscribeAvailableRecordingQualities() {
                    // When the capability flag changes, switchMap swaps the source list; a server
                    // without distinct live qualities answers from the older combined list
                    // endpoint.
                    return subscribeRecordingQualitiesList(() -> subscribeServerSupportsDistinctLiveTVQualities()
                            .switchMap(supports -> {
                                if ( !supports ) {
                                    return tablo.getAPI().subscribeRecordingQualitiesListOld();
                                } else {
                                    return tablo.getAPI().subscribeRecordingQualitiesList();
                                }
                            }));
                }
                @Override
                public Observable<List<RecordingQuality>> subscribeAvailableLiveTVQualities() {
                    return subscribeRecordingQualitiesList(() -> subscribeServerSupportsDistinctLiveTVQualities()
                            .switchMap(supports -> {
                                // Without the capability this returns the same older list as the
                                // recording qualities, so both pickers show the same choices on
                                // such servers.
                                if ( !supports ) {
                                    return tablo.getAPI().subscribeRecordingQualitiesListOld();
                                } else {
                                    return tablo.getAPI().subscribeLiveTVQualitiesList();
                                }
                            }));
                }

                @Override
                public Observable<List<Drive>> subscribeHardDrives() {
                    // Equal drive lists in a row are suppressed, so settings changes elsewhere on
                    // the hard-drive info emit nothing new when the drives are unchanged.
                    return tablo.getAPI().getHardDriveInfo()
                            .map(HardDriveInfo::getDrives)
                            .distinctUntilChanged();
                }

                @Override
                public Observable<Boolean> subscribeAutoDeleteEnabled() {
                    return tablo.getAPI().getSettingsInfo()
                            .map(SettingsInfo::isAutoDeleteEnabled)
                            .distinctUntilChanged();
                }

                @Override
                public Completable toggleAutoDelete() {
                    // Reads the current flag once and writes its negation; for example, true is
                    // sent as updateAutoDeleteRecordings(false).
                    return subscribeAutoDeleteEnabled().take(1)
                            .switchMapCompletable(enabled -> tablo.getAPI().updateAutoDeleteRecordings(!enabled));
                }

                @Override
                public Observable<Optional<Boolean>> subscribeFastLiveTVStartupEnabled() {
                    // The device may not report this flag, so a null value becomes an absent
                    // Optional instead of failing the map.
                    return tablo.getAPI().getSettingsInfo()
                            .map(info -> Optional.fromNullable(info.isFastLiveStartupOn()))
                            .distinctUntilChanged();
                }

                @Override
                public Completable toggleFastLiveTVStartup() {
                    return subscribeFastLiveTVStartupEnabled().take(1)
                            .map(enabled -> enabled.or(false))
                            .switchMapCompletable(enabled -> tablo.getAPI().updateFastLiveTVStartup(!enabled));
                }

                @Override
                public Observable<Boolean> subscribeDontRecordDuplicatesEnabled() {
                    return tablo.getAPI().getSettingsInfo()
                            .map(SettingsInfo::isExcludeDuplicatesEnabled)
                            .distinctUntilChanged();
                }

                @Override
                public Completable toggleDontRecordDuplicatesEnabled() {
                    // Same read-once-then-negate pattern as auto delete; the update method name is
                    // used here as the API declares it.
                    return subscribeDontRecordDuplicatesEnabled().take(1)
                            .switchMapCompletable(enabled -> tablo.getAPI().updatedExcludeDuplicates(!enabled));
                }

                @Override
                public Observable<Boolean> subscribeExtendLiveRecordingsEnabled() {
                    return tablo.getAPI().getSettingsInfo()
                            .map(SettingsInfo::isExtendLiveRecordingsEnabled)
                            .distinctUntilChanged();
                }

                @Override
                public Completable toggleExtendLiveRecordingsEnabled() {
                    // Same read-once-then-negate pattern as the other boolean toggles.
                    return subscribeExtendLiveRecordingsEnabled().take(1)
                            .switchMapCompletable(enabled -> tablo.getAPI().updateExtendLiveRecordings(!enabled));
                }

                @Override
                public Observable<GuideState> subscribeGuideState() {
                    return tablo.getAPI().getGuideState();
                }

                @Override
                public Completable refreshGuideData() {
                    return tablo.getAPI().refreshGuideData();
                }

                @Override
                public Observable<LocationInfo> subscribeLocationInfo() {
                    return tablo.getAPI().getLocationInfo();
                }

                @Override
                public Observable<Integer> subscribeChannelCount() {
                    // Unfulfilled channel lists are filtered out, so no count is emitted until the
                    // guide channel list is fulfilled; the count is the list's size and can be
                    // zero.
                    return tablo.getAPI().subscribeGuideChannels()
                            .filter(FulfilledList::isFulfilled)
                            .map(FulfilledList::size);
                }

                @Override
                public Observable<Integer> subscribeServerFirmwareBuild() {
                    return tablo.getAPI().getServerInfo().map(ServerInfo::getBuild);
                }

                @Override
                public Observable<String> subscribeDeviceID() {
                    // Reads through the registration info, so an account-info value without
                    // registration info would fail this stream.
                    return tablo.getAPI().getAccountInfo()
                            .map(info -> info.getRegistrationInfo().getRegistrationIdentifier());
                }

                @Override
                public Observable<PlayerPreferences.SurroundSoundPassthrough> subscribeSurroundSoundPassthroughPreference() {
                    // The stored value is the enum's name; when nothing is stored the DEFAULT name
                    // is used, so the stream always starts with a value that fromValue can map.
                    return tablo.usingPreferences(prefs -> prefs.subscribeString("com.raltania.tablo.viewmodel.common.player.SURROUND_SOUND_PASSTHROUGH",
                            PlayerPreferences.SurroundSoundPassthrough.DEFAULT.name())
                            .map(PlayerPreferences.SurroundSoundPassthrough::fromValue));
                }

                @Override
                public Completable updateSurroundSoundPassthroughSetting(PlayerPreferences.SurroundSoundPassthrough value) {
                    // fromRunnable performs the write when subscribed and emits no item, and
                    // ignoreElements turns the result into a Completable that completes after the
                    // write.
                    return tablo.usingPreferences(prefs -> Observable.fromRunnable(() ->
                            prefs.writeString("com.raltania.tablo.viewmodel.common.player.SURROUND_SOUND_PASSTHROUGH", value.name())))
                            .ignoreElements();
                }

                @Override
                public Observable<PlayerPreferences.PCMVolumeMode> subscribePCMVolumeModePreference() {
                    // valueOf needs the stored string to be an exact constant name, which holds
                    // for values written by updatePCMVolumeModeSetting because it stores
                    // value.name().
                    return tablo.usingPreferences(prefs -> prefs.subscribeString("com.raltania.tablo.viewmodel.common.player.PCMVolumeMode",
                            PlayerPreferences.PCMVolumeMode.DEFAULT.name())
                            .map(PlayerPreferences.PCMVolumeMode::valueOf));
                }

                @Override
                public Completable updatePCMVolumeModeSetting(PlayerPreferences.PCMVolumeMode value) {
                    // The same key as the subscription above, so a write here reaches that
                    // preference stream for later reads.
                    return tablo.usingPreferences(prefs -> Observable.fromRunnable(() ->
                            prefs.writeString("com.raltania.tablo.viewmodel.common.player.PCMVolumeMode", value.name())))
                            .ignoreElements();
                }

                @Override
                public Completable toggleAudioFormat() {
                    // take(1) reads the current settings once; the null check below relies on the
                    // Optional built by fromNullable.
                    return tablo.getAPI().getSettingsInfo().take(1)
                            .map(info -> Optional.fromNullable(info.getAudioFormat()))
                            .switchMapCompletable(audioFormat -> {
                               // Servers that do not report an audio format get no request at all,
                               // and the toggle still completes normally.
                               if ( !audioFormat.isPresent() ) {
                                   return Completable.complete();
                               }
                               // AAC switches to AC3; any other reported format switches to AAC.
                               AudioFormat newValue = (audioFormat.get() instanceof AudioFormat.AAC ? AudioFormat.AC3.INSTANCE : AudioFormat.AAC.INSTANCE);
                               return tablo.getAPI().updateAudioFormat(newValue);
                            });
                }

                @Override
                public Completable toggleCommercialSkip() {
                    // A None setting means the server has no commercial skip option, so the toggle
                    // completes without writing.
                    return subscribeCommercialSkipSetting().take(1).switchMapCompletable(setting -> {
                       if (setting == CommercialSkipSetting.None.INSTANCE ) {
                           return Completable.complete();
                       } else {
                           // Worked through: from On, enabled is true, the next setting is Off,
                           // and newValue is false; from Off, enabled is false, the next setting
                           // is On, and newValue is true.
                           boolean enabled = setting == CommercialSkipSetting.On.INSTANCE;
                           boolean newValue = (enabled ? CommercialSkipSetting.Off.INSTANCE : CommercialSkipSetting.On.INSTANCE) == CommercialSkipSetting.On.INSTANCE;
                           return tablo.getAPI().updateCommercialSkipEnabled(newValue);
                       }
                    });
                }

                @Override
                public Observable<Boolean> supportsAudioFormat() {
                    // A reported format, whatever its value, marks support; distinctUntilChanged
                    // emits only when support is gained or lost.
                    return tablo.getAPI().getSettingsInfo().map(info -> info.getAudioFormat() != null)
                            .distinctUntilChanged();
                }

                @Override
                public Observable<CommercialSkipSetting> subscribeCommercialSkipSetting() {
                    // Emitted on every settings change without de-duplication, unlike the boolean
                    // flag streams above.
                    return tablo.getAPI().getSettingsInfo().map(SettingsInfo::getCommercialSkipSetting);
                }

                @Override
                public Observable<Optional<AudioFormat>> subscribeAudioFormat() {
                    return tablo.getAPI().getSettingsInfo()
                            .map(info -> Optional.fromNullable(info.getAudioFormat()));
                }

                @Override
                public Completable uploadDebugLogs() {
                    return tablo.getAPI().uploadLogs();
                }

                @Override
                public String getServerID() {
                    return tablo.getServerID();
                }

                @Override
                public Observable<ServerInfo> subscribeServerInfo() {
                    return tablo.getAPI().getServerInfo();
                }

                @Override
                public Observable<ResolvedTabloInfo> subscribeResolvedTabloInfo() {
                    return tablo.subscribeResolvedInfo();
                }

                @Override
                public Observable<Integer> subscribeRemotePlaybackBitrate() {
                    // Read from app-wide preferences, not the device-scoped ones, so the value
                    // does not depend on which Tablo is used; when no value is stored the stream
                    // emits 100000, and repeats are suppressed.
                    return GlobalPreferences.get().subscribeInt("com.raltania.tablo.model.preferences.GlobalPreferences.REMOTE_PLAYBACK_BITRATE",
                            100000).distinctUntilChanged();
                }

                @Override
                public Observable<PairingInfo> subscribeRemotePairingInfo() {
                    return tablo.subscribePairingInfo();
                }

                @Override
                    public Observable<ServerUpdateInfo> checkForAvailableFirmwareUpdate() {
                    return tablo.getAPI().checkForAvailableFirmwareUpdate();
                }

                @Override
                public Observable<ServerUpdateInfo> subscribeServerUpdateInfo() {
                    return tablo.getAPI().getServerUpdateInfo();
                }

                @Override
                public Observable<LocastInfo> subscribeLocastInfo() {
                    return tablo.getAPI().subscribeLocastInfo();
                }

                @Override
                public Observable<ServerCapabilities> subscribeServerCapabilities() {
                    return tablo.getAPI().getServerCapabilities();
                }

                @Override
                public Completable clearTabloCacheData() {
                    // concatArray runs the steps in order: the store's in-memory invalidation
                    // first, on the main thread, and only after it completes the deleteByAge(0)
                    // call on that same store.
                    return tablo.getAPI().usingSessionMediator(mediator -> Completable.concatArray(
                            Completable.fromRunnable(() -> mediator.getStore().invalidateAll()).subscribeOn(AndroidSchedulers.mainThread()),
                            mediator.getStore().deleteByAge(0))
                            .toObservable())
                        .ignoreElements();
                }

                @Override
                public Observable<DataCollection> subscribeDataCollection() {
                    return tablo.getAPI().getSettingsInfo()
                            .map(SettingsInfo::getDataCollection);
                }

                @Override
                public Completable toggleDataCollection() {
                    // Reads settings once, so the toggle acts on the data-collection value at the
                    // moment it is called.
                    return tablo.getAPI().getSettingsInfo().take(1)
                            .switchMapCompletable(info -> {
                               DataCollection dataCollection = info.getDataCollection();
                               // None means the server has no data-collection option, so nothing
                               // is written.
                               if ( dataCollection == DataCollection.None.INSTANCE ) {
                                   return Completable.complete();
                               }
                               // The enabled flag sent is the inverse of the current state: Off
                               // sends true, and any other value that is not None sends false.
                               return tablo.getAPI().updateDataCollectionEnabled(dataCollection == DataCollection.Off.INSTANCE);
                            });
                }

            };
        }

    }


    /**
     * Screen states pushed through subscribeState(); the private constructor lets only the nested
     * classes below extend it, so consumers can handle Loading, Ready and Error as the complete
     * set.
     */
    public static abstract class State {
        private State() {}

        /**
         * Carries no data and does not override equals, so two separate Loading instances are not
         * equal.
         */
        public static final class Loading extends State {

        }

        /**
         * Holds the view data for a loaded screen; equality and hash code delegate to that data so
         * equal states compare equal.
         */
        public static final class Ready extends State {

            private final SettingsViewData mSettingsViewData;

            public Ready(SettingsViewData settingsViewData) {
                mSettingsViewData = settingsViewData;
            }

            public SettingsViewData getSettingsViewData() {
                return mSettingsViewData;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Ready ready = (Ready)o;

                // Compares only the wrapped view data, so two Ready states built from equal data
                // count as equal.
                return mSettingsViewData.equals(ready.mSettingsViewData);
            }

            @Override
            public int hashCode() {
                return mSettingsViewData.hashCode();
            }
        }

        /**
         * Wraps the user-facing exception for a failed load; equality delegates to the exception.
         */
        public static final class Error extends State {

            private final UserException mError;

            public Error(UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Error error = (Error)o;

                return mError.equals(error.mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }
    }


    /**
     * The provider shared with the state pipeline and with every action created in the
     * constructor.
     */
    private final APIProvider mApi;
    /**
     * Non-null only between load() and unload(); load() uses it to refuse a second start.
     */
    private Disposable mDisposable;

    /**
     * Built from the state stream with didOpen as its trigger; it also provides the reload action.
     */
    private final ContentSource<State> mStateContentSource;
    private final RefreshSubscriptionAction mRefreshSubscriptionAction;
    private final ToggleLEDStateAction mToggleLEDStateAction;
    private final UpdateRecordingQualityAction mUpdateRecordingQualityAction;
    private final UpdateLiveTVQualityAction mUpdateLiveTVQualityAction;
    private final ToggleFastLiveTVStartupAction mToggleFastLiveTVStartupAction;
    private final ToggleCommercialSkipAction mToggleCommercialSkipAction;
    private final ToggleAutoDeleteAction mToggleAutoDeleteAction;
    private final ToggleDontRecordDuplicatesAction mToggleDontRecordDuplicatesAction;
    private final ToggleExtendLiveRecordingsAction mToggleExtendLiveRecordingsAction;
    private final UpdateGuideDataAction mUpdateGuideDataAction;
    private final UpdateSurroundSoundPassthroughAction mUpdateSurroundSoundPassthroughAction;
    private final UpdatePCMVolumeModeAction mUpdatePCMVolumeModeAction;
    private final ToggleAudioFormatAction mToggleAudioFormatAction;
    private final UploadDebugLogsAction mUploadDebugLogsAction;
    private final UpdateRemotePlaybackBitrateAction mUpdateRemotePlaybackBitrateAction;
    private final ClearCacheDataAction mClearCacheDataAction;
    private final CheckForAvailableSoftwareUpdateAction mCheckForAvailableSoftwareUpdateAction;
    private final ToggleDataCollectionAction mToggleDataCollectionAction;

    private final VMAction0<Void> mReloadAction;

    /**
     * Replays the latest state to each new subscriber, so a screen that subscribes after a state
     * was relayed still receives it.
     */
    private final BehaviorSubject<State> mStateProperty;

    /**
     * Convenience constructor that adapts a Tablo through createFromTablo.
     */
    public SettingsVM(Tablo tablo) {
        this(APIProvider.createFromTablo(tablo));
    }

    /**
     * Accepts any APIProvider, so the view model can run against a provider other than the
     * Tablo-backed one; each action receives the same instance.
     */
    public SettingsVM(APIProvider api) {
        mApi = api;
        mStateProperty = BehaviorSubject.create();
        mRefreshSubscriptionAction = new RefreshSubscriptionAction(api);
        mToggleLEDStateAction = new ToggleLEDStateAction(api);
        mUpdateRecordingQualityAction = new UpdateRecordingQualityAction(api);
        mUpdateLiveTVQualityAction = new UpdateLiveTVQualityAction(api);
        mToggleFastLiveTVStartupAction = new ToggleFastLiveTVStartupAction(api);
        mToggleCommercialSkipAction = new ToggleCommercialSkipAction(api);
        mToggleAutoDeleteAction = new ToggleAutoDeleteAction(api);
        mToggleDontRecordDuplicatesAction = new ToggleDontRecordDuplicatesAction(api);
        mToggleExtendLiveRecordingsAction = new ToggleExtendLiveRecordingsAction(api);
        mUpdateGuideDataAction = new UpdateGuideDataAction(api);
        mUpdateSurroundSoundPassthroughAction = new UpdateSurroundSoundPassthroughAction(api);
        mUpdatePCMVolumeModeAction = new UpdatePCMVolumeModeAction(api);
        mToggleAudioFormatAction = new ToggleAudioFormatAction(api);
        mUploadDebugLogsAction = new UploadDebugLogsAction(api);
        mUpdateRemotePlaybackBitrateAction = new UpdateRemotePlaybackBitrateAction(api);
        mClearCacheDataAction = new ClearCacheDataAction(api);
        mCheckForAvailableSoftwareUpdateAction = new CheckForAvailableSoftwareUpdateAction(api);
        mToggleDataCollectionAction = new ToggleDataCollectionAction(api);

        // Built after every action field is assigned, so passing this here happens once the
        // actions are in place.
        Observable<State> stateObservable = ContentSources.subscribeState(this, api);
        mStateContentSource = new ContentSource<>(stateObservable, api.didOpen().toObservable());
        // Taken from the content source, so a reload goes through the same pipeline as the first
        // load.
        mReloadAction = mStateContentSource.createReloadVMAction();
    }

    /**
     * Starts the pipeline and returns a disposable covering all of it; a second call while active
     * returns the existing disposable instead of subscribing again.
     */
    public Disposable load() {
        if ( mDisposable != null && !mDisposable.isDisposed() ) {
            Timber.w("Already loaded. Ignoring load request.");
            return mDisposable;
        }
        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindActionsEnabled());
        // The relay into mStateProperty is added before the content source is loaded, so it is
        // already in place when loading starts.
        disposables.add(ObservableExtensionsKt.relayValues(mStateContentSource.getValues(), mStateProperty));
        disposables.add(mStateContentSource.load());

        // Stored so that unload() and a repeated load() can find the active subscriptions.
        mDisposable = disposables;

        return disposables;
    }

    /**
     * Disposes everything load() started and clears the field, so a later load() starts fresh
     * instead of returning the disposed one.
     */
    public void unload() {
        if ( mDisposable != null ) {
            mDisposable.dispose();
            mDisposable = null;
        }
        // The content source is unloaded only when it reports being loaded, so calling unload()
        // twice, or before load(), is harmless.
        if ( mStateContentSource.isLoaded() ) {
            mStateContentSource.unload();
        }
    }

    /**
     * Called by the Android ViewModel framework when the view model is no longer used; unloading
     * here stops the subscriptions even if the screen never called unload().
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        unload();
    }

    public RefreshSubscriptionAction getRefreshSubscriptionAction() {
        return mRefreshSubscriptionAction;
    }

    public UpdateRecordingQualityAction getUpdateRecordingQualityAction() {
        return mUpdateRecordingQualityAction;
    }

    public UpdateLiveTVQualityAction getUpdateLiveTVQualityAction() {
        return mUpdateLiveTVQualityAction;
    }

    public ToggleLEDStateAction getToggleLEDStateAction() {
        return mToggleLEDStateAction;
    }

    public ToggleAutoDeleteAction getToggleAutoDeleteAction() {
        return mToggleAutoDeleteAction;
    }

    public ToggleFastLiveTVStartupAction getToggleFastLiveTVStartupAction() {
        return mToggleFastLiveTVStartupAction;
    }

    public ToggleCommercialSkipAction getToggleCommercialSkipAction() {
        return mToggleCommercialSkipAction;
    }

    public ToggleDontRecordDuplicatesAction getToggleDontRecordDuplicatesAction() {
        return mToggleDontRecordDuplicatesAction;
    }

    public ToggleExtendLiveRecordingsAction getToggleExtendLiveRecordingsAction() {
        return mToggleExtendLiveRecordingsAction;
    }

    public UpdateGuideDataAction getUpdateGuideDataAction() {
        return mUpdateGuideDataAction;
    }

    public UpdateSurroundSoundPassthroughAction getUpdateSurroundSoundPassthroughAction() {
        return mUpdateSurroundSoundPassthroughAction;
    }

    public UpdatePCMVolumeModeAction getUpdatePCMVolumeModeAction() {
        return mUpdatePCMVolumeModeAction;
    }

    public ToggleAudioFormatAction getToggleAudioFormatAction() {
        return mToggleAudioFormatAction;
    }

    public UploadDebugLogsAction getUploadDebugLogsAction() {
        return mUploadDebugLogsAction;
    }

    public UpdateRemotePlaybackBitrateAction getUpdateRemotePlaybackBitrateAction() {
        return mUpdateRemotePlaybackBitrateAction;
    }

    public CheckForAvailableSoftwareUpdateAction getCheckForAvailableSoftwareUpdateAction() {
        return mCheckForAvailableSoftwareUpdateAction;
    }

    public ClearCacheDataAction getClearCacheDataAction() {
        return mClearCacheDataAction;
    }

    public ToggleDataCollectionAction getToggleDataCollectionAction() {
        return mToggleDataCollectionAction;
    }

    public VMAction0<Void> getReloadAction() {
        return mReloadAction;
    }

    /**
     * Returns the subject itself, so subscribers get the latest relayed state at once and every
     * later state.
     */
    public Observable<State> subscribeState() {
        return mStateProperty;
    }

    /**
     * Gathers the enabled-state bindings into one disposable that load() adds to its composite, so
     * unload() disposes them together with the state relay.
     */
    private Disposable bindActionsEnabled() {
        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindUpdateGuideDataEnabled());
        return disposables;

    }

    /**
     * Lets the guide data action track its enabled state through the shared provider for as long
     * as the returned disposable lives.
     */
    private Disposable bindUpdateGuideDataEnabled() {
        return mUpdateGuideDataAction.bindEnabled(mApi);
    }

}
