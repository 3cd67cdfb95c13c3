/*
 * Movie show adding optional plot, release year, star and film ratings, and cast to ShowType's
 * members.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.shared.FilmRating;
import com.raltania.tablo.model.objects.shared.StarRating;

import java.util.List;

public interface MovieType extends ShowType
{
  public Optional<String> getPlot();

  public Optional<Integer> getReleaseYear();

  public Optional<StarRating> getStarRating();

  public Optional<FilmRating> getFilmRating();

  /**
   * The whole cast list is optional, so absent data is told apart from an empty list.
   */
  public Optional<List<String>> getCast();
}
