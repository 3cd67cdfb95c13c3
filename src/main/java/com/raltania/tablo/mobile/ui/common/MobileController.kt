/*
 * A base class for Conductor controllers that ties an Rx CompositeDisposable to the lifetime of
 * each view, keeps a ViewModelStore for the whole life of the controller, and offers property
 * delegates for views and arguments. After each view is created, a lifecycle listener calls
 * onViewCreated, which builds a fresh CompositeDisposable and passes it to onSetupBindings.
 * onDestroyView calls onClearBindings, then disposes that composite and nulls it. The
 * ViewModelStore is cleared only in onDestroy, so view models outlive view recreation, while the
 * argument delegates read the args Bundle on every access.
 */
package com.raltania.tablo.mobile.ui.common

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.annotation.IdRes
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.bluelinelabs.conductor.Controller
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class MobileController(args: Bundle? = null) : Controller(args) {

    /**
     * Null before the first view is created and again after each onDestroyView, so callers must
     * handle null.
     */
    val disposable: CompositeDisposable? get() = _disposable

    private var _disposable: CompositeDisposable? = null

    /**
     * Created lazily on first use; onDestroy touches it too, so it is built then if no provider
     * was ever requested.
     */
    private val viewModelStore by lazy { ViewModelStore() }

    init {
        // Registered once in init, so onViewCreated runs after every view creation, including
        // later recreations of the view.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                super.postCreateView(controller, view)
                this@MobileController.onViewCreated(view)
            }
        })
    }

    /**
     * NewInstanceFactory builds view models through their no-argument constructors; since every
     * provider shares one store, asking twice for the same class returns the same instance.
     */
    fun viewModelProvider() = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.NewInstanceFactory()
    )

    fun viewModelProvider(factory: ViewModelProvider.Factory) = ViewModelProvider(
            viewModelStore,
            factory
    )

    /**
     * Overrides must call super, or setupBindings never runs and disposable stays null.
     */
    open fun onViewCreated(view: View) {
        kotlin.run {
            val context = view.context
            setupBindings(context)
        }
    }

    /**
     * Override this method to set up your bindings
     */
    open fun onSetupBindings(context: Context, disposable: CompositeDisposable) {}

    /**
     * Override this method to clear your bindings
     */
    open fun onClearBindings() {}

    private fun setupBindings(context: Context) {
        // Disposes any previous composite so subscriptions from an earlier binding cannot leak if
        // setup runs twice without a teardown between.
        _disposable?.dispose()
        _disposable = CompositeDisposable().also { onSetupBindings(context, it) }
    }

    private fun clearBindings() {
        // Runs before disposal, so overrides can still reach disposable while it is live.
        onClearBindings()

        _disposable?.dispose()
        _disposable = null
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        clearBindings()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModelStore.clear()
    }

    /**
     * When no view exists, _disposable is null and the subscription is not added.
     */
    protected fun addDisposable(sub: Disposable) {
        _disposable?.add(sub)
    }

    /**
     * The safe call skips evaluating its argument, so when _disposable is null the generator is
     * never invoked and no subscription is created.
     */
    protected fun addDisposable(generator: () -> Disposable) {
        _disposable?.add(generator())
    }

    /**
     * Resolves a child view by id on the first read after each view creation and caches it;
     * lazyInitBlock therefore runs once per view instance.
     */
    inner class ViewFinderPropertyDelegate<T : View>(
        @IdRes private val id: Int,
        private val lazyInitBlock: (T.() -> Unit)? = null
    ) {

        private var cachedView: T? = null

        init {
            // Each delegate adds its own listener; clearing the cache after the view is destroyed
            // makes the next read look up the view in the new hierarchy.
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroyView(controller: Controller) {
                    super.postDestroyView(controller)
                    this@ViewFinderPropertyDelegate.cachedView = null
                }
            })
        }

        operator fun getValue(thisRef: Any, property: KProperty<*>): T {
            // Reading the property while the controller has no view throws.
            val controllerView = view ?: throw IllegalStateException("View is null")

            var cachedView = cachedView
            if (cachedView == null) {
                cachedView = controllerView.findViewById<T>(id)
                // Throws NullPointerException if the id is not found in the current view.
                lazyInitBlock?.invoke(cachedView!!)
                this.cachedView = cachedView
            }
            return cachedView!!
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            throw UnsupportedOperationException("ViewFinderPropertyDelegate does not support setting.")
        }

    }

    /**
     * Returns the controller's root view as T, or null while no view is attached.
     */
    inner class ControllerViewDelegate<T : View> {

        operator fun getValue(thisRef: Any, property: KProperty<*>): T? {
            return view as? T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            throw UnsupportedOperationException("ControllerViewDelegate does not support setting.")
        }

    }

    /**
     * Reads a typed value from the controller's args on each access and maps it through transform
     * to the property type R.
     */
    class ControllerArgumentDelegate<T : Any, R> (
        private val key: String,
        private val typeClass: KClass<T>,
        private val defaultValue: T? = null,
        private val transform: (T) -> R = defaultTransform()
    ) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): R {
            if (thisRef !is Controller) {
                throw IllegalStateException("ControllerArgumentDelegate is only supported for Controller types.")
            }
            val controllerArgs = thisRef.args

            // Chooses the Bundle getter from typeClass; for example intArgument("page", 3) on args
            // without "page" calls getInt(args, "page", 3) and yields 3, while without a default
            // getInt returns 0.
            val value: T = when (typeClass) {
                Int::class ->     lookupValue<Int>(controllerArgs, key, defaultValue,     Bundle::getInt,     Bundle::getInt) as T
                Long::class ->    lookupValue<Long>(controllerArgs, key, defaultValue,    Bundle::getLong,    Bundle::getLong) as T
                Float::class ->   lookupValue<Float>(controllerArgs, key, defaultValue,   Bundle::getFloat,   Bundle::getFloat) as T
                Double::class ->  lookupValue<Double>(controllerArgs, key, defaultValue,  Bundle::getDouble,  Bundle::getDouble) as T
                Boolean::class -> lookupValue<Boolean>(controllerArgs, key, defaultValue, Bundle::getBoolean, Bundle::getBoolean) as T
                String::class ->  lookupValue<String?>(controllerArgs, key, defaultValue, Bundle::getString,  Bundle::getString) as T
                Byte::class ->    lookupValue<Byte>(controllerArgs, key, defaultValue,    Bundle::getByte,    Bundle::getByte) as T
                else -> throw UnsupportedOperationException("ControllerArgumentDelegate does not support type: $typeClass")
            }

            // With the default transform the value is returned unchanged, only cast to R.
            return transform.invoke(value)
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            throw UnsupportedOperationException("ControllerArgumentDelegate")
        }

        private fun <Type> lookupValue(
            bundle: Bundle,
            key: String,
            defaultValue: T?,
            getValue: (Bundle, String) -> Type,
            getValueWithDefault: (Bundle, String, Type) -> Type
        ): Type {
            // A non-null default selects the three-argument getter; a null default falls back to
            // the Bundle's own missing-key result.
            return if (defaultValue != null) {
                getValueWithDefault(bundle, key, defaultValue as Type)
            } else {
                getValue(bundle, key)
            }
        }

        companion object {
            // Passes the stored argument through unchanged
            @Suppress("UNCHECKED_CAST")
            internal fun <T, R> defaultTransform(): (T) -> R = { it as R }
        }

    }

    class ControllerParcelableArgumentDelegate<T : Parcelable>(
        private val key: String,
        private val typeClass: KClass<T>
    ) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): T {
            if (thisRef !is Controller) {
                throw IllegalStateException("ControllerParcelableArgumentDelegate is only supported for Controller types.")
            }
            val controllerArgs = thisRef.args

            // Throws NullPointerException when the key is absent from args.
            val value: T = controllerArgs.getParcelable<T>(key)!!
            return value
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            throw UnsupportedOperationException("ControllerArgumentDelegate")
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Delegators
    ///////////////////////////////////////////////////////////////////////////

    fun <T : View> findView(@IdRes id: Int, lazyInitBlock: (T.() -> Unit)? = null) = ViewFinderPropertyDelegate<T>(id, lazyInitBlock)

    /**
     * The returned delegate is read-only; assigning through it throws.
     */
    fun <T : View> controllerView() = ControllerViewDelegate<T>()

    /**
     * Each helper fixes typeClass for its type; R comes from the transform or, with the default
     * transform, from the declared property type.
     */
    protected fun <R> intArgument    (key: String, defaultValue: Int     ?= null, transform: (Int)     -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<Int,     R>(key, Int::class     , defaultValue, transform)
    protected fun <R> longArgument   (key: String, defaultValue: Long    ?= null, transform: (Long)    -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<Long,    R>(key, Long::class    , defaultValue, transform)
    protected fun <R> floatArgument  (key: String, defaultValue: Float   ?= null, transform: (Float)   -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<Float,   R>(key, Float::class   , defaultValue, transform)
    protected fun <R> doubleArgument (key: String, defaultValue: Double  ?= null, transform: (Double)  -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<Double,  R>(key, Double::class  , defaultValue, transform)
    protected fun <R> booleanArgument(key: String, defaultValue: Boolean ?= null, transform: (Boolean) -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<Boolean, R>(key, Boolean::class , defaultValue, transform)
    protected fun <R> stringArgument (key: String, defaultValue: String  ?= null, transform: (String)  -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<String,  R>(key, String::class  , defaultValue, transform)
    protected fun <R> byteArgument   (key: String, defaultValue: Byte    ?= null, transform: (Byte)    -> R = ControllerArgumentDelegate.defaultTransform()) = ControllerArgumentDelegate<Byte,    R>(key, Byte::class    , defaultValue, transform)

    /**
     * The reified type parameter supplies the KClass, so callers only name the key and the
     * property type.
     */
    protected inline fun <reified T : Parcelable> parcelableArgument(key: String, parcelable: T? = null) = ControllerParcelableArgumentDelegate<T>(key, T::class)
}
