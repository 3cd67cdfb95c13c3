/*
 * Lists the keep rules and the lowercase string each one uses in JSON, and maps those strings back
 * to constants during deserialization.
 */
package com.raltania.tablo.model.objects.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum KeepRule {
  NONE("none"),
  COUNT("count"),
  ALL("all");

  /**
   * Linear scan over the three constants that compares their JSON strings exactly and
   * case-sensitively. "Count" or a null input matches nothing and throws IndexOutOfBoundsException
   * instead of returning null.
   */
  public static KeepRule fromJson(String json) {
    for (KeepRule keepRule : values()) {
      if (keepRule.mJson.equals(json)) {
        return keepRule;
      }
    }
    throw new IndexOutOfBoundsException("No KeepRule found for json: '" + json + "'");
  }

  public static final class Deserializer implements JsonDeserializer<KeepRule> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public KeepRule deserialize(
        JsonElement json,
        Type type,
        JsonDeserializationContext context) throws JsonParseException {
      return fromJson(json.getAsString());
    }
  }

  private final String mJson;

  KeepRule(String json) {
    mJson = json;
  }

  public String getJson() {
    return mJson;
  }
}
