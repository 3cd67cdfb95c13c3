/*
 * Entry points for controllers: lazyTabloVM creates the delegate for the reified ViewModel class,
 * and findTabloViewModel fetches the ViewModel through TabloVMProvider.
 */
@file:JvmName("TabloVMProviderKt")

package com.raltania.tablo.mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.raltania.tablo.mobile.ui.common.MobileController
import kotlin.reflect.KClass

inline fun <reified TViewModel : ViewModel> lazyTabloVM(vararg args: Any): TabloVMProviderDelegate<TViewModel> {
    return TabloVMProviderDelegate(TViewModel::class, *args)
}

internal fun <TViewModel : ViewModel> MobileController.findTabloViewModel(vmClass: KClass<TViewModel>, vararg args: Any): TViewModel {
    val provider = TabloVMProvider.of<TViewModel>(this)
    // Uses the overload that derives the key from the class's canonical name.
    return provider.get(vmClass.java, *args)
}
