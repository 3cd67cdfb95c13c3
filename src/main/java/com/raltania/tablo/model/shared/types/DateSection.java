/*
 * Wraps the Date from a dated API section key in an immutable value object that can only be built
 * through fromKey.
 */
package com.raltania.tablo.model.shared.types;

import com.raltania.tablo.model.api.data.sectioned.DateAPISectionKey;

import io.reactivex.rxjava3.functions.Function;

import java.util.Date;

public final class DateSection {

    /**
     * Method reference to fromKey, typed as an RxJava Function so it can be passed to operators
     * like map.
     */
    public static final Function<DateAPISectionKey, DateSection> fromKey = DateSection::fromKey;

    private final Date mValue;

    public Date getValue() { return mValue; }

    @Override
    public String toString() { return "DateSection(" + mValue + ")"; }

    // PRIVATE

    private DateSection(Date value) { mValue = value; }

    public static DateSection fromKey(DateAPISectionKey key) {
        final Date value = key.getValue();
        return new DateSection(value);
    }

}
