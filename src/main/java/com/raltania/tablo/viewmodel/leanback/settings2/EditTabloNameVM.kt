/*
 * Builds the view state for editing a Tablo's server name and performs the rename. State comes
 * from the APIProvider: Loading is emitted first, then each name the provider publishes becomes
 * Editing, and any error turns into a final Error state. Renames go through updateNameAction, and
 * the provider's didOpen stream is supplied as the state reloader. APIProvider hides the Tablo
 * calls, so another implementation can be passed to the second constructor.
 */
package com.raltania.tablo.viewmodel.leanback.settings2

import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class EditTabloNameVM : StatefulViewModel<EditTabloNameVM.State> {

    val updateNameAction by lazy {
        // The lambda forwards the entered name to api.updateServerName, and the returned
        // Completable carries the outcome.
        VMAction1.createFromCompletable<String, Void> { name -> api.updateServerName(name) }
    }

    private val api: APIProvider

    /**
     * Adapts the Tablo into the default APIProvider, then delegates to the other constructor.
     */
    constructor(tablo: Tablo) : this(APIProvider.createFromTablo(tablo))

    constructor(api: APIProvider) {
        this.api = api
    }

    override fun onCreateStateReloader(): Observable<Any> = api.didOpen()

    override fun onCreateStateSource(): Observable<State> {
        val initialState = State.Loading.observe()
        val serverNameState = api.subscribeServerName().map { name -> State.Editing(name) }
        // concat subscribes to the name stream only after the Loading source completes, so Loading
        // always comes first; onErrorReturn maps an error from either source to Error and ends the
        // stream.
        return Observable.concat<State>(initialState, serverNameState)
            .onErrorReturn { error -> State.Error(UserExceptions.fromException(error)) }
    }

    sealed class State {
        object Loading : State()

        /**
         * Represents the state when editing is allowed. The [name] of the Tablo that is currently being edited is
         * provided.
         */
        data class Editing(val name: String) : State()

        data class Error(val error: UserException) : State()
    }

    abstract class APIProvider {
        abstract fun subscribeServerName(): Observable<String>
        abstract fun updateServerName(name: String): Completable
        abstract fun didOpen(): Observable<Any>

        companion object {
            @JvmStatic
            fun createFromTablo(tablo: Tablo): APIProvider {
                return object : APIProvider() {
                    /**
                     * Each server-info emission is reduced to its name, so a later name change
                     * yields a new Editing state.
                     */
                    override fun subscribeServerName(): Observable<String> = tablo.api.subscribeServerInfo().map { it.name }
                    /**
                     * Any value the update emits is dropped; only completion or an error reaches
                     * the caller.
                     */
                    override fun updateServerName(name: String): Completable = tablo.api.updateServerName(name).ignoreElements()
                    override fun didOpen(): Observable<Any> = tablo.didOpen()
                }
            }
        }
    }
}
