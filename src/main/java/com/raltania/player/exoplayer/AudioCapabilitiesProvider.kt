/*
 * Wraps an AudioCapabilitiesReceiver in an RxJava Observable, subscribed on the Android main
 * thread. Each subscription creates a receiver whose callback passes later capability changes to
 * forwardAudioCapabilities, attaches a disposable that unregisters it, then registers it and emits
 * the capabilities that register() returns as the first value. Changes that arrive after disposal
 * are dropped.
 */
package com.raltania.player.exoplayer

import android.content.Context
import com.google.android.exoplayer2.amazon.audio.AudioCapabilities
import com.google.android.exoplayer2.amazon.audio.AudioCapabilitiesReceiver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable

object AudioCapabilitiesProvider {

    @JvmStatic
    fun subscribeAudioCapabilities(
        context: Context
    ): Observable<AudioCapabilities> {
        // The create block runs once per subscriber, so each subscriber gets its own receiver and
        // registration.
        return Observable.create<AudioCapabilities> {
            emitAudioCapabilities(context, it)
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun emitAudioCapabilities(
        context: Context,
        emitter: ObservableEmitter<AudioCapabilities>
    ) {
        //audio capability changes are observed via AudioCapabilitiesReceiver
        val audioCapabilitiesReceiver =
            AudioCapabilitiesReceiver(context) { audioCapabilities ->

                forwardAudioCapabilities(emitter, audioCapabilities)
            }

        // Set before register() so that any later disposal of the emitter reaches unregister().
        emitter.setDisposable(object : Disposable {
            override fun dispose() {
                //stop receiving capability updates
                audioCapabilitiesReceiver.unregister()
            }

            // Reflects the emitter's own disposed state instead of keeping a separate flag.
            override fun isDisposed(): Boolean {
                return emitter.isDisposed
            }
        })
        //register and emit initial values
        emitter.onNext(audioCapabilitiesReceiver.register())
    }

    private fun forwardAudioCapabilities(
        emitter: ObservableEmitter<AudioCapabilities>,
        audioCapabilities: AudioCapabilities
    ) {
        // Stop sending capability change notifications if rx is terminated
        if (emitter.isDisposed) {
            return
        }
        emitter.onNext(audioCapabilities)
    }
}
