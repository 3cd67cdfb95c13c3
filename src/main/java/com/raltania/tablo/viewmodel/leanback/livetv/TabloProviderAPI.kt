/*
 * Implements the live TV details view model's data calls by forwarding each one to the api of the
 * object that the inherited usingOpenTablo helper passes to a lambda. Nine subscribe methods, one
 * per guide object kind, each take an ObjectPath and return that api's matching observable as is.
 * Image URIs are built from the api's imageURLGenerator observable instead of a subscribe call.
 * Apart from being stored, the provider is used here only to construct the superclass.
 */
package com.raltania.tablo.viewmodel.leanback.livetv

import com.raltania.tablo.model.objects.guide.GuideEpisode
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring
import com.raltania.tablo.model.objects.guide.GuideMovie
import com.raltania.tablo.model.objects.guide.GuideMovieAiring
import com.raltania.tablo.model.objects.guide.GuideSeason
import com.raltania.tablo.model.objects.guide.GuideSeries
import com.raltania.tablo.model.objects.guide.GuideSport
import com.raltania.tablo.model.objects.guide.GuideSportEvent
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.shared.ImageInfo
import com.raltania.tablo.viewmodel.common.TabloProvider

import io.reactivex.rxjava3.core.Observable

import java.net.URI

class TabloProviderAPI(
        private val provider: TabloProvider
) : LiveTVDetailsVM.API(provider) {
    /**
     * The lambda runs against the object that usingOpenTablo supplies, and the path goes to the
     * api unchanged, as in every subscribe method below.
     */
    override fun subscribeGuideSeries(path: ObjectPath): Observable<GuideSeries> {
        return usingOpenTablo { it.api.subscribeGuideSeries(path) }
    }

    override fun subscribeGuideSport(path: ObjectPath): Observable<GuideSport> {
        return usingOpenTablo { it.api.subscribeGuideSport(path) }
    }

    override fun subscribeGuideMovie(path: ObjectPath): Observable<GuideMovie> {
        return usingOpenTablo { it.api.subscribeGuideMovie(path) }
    }

    override fun subscribeGuideManualProgram(path: ObjectPath): Observable<GuideManualProgram> {
        return usingOpenTablo { it.api.subscribeGuideManualProgram(path) }
    }

    override fun subscribeGuideEpisode(path: ObjectPath): Observable<GuideEpisode> {
        return usingOpenTablo { it.api.subscribeGuideEpisode(path) }
    }

    override fun subscribeGuideSportEvent(path: ObjectPath): Observable<GuideSportEvent> {
        return usingOpenTablo { it.api.subscribeGuideSportEvent(path) }
    }

    override fun subscribeGuideMovieAiring(path: ObjectPath): Observable<GuideMovieAiring> {
        return usingOpenTablo { it.api.subscribeGuideMovieAiring(path) }
    }

    override fun subscribeGuideManualProgramAiring(path: ObjectPath): Observable<GuideManualProgramAiring> {
        return usingOpenTablo { it.api.subscribeGuideManualProgramAiring(path) }
    }

    override fun subscribeGuideSeason(path: ObjectPath): Observable<GuideSeason> {
        return usingOpenTablo { it.api.subscribeGuideSeason(path) }
    }

    /**
     * Each generator the observable emits is turned into a URI for this image, so a new generator
     * emission yields a new URI for the same image info.
     */
    override fun generateImageURI(imageInfo: ImageInfo): Observable<URI> {
        return usingOpenTablo { tablo ->
            tablo.api.imageURLGenerator.map { it.generateUri(imageInfo) }
        }
    }
}
