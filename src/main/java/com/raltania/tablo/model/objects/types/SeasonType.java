/*
 * Season with an optional number and a required series path.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public interface SeasonType
{
  public Optional<Integer> getNumber();

  public ObjectPath getSeriesPath();
}
