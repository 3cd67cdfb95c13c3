/*
 * Classifies a picture resolution into three known formats or UNKNOWN. The Deserializer accepts
 * two spellings per format, a scan-rate form such as "720p" and a named form such as "hd_720", and
 * compares them exactly and case-sensitively.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum DisplayFormat {
  HIGH_DEFINITION_1080,
  HIGH_DEFINITION_720,
  STANDARD_DEFINITION,
  UNKNOWN;

  public static final class Deserializer implements JsonDeserializer<DisplayFormat> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public DisplayFormat deserialize(
                                    final JsonElement fElement,
                                    final Type fType,
                                    final JsonDeserializationContext fContext)
            throws JsonParseException {

      final String string = fElement.getAsString();
      if (string.equals("1080i") || string.equals("hd_1080")) {
        return HIGH_DEFINITION_1080;
      }
      else if (string.equals("720p") || string.equals("hd_720")) {
        return HIGH_DEFINITION_720;
      }
      else if (string.equals("480i") || string.equals("sd")) {
        return STANDARD_DEFINITION;
      }
      // Any other string, for example "2160p" or "HD_1080", becomes UNKNOWN instead of failing the
      // parse.
      return UNKNOWN;
    }
  }
}
