/*
 * Episode members: title, plot, number and air date may be absent, but the series and season paths
 * are required; this type has no path of its own.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.Date;

public interface EpisodeType
{
  public Optional<String> getTitle();

  public Optional<String> getPlot();

  public Optional<Integer> getNumber();

  public Optional<Date> getOriginalAirDate();

  public ObjectPath getSeriesPath();

  public ObjectPath getSeasonPath();
}
