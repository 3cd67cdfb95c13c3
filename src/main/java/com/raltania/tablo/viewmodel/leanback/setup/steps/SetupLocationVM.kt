/*
 * Decides whether the user must still set a location: emits Loading, then turns each location-info
 * update into Complete when a location is present or LocationSetup when it is absent.
 * onCreateStateSource builds that stream for StatefulViewModel, and onCreateStateReloader hands it
 * the provider's didOpen stream. Any failure becomes a final Error state wrapping a user
 * exception.
 */
package com.raltania.tablo.viewmodel.leanback.setup.steps

import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.server.LocationInfo
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import io.reactivex.rxjava3.core.Observable

class SetupLocationVM(val api: APIProvider) :
    StatefulViewModel<SetupLocationVM.State>() {

    /**
     * Supplies the streams the view model reads; being abstract, any provider can stand in for the
     * Tablo-backed one built by createFromTablo.
     */
    abstract class APIProvider {
        abstract fun didOpen(): Observable<Any>

        abstract fun readGuideChannels(): Observable<FulfilledList<GuideChannel>>

        abstract fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>>

        abstract fun subscribeLocationInfo(): Observable<LocationInfo>

        companion object {

            // Adapts a Tablo by forwarding each call to the device or its api, with location info
            // taken from the api's locationInfo stream.
            fun createFromTablo(tablo: Tablo): APIProvider {
                return object : APIProvider() {
                    override fun didOpen(): Observable<Any> {
                        return tablo.didOpen()
                    }

                    override fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>> {
                        return tablo.api.subscribeGuideChannels()
                    }

                    override fun readGuideChannels(): Observable<FulfilledList<GuideChannel>> {
                        return tablo.api.readGuideChannels()
                    }

                    override fun subscribeLocationInfo(): Observable<LocationInfo> {
                        return tablo.api.locationInfo
                    }
                }
            }
        }
    }

    constructor(tablo: Tablo) : this(APIProvider.createFromTablo(tablo))

    override fun onCreateStateReloader(): Observable<Any> {
        return api.didOpen()
    }

    override fun onCreateStateSource(): Observable<State> {
        val locationInfoObs: Observable<State> =
            api.subscribeLocationInfo()
            .map {
                // Only presence matters: a location of any value counts as set.
                it.location.isPresent
            }.map { hasLocation ->
                if (hasLocation) {
                    State.Complete
                } else {
                    State.LocationSetup
                }
            }

        // concat subscribes to locationInfoObs only after the Loading source finishes, so Loading
        // is emitted before any location-derived state.
        return Observable.concat<State>(State.Loading.observe(), locationInfoObs)
            .onErrorReturn {
                val ue = UserExceptions.fromException(it)
                State.Error(error = ue)
            }
    }

    sealed class State {
        object Loading: State()

        /**
         * The user must set their location information on their own.
         */
        object LocationSetup: State()

        data class Error(val error: UserException): State()

        /**
         * The setup step is sufficiently complete to move on to the next step.
         */
        object Complete: State()
    }
}
