/*
 * Implements the player's data interface by passing most calls to the open Tablo's api object
 * through usingOpenTablo, or usingOpenTabloCompletable for the session delete. Several methods
 * reshape the device's results with map, such as turning settings into a surround flag or tuner
 * states into channel IDs. The class keeps no state of its own, and each call builds a new stream.
 * The remote bitrate is read from app-wide preferences, while the passthrough choice is read from
 * the Tablo's own preferences. Both watch methods read server info once, then pick the request
 * path from the server version.
 */
package com.raltania.tablo.viewmodel.common.player

import com.google.common.base.Optional
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.discovery.ResolvedTabloInfo
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.player.PlaybackSession
import com.raltania.tablo.model.objects.recorded.RecordedAiring
import com.raltania.tablo.model.objects.recorded.RecordedSeason
import com.raltania.tablo.model.objects.server.HardDriveInfo
import com.raltania.tablo.model.objects.server.ServerInfo
import com.raltania.tablo.model.objects.server.SettingsInfo
import com.raltania.tablo.model.objects.server.TunerInfo
import com.raltania.tablo.model.objects.server.TunerState
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities
import com.raltania.tablo.model.preferences.GlobalPreferences
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import timber.log.Timber

/**
 * Connects [PlayerVM] to the Tablo API
 */
class TabloPlayerAPI(provider: TabloProvider) : PlayerVM.API(provider) {

    /**
     * A missing audio format counts as AAC, so the result is true only when the settings
     * explicitly say AC3; for example, a null format gives AAC and so false.
     */
    override fun subscribeSurroundSoundEnabled(): Observable<Boolean> =
        usingOpenTablo { it.api.subscribeSettingsInfo() }
            .map { (it.audioFormat ?: SettingsInfo.AudioFormat.AAC) == SettingsInfo.AudioFormat.AC3 }

    /**
     * The value comes from app-wide preferences, not from the device, and is 100000 when unset.
     * distinctUntilChanged drops repeat emissions, so saving the same bitrate again does not push
     * a new value downstream.
     */
    override fun subscribeRemoteStreamingBitrate(): Observable<Int> =
        GlobalPreferences.get()
            .subscribeInt("com.raltania.tablo.model.preferences.GlobalPreferences.REMOTE_PLAYBACK_BITRATE", 100000)
            .distinctUntilChanged()

    override fun subscribeTunerInfo(): Observable<TunerInfo> =
        usingOpenTablo { it.api.tunerInfo }

    override fun subscribeHardDriveInfo(): Observable<HardDriveInfo> =
        usingOpenTablo { it.api.hardDriveInfo }

    override fun subscribeResolvedTabloInfo(): Observable<ResolvedTabloInfo> =
        usingOpenTablo { it.subscribeResolvedInfo() }

    override fun subscribeServerCapabilities(): Observable<ServerCapabilities> =
        usingOpenTablo { it.api.serverCapabilities }

    /**
     * Only recording tuners add channel IDs, and idle or other tuner states are dropped. The cast
     * to TunerState.Recording relies on isRecording() being true only for that state. Collecting
     * into a set merges duplicates, so two tuners recording one channel yield a single ChannelID.
     */
    override fun subscribeTunedChannelIDs(): Observable<Set<ChannelID>> =
        usingOpenTablo { it.api.subscribeTunerInfo() }
            .map { tunerInfo ->
                tunerInfo.tuners
                    .filter { it.isRecording() }
                    .map { it as TunerState.Recording }
                    .map { ChannelID(it.channelPath) }
                    .toSet()
            }

    override fun subscribeCommercialSkipSetting(): Observable<SettingsInfo.CommercialSkipSetting> =
        usingOpenTablo { it.api.subscribeSettingsInfo() }
            .map { it.commercialSkipSetting }

    override fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>> =
        usingOpenTablo { it.api.subscribeGuideChannels() }

    override fun subscribeRecordedSeason(path: ObjectPath): Observable<RecordedSeason> =
        usingOpenTablo { it.api.subscribeObject(path, RecordedSeason::class.java, Optional.absent()) }

