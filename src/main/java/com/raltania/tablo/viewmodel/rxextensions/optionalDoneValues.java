/*
 * Turns a stream of Loaded items into Optionals, one per item: a done item yields its value, and
 * any item not yet done yields absent, so waiting and errors look alike downstream.
 */
package com.raltania.tablo.viewmodel.rxextensions;

import com.google.common.base.Optional;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public final class optionalDoneValues<T extends Loaded<R>, R> implements ObservableTransformer<T, Optional<R>>
{
    @Override
    public ObservableSource<Optional<R>> apply(final Observable<T> upstream)
    {
        return upstream.map(loaded ->
        {
            if (loaded.isDone())
            {
                return Optional.of(loaded.getValue());
            }

            return Optional.absent();
        });
    }
}
