package com.raltania.tablo.leanback.ui.common.provider;

import androidx.lifecycle.ViewModel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to explicitly state which ViewModels should be scoped to a Fragment, if you don't want it
 * scoped to the calling Fragment. This is useful if you need to define the scope to a large
 * Fragment, but work with ViewModels in a child fragment.
 *
 * @see TabloViewModelProviders
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ViewModelScope
{
    /**
     * Specifies the ViewModel classes which should be scoped to the target Fragment,
     * rather than to the calling Fragment.
     */
    Class<? extends ViewModel>[] scopes();
}
