package com.raltania.tablo.viewmodel.common.airings;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.net.URL;
import java.util.Date;

/**
 * The subsets of data provided from flattening a set of {@link Airing}s and {@link Show}s and
 * {@link Recording}s down to {@link ViewData}s.
 */
public interface FlattenedAiringViewData {
  /**
   * The date used to group this airing into a section, if any.
   */
  public Optional<Date> getDateSection();
  public Optional<URL> getBackgroundImageUrl();
  public Optional<ObjectPath> getShowPath();
  /**
   * Unlike the other getters this is not optional; every flattened item has an airing path.
   */
  public ObjectPath getAiringPath();
}
