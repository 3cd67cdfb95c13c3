package com.raltania.rx;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Keeps text that describes a date relative to the current time up to date: the formatter is
 * called again every second with the date and the current time in milliseconds, and a value is
 * emitted whenever its result changes.
 */
public final class TimeIntervalTextHelper {

    private static final long TICK_MILLIS = 1000L;

    private TimeIntervalTextHelper() {
    }

    public static <R> Observable<R> generate(Observable<Date> dates,
                                             BiFunction<Date, Long, R> formatter) {
        return dates.switchMap(date -> Observable
                .interval(0L, TICK_MILLIS, TimeUnit.MILLISECONDS)
                .map(tick -> formatter.apply(date, System.currentTimeMillis()))
                .distinctUntilChanged());
    }

    /**
     * Emits the item at once and again whenever the formatted text for the date changes.
     */
    public static <T> Observable<T> emitItemOnDateFormatChange(T item, Date date,
                                                               BiFunction<Date, Long, ?> formatter) {
        return generate(Observable.just(date), formatter).map(text -> item);
    }
}
