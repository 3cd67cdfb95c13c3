/*
 * Wraps any throwable in a LiveTVDetailsVM.AiringLoadError tagged with the airing path given at
 * construction.
 */
package com.raltania.tablo.viewmodel.leanback.livetv

import com.raltania.tablo.model.objects.paths.ObjectPath

internal class AiringLoadErrorMapper(
        private val airingPath: ObjectPath
) : (Throwable) -> Throwable {
    override fun invoke(throwable: Throwable): Throwable {
        return LiveTVDetailsVM.AiringLoadError(airingPath, throwable)
    }
}
