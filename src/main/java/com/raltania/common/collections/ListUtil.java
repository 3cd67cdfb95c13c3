package com.raltania.common.collections;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.utils.StringUtil;

import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

/** List tools. */
@SuppressWarnings({"Guava", "unused"})
public final class ListUtil {

  /** Returns a pretty string representation of the given list. */
  @CheckResult
  public static String toString(final List<?> _list) {
    return '[' + StringUtil.join(",", _list) + ']';
  }

  /** Returns a pretty string representation of the given array. */
  @CheckResult
  public static <T> String toString(final T[] _array) {
    return toString(Lists.newArrayList(_array));
  }

  /**
   * Version of list equals that compares items regardless of their order.
   */
  public static boolean valuesEqual(@NonNull final List<?> _lhs, @NonNull final List<?> _rhs) {
    // Copy so removals do not mutate the caller's list; each right-hand item consumes one equal
    // left-hand item, so duplicates must match in count, e.g. [a,a,b] vs [a,b,b] is false.
    final List<Object> lhsShallowCopy = new ArrayList<>(_lhs);
    for (final Object o : _rhs) {
      if (!lhsShallowCopy.remove(o)) {
        return false;
      }
    }
    // Leftover items mean the left list had extras.
    return lhsShallowCopy.isEmpty();
  }

  /**
   * Returns a list of the first N items from the given one.  This returns a copy of the given
   * list.
   */
  @CheckResult
  public static <T> List<T> firstN(final List<T> _list, final int _n) {
    // Negative n throws from subList unless the list is empty.
    if (_list.size() == 0) {
      return new ArrayList<>(_list.subList(0, 0));
    }
    // Clamp so an n larger than the list returns the whole list, e.g. n=5 on 3 items gives 3.
    final int max = Math.min(_n, _list.size());
    return new ArrayList<>(_list.subList(0, max));
  }

  /** Returns the last item of the given list, or null if the list is null or empty. */
  @CheckResult
  @Nullable
  public static <T> T lastOrNull(@Nullable final List<? extends T> _list) {
    if (_list == null || _list.size() < 1) {
      return null;
    }
    return _list.get(_list.size() - 1);
  }

  /**
   * Returns true if the given list contains the given item, otherwise false.
   */
  @CheckResult
  public static <T> boolean contains(final List<? extends T> _list, final T _item) {
    for (final T test : _list) {
      // Calls equals on the list element, so a null element throws.
      if (test.equals(_item)) {
        return true;
      }
    }
    return false;
  }

  /** Returns true if the given list has any elements that pass the given predicate. */
  @CheckResult
  public static <T> boolean contains(
      final List<? extends T> _list,
      final Predicate<T> _predicate) {

    for (final T input : _list) {
      boolean result;
      try {
        result = _predicate.test(input);

      } catch (final Throwable e) {
        // Checked exceptions from the rx Predicate are wrapped unchecked, aborting the search.
        throw new RuntimeException(e);

      }
      if (result) {
        return true;

      }
    }
    return false;
  }

  /**
   * Given a list of optionals of some type, return a new list with any present optionals inside the
   * given list, this is exactly the same as using Guava's FluentIterable method chain: {@code
   * fluentIterable.filter(Optional::isPresent).transform(Optional::get); }.
   */
  @SuppressWarnings("Guava")
  public static <T> List<T> extractPresentOptionals(
      final List<? extends Optional<? extends T>> _list) {

    final List<T> results = new ArrayList<>();
    for (final Optional<? extends T> optional : _list) {
      // A null optional in the list throws.
      if (optional.isPresent()) {
        results.add(optional.get());
      }
    }
    return results;
  }

  /** Returns all the elements from the given list pass the given predicate. */
  @CheckResult
  public static <T> List<? super T> filter(
      final List<? extends T> _list,
      final Predicate<T> _predicate) {

    // Result is typed ? super T, so callers cannot read elements back as T without a cast.
    final List<? super T> results = Lists.newArrayList();
    for (final T input : _list) {
      boolean result;
      try {
        result = _predicate.test(input);

      } catch (final Throwable e) {
        throw new RuntimeException(e);

      }
      if (result) {
        results.add(input);

      }
    }
    return results;
  }

  /** Returns the first element in the given list that passes the predicate, otherwise null. */
  @CheckResult
  @Nullable
  public static <T> T find(
      final List<? extends T> _list,
      final Predicate<T> _predicate) {

    for (final T input : _list) {
      boolean result;
      try {
        result = _predicate.test(input);

      } catch (final Throwable e) {
        throw new RuntimeException(e);

      }
      if (result) {
        return input;

      }
    }
    // Null is also returned when a matching element is itself null, so the two cases are
    // indistinguishable.
    return null;
  }
}
