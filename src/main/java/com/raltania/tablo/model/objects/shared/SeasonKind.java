/*
 * Maps the server's season labels, such as "post-season", to constants through Gson's
 * SerializedName.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.annotations.SerializedName;

public enum SeasonKind {
  @SerializedName("pre-season")
  PRE_SEASON,

  @SerializedName("regular")
  REGULAR,

  @SerializedName("post-season")
  POST_SEASON
}
