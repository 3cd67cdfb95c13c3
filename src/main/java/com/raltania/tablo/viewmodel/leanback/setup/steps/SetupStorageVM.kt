/*
 * Turns a Tablo device's hard drive info and device type into a single storage-setup state, and
 * offers an action that formats the chosen drive. onCreateStateSource combines both API streams
 * and recomputes the state on each emission. Each recomputation filters the drives, picks one, and
 * maps its busy and format states to a State subclass. formatStorageAction takes the first value
 * of state and sends a format request only when that value is StorageRequiresFormat. APIProvider
 * wraps the device calls, so the view model can be built from a Tablo or from any other provider.
 */
package com.raltania.tablo.viewmodel.leanback.setup.steps

import com.raltania.tablo.model.objects.server.Drive
import com.raltania.tablo.model.objects.server.HardDriveInfo
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeUnit

class SetupStorageVM(
    val api: APIProvider
) : StatefulViewModel<SetupStorageVM.State>() {

    constructor(tablo: Tablo) : this(APIProvider.createFrom(tablo))

    override fun onCreateStateSource(): Observable<State> {
        // combineLatest emits nothing until both streams have emitted once, then emits again
        // whenever either stream emits.
        return Observable.combineLatest(
            api.subscribeHardDriveInfo(),
            api.subscribeTabloType(),
            { hardDriveInfo, tabloType ->
                val eligibleDrives = hardDriveInfo.drives
                    .filter { it.isConnected }
                    .filter { !it.kind.isPresent || it.kind.get() != Drive.Kind.CLOUD }
                    .toList()
                // External drives and drives of unknown kind are preferred. For example, with
                // eligible drives [internal, external], the external drive is chosen. If none
                // matches, the first eligible drive is used instead.
                val selectedDrive = eligibleDrives
                    .find { !it.kind.isPresent || it.kind.get() == Drive.Kind.EXTERNAL }
                if (eligibleDrives.isEmpty()) {
                    State.StorageUnavailable(tabloType)
                } else {
                    val firstEligibleDrive = selectedDrive ?: eligibleDrives[0]
                    // The index is taken from the full drives list, not from eligibleDrives,
                    // because the format action passes it to formatHardDrive. For example, with
                    // drives [cloud, internal], the internal drive is first in eligibleDrives but
                    // gets driveIndex 1.
                    val driveIndex = hardDriveInfo.drives.indexOf(firstEligibleDrive)
                    val storageName = formatStorageName(firstEligibleDrive)
                    // Busy state is checked before format state, so a formatting or maintenance
                    // drive reports progress whatever its format state is.
                    when (firstEligibleDrive.busyState) {
                        Drive.BusyState.FORMATTING -> State.StorageFormatInProgress(
                            driveIndex,
                            storageName
                        )
                        Drive.BusyState.MAINTENANCE -> State.StorageMaintenanceInProgress(
                            driveIndex,
                            storageName
                        )
                        Drive.BusyState.NONE -> when (firstEligibleDrive.formatState) {
                            // REFORMAT, AUTHORIZED and PENDING all lead to the same prompt to
                            // format.
                            Drive.FormatState.REFORMAT,
                            Drive.FormatState.AUTHORIZED,
                            Drive.FormatState.PENDING -> State.StorageRequiresFormat(
                                driveIndex,
                                storageName
                            )
                            // DECLINED and NONE both ask the user to reconnect the drive rather
                            // than format it.
                            Drive.FormatState.DECLINED,
                            Drive.FormatState.NONE -> State.StorageRequiresReconnect(
                                driveIndex,
                                storageName
                            )
                            Drive.FormatState.ERROR -> State.StorageFormatFailed(
                                driveIndex,
                                storageName
                            )
                        }
                        Drive.BusyState.READY -> State.StorageReady(driveIndex, storageName)
                    }
                }
            })
            .onErrorReturn { Exception ->
                val error = UserExceptions.fromException(Exception)
                // onErrorReturn ends the stream after emitting Error, so later drive or type
                // updates no longer change the state.
                State.Error(error)
            }
    }

    /**
     * The drive name is wrapped as it stands, without any lookup or change.
     */
    private fun formatStorageName(drive: Drive): Localizable {
        return LocalizedString(drive.name)
    }

    /**
     * lazy builds the action once, on first access.
     */
    val formatStorageAction by lazy {
        VMAction0.createFromCompletable<Void> {
            // If the first state is anything other than StorageRequiresFormat, the filter drops
            // it. The Completable then completes without calling formatHardDrive.
            state
                .take(1)
                .filter { it is State.StorageRequiresFormat }
                .map { it as State.StorageRequiresFormat }
                .switchMapCompletable { storageRequiresFormatState ->
                    api.formatHardDrive(storageRequiresFormatState.driveIndex)
                        .concatWith(
                            // Hold completion for 10 seconds after the format request
                            Observable
                                .timer(10, TimeUnit.SECONDS)
                                .take(1)
                                .ignoreElements())
                }
        }
    }

    /**
     * Every drive-specific state carries the drive index and name, so the format action can act on
     * it without recomputing the selection.
     */
    sealed class State {
        object Loading : State()
        data class StorageUnavailable(val tabloType: TabloType) : State()
        data class StorageMaintenanceInProgress(val driveIndex: Int, val storageName: Localizable) : State()
        data class StorageFormatInProgress(val driveIndex: Int, val storageName: Localizable) : State()
        data class StorageFormatFailed(val driveIndex: Int, val storageName: Localizable) : State()
        data class StorageRequiresReconnect(val driveIndex: Int, val storageName: Localizable) : State()
        data class StorageRequiresFormat(val driveIndex: Int, val storageName: Localizable) : State()
        data class StorageReady(val driveIndex: Int, val storageName: Localizable) : State()
        data class Error(val error: UserException) : State()
    }

    /**
     * The state source and the format action reach the device only through these three calls.
     */
    abstract class APIProvider {
        abstract fun subscribeHardDriveInfo(): Observable<HardDriveInfo>
        abstract fun formatHardDrive(index: Int): Completable
        abstract fun subscribeTabloType(): Observable<TabloType>
        companion object {
            @JvmStatic
            fun createFrom(tablo: Tablo): APIProvider {
                // The anonymous provider forwards each call to tablo.api. The device type is read
                // from the model in serverInfo.
                return object: APIProvider() {
                    override fun subscribeHardDriveInfo(): Observable<HardDriveInfo> {
                        return tablo.api.hardDriveInfo
                    }
                    override fun formatHardDrive(index: Int): Completable {
                        return tablo.api.formatHardDrive(index)
                    }
                    override fun subscribeTabloType(): Observable<TabloType> {
                        return tablo
                            .api
                            .serverInfo
                            .map { it.model.type }
                    }
                }
            }
        }
    }
}
