/*
 * Binds a VMAction to Compose. The remembered scope state is fed by main-thread subscriptions to
 * the action's enabled and executing streams, and block reads that state.
 */
package com.raltania.tablo.ui.compose.action

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

@Composable
fun <R> ActionBinding(action: VMAction<R>, block: @Composable ActionBindingScope.() -> Unit) {
    val impl = remember { ActionBindingScopeImpl() }
    // Keyed on action, so a new action disposes the old subscriptions and subscribes again. The
    // remembered scope keeps the old values until the new streams emit.
    DisposableEffect(key1 = action) {
        val disposable = compositeDisposable {
            +action.isEnabled().observeOn(AndroidSchedulers.mainThread()).safeSubscribe(
                onNextBlock = { impl.isEnabledState.value = it }
            )
            +action.isExecuting().observeOn(AndroidSchedulers.mainThread()).safeSubscribe(
                onNextBlock = { impl.isExecutingState.value = it }
            )
        }
        onDispose {
            disposable.dispose()
        }
    }

    block(impl)
}
