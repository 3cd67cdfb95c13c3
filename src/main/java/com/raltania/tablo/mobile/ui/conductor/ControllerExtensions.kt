/*
 * Adds helpers to Conductor controllers. Two of them walk up the parentController chain, either to
 * the topmost controller or to the nearest ancestor of one exact class. The third attaches a
 * listener that logs each lifecycle callback through Timber. Both walks are tailrec, so deep
 * nesting runs as a loop instead of growing the stack. The logging helper builds its prefix once,
 * at install time, and each callback only formats that string.
 */
package com.raltania.tablo.mobile.ui.conductor

import android.content.Context
import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import kotlin.reflect.KClass
import timber.log.Timber

/**
 * Returns the receiver itself when it has no parent; otherwise the search moves one level up. For
 * example, C nested in B nested in A yields A.
 */
tailrec fun Controller.getRootController(): Controller {
    return parentController?.getRootController() ?: this
}

// ----------------------------------------------------------------------------------------------------------------------------

tailrec fun <T : Controller> Controller.findParentController(
    type: KClass<T>
): T? {
    // The receiver itself is never tested, so a controller with no parent yields null even if its
    // own class matches.
    val parent = parentController ?: return null

    // This is an exact class match, so subclasses do not count: a search for a base type passes
    // over an ancestor whose class extends it.
    return if (parent::class == type) {
        // The unchecked cast holds because the class equality was just confirmed.
        @Suppress("UNCHECKED_CAST")
        (parent as T)
    } else {
        parent.findParentController(type)
    }
}

/**
 * The reified T lets callers name the type as a type argument instead of passing a KClass.
 */
inline fun <reified T : Controller> Controller.findParentController(): T? {
    return findParentController(T::class)
}

// ----------------------------------------------------------------------------------------------------------------------------

/**
 * Install lifecycle logging on this Controller.
 *
 * @param tag An optional tag to prefix log messages with
 */
fun Controller.installLifecycleLogging(
    tag: String? = System.identityHashCode(this).toString()
) {
    // simpleName is null for anonymous classes, which would put the text "null" into the prefix.
    var prefix: String? = this::class.simpleName

    // The default tag is the identity hash, so two instances of one class log apart, e.g. "[12345]
    // HomeController.preAttach()"; passing null leaves only the class name.
    if (tag != null) {
        prefix = "[$tag] $prefix"
    }

    // Each call registers a new listener object, and the callbacks ignore their controller
    // argument because the captured prefix already identifies it.
    addLifecycleListener(
        object : Controller.LifecycleListener() {
            override fun postContextAvailable(controller: Controller, context: Context) {
                Timber.d("$prefix.postContextAvailable()")
            }

            override fun preAttach(controller: Controller, view: View) {
                Timber.d("$prefix.preAttach()")
            }

            override fun postAttach(controller: Controller, view: View) {
                Timber.d("$prefix.postAttach()")
            }

            override fun preContextAvailable(controller: Controller) {
                Timber.d("$prefix.preContextAvailable()")
            }

            override fun onChangeEnd(
                controller: Controller,
                changeHandler: ControllerChangeHandler,
                changeType: ControllerChangeType
            ) {
                Timber.d("$prefix.onChangeEnd()")
            }

            override fun postCreateView(controller: Controller, view: View) {
                Timber.d("$prefix.postCreateView()")
            }

            override fun postDestroy(controller: Controller) {
                Timber.d("$prefix.postDestroy()")
            }

            override fun onChangeStart(
                controller: Controller,
                changeHandler: ControllerChangeHandler,
                changeType: ControllerChangeType
            ) {
                Timber.d("$prefix.onChangeStart()")
            }

            override fun postDetach(controller: Controller, view: View) {
                Timber.d("$prefix.postDetach()")
            }

            override fun postDestroyView(controller: Controller) {
                Timber.d("$prefix.postDestroyView()")
            }

            override fun preCreateView(controller: Controller) {
                Timber.d("$prefix.preCreateView()")
            }

            override fun preDestroy(controller: Controller) {
                Timber.d("$prefix.preDestroy()")
            }

            override fun onSaveInstanceState(controller: Controller, outState: Bundle) {
                Timber.d("$prefix.onSaveInstanceState()")
            }

            override fun onRestoreViewState(controller: Controller, savedViewState: Bundle) {
                Timber.d("$prefix.onRestoreViewState()")
            }

            override fun preDetach(controller: Controller, view: View) {
                Timber.d("$prefix.preDetach()")
            }

            override fun onSaveViewState(controller: Controller, outState: Bundle) {
                Timber.d("$prefix.onSaveViewState()")
            }

            override fun preDestroyView(controller: Controller, view: View) {
                Timber.d("$prefix.preDestroyView()")
            }

            override fun onRestoreInstanceState(controller: Controller, savedInstanceState: Bundle) {
                Timber.d("$prefix.onRestoreInstanceState()")
            }
        }
    )
}
