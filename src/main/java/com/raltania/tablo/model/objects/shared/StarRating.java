/*
 * Wraps a numeric star rating read directly from a JSON number.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class StarRating {
  private final int mValue;

  private StarRating(final int fValue) {
    this.mValue = fValue;
  }

  public int getValue() {
    return this.mValue;
  }

  public static final class Deserializer implements JsonDeserializer<StarRating> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public StarRating deserialize(
                                 final JsonElement fElement,
                                 final Type fType,
                                 final JsonDeserializationContext fContext
                                 )
        throws JsonParseException {
      // The element itself is the number, not an object. No range is checked, so whatever integer
      // the server sends, such as 3, becomes the value. A non-numeric string makes getAsInt throw
      // NumberFormatException.
      return new StarRating(fElement.getAsInt());
    }
  }
}
