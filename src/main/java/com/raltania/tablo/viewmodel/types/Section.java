/*
 * Pairs one section key with a list of elements and lets callers iterate those elements. The
 * constructor keeps the given list itself, and getElements and iterator expose that same list. The
 * two factories instead build a new list by applying a transform to each input element in order.
 */
package com.raltania.tablo.viewmodel.types;

import androidx.arch.core.util.Function;

import com.google.common.collect.Lists;
import com.raltania.common.collections.ListUtil;

import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class Section<S, T> implements Iterable<T> {

    private final S mValue;
    private final List<T> mElements;

    protected Section(S value, List<T> elements) {
        mValue = value;
        mElements = elements;
    }

    protected static <S, T, U> Section<S, T> createWithTransform(S value, List<U> elements, Function<U, T> transform) {
        List<T> newElements = Lists.newArrayList();

        for (U elem : elements) {
            newElements.add(transform.apply(elem));
        }

        return new Section<>(value, newElements);
    }

    /**
     * RxJava's BiFunction may throw any Throwable, so each failure is logged and rethrown wrapped
     * in a RuntimeException. The whole section build stops at the first failing element. Each call
     * receives the section key as its first argument.
     */
    protected static <S, T, U> Section<S, T> createWithTransform(S value, List<? extends U> elements, BiFunction<S, ? super U, T> transform) {
        List<T> newElements = Lists.newArrayList();

        for (U elem : elements) {
            try {
                newElements.add(transform.apply(value, elem));
            } catch (Throwable t) {
                Timber.e(t, "createWithTransform(): error = " + t);
                throw new RuntimeException(t);
            }
        }

        return new Section<>(value, newElements);
    }

    public int size() {
        return mElements.size();
    }

    public S getValue() {
        return mValue;
    }

    public List<T> getElements() {
        return mElements;
    }

    @Override
    public Iterator<T> iterator() {
        return mElements.iterator();
    }

    @Override
    public String toString() {
        return "Section(" + mValue + ", " + ListUtil.toString(mElements) + ")";
    }
}
