/*
 * Builds ViewModels by reflection, matching a constructor against the caller's extra arguments
 * plus any dependency the class needs in front of them. create tries three layouts in turn: the
 * extra arguments alone or with the Application first, then a TabloProvider first, then the
 * currently active Tablo first (with the Application ahead of it for AndroidViewModel subclasses).
 * Every layout goes through findCompatibleConstructor, which picks a declared constructor whose
 * parameters accept the runtime classes of the arguments. The extra arguments and their classes
 * are fixed at construction and shared by all three attempts.
 */
package com.raltania.tablo.leanback.ui.common.provider;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.base.Optional;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.common.TabloProvider;

import io.reactivex.rxjava3.core.Single;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class TabloViewModelFactory implements ViewModelProvider.Factory
{
    private final Application mApplication;
    private final TabloManager mTabloManager;
    /**
     * Extra arguments appended after any injected dependency; every element must be non-null
     * because its class is read with getClass both here and during matching.
     */
    private final Object[] mConstructorArgs;
    /**
     * Runtime classes of mConstructorArgs in the same order; matching never reads them, they only
     * feed the NoSuchMethodException message.
     */
    private final Class<?>[] mConstructorArgsTypes;

    public TabloViewModelFactory(final Application application,
                                 final TabloManager tabloManager,
                                 final Object... constructorArgs) {
        super();
        mApplication = application;
        mTabloManager = tabloManager;
        mConstructorArgs = constructorArgs;
        mConstructorArgsTypes = generateConstructorArgumentsTypeList(constructorArgs);
    }

    private Class<?>[] generateConstructorArgumentsTypeList(final Object[] constructorArgs) {
        final Class<?>[] types = new Class[constructorArgs.length];
        for (int i = 0; i < constructorArgs.length; ++i) {
            types[i] = constructorArgs[i].getClass();
        }

        return types;
    }

    private Class<?>[] prependTabloToArgumentsTypes(final Class<?>[] constructorArgsTypes) {
        return prependObjectToArgumentTypes(constructorArgsTypes, Tablo.class);
    }

    private Class<?>[] prependTabloProviderToArgumentsTypes(final Class<?>[] constructorArgsTypes) {
        return prependObjectToArgumentTypes(constructorArgsTypes, TabloProvider.class);
    }

    /**
     * Returns a new array one longer than the input with the given type at index 0, e.g. [String,
     * Integer] plus Tablo gives [Tablo, String, Integer]; the input array is left unchanged.
     */
    private Class<?>[] prependObjectToArgumentTypes(
            final Class<?>[] constructorArgsTypes,
            final Class<?> typeToPrepend) {
        final Class<?>[] types = new Class[constructorArgsTypes.length + 1];
        types[0] = typeToPrepend;
        for (int i = 0; i < constructorArgsTypes.length; ++i) {
            types[i + 1] = constructorArgsTypes[i];
        }

        return types;
    }

    private Object[] prependTabloToArguments(final Object[] constructorArgs, final Tablo tablo) {
        return prependObjectToArguments(constructorArgs, tablo);
    }

    private Object[] prependTabloProviderToArguments(
            final Object[] constructorArgs,
            final TabloProvider tabloProvider) {
        return prependObjectToArguments(constructorArgs, tabloProvider);
    }

    /**
     * Same shift as prependObjectToArgumentTypes but for the values, so value and type arrays stay
     * aligned index by index when both get matching entries prepended.
     */
    private <T> Object[] prependObjectToArguments(
            final Object[] constructorArgs,
            final T objectToPrepend) {
        final Object[] args = new Object[constructorArgs.length + 1];
        args[0] = objectToPrepend;
        for (int i = 0; i < constructorArgs.length; ++i) {
            args[i + 1] = constructorArgs[i];
        }

        return args;
    }


    /**
     * Any exception from one strategy, including a RuntimeException wrapping a failure thrown by
     * the ViewModel's own constructor, moves on to the next; only the Tablo strategy's failure
     * reaches the caller. Example: a class whose only constructor is (Tablo, String), built with
     * extra argument "x", fails the vanilla and provider attempts and is built on the third, after
     * waiting for an active Tablo.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull final Class<T> modelClass) {
        T result;

        try {
            result = createVanillaVM(modelClass);
        } catch (final Exception e) {
            try {
                result = createTabloProviderVM(modelClass);
            } catch (final Exception e2) {
                result = createTabloVM(modelClass);
            }
        }

        return result;
    }

    /**
     * Tries the extra arguments exactly as given, then with the Application prepended; if neither
     * layout matches, or the chosen constructor throws, a RuntimeException is raised for create to
     * catch.
     */
    @NonNull
    private <T extends ViewModel> T createVanillaVM(
            @NonNull final Class<T> modelClass)
    {
        T result = null;
        Object[] args = null;
        Constructor<T> constructor = null;

        try {
            args = Arrays.copyOf(mConstructorArgs, mConstructorArgs.length);
            Class<?>[] argsTypes = Arrays.copyOf(mConstructorArgsTypes, mConstructorArgsTypes.length);
            constructor = findCompatibleConstructor(modelClass, args, argsTypes);
        } catch (final NoSuchMethodException e) {
            args = prependObjectToArguments(mConstructorArgs, mApplication);
            Class<?>[] argsTypes = prependObjectToArgumentTypes(mConstructorArgsTypes, Application.class);

            try {
                constructor = findCompatibleConstructor(modelClass, args, argsTypes);
            } catch (final NoSuchMethodException f) {
                throw new RuntimeException(f);
            }
        }

        try {
            result = constructor.newInstance(args);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Last fallback of create: injects the active Tablo as the first argument, with the
     * Application ahead of it when modelClass extends AndroidViewModel, giving (Application,
     * Tablo, extras...).
     */
    @NonNull
    private <T extends ViewModel> T createTabloVM(
            @NonNull final Class<T> modelClass)
    {
        T result = null;
        try {
            // Blocks the calling thread until getActiveTablo emits a present Optional, skipping
            // absent ones; if none arrives within 10 seconds the timeout error is not one of the
            // reflective exceptions caught below, so it propagates out of create.
            final Tablo tablo = mTabloManager.getActiveTablo()
                    .filter(Optional::isPresent)
                    .map(t -> t.get())
                    .take(1)
                    .timeout(10L, TimeUnit.SECONDS)
                    .blockingFirst();
            Object[] args = prependTabloToArguments(mConstructorArgs, tablo);
            Class<?>[] argsTypes = prependTabloToArgumentsTypes(mConstructorArgsTypes);
            if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                args = prependObjectToArguments(args, mApplication);
                argsTypes = prependObjectToArgumentTypes(argsTypes, Application.class);
            }

            final Constructor<T> constructor = findCompatibleConstructor(modelClass, args, argsTypes);
            result = constructor.newInstance(args);
        } catch (final InstantiationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (final InvocationTargetException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
        return result;
    }

    /**
     * Second strategy: prepends a TabloProvider instead of a Tablo, so construction does not wait
     * for an active Tablo; no Application is prepended on this path.
     */
    @NonNull
    private <T extends ViewModel> T createTabloProviderVM(
            @NonNull final Class<T> modelClass)
    {
        T result = null;
        try {
            final TabloProvider tabloProvider = new TabloProvider() {
                @NonNull
                @Override
                public Single<Tablo> getTablo() {
                    // Evaluated on each getTablo call, not at construction: the Single takes the
                    // first present active Tablo and errors if the stream finishes with none.
                    return mTabloManager.getActiveTablo()
                            .filter(Optional::isPresent)
                            .map(t -> t.get())
                            .firstOrError();
                }
            };
            final Object[] args = prependTabloProviderToArguments(mConstructorArgs, tabloProvider);
            final Class<?>[] argsTypes = prependTabloProviderToArgumentsTypes(mConstructorArgsTypes);

            final Constructor<T> constructor = findCompatibleConstructor(modelClass, args, argsTypes);
            result = constructor.newInstance(args);
        } catch (final InstantiationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (final InvocationTargetException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
        return result;
    }

    /**
     * Returns the first declared constructor, of any visibility, that accepts args; reflection
     * lists constructors in no fixed order, so when several fit, this code does not define which
     * one is chosen.
     */
    @NonNull
    private <T extends ViewModel> Constructor<T> findCompatibleConstructor(
            @NonNull final Class<T> modelClass,
            @NonNull final Object[] args,
            @NonNull final Class<?>[] argsTypes) throws NoSuchMethodException {

        for (final Constructor<?> theConstructor : modelClass.getDeclaredConstructors()) {
            final Constructor<T> constructor = (Constructor<T>) theConstructor;
            if (constructorIsCompatible(constructor, args)) {
                return constructor;
            }
        }

        throw new NoSuchMethodException("Cannot find constructor for " + modelClass.getSimpleName()
                + " which accepts arguments: " + ListUtil.toString(argsTypes));
    }

    private <T extends ViewModel> boolean constructorIsCompatible(
            @NonNull final Constructor<T> constructor,
            @NonNull final Object[] args) {

        final Class<?>[] parameterTypes = constructor.getParameterTypes();
        if (parameterTypes.length != args.length) {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; ++i) {
            final Class<?> parameterType = parameterTypes[i];
            // Compares the argument's runtime class, so a subclass argument fits a supertype
            // parameter, while a boxed value such as Integer does not fit a primitive int
            // parameter.
            final Class<?> argType = args[i].getClass();

            if (!parameterType.isAssignableFrom(argType)) {
                return false;
            }
        }

        return true;
    }
}
