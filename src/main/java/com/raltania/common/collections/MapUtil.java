package com.raltania.common.collections;

import com.raltania.common.utils.StringUtil;

import java.util.Map;

/** Map tools. */
public final class MapUtil {

  private MapUtil() {
    // no op
  }

  /** Returns a pretty string representation of the given map, e.g. {a=1,b=2}. */
  public static String toString(final Map<?, ?> _map) {
    return '{' + StringUtil.join(",", _map.entrySet()) + '}';
  }
}
