/*
 * Gives the welcome screen a state stream built from its one Welcome state, which carries no data.
 */
package com.raltania.tablo.viewmodel.leanback.onboarding

import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.pvr.TabloManager
import com.raltania.tablo.viewmodel.common.StatefulViewModel

import io.reactivex.rxjava3.core.Observable

class WelcomeVM(
        private val tabloManager: TabloManager
) : StatefulViewModel<WelcomeVM.State>() {

    sealed class State {
        object Welcome : State()
    }

    /**
     * There is no loading or error state here.
     */
    override fun onCreateStateSource(): Observable<State> {
        return State.Welcome.observe()
    }
}
