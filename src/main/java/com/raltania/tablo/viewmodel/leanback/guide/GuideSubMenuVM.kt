/*
 * Turns a stream of guide sub-menu options into view states (Error or Ready) and supplies helpers
 * that build the genre and channel sub-menu options. Subclasses provide an API instance and the
 * option list; the base class wraps that list with toLoaded, drops loading emissions and maps the
 * rest to State. API is the data boundary: its factory forwards every call to the open Tablo
 * through usingOpenTablo. The genre helper first checks server capabilities, and the channel
 * helper combines the full channel list with a kind-specific list.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import com.google.common.base.Optional
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.config.ClientFeature
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideGenreInfo
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities
import com.raltania.tablo.model.objects.server.capabilities.ServerCapability
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter
import com.raltania.tablo.viewmodel.kotlin.extensions.toLoaded
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.core.Observable

import kotlin.jvm.JvmStatic

abstract class GuideSubMenuVM :
    StatefulViewModel<GuideSubMenuVM.State>() {

    /**
     * Data source for the view model, kept abstract so a subclass can receive any implementation;
     * createFromProvider gives the one backed by a TabloProvider.
     */
    abstract class API(tabloProvider: TabloProvider) : APIProvider(tabloProvider) {
        /*
         Guide APIs
         */

        abstract fun subscribeGuideGenres():
                Observable<GuideGenreInfo>

        abstract fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>>

        abstract fun subscribeServerCapabilities(): Observable<ServerCapabilities>

        abstract fun subscribeGuideGenresForMovies():
                Observable<GuideGenreInfo>

        abstract fun subscribeGuideGenresForSeries():
                Observable<GuideGenreInfo>

        abstract fun subscribeGuideGenresForSports():
                Observable<GuideGenreInfo>

        abstract fun subscribeGuideChannelsForMovies():
                Observable<FulfilledList<GuideChannel>>

        abstract fun subscribeGuideChannelsForSeries():
                Observable<FulfilledList<GuideChannel>>

        abstract fun subscribeGuideChannelsForSports():
                Observable<FulfilledList<GuideChannel>>

        /**
         * Emits whether the given client feature is enabled; the factory version re-evaluates this
         * on each server info emission.
         */
        abstract fun subscribeClientFeatureEnabled(feature: ClientFeature):
                Observable<Boolean>

        companion object {
            @JvmStatic
            fun createFromProvider(provider: TabloProvider): API {
                @Suppress("LeakingThis")
                return object : API(provider) {
                    override fun subscribeGuideChannelsForMovies() =
                        usingOpenTablo { it.api.subscribeGuideChannelsForMovies() }

                    override fun subscribeGuideChannelsForSeries() =
                        usingOpenTablo { it.api.subscribeGuideChannelsForSeries() }

                    override fun subscribeGuideChannelsForSports() =
                        usingOpenTablo { it.api.subscribeGuideChannelsForSports() }

                    override fun subscribeServerCapabilities() =
                        usingOpenTablo { it.api.serverCapabilities }

                    override fun subscribeGuideGenres() =
                        usingOpenTablo { it.api.subscribeGuideGenres() }

                    override fun subscribeGuideGenresForMovies() =
                        usingOpenTablo { it.api.subscribeGuideGenresForMovies() }

                    override fun subscribeGuideGenresForSeries() =
                        usingOpenTablo { it.api.subscribeGuideGenresForSeries() }

                    override fun subscribeGuideGenresForSports() =
                        usingOpenTablo { it.api.subscribeGuideGenresForSports() }

                    /**
                     * didOpen is what onCreateStateReloader returns, so the state source can be
                     * reloaded from the open Tablo.
                     */
                    override fun didOpen() =
                        usingOpenTablo { it.didOpen() }

                    override fun subscribeGuideChannels() =
                        usingOpenTablo { it.api.subscribeGuideChannels() }

                    override fun subscribeClientFeatureEnabled(feature: ClientFeature) =
                        usingOpenTablo {
                            // Each server info emission is mapped to a Boolean for the running
                            // server version, so the result can change if the reported version
                            // changes.
                            it.api.serverInfo.map { info ->
                                feature.isEnabledForServerVersion(info.version)
                            }
                        }
                }
            }
        }
    }

    /**
     * State to display in the view
     */
    sealed class State {
        object Loading : State()

        data class Ready(
            val viewData: GuideViewData
        ) : State()

        data class Error(
            val error: UserException
        ) : State()
    }

    /**
     * The reloader comes straight from the API's didOpen.
     */
    override fun onCreateStateReloader() = api.didOpen()

    /**
     * Supplied by subclasses, typically through API.createFromProvider.
     */
    protected abstract val api: API

    /**
     * Subclasses combine the helper streams below, plus OPTION_ALL and OPTION_PREMIERING, into the
     * menu they need.
     */
    abstract fun subscribeSubMenuOptionList(): Observable<List<SubMenuOption>>

    override fun onCreateStateSource(): Observable<State> {
        // The first distinctUntilChanged compares the loaded wrappers, so an identical repeated
        // option list does not run the mapping again.
        return subscribeSubMenuOptionList()
            .toLoaded()
            .distinctUntilChanged()
            .filter {
                // Loading wrappers are removed here, so only error or value wrappers reach the
                // mapping below.
                !it.isLoading
            }
            .map {
                when {
                    it.isLoading -> {
                        State.Loading
                    }
                    it.isError -> {
                        // The UserException carried by the wrapper is passed to the view
                        // unchanged.
                        State.Error(it.error)
                    }
                    else -> {
                        State.Ready(
                            GuideViewData(it.value)
                        )
                    }
                }
            }
            .distinctUntilChanged()
    }

    /**
     * By default this uses the general genre list; a subclass can pass a movie, series or sports
     * genre stream instead. switchMap drops the previous genre subscription whenever new
     * capabilities arrive.
     */
    protected fun subscribeGuideGenresSubMenuOption(
        genreInfoForKindSource: Observable<GuideGenreInfo> = api.subscribeGuideGenres()
    ): Observable<Optional<GuideSubMenuOption>> {
        return api.subscribeServerCapabilities()
            .switchMap { serverCaps ->
                if (!serverCaps.hasCapability(ServerCapability.GENRES)) {
                    // Emits absent instead of completing, so the caller still gets a value and the
                    // genre option is left out when the server lacks the GENRES capability.
                    Observable.just(Optional.absent<GuideSubMenuOption>())
                } else {
                    // Each genre info emission becomes a whole option: one child per genre, with
                    // the genre's parameter as id and its title as label.
                    genreInfoForKindSource
                        .map { genreKindList ->
                            Optional.of(GuideSubMenuOption(
                                OPTION_ID_GENRE,
                                LocalizedString("Genres"),
                                false,
                                genreKindList.genres
                                    .map {
                                        GuideGenreMenuOption(
                                            it.parameter,
                                            LocalizedString(it.title),
                                            false,
                                            genre = it
                                        )
                                    }
                            ))
                        }
                }
            }
    }

    /**
     * With the default argument both inputs are the same list, so every channel is built with the
     * third argument false; a kind-specific list marks the channels that are missing from it.
     */
    protected fun subscribeGuideChannelsSubMenuOption(
        channelListForKindSource: Observable<FulfilledList<GuideChannel>> =
            api.subscribeGuideChannels()
    ): Observable<GuideSubMenuOption> {
        // combineLatest emits nothing until both sources have emitted at least once, then rebuilds
        // the option on any later change to either list.
        return Observable.combineLatest(
            api.subscribeGuideChannels()
                .map { cl -> cl.filter { it.isLoaded }.map { it.`object` } },
            channelListForKindSource
                .map { cl -> cl.filter { it.isLoaded }.map { it.`object` } },
            { allChannels, kindChannels ->
                GuideSubMenuOption(
                    OPTION_ID_CHANNEL,
                    LocalizedString("Channels"),
                    false,
                    allChannels
                        .map { channel ->
                            val channelName: String = channel.network.or(channel.callSign)
                            // The name comes from the network and falls back to the call sign when
                            // the network is absent.
                            val channelNumber = ChannelFormatter.formatChannelNumber(channel.number)
                            // The id is the channel path as a string and the label joins name and
                            // number. For example, if the full list is [A, B, C] and the kind list
                            // is [B], then A and C get true and B gets false, using GuideChannel
                            // equality.
                            GuideChannelMenuOption(
                                channel.path.toString(),
                                LocalizedString("$channelName $channelNumber"),
                                kindChannels.contains(channel).not(),
                                channelPath = channel.path,
                                channelName = channelName,
                                channelNumber = channelNumber
                            )
                        }
                )
            }
        )
    }

    /**
     * Option ids are strings prefixed with the class name, so they can be told apart from ids used
     * by other menus.
     */
    companion object {
        /*
         Option IDs
         */
        val OPTION_ID_ALL = "GuideSubMenuVM.OPTION_ID_ALL"
        val OPTION_ID_PREMIERING = "GuideSubMenuVM.OPTION_ID_PREMIERING"
        val OPTION_ID_GENRE = "GuideSubMenuVM.OPTION_ID_GENRE"
        val OPTION_ID_CHANNEL = "GuideSubMenuVM.OPTION_ID_CHANNEL"

        /*
         Menu options
         */
        val OPTION_ALL = GuideSubMenuOption(
            OPTION_ID_ALL,
            LocalizedString("All")
        )
        /**
         * OPTION_ALL and OPTION_PREMIERING are fixed options built from id and title only, with
         * GuideSubMenuOption's other parameters left at their defaults.
         */
        val OPTION_PREMIERING = GuideSubMenuOption(
            OPTION_ID_PREMIERING,
            LocalizedString("Premiering")
        )
    }
}