    override fun updateRecordedAiring(path: ObjectPath, positionMs: Long): Observable<RecordedAiring> =
        usingOpenTablo { it.api.updateRecordedAiring(path, positionMs) }

    override fun keepAlivePlaybackSession(path: ResourcePath): Observable<PlaybackSession> =
        usingOpenTablo { it.api.keepAlivePlaybackSession(path) }

    /**
     * This uses the Completable variant because deleting a session gives only success or failure,
     * with no value.
     */
    override fun deletePlaybackSession(path: ResourcePath): Completable =
        usingOpenTabloCompletable { it.api.deletePlaybackSession(path) }

    /**
     * take(1) uses just the first server info, so a later change in server version does not
     * restart the watch request. The version check selects the request path.
     */
    override fun watchGuideChannel(path: ObjectPath, remoteBitrate: Int): Observable<PlaybackSession> =
        usingOpenTablo {
            it.api
                .serverInfo
                .take(1)
                .switchMap { serverInfo: ServerInfo ->
                    val requestWatchViaWamp =
                        serverInfo.version.isLessThan(Tablo.Constants.MINIMUM_VERSION_REMOTE_REST_WATCH)

                    Timber.d(
                        "watchGuideChannel() serverVersion = ${serverInfo.version}, " +
                                "requestWatchViaWamp = $requestWatchViaWamp"
                    )

                    it.api.watchGuideChannel(path, remoteBitrate, requestWatchViaWamp)
                }
        }

    /**
     * This follows the same version-gated flow as watchGuideChannel, but it requests a recorded
     * airing instead of a live channel.
     */
    override fun watchRecordedAiring(path: ObjectPath, remoteBitrate: Int): Observable<PlaybackSession> =
        usingOpenTablo {
            it.api
                .serverInfo
                .take(1)
                .switchMap { serverInfo: ServerInfo ->
                    val requestWatchViaWamp =
                        serverInfo.version.isLessThan(Tablo.Constants.MINIMUM_VERSION_REMOTE_REST_WATCH)

                    Timber.d(
                        "watchRecordedAiring() serverVersion = ${serverInfo.version}, " +
                                "requestWatchViaWamp = $requestWatchViaWamp"
                    )

                    it.api.watchRecordedAiring(path, remoteBitrate, requestWatchViaWamp)
                }
        }

    override fun subscribeGuideChannel(channelPath: ObjectPath) =
        usingOpenTablo { it.api.subscribeGuideChannel(channelPath) }

    override fun subscribeRecordedSeries(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedSeries(path) }

    override fun subscribeRecordedMovie(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedMovie(path) }

    override fun subscribeRecordedSport(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedSport(path) }

    override fun subscribeRecordedManualProgram(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedManualProgram(path) }

    override fun subscribeRecordedEpisode(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedEpisode(path) }

    override fun subscribeRecordedMovieAiring(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedMovieAiring(path) }

    override fun subscribeRecordedSportEvent(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedSportEvent(path) }

    override fun subscribeRecordedManualProgramAiring(path: ObjectPath) =
        usingOpenTablo { it.api.subscribeRecordedManualProgramAiring(path) }

    /**
     * The full server info is reduced to its version, for callers that need only that field.
     */
    override fun subscribeServerVersion() =
        usingOpenTablo { it.api.subscribeServerInfo() }
            .map { it.version }

    /**
     * The setting is stored per Tablo as a string holding the enum name. When nothing is stored,
     * the default is the name of SurroundSoundPassthrough.DEFAULT, and fromValue turns the stored
     * string back into the enum.
     */
    override fun subscribeSurroundSoundPassthroughSetting() =
        usingOpenTablo { it.usingPreferences { it.subscribeString("com.raltania.tablo.viewmodel.common.player.SURROUND_SOUND_PASSTHROUGH", PlayerPreferences.SurroundSoundPassthrough.DEFAULT.name) }
            .map { PlayerPreferences.SurroundSoundPassthrough.fromValue(it) } }
}
