/*
 * Base class for the storage step's screens that gives each a dismiss() Completable. Dismissing
 * either pops the standalone storage screen off the backstack or tells the setup flow that the
 * storage step is complete.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage

import android.os.Bundle
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey
import com.raltania.tablo.leanback.ui.navigation.keys.SetupStorageKey
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

abstract class SetupStorageStateFragment : ReactiveLeanbackFragment() {

    @Inject
    lateinit var backstack: Backstack

    private val setupVM: SetupVM by TabloViewModelProviderDelegate(SetupVM::class)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so backstack is already set before any base-class
        // setup can reach it.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    // MARK: - Dismissal

    protected fun dismiss(): Completable {
        // Deferred so the top key is read when the Completable is subscribed, not when dismiss()
        // is called.
        return Completable
            .defer {
                val currentKey = backstack.top<BaseKey>()
                if (currentKey is SetupStorageKey) {
                    NavUtil.goBack(backstack)
                } else {
                    // Inside the setup flow, the step is finished through SetupVM; errors are
                    // turned into completion and emitted items are dropped, so callers only see
                    // completion.
                    setupVM.setupStorageCompleteAction
                        .execute()
                        .onErrorComplete()
                        .ignoreElements()
                }
            }
    }
}
