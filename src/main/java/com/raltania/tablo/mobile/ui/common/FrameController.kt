/*
 * Hosts one child controller inside the container view of its own layout, through a child router.
 * setContentController makes the given controller the router's root under the tag "root".
 * Subclasses can change the layout and how the router transaction is built.
 */
package com.raltania.tablo.mobile.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.raltania.tablo.mobile.R

abstract class FrameController(args: Bundle? = null) : MobileController(args) {

    protected val container by findView<ViewGroup>(R.id.controller_container)
    /**
     * Fetched from the container on every access rather than stored.
     */
    protected val childRouter: Router
        get() = getChildRouter(container)

    protected open fun getLayoutResourceId() = R.layout.mobile_controller_frame

    protected val contentController: Controller?
        get() {
            // The top of the child backstack, or null when the backstack is empty.
            return childRouter.backstack.lastOrNull()?.controller()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(getLayoutResourceId(), container, false)
    }

    open fun setContentController(controller: Controller, ignoreIfSameType: Boolean = false) {
        with (childRouter) {
            val current = getControllerWithTag("root")
            // The root is replaced unless the same class is already the root and ignoreIfSameType
            // is true. For example, passing another instance of the current class with true does
            // nothing, while passing false always replaces it.
            if (current?.javaClass != controller.javaClass || ignoreIfSameType == false) {
                setRoot(onCreateRouterTransaction(controller).tag("root"))
            }
        }
    }

    /**
     * An override point that lets subclasses change the transaction before it is tagged and set as
     * root.
     */
    protected open fun onCreateRouterTransaction(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller)
    }
}
