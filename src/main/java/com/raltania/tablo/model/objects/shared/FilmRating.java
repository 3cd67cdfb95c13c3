/*
 * Lists the movie and TV content ratings the client understands and maps the server's lowercase,
 * hyphenated rating strings onto them.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum FilmRating {
  G,
  PG,
  PG13,
  R,
  NC17,
  TVY,
  TVY7,
  TVG,
  TVPG,
  TV14,
  TVMA;

  public static final class Deserializer implements JsonDeserializer<FilmRating> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public FilmRating deserialize(
        final JsonElement fElement,
        final Type fType,
        final JsonDeserializationContext fContext)
        throws JsonParseException {

      final String string = fElement.getAsString();

      // Matching is exact, so "PG-13" or "pg13" does not hit any case.
      switch (string) {
        case "g":
          return G;
        case "pg":
          return PG;
        case "pg-13":
          return PG13;
        case "r":
          return R;
        case "nc-17":
          return NC17;
        case "tvy":
          return TVY;
        case "tvy7":
          return TVY7;
        case "tvg":
          return TVG;
        case "tvpg":
          return TVPG;
        case "tv14":
          return TV14;
        case "tvma":
          return TVMA;
        default:
          // Unrecognised ratings yield null instead of an exception, so a field holding an unknown
          // rating deserializes as null and the surrounding object still parses.
          return null;
      }
    }
  }
}
