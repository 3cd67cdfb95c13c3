/*
 * Immutable pair of start and end offsets in milliseconds, together with the source they come
 * from. The Deserializer reads "source", "start" and "end" and converts the whole-second values to
 * milliseconds. The OffsetSource enum parses its own string through a nested deserializer. Each
 * cloneWith method returns a new instance with one field replaced and leaves the original
 * unchanged, so callers change offsets by building copies.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public final class ScheduleOffsets {
  /**
   * Must be non-null, since hashCode dereferences it.
   */
  private final OffsetSource mOffsetSource;
  /**
   * Held in milliseconds. The sign is not checked, so negative values pass through unchanged.
   */
  private final long mStartMs;
  private final long mEndMs;

  public ScheduleOffsets(
      OffsetSource offsetSource,
      long startMs,
      long endMs
  ) {
    this.mOffsetSource = offsetSource;
    this.mStartMs = startMs;
    this.mEndMs = endMs;
  }

  public OffsetSource getOffsetSource() {
    return mOffsetSource;
  }

  public long getStartMs() {
    return mStartMs;
  }

  public long getEndMs() {
    return mEndMs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ScheduleOffsets offsets = (ScheduleOffsets) o;
    if (mStartMs != offsets.mStartMs) {
      return false;
    }
    if (mEndMs != offsets.mEndMs) {
      return false;
    }
    // Enum identity comparison; this runs last, after both cheap long comparisons have matched.
    return mOffsetSource == offsets.mOffsetSource;
  }

  @Override
  public int hashCode() {
    int result = mOffsetSource.hashCode();
    // Folds the 64-bit value into 32 bits by XOR-ing its high half onto its low half, the same
    // result as Long.hashCode. For example, 1L<<32 gives (2^32 ^ 1) cast to int = 1.
    result = result * 31 + (int) (mStartMs ^ (mStartMs >>> 32));
    result = result * 31 + (int) (mEndMs ^ (mEndMs >>> 32));
    return result;
  }

  @Override
  public String toString() {
    // The enum's own toString wraps its name, so the output reads like
    // OffsetSource=OffsetSource(SHOW).
    return "ScheduleOffsets(OffsetSource=" + mOffsetSource + ", StartMs=" + mStartMs + "ms, EndMs=" + mEndMs
           + "ms)";
  }

  /**
   * Keeps the source and the end. For example, (SHOW, 0, 60000).cloneWithStartOffset(-30000) gives
   * (SHOW, -30000, 60000).
   */
  public ScheduleOffsets cloneWithStartOffset(long newStartMs) {
    return new ScheduleOffsets(
        this.getOffsetSource(),
        newStartMs,
        this.getEndMs()
    );
  }

  public ScheduleOffsets cloneWithEndOffset(long newEndMs) {
    return new ScheduleOffsets(
        this.getOffsetSource(),
        this.getStartMs(),
        newEndMs
    );
  }

  /**
   * Keeps both offsets and swaps only the source.
   */
  public ScheduleOffsets cloneWithSource(OffsetSource source) {
    return new ScheduleOffsets(
        source,
        this.getStartMs(),
        this.getEndMs()
    );
  }

  /*****************
   * Deserializers *
   *****************/

  public static final class Deserializer implements JsonDeserializer<ScheduleOffsets> {

    /*************
     * Constants *
     *************/

    public static final Deserializer INSTANCE = new Deserializer();

    /*****************
     * Deserializers *
     *****************/

    @Override
    public ScheduleOffsets deserialize(JsonElement jsonElement, Type type,
                                       JsonDeserializationContext context)
        throws JsonParseException {

      JsonObject rootObject = jsonElement.getAsJsonObject();

      // The source is parsed first, so an unknown source string fails before the offsets are read.
      final OffsetSource offsetSource = APIParser.deserializeV1(context, rootObject
          .get("source"), OffsetSource.class);

      // Offsets arrive in seconds
      long startOffsetMs = TimeUnit.SECONDS.toMillis(rootObject.get("start")
                                                               .getAsInt());
      // getAsInt limits the raw seconds to the int range, but toMillis works in long, so for
      // example 90 becomes 90000 without overflow. A missing "end" key makes get return null, and
      // this line then throws NullPointerException.
      long endOffsetMs = TimeUnit.SECONDS.toMillis(rootObject.get("end")
                                                             .getAsInt());

      return new ScheduleOffsets(offsetSource, startOffsetMs, endOffsetMs);

    }
  }

  /**********
   * Enums *
   *********/

  public enum OffsetSource {

    NONE("none"),
    AIRING("airing"),
    SHOW("show");

    private final String mJson;

    OffsetSource(String json) {
      // Guards the string that fromJson matches against; each declared constant passes a non-empty
      // literal, so this check holds at class load.
      if (json == null || json.isEmpty()) {
        throw new IllegalArgumentException("OffsetSource json is null or empty.");
      }
      mJson = json;
    }

    public String getJson() {
      return mJson;
    }

    /**
     * A linear scan of the three constants. An unmatched string, including null (equals(null) is
     * false for every constant) or something like "custom", throws IndexOutOfBoundsException
     * instead of returning a default.
     */
    public static OffsetSource fromJson(String json) {
      for (OffsetSource offsetSource : OffsetSource.values()) {
        if (offsetSource.getJson().equals(json)) {
          return offsetSource;
        }
      }
      throw new IndexOutOfBoundsException("Unknown OffsetSource: '" + json + "'");
    }

    @Override
    public String toString() {
      // Replaces the default name-only output, so logs show OffsetSource(AIRING) instead of
      // AIRING.
      return "OffsetSource(" + this.name() + ")";
    }

    /*****************
     * Deserializers *
     *****************/

    public final static class Deserializer implements JsonDeserializer<OffsetSource> {

      /*************
       * Constants *
       *************/

      public static final Deserializer INSTANCE = new Deserializer();

      /*****************
       * Deserializers *
       *****************/

      @Override
      public OffsetSource deserialize(JsonElement jsonElement, Type type,
                                      JsonDeserializationContext context)
          throws JsonParseException {

        // Reads the element as text and maps it through fromJson, so an unknown value comes out as
        // IndexOutOfBoundsException.
        return OffsetSource.fromJson(jsonElement.getAsString());

      }
    }
  }
}
