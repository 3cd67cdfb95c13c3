/*
 * Shows a sign-in success view with two choices: open channel editing or leave. Each choice is a
 * navigation action built from the injected backstack and bound to LocastSuccessView. The base
 * class bindings are combined with both into one disposable.
 */
package com.raltania.tablo.leanback.ui.settings.locast.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.keys.createGoUpToAction
import com.raltania.tablo.leanback.ui.navigation.keys.createReplaceTopAction
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.EditChannelKey
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject

class LocastLoginSuccessFragment : ReactiveLeanbackFragment() {

    @Inject
    lateinit var backstack: Backstack
    private lateinit var mainView: LocastSuccessView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so backstack is filled before any later lifecycle
        // step builds the navigation actions.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val context = inflater.context
        mainView = LocastSuccessView(context)
        return mainView
    }

    override fun onSetupBindings(context: Context): Disposable {
        return compositeDisposable {
            +super.onSetupBindings(context)
            +bindChannelScanAction(context)
            +bindDismissAction(context)
        }
    }

    private fun bindChannelScanAction(context: Context): Disposable {
        // The action replaces the top key with EditChannelKey instead of stacking on it, so this
        // success screen is swapped out rather than kept beneath channel editing.
        return mainView.bindChannelScanAction(backstack.createReplaceTopAction(EditChannelKey()))
    }

    private fun bindDismissAction(context: Context): Disposable {
        // Dismiss goes up the stack to a freshly created TabloKey instead of stepping back one
        // screen.
        val key = TabloKey.create()
        return mainView.bindDismissAction(backstack.createGoUpToAction(key))
    }
}
