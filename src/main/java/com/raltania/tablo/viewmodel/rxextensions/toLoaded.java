/*
 * Wraps a source stream in Loaded states: a loading state first, then each item as done, and a
 * terminal error turned into an error state through a supplied mapping to UserException.
 */
package com.raltania.tablo.viewmodel.rxextensions;

import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;

public class toLoaded<T> implements ObservableTransformer<T, Loaded<T>>
{
    private final Function<Throwable, UserException> mErrorTransformer;

    public toLoaded(final Function<Throwable, UserException> errorTransformer)
    {
        mErrorTransformer = errorTransformer;
    }

    /**
     * Reports the same fixed error whatever throwable arrives.
     */
    public toLoaded(final UserException error)
    {
        this((e) -> error);
    }

    @Override
    public ObservableSource<Loaded<T>> apply(final Observable<T> upstream)
    {
        // onErrorReturn emits the error state and then completes the stream.
        return Observable.just(Loaded.<T>loading()).concatWith(upstream.map(Loaded::done).onErrorReturn((e) -> Loaded.error(mErrorTransformer.apply(e))));
    }
}
