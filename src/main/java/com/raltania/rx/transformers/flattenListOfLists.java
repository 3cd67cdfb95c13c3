/*
 * Concatenates the inner lists of each emitted list of lists into one list, keeping their order;
 * for example, [[a, b], [c]] becomes [a, b, c].
 */
package com.raltania.rx.transformers;

import com.google.common.collect.Lists;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import java.util.List;

public final class flattenListOfLists<T> implements ObservableTransformer<List<List<T>>, List<T>> {
    @Override
    public ObservableSource<List<T>> apply(Observable<List<List<T>>> upstream) {
        return upstream.map(listOfLists -> {
            // A new list is built for each emission, so the upstream lists are never modified, and
            // an empty outer list yields an empty list.
            List<T> result = Lists.newArrayList();
            for (List<T> list : listOfLists) {
                result.addAll(list);
            }
            return result;
        });
    }
}
