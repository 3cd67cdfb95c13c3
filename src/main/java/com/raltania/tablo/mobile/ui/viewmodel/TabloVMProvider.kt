/*
 * Decides which controller in a MobileController hierarchy owns a ViewModel and fetches it from
 * that controller's store, using a TabloVMFactory built from a process-wide application and
 * TabloManager. initialise must run before any get call, because get reads INSTANCE. of returns a
 * Provider whose overloads all lead into the keyed get. findControllerWithScope walks up the
 * parent controllers looking for a VMScope annotation that covers the requested class.
 */
package com.raltania.tablo.mobile.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.model.pvr.TabloManager
import com.raltania.tablo.viewmodel.common.VMScope
import timber.log.Timber
import kotlin.reflect.full.findAnnotation

class TabloVMProvider(
        internal val application: Application,
        internal val tabloManager: TabloManager
) {
    companion object {
        internal const val DEFAULT_KEY = "com.raltania.tablo.mobile.ui.viewmodel.DefaultKey"
        /**
         * While true, a scope entry also matches any subclass of itself, not just the exact class.
         */
        private const val CONFIG_ALLOW_ASSIGNABLE_SCOPES = true

        /**
         * Reading this before initialise throws UninitializedPropertyAccessException.
         */
        internal lateinit var INSTANCE: TabloVMProvider

        @JvmStatic
        fun initialise(app: Application, manager: TabloManager) {
            INSTANCE = TabloVMProvider(app, manager)
        }

        @JvmStatic
        fun <T : ViewModel> of(controller: MobileController)
                : Provider<T> {
            return object : Provider<T> {
                override fun <Y : T> get(key: String, clazz: Class<Y>, vararg args: Any): Y {
                    // A new factory is built for each call and carries only the args given to that
                    // call.
                    val factory = TabloVMFactory(INSTANCE.application, INSTANCE.tabloManager, *args)
                    findControllerWithScope(controller, clazz)
                            .run {
                                // With no scoped ancestor, the ViewModel comes from the requesting
                                // controller's own viewModelProvider.
                                if (this == null) {
                                    Timber.w("TabloVMProvider.of(): Could not find controller with explicit scope $clazz. " +
                                            "Defaulting scope to the controller which requested the VM: $controller")
                                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                                    return controller.viewModelProvider(factory).get(key, clazz)
                                } else {
                                    // Here this is the scoped controller found above, so
                                    // descendants requesting the same key and class go through
                                    // that controller's viewModelProvider.
                                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                                    return viewModelProvider(factory).get(key, clazz)
                                }
                            }
                }

                override fun <Y : T> get(clazz: Class<Y>, vararg args: Any)
                        : Y {
                    val canonicalName = clazz.canonicalName
                            ?: throw java.lang.IllegalArgumentException("Local and anonymous classes cannot be ViewModels")

                    // Example: class a.B gives the key
                    // "com.raltania.tablo.mobile.ui.viewmodel.DefaultKey:a.B", so each class gets
                    // one default instance per owning controller.
                    return get("$DEFAULT_KEY:$canonicalName", clazz, *args)
                }

                override fun <Y : T> get(clazz: Class<Y>)
                        : Y {
                    // Passes no extra args, so only constructors taking just the TabloProvider or
                    // TabloManager match.
                    return get(clazz, *emptyArray<Any>())
                }
            }
        }

        // Walks up the controller hierarchy to the first controller whose VMScope covers vmClass.
        internal fun findControllerWithScope(controller: MobileController, vmClass: Class<out ViewModel>)
                : MobileController? {
            controller.javaClass.kotlin.findAnnotation<VMScope>()
                    ?.run {
                        for (scope in scopes) {
                            // Example: with scopes [BaseVM::class] and vmClass a subclass of
                            // BaseVM, the exact comparison fails but isAssignableFrom succeeds, so
                            // this controller is returned.
                            if (scope == vmClass.kotlin || CONFIG_ALLOW_ASSIGNABLE_SCOPES && scope.java.isAssignableFrom(vmClass)) {
                                return controller
                            }
                        }

                        if (scopes.contains(vmClass.kotlin)) {
                            return controller
                        }
                    }

            // The recursion ends with null when the parent is absent or is not a MobileController.
            return (controller.parentController as? MobileController)
                    ?.run { findControllerWithScope(this, vmClass) }
        }
    }

    /**
     * The three overloads differ only in whether a key and extra constructor arguments are
     * supplied.
     */
    interface Provider<T : ViewModel> {
        fun <Y : T> get(clazz: Class<Y>): Y
        fun <Y : T> get(clazz: Class<Y>, vararg args: Any): Y
        fun <Y : T> get(key: String, clazz: Class<Y>, vararg args: Any): Y
    }
}
