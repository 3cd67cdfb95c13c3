/*
 * Builds the onboarding screen state as Loading, then NoTabloFound states from three flags:
 * whether any Tablo was ever active, whether one is selected now, and whether the selected one
 * looks remote. The remote check reads pairing info for the active Tablo's server ID and, when
 * paired, asks the association service for SID info. An error in the combined stream ends it with
 * an Error state.
 */
package com.raltania.tablo.viewmodel.leanback.onboarding

import com.google.common.base.Optional
import com.raltania.common.platform.Platform
import com.raltania.tablo.model.association.ASClient
import com.raltania.tablo.model.association.SIDInfoResponse
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.observeSingle
import com.raltania.tablo.model.pairing.PairingManager
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.pvr.TabloManager
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions

import io.reactivex.rxjava3.core.Observable

class OnboardingVM(
        private val tabloManager: TabloManager
) : StatefulViewModel<OnboardingVM.State>() {

    sealed class State {
        object Loading : State()

        data class NoTabloFound(
                val platformName: String,
                val hasEverConnectedToTablo: Boolean,
                val hasSelectedTablo:Boolean,
                val wasLastKnownToBeRemote: Boolean
        ) : State()

        data class Error(val error: UserException) : State()
    }

    override fun onCreateStateSource(): Observable<State> {
        val initialObservable = State.Loading.observe<State>()
        // combineLatest emits once all three sources have emitted, then whenever any of them
        // emits; the first source is cut to one value, so later updates come only from
        // activeTablo.
        val resultObservable = Observable.combineLatest<Boolean, Optional<Tablo>, Boolean, State>(
                // has a tablo been active at some point?
                tabloManager.hasPreviouslyActiveTablo().take(1),
                tabloManager.activeTablo,
                tabloManager.activeTablo.switchMap { activeTablo ->
                    if (activeTablo.isPresent) {
                        val tabloServerId = activeTablo.get().serverID
                        // A failed pairing lookup or SID request becomes false, so this source
                        // never errors the combined stream.
                        tabloManager.pairingManager
                                .readPairingInfoForTabloAsync(tabloServerId)
                                .flatMap {
                                    // NotPaired gives false without a request; only WampPaired
                                    // info is sent to requestSIDInfo.
                                    when (it) {
                                        is PairingManager.PairingInfo.NotPaired -> false.observeSingle()
                                        is PairingManager.PairingInfo.WampPaired -> {
                                            ASClient.requestSIDInfo(listOf(it))
                                                    .map { sidInfoResponse ->

                                                        val tabloServer = sidInfoResponse.servers.find { it.serverID == tabloServerId }

                                                        // True only if the server with this ID is listed,
                                                        // authorized, and has a networkID that differs from
                                                        // the client's; a listed but unauthorized server
                                                        // gives false.
                                                        tabloServer != null &&
                                                                tabloServer is SIDInfoResponse.Server.Authorized &&
                                                                tabloServer.details.networkID != sidInfoResponse.clientNetworkID

                                                    }

                                        }
                                    }
                                }
                                .onErrorReturn { false }
                                .toObservable()
                    } else {
                        // With no active Tablo the flag is false, and switchMap drops any check
                        // still running for an earlier Tablo.
                        Observable.just(false)
                    }
                },
                { hasEverConnectedToTablo, activeTablo, wasLastKnownToBeRemote ->
                    State.NoTabloFound(
                            platformName = Platform.currentPlatform().getPlatformName(),
                            hasEverConnectedToTablo = hasEverConnectedToTablo,
                            hasSelectedTablo = activeTablo.isPresent,
                            wasLastKnownToBeRemote = wasLastKnownToBeRemote
                    )
                }
        ).onErrorReturn { error ->
            State.Error(UserExceptions.fromException(error))
        }
        // Loading comes first, because concatArray subscribes to the combined result only after
        // the Loading source completes.
        return Observable.concatArray(initialObservable, resultObservable)
    }
}
