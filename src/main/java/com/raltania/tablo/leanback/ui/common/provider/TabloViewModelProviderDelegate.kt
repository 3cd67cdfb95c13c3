package com.raltania.tablo.leanback.ui.common.provider

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Property delegate for fragments that looks up the view model through [TabloViewModelProviders]
 * on first read and then returns the same instance. [arguments] is read only at that first lookup.
 */
class TabloViewModelProviderDelegate<TViewModel : ViewModel>(
    private val vmClass: KClass<TViewModel>,
    private val arguments: (() -> Any)? = null
) {

    /**
     * The view model is cached per delegate, so each delegated property looks it up at most once.
     */
    private var cachedVM: TViewModel? = null

    operator fun getValue(thisRef: Fragment, property: KProperty<*>): TViewModel {
        return cachedVM ?: run {
            // The arguments lambda runs only when the cache is empty. Without it, an empty array
            // is passed; with it, its single result is the only extra argument.
            val args = arguments?.let { arrayOf(it()) } ?: arrayOf()
            thisRef.findTabloViewModel<TViewModel>(vmClass, *args).also { cachedVM = it }
        }
    }
}

/**
 * Same delegate, with the view model class taken from the property's type.
 */
inline fun <reified TViewModel : ViewModel> TabloViewModelProviderDelegate(): TabloViewModelProviderDelegate<TViewModel> =
    TabloViewModelProviderDelegate(TViewModel::class)

/**
 * The cast is unchecked, so T must match vmClass. A mismatch surfaces as a ClassCastException
 * where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T : ViewModel> Fragment.findTabloViewModel(vmClass: KClass<*>, vararg args: Any): T =
    TabloViewModelProviders.of<ViewModel>(this).get(vmClass.java as Class<T>, *args)
