package com.raltania.tablo.model.api.internal;

import com.google.gson.JsonElement;
import com.raltania.tablo.model.api.types.APIPath;
import com.raltania.tablo.model.api.types.APIStatus;

/**
 * The internal APIStoreRead contains an association between the hydrated APIPath and the
 * serialized JSON for that path as well as the cache status that was provided from
 * the store.
 */
public final class APIStoreRead {
  private final APIPath mPath;
  private final APIStatus mStatus;
  private final JsonElement mJson;

  /**
   * Create a new instance.
   * @param path The {@link com.raltania.tablo.model.api.types.APIPath}.
   * @param status The {@link com.raltania.tablo.model.api.types.APIStatus}.
   * @param json The JSON data.
   */
  public APIStoreRead(final APIPath path, final APIStatus status, final JsonElement json) {
    mPath = path;
    mStatus = status;
    mJson = json;
  }

  /**
   * Get the APIPath.
   * @return The path.
   */
  public APIPath getPath() {
    return mPath;
  }

  /**
   * Get the status.
   * @return The status.
   */
  public APIStatus getStatus() {
    return mStatus;
  }

  /**
   * Get the json.
   * @return The json.
   */
  public JsonElement getJson() {
    return mJson;
  }

  @Override
  public String toString() {
    // Prints the status first, for example STALE(path, json).
    return getStatus().toString() + "(" + getPath() + ", " + getJson() + ")";
  }
}
