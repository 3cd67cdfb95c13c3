/*
 * Builds the reactive streams behind show details: one for the show's view data and one for its
 * airings grouped by season. Both use switchMap over an outer dependency (the image URL generator
 * for the show, a channel-by-path map for airings), so each new outer value drops the previous
 * inner subscription and starts a fresh one. Each airing becomes a LoadResult: failure on error,
 * success with the transformed value once loaded, loading otherwise. The functions are inline with
 * reified types so the show and airing subscriptions receive the concrete type.
 */
package com.raltania.tablo.viewmodel.common.api.guide.showdetails

import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideSeason
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.types.GuideAiringType
import com.raltania.tablo.model.objects.types.GuideShowType
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.viewmodel.common.LoadResult
import com.raltania.tablo.viewmodel.common.lists.FulfilledObjectLoadError
import com.raltania.tablo.viewmodel.leanback.guide.Season
import com.raltania.tablo.viewmodel.types.SectionedList

import io.reactivex.rxjava3.core.Observable

/** Method Streams for the Guide Shows Details VM */
object GuideShowDetailsVMSources {
    /** Returns a stream of View Data (updated as the [GuideShowType] or the [ImageURLGenerator] changes) */
    inline fun <reified ShowType : GuideShowType, ShowViewData : Any> GuideShowDetailsAPI.subscribeShowData(
        showPath: ObjectPath,
        crossinline transform: (ShowType, ImageURLGenerator) -> ShowViewData
    ): Observable<ShowViewData> =
        imageURLGenerator
            .switchMap { imageURLGenerator ->
                guideShowsAPI
                    .subscribeGuideShow<ShowType>(showPath)
                    .map { show ->
                        transform(show, imageURLGenerator)
                    }
            }

    /** Returns a stream of View Data for Airings */
    inline fun <reified AiringType : GuideAiringType, AiringViewData : Any> GuideShowDetailsAPI.subscribeAiringSectionedList(
        showPath: ObjectPath,
        crossinline transform: (AiringType, GuideChannel) -> AiringViewData
    ): Observable<SectionedList<Season, LoadResult<AiringViewData>>> {
        // Emits only once the channel list is fully fulfilled. Entries without a value are
        // skipped, and channels are keyed by path, so if two share a path the last one wins.
        // distinctUntilChanged suppresses an equal map, so the airings are not resubscribed for no
        // reason.
        val channelsByPathStream: Observable<Map<ObjectPath, GuideChannel>> =
            guideChannelsAPI
                .subscribeGuideChannels()
                .filter { it.isFulfilled }
                .map { fulfillable ->
                    fulfillable
                        .filter { it.value.isPresent }
                        .map { it.value.get() }
                        .associateBy { it.path }
                }
                .distinctUntilChanged()

        // A new channel map cancels the current airing subscription, so every airing is
        // transformed against the latest channels. A sectioned result keeps its seasons, mapped
        // through Season.fromNullableGuideSeason. A flat FulfilledList becomes a single section
        // with a null header. Any other Fulfillable throws IllegalArgumentException, which Rx map
        // passes downstream as an error.
        return channelsByPathStream.switchMap { channelsByPath ->
            guideShowsAPI
                .subscribeGuideAiringsForShow<AiringType>(showPath)
                .map { fulfillable ->
                    when (fulfillable) {
                        is FulfilledSectionedList<*, *> ->
                            SectionedList.fromFulfilledSectionedList(
                                fulfillable as FulfilledSectionedList<GuideSeason, AiringType>,
                                { season: GuideSeason? -> Season.fromNullableGuideSeason(season) },
                                { item ->
                                    when {
                                        // Error is checked before loaded, so an item that reports
                                        // both becomes a failure carrying only its path.
                                        item.isError ->
                                            LoadResult.failure(
                                                FulfilledObjectLoadError(
                                                    item.path
                                                )
                                            )

                                        item.isLoaded -> {
                                            val airing = item.value.get() as AiringType
                                            // If the airing's channel path is not in the map, the
                                            // throw ends the whole stream with an error instead of
                                            // failing just this item.
                                            val channel = channelsByPath[airing.airingInfo.channelPath]
                                                ?: throw IllegalStateException("Could not lookup channel for airing = $airing")
                                            // transform runs inside the Rx map, so an exception it
                                            // throws also terminates the stream.
                                            LoadResult.success(
                                                transform(
                                                    airing,
                                                    channel
                                                )
                                            )
                                        }

                                        else -> LoadResult.loading()
                                    }
                                }
                            )

                        is FulfilledList<*> -> SectionedList(
                            listOf(null),
                            listOf(
                                fulfillable.map { item ->
                                    when {
                                        // Applies the same per-item rules as the sectioned branch:
                                        // error first, then loaded with a channel lookup,
                                        // otherwise loading.
                                        item.isError ->
                                            LoadResult.failure(
                                                FulfilledObjectLoadError(
                                                    item.path
                                                )
                                            )

                                        item.isLoaded -> {
                                            val airing = item.value.get() as AiringType
                                            // A missing channel again ends the entire stream with
                                            // IllegalStateException.
                                            val channel = channelsByPath[airing.airingInfo.channelPath]
                                                ?: throw IllegalStateException("Could not lookup channel for airing = $airing")
                                            LoadResult.success(
                                                transform(
                                                    airing,
                                                    channel
                                                )
                                            )
                                        }

                                        else -> LoadResult.loading()
                                    }
                                }
                            )
                        )

                        else -> throw IllegalArgumentException("The receiver is not a known type of Fulfillable")
                    }
                }
        }
    }
}
