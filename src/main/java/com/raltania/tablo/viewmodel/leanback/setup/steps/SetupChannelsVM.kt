/*
 * Decides whether the setup flow still needs its channel step by watching the guide channel list
 * from an APIProvider. The state stream starts with Loading, then gives Complete for a non-empty
 * list or ChannelSetup for an empty one. Any error becomes an Error state.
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

class SetupChannelsVM(val api: APIProvider)
  : StatefulViewModel<SetupChannelsVM.State>()
{
  sealed class State
  {
    object Loading: State()
    object ChannelSetup: State()
    object Complete: State()
    data class Error(val error: UserException): State()
  }

  /**
   * Wraps a Tablo in a provider that forwards each call to its api.
   */
  constructor(tablo: Tablo): this(APIProvider.createFromTablo(tablo))

  /**
   * Lets the view model take its channel and location sources from something other than a Tablo,
   * for example a stub.
   */
  abstract class APIProvider
  {
    companion object
    {
      fun createFromTablo(tablo: Tablo): APIProvider
      {
        return object: APIProvider()
        {
          override fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>> =
            tablo.api.subscribeGuideChannels()

          override fun readGuideChannels(): Observable<FulfilledList<GuideChannel>> =
            tablo.api.readGuideChannels()

          override fun subscribeLocationInfo(): Observable<LocationInfo> =
            tablo.api.subscribeServerLocationInfo()
        }
      }
    }

    abstract fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>>
    abstract fun readGuideChannels(): Observable<FulfilledList<GuideChannel>>

    abstract fun subscribeLocationInfo(): Observable<LocationInfo>
  }

  //    //    //    //    //    //    //    //    //    //    //    //    //    //    //    //    //    //
  // StatefulViewModel
  //    //    //    //    //    //    //    //    //    //    //    //    //    //    //    //    //    //
  override fun onCreateStateSource(): Observable<State>
  {
    // Each list the subscription emits is mapped again, so 0 channels gives ChannelSetup and a
    // later list of 3 gives Complete.
    val channels =
      api.subscribeGuideChannels()
        .map { it.size() > 0 }
        .map { if (it) State.Complete else State.ChannelSetup }

    // concat emits Loading before any channel result. onErrorReturn ends the stream after the
    // Error state, so no later list updates arrive.
    return Observable.concat(State.Loading.observe(), channels)
      .onErrorReturn { State.Error(UserExceptions.fromException(it)) }
  }
}
