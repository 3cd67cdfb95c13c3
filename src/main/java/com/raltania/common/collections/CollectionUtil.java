package com.raltania.common.collections;

import androidx.annotation.CheckResult;
import androidx.arch.core.util.Function;

import com.google.common.collect.Lists;
import com.raltania.common.utils.HashUtil;

import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Collection;
import java.util.List;

import timber.log.Timber;

/** Collection tools. */
@SuppressWarnings("Guava")
public class CollectionUtil {

  /**
   * Reduce a collection using the supplied reducer.  This is different from the built-in Stream
   * reduce in that the result of the reduce is NOT of the same type as the collection holds.
   */
  @CheckResult
  public static <T, R> R reduce(
      final Collection<? extends T> _inputs,
      final R _init,
      final BiFunction<R, T, R> _reducer) {

    // With an empty collection the initial value is returned unchanged.
    R result = _init;
    for (final T input : _inputs) {
      try {
        result = _reducer.apply(result, input);

      } catch (final Throwable e) {
        // A failing step is logged and skipped, so the result carries on from the last successful
        // step rather than failing the whole reduce.
        Timber.e(e, "reduce() error");

      }
    }
    return result;
  }

  /** Transform a collection of one type to a list of another. */
  @CheckResult
  public static <T, R> List<R> map(final Collection<? extends T> _inputs,
                                   final Function<T, R> _map) {

    // Always returns a new list, even for empty input; an exception from the mapping function
    // propagates.
    final List<R> results = Lists.newArrayList();
    for (final T input : _inputs) {
      results.add(_map.apply(input));

    }
    return results;
  }

  /**
   * Transform a collection of one type to a list of another.  This is the same as {@link
   * #map(Collection, Function)} with the exception that the mapping function also receives an
   * index of the current input, this is helpful in case the index of the input is important
   * to the mapping process.
   *
   * <p>Also, each error is logged to Timber when it occurs.
   *
   * @see #map(Collection, Function)
   */
  @CheckResult
  public static <T, R> List<R> mapWithIndexes(
      final Collection<? extends T> _inputs,
      final BiFunction<Integer, T, R> _map) {

    int index = 0;
    final List<R> results = Lists.newArrayList();
    for (final T input : _inputs) {
      try {
        // Index is incremented only when apply succeeds, so after a failure the next element
        // reuses that index and the output list omits the failed element.
        results.add(_map.apply(index++, input));
      } catch (final Throwable e) {
        Timber.e(e, "mapWithIndexes() error");
      }
    }
    return results;
  }

  /** Returns a hashcode code for the given collection. */
  @CheckResult
  public static <T> int hashCode(final Collection<? extends T> hashMe) {
    // Starts from the collection's own hash, then mixes in each element again, so order matters
    // for ordered collections and a null element throws.
    int result = hashMe.hashCode();
    for (final T t : hashMe) {
      result = HashUtil.combine(result, t.hashCode());

    }
    return result;
  }

}
