/*
 * Holds a keep setting: a rule of NONE, COUNT or ALL plus, for COUNT, a count. The three static
 * factories are the public way to build one, and the private constructor enforces that a COUNT
 * rule always carries a count. Serializer and Deserializer convert it to and from a JSON object
 * with a "rule" string taken from KeepRule.getJson and, for COUNT, a "count" number.
 */
package com.raltania.tablo.model.objects.common;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;

public final class KeepConfig {
  public static KeepConfig createNone() {
    return new KeepConfig(KeepRule.NONE, Optional.absent());
  }

  public static KeepConfig createCount(int count) {
    // Counts below 1 are rejected, so createCount(0) or a negative value throws. The private
    // constructor checks only that a COUNT rule has a count, not its range.
    if (count < 1) {
      throw new IllegalArgumentException("Cannot create KeepConfig.COUNT with count=" + count);
    }
    return new KeepConfig(KeepRule.COUNT, Optional.of(count));
  }

  public static KeepConfig createAll() {
    return new KeepConfig(KeepRule.ALL, Optional.absent());
  }

  public static final class Serializer implements JsonSerializer<KeepConfig> {
    public static final Serializer INSTANCE = new Serializer();

    @Override
    public JsonElement serialize(
        KeepConfig object,
        Type type,
        JsonSerializationContext context) {
      JsonObject json = new JsonObject();
      json.addProperty("rule", object.getRule().getJson());
      if (object.getRule() == KeepRule.COUNT) {
        // The constructor guarantees a count for COUNT, so or(0) always yields the stored count
        // here. Other rules write no "count" key at all.
        json.addProperty("count", object.getCount().or(0));
      }
      return json;
    }
  }

  public static final class Deserializer implements JsonDeserializer<KeepConfig> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public KeepConfig deserialize(
        JsonElement json,
        Type type,
        JsonDeserializationContext context) throws JsonParseException {
      final JsonObject object = json.getAsJsonObject();
      KeepRule rule = APIParser.deserializeV1(context, object.get("rule"), KeepRule.class);
      // The count is read even for NONE and ALL and is kept if the JSON supplies one. A COUNT rule
      // whose count comes back absent makes the constructor throw IllegalArgumentException.
      Optional<Integer> count = APIParser.deserializeOptional(context, object.get("count"), Integer.class);
      return new KeepConfig(rule, count);
    }
  }

  private final KeepRule mRule;
  private final Optional<Integer> mCount;

  private KeepConfig(KeepRule rule, Optional<Integer> count) {
    if (rule == KeepRule.COUNT && !count.isPresent()) {
      throw new IllegalArgumentException("Cannot create KeepConfig with rule=COUNT, count is absent.");
    }
    mRule = rule;
    mCount = count;
  }

  public KeepRule getRule() {
    return mRule;
  }

  public Optional<Integer> getCount() {
    return mCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    KeepConfig that = (KeepConfig) o;

    // Both rule and count are compared, so the same rule with a present versus absent count is
    // unequal. hashCode combines the same two fields.
    if (mRule != that.mRule) return false;
    return mCount.equals(that.mCount);
  }

  @Override
  public int hashCode() {
    int result = mRule.hashCode();
    result = 31 * result + mCount.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "KeepConfig(rule=" + mRule + ", count=" + mCount + ")";
  }
}
