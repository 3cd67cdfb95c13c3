package com.raltania.common;

/**
 * Generic holder object for use in cases where value references cannot change.
 */
public class ObjectHolder<T> {

    /**
     * The holder is mutable, letting lambdas and anonymous classes change a value they captured as
     * final.
     */
    private T mObject;

    public ObjectHolder(T object) {
        mObject = object;
    }

    public T get() {
        return mObject;
    }

    public void set(T obj) {
        mObject = obj;
    }

    public static <T> ObjectHolder<T> hold(T object) {
        return new ObjectHolder<T>(object);
    }
}
