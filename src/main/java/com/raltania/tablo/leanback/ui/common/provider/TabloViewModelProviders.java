/*
 * Hands out ViewModels scoped to an activity or to a fragment, creating each through a
 * TabloViewModelFactory built from the Application and TabloManager stored by initialise.
 * initialise must run once before any get call, because every get reads the static INSTANCE. Each
 * get derives a key, builds a factory holding the caller's arguments, and asks an AndroidX
 * ViewModelProvider for that key. For fragments the owning store is the nearest fragment, from the
 * requester upward, whose ViewModelScope lists the requested class or a supertype of it.
 */
package com.raltania.tablo.leanback.ui.common.provider;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.raltania.common.collections.ArrayUtil;
import com.raltania.tablo.model.pvr.TabloManager;

import timber.log.Timber;

public final class TabloViewModelProviders
{
    /**
     * Typed accessor returned by both of() methods; the overloads without a key derive one from
     * the class name, and the one without arguments passes an empty argument list.
     */
    public interface Provider<T extends ViewModel>
    {
        @NonNull
        <Y extends T> Y get(
                @NonNull final Class<Y> modelClass,
                @NonNull final Object... arguments);

        @NonNull
        <Y extends T> Y get(
                @NonNull final String key,
                @NonNull final Class<Y> modelClass,
                @NonNull final Object... arguments);

        @NonNull
        <Y extends T> Y get(@NonNull final Class<Y> modelClass);
    }

    // Lets a declared scope also match subclasses of the scoped ViewModel
    private static final boolean CONFIG_ALLOW_ASSIGNABLE_SCOPES = true;

    /**
     * Prefix of the key used when the caller gives none; with it, each ViewModel class maps to one
     * instance per store.
     */
    private static final String DEFAULT_KEY = "com.raltania.tablo.leanback.ui.common.provider.DefaultKey";
    /**
     * Set once by initialise and never reset; get throws NullPointerException while it is still
     * null.
     */
    private static TabloViewModelProviders INSTANCE = null;

    private final Application mApplication;
    private final TabloManager mTabloManager;

    private TabloViewModelProviders(final Application application,
                                    final TabloManager tabloManager) {
        mTabloManager = tabloManager;
        mApplication = application;
    }

    /**
     * A second call throws instead of replacing the stored dependencies.
     */
    public static void initialise(final Application application, final TabloManager tabloManager) {
        if (INSTANCE != null) {
            throw new IllegalStateException("TabloViewModelProviders already initialised");
        } else {
            INSTANCE = new TabloViewModelProviders(application, tabloManager);
        }
    }

    @NonNull
    public static <T extends ViewModel> Provider<T> of(@NonNull final FragmentActivity activity) {

        return new Provider<T>() {

            @NonNull
            @Override
            public <Y extends T> Y get(
                    @NonNull final String key,
                    @NonNull final Class<Y> modelClass,
                    @NonNull final Object... arguments) {

                // A fresh factory per call carries this call's arguments, but the
                // ViewModelProvider only uses it when no ViewModel is stored under key yet, so
                // arguments passed to later calls with the same key are ignored.
                final TabloViewModelFactory factory = new TabloViewModelFactory(
                        INSTANCE.mApplication, INSTANCE.mTabloManager, arguments);
                final ViewModelProvider provider = new ViewModelProvider(activity, factory);
                return provider.get(key, modelClass);
            }

            @NonNull
            @Override
            public <Y extends T> Y get(
                    @NonNull final Class<Y> modelClass,
                    @NonNull final Object... arguments) {

                // getCanonicalName is null for local and anonymous classes, which would leave no
                // stable key.
                final String canonicalName = modelClass.getCanonicalName();
                if (canonicalName == null) {
                    throw new IllegalArgumentException(
                            "Local and anonymous classes cannot be ViewModels");
                } else {
                    return get(DEFAULT_KEY + ":" + canonicalName, modelClass, arguments);
                }
            }

            @NonNull
            @Override
            public <Y extends T> Y get(
                    @NonNull final Class<Y> modelClass) {
                // Delegates with an empty array, so only constructors taking no extras besides an
                // injected Application, TabloProvider or Tablo can match.
                return get(modelClass, new Object[0]);
            }
        };
    }

    @NonNull
    public static <T extends ViewModel> Provider<T> of(@NonNull final Fragment fragment) {

        return new Provider<T>() {

            @NonNull
            @Override
            public <Y extends T> Y get(
                    @NonNull final String key,
                    @NonNull final Class<Y> modelClass,
                    @NonNull final Object... arguments) {

                final TabloViewModelFactory factory = new TabloViewModelFactory(
                        INSTANCE.mApplication, INSTANCE.mTabloManager, arguments);
                // Example: a child fragment asking for DetailViewModel under a parent annotated
                // with scopes {BaseViewModel.class}, where DetailViewModel extends BaseViewModel,
                // gets the parent's store, so sibling children share one instance.
                Fragment fragmentToScopeTo = findFragmentWithScope(fragment, modelClass);
                if (fragmentToScopeTo == null) {
                    Timber.w("TabloViewModelProviders.of(): Could not find fragment "
                            + "with explicit scope " + modelClass + ". Defaulting "
                            + "scope to the fragment which requested the VM: " + fragment);
                    fragmentToScopeTo = fragment;
                }

                final ViewModelProvider provider = new ViewModelProvider(
                        fragmentToScopeTo, factory);
                return provider.get(key, modelClass);
            }

            @NonNull
            @Override
            public <Y extends T> Y get(
                    @NonNull final Class<Y> modelClass,
                    @NonNull final Object... arguments) {

                final String canonicalName = modelClass.getCanonicalName();
                if (canonicalName == null) {
                    throw new IllegalArgumentException(
                            "Local and anonymous classes cannot be ViewModels");
                } else {
                    return get(DEFAULT_KEY + ":" + canonicalName, modelClass, arguments);
                }
            }

            @NonNull
            @Override
            public <Y extends T> Y get(
                    @NonNull final Class<Y> modelClass) {
                return get(modelClass, new Object[0]);
            }
        };
    }

    @Nullable
    private static Fragment findFragmentWithScope(@NonNull final Fragment fragmentToStartFrom,
                                                  @NonNull final Class<? extends ViewModel> modelClass) {

        final ViewModelScope annotation = fragmentToStartFrom.getClass().getAnnotation(ViewModelScope.class);
        if (annotation != null) {
            Class<? extends ViewModel>[] scopes = annotation.scopes();
            for (Class<? extends ViewModel> scope : scopes) {
                if (scope.equals(modelClass)) {
                    return fragmentToStartFrom;
                } else if (CONFIG_ALLOW_ASSIGNABLE_SCOPES
                        && scope.isAssignableFrom(modelClass)) {
                    return fragmentToStartFrom;
                }
            }

            if (CONFIG_ALLOW_ASSIGNABLE_SCOPES
                    && ArrayUtil.contains(scopes, modelClass)) {
                return fragmentToStartFrom;
            }
        }

        final Fragment parentFragment = fragmentToStartFrom.getParentFragment();
        if (parentFragment != null) {
            return findFragmentWithScope(parentFragment, modelClass);
        } else {
            return null;
        }
    }

}
