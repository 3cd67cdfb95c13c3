/*
 * Series show adding optional plot, runtime in milliseconds and original air date.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;

import java.util.Date;

public interface SeriesType extends ShowType
{
  public Optional<String> getPlot();

  public Optional<Long> getRuntimeMs();

  public Optional<Date> getOriginalAirDate();

}
