package com.raltania.rx.transformers;

import com.google.common.collect.Lists;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import java.util.List;

/**
 * Removes duplicate elements from every emitted list, keeping the first occurrence of each
 * element in its original order.
 */
public final class removeDuplicatesFromList<R> implements ObservableTransformer<List<R>, List<R>> {

    @Override
    public ObservableSource<List<R>> apply(Observable<List<R>> upstream) {
        return upstream.map(list -> {
            // contains makes this quadratic in list length and relies on equals, for example [a,
            // b, a, c] becomes [a, b, c].
            List<R> resultList = Lists.newArrayList();
            for (R element : list) {
                if (!resultList.contains(element)) {
                    resultList.add(element);
                }
            }
            return resultList;
        });
    }
}
