/*
 * Property delegate that resolves a ViewModel through the MobileController holding the property on
 * first read and returns that same instance on later reads. The arguments given to the secondary
 * constructor are forwarded to the ViewModel's constructor.
 */
package com.raltania.tablo.mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.raltania.tablo.mobile.ui.common.MobileController
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class TabloVMProviderDelegate<TViewModel : ViewModel>(private val vmClass: KClass<TViewModel>) {

    /**
     * Stays empty unless the vararg constructor is used.
     */
    private var vmArgs: Array<out Any> = arrayOf()

    private var cachedVM: TViewModel? = null

    constructor(vmClass: KClass<TViewModel>, vararg args: Any) : this(vmClass) {
        vmArgs = args
    }

    operator fun getValue(thisRef: Any, property: KProperty<*>): TViewModel {
        if (cachedVM == null) {
            // Resolution needs the owning controller, so a read from any other class throws.
            if (thisRef is MobileController) {
                cachedVM = thisRef.findTabloViewModel(vmClass, *vmArgs)
            } else {
                throw IllegalArgumentException("Using TabloViewModelProviderDelegate from non-Controller class $thisRef")
            }
        }

        return cachedVM!!
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: TViewModel) {
        // Every assignment throws, so the property can only be read.
        throw UnsupportedOperationException("TabloViewModelProviderDelegate does not support setting.")
    }
}
