/*
 * Airing flags that Gson maps from the lowercase strings in their SerializedName annotations, such
 * as "cc" to CLOSED_CAPTIONS.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.gson.annotations.SerializedName;

public enum Qualifier {
  @SerializedName("live")
  LIVE,
  @SerializedName("new")
  NEW,
  @SerializedName("cc")
  CLOSED_CAPTIONS,
  @SerializedName("series_premiere")
  SERIES_PREMIERE,
  @SerializedName("season_premiere")
  SEASON_PREMIERE,
  @SerializedName("series_finale")
  SERIES_FINALE,
  @SerializedName("season_finale")
  SEASON_FINALE;
}
