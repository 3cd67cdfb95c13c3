/*
 * Pairs an image identifier with a has_title flag, both parsed from a JSON object's "image_id" and
 * "has_title" members. equals and hashCode use both fields, so two values are equal only when the
 * id and the flag both match.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;

import java.lang.reflect.Type;

public class ImageInfo {

  private final int mImageID;
  private final boolean mHasTitle;

  private ImageInfo(
                   final int fImageID,
                   final boolean fHasTitle
                   ) {
    mImageID = fImageID;
    mHasTitle = fHasTitle;
  }

  public int getImageID() {
    return mImageID;
  }

  public boolean hasTitle() {
    return mHasTitle;
  }

  @Override
  public String toString() {
    return "ImageInfo(" + mImageID + ", title: " + mHasTitle + ")";
  }

  @Override
  public int hashCode() {
    // The boolean is mapped to 1 or 0 so that it can be combined with the id as an int.
    return HashUtil.combine(mImageID, mHasTitle ? 1 : 0);
  }

  @Override
  public boolean equals(final Object fOther) {
    if (!(fOther instanceof ImageInfo)) {
      return false;
    }

    final ImageInfo other = (ImageInfo) fOther;
    return mImageID == other.mImageID
        && mHasTitle == other.mHasTitle;
  }

  public static final class Deserializer implements JsonDeserializer<ImageInfo> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public ImageInfo deserialize(
                                final JsonElement fElement,
                                final Type fType,
                                final JsonDeserializationContext fContext) throws JsonParseException {

      JsonObject object = fElement.getAsJsonObject();

      // Both keys are required: a missing one makes get return null and the next call throw. A
      // string "has_title" such as "yes" reads as false, because Gson applies Boolean.parseBoolean
      // to strings.
      int imageID = object.get("image_id").getAsInt();
      boolean hasTitle = object.get("has_title").getAsBoolean();

      return new ImageInfo(imageID, hasTitle);
    }

  }
}
