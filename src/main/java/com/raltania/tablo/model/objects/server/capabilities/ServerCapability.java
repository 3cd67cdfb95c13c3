/*
 * Enumerates the server features the client recognises, each tied to the exact identifier string
 * the server sends, and maps those strings back to constants. fromJson serves both the nested
 * Deserializer and ServerCapabilities, which relies on the exception it throws for unknown
 * strings.
 */
package com.raltania.tablo.model.objects.server.capabilities;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum ServerCapability {

  DISTINCT_LIVE_QUALITIES("live_quality"),

  GENRES("genres"),

  /**
   * Supports Locast.
   */
  LOCAST("lcst");

  private final String mIdentifier;

  ServerCapability(final String fIdentifier) {
    // Rejecting null or empty identifiers during enum initialisation means fromJson can never
    // match an empty string.
    if (fIdentifier == null || fIdentifier.isEmpty()) {
      throw new IllegalArgumentException("ServerCapability identifier is null or empty.");
    }

    this.mIdentifier = fIdentifier;
  }

  public String getIdentifier() {
    return this.mIdentifier;
  }

  @Override
  public String toString() {
    return "ServerCapability(" + name() + ")";
  }

  public static ServerCapability fromJson(final String fJson) {
    // The match is exact and case-sensitive, so "Genres" or null finds nothing and reaches the
    // throw below.
    for (final ServerCapability capability : ServerCapability.values()) {
      if (capability.getIdentifier().equals(fJson)) {
        return capability;
      }
    }

    throw new IndexOutOfBoundsException("Unknown ServerCapability: '" + fJson + "'");
  }

  public static final class Deserializer implements JsonDeserializer<ServerCapability> {
    @Override
    public ServerCapability deserialize(
                                       final JsonElement fElement,
                                       final Type fType,
                                       final JsonDeserializationContext fContext
                                       )
        throws JsonParseException {
      return fromJson(fElement.getAsString());
    }

    public static final Deserializer INSTANCE = new Deserializer();
  }
}
