/*
 * Creates ViewModels by reflection for the Android ViewModelProvider. It first looks for a
 * constructor whose leading parameter accepts a TabloProvider, then for one whose leading
 * parameter accepts the TabloManager, each followed by the extra constructorArgs in order. create
 * wraps the manager's active Tablo stream in a TabloProvider, and reflectCreateVM chooses between
 * the two attempts. findCompatibleConstructor and constructorIsCompatible pick the constructor by
 * matching parameter types against the runtime classes of the arguments.
 */
package com.raltania.tablo.mobile.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.pvr.TabloManager
import com.raltania.tablo.viewmodel.common.TabloProvider
import io.reactivex.rxjava3.core.Single
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * Extra arguments are passed by position after the TabloProvider or TabloManager, so their order
 * must match the ViewModel constructor's trailing parameters.
 */
class TabloVMFactory(
        private val application: Application,
        private val tabloManager: TabloManager,
        private val constructorArgs: List<Any>
) : ViewModelProvider.Factory {

    /**
     * An empty vararg gives an empty list, so only constructors taking the single leading argument
     * can match.
     */
    constructor(application: Application, tabloManager: TabloManager, vararg args: Any)
            : this(application, tabloManager, args.asList())

    /**
     * Holds the runtime classes of the extra arguments, used only in the NoSuchMethodException
     * message and computed on the first create.
     */
    private val constructorArgsTypes: List<Class<*>> by lazy { constructorArgs.map { it.javaClass } }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A fresh TabloProvider is built on each create call.
        return reflectCreateVM(modelClass, object : TabloProvider {
            // Yields the first present value from activeTablo, unwrapped; if the stream completes
            // before any present value, firstOrError makes the Single fail with
            // NoSuchElementException.
            override val tablo: Single<Tablo> = tabloManager.activeTablo
                    .filter { it.isPresent }
                    .firstOrError()
                    .map { it.get() }
        })
    }

    /**
     * Any failure of the TabloProvider attempt, including a missing constructor, falls through to
     * the TabloManager attempt; if that also fails, the RuntimeException carries only the second
     * failure as its cause.
     */
    private fun <T : ViewModel?> reflectCreateVM(vmClass: Class<T>, tablo: TabloProvider): T {
        return try {
            reflectCreateTabloVM(vmClass, tablo)
        } catch (e: Throwable) {
            try {
                reflectCreateTabloManagerVM(vmClass, tabloManager)
            } catch (e: Throwable) {
                throw RuntimeException("Cannot create an instance of $vmClass", e)
            }
        }
    }

    private fun <T : ViewModel?> reflectCreateTabloVM(vmClass: Class<T>, tablo: TabloProvider): T {
        try {
            // The provider must come first so that it lines up with parameter 0.
            val allArgs = listOf(tablo) + constructorArgs
            return findCompatibleConstructor(vmClass, allArgs, listOf(TabloProvider::class.java) + constructorArgsTypes)
                    .newInstance(*allArgs.toTypedArray())
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        }
    }

    private fun <T : ViewModel?> reflectCreateTabloManagerVM(vmClass: Class<T>, tabloManager: TabloManager): T {
        try {
            // Same layout as the TabloProvider attempt, with the manager as parameter 0.
            val allArgs = listOf(tabloManager) + constructorArgs
            return findCompatibleConstructor(vmClass, allArgs, listOf(TabloManager::class.java) + constructorArgsTypes)
                    .newInstance(*allArgs.toTypedArray())
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException("Cannot create an instance of $vmClass", e)
        }
    }

    /**
     * Returns the first constructor, in the order declaredConstructors reports them, that accepts
     * the arguments; declaredConstructors includes non-public ones, and a private match makes
     * newInstance throw IllegalAccessException, which the callers wrap.
     */
    @Throws(NoSuchMethodException::class)
    private fun <T : ViewModel?> findCompatibleConstructor(clazz: Class<T>, arguments: List<Any>, types: List<Class<*>>): Constructor<T> {
        @Suppress("UNCHECKED_CAST")
        for (constructor in clazz.declaredConstructors as Array<Constructor<T>>) {
            if (constructorIsCompatible(constructor, arguments)) {
                return constructor
            }
        }

        throw NoSuchMethodException("Cannot find constructor for ${clazz.simpleName} which accepts arguments: $types")
    }

    private fun <T : ViewModel?> constructorIsCompatible(constructor: Constructor<T>, arguments: List<Any>): Boolean {
        val constructorParams = constructor.parameterTypes
        if (constructorParams.size != arguments.size) {
            return false
        }

        // Each check runs against the argument's runtime class, so a parameter typed as an
        // interface or supertype matches. Example: parameters (TabloProvider, String) with
        // arguments [the anonymous provider, "x"] pass, while the same arguments against
        // (TabloManager, String) fail at index 0.
        return constructorParams.indices.all { constructorParams[it].isAssignableFrom(arguments[it].javaClass) }
    }
}
