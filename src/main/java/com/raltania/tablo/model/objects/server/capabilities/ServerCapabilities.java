/*
 * Holds the feature identifiers a server reports and answers whether a given one is present. The
 * nested Deserializer reads the "capabilities" member and converts it to a string array through
 * APIParser. It maps each string with ServerCapability.fromJson and skips any string that method
 * rejects, so the result holds only known values, in the server's order. The list is wrapped
 * read-only at construction, and equality and hashing compare it element by element, so both order
 * and duplicates matter.
 */
package com.raltania.tablo.model.objects.server.capabilities;

import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public final class ServerCapabilities implements ResourceType {
  private List<ServerCapability> mCapabilities;

  private ServerCapabilities(final List<ServerCapability> fContents) {
    // Wrapped read-only so that callers of getCapabilities cannot add or remove entries through
    // the returned list.
    this.mCapabilities = Collections.unmodifiableList(fContents);
  }

  public List<ServerCapability> getCapabilities() {
    return this.mCapabilities;
  }

  /**
   * Linear search using enum equality; returns false for every argument when the list is empty, as
   * it is after createWithNoCapabilities.
   */
  public boolean hasCapability(ServerCapability fCapability) {
    return this.mCapabilities.contains(fCapability);
  }

  @Override
  public ResourcePath getPath() {
    return ResourcePath.SERVER_CAPABILITIES;
  }

  @Override
  public boolean equals(Object fOther) {
    if (this == fOther) {
      return true;
    } else if (fOther == null || getClass() != fOther.getClass()) {
      return false;
    }

    final ServerCapabilities other = (ServerCapabilities) fOther;
    // List equality is order-sensitive, so [GENRES, LOCAST] and [LOCAST, GENRES] are not equal.
    return this.mCapabilities.equals(other.mCapabilities);
  }

  @Override
  public int hashCode() {
    return this.mCapabilities.hashCode();
  }

  @Override
  public String toString() {
    return "ServerCapabilities(" + ListUtil.toString(this.mCapabilities) + ")";
  }

  public static ServerCapabilities createWithNoCapabilities() {
    return new ServerCapabilities(Lists.<ServerCapability>newArrayList());
  }

  public static ServerCapabilities createWithCapabilities(final List<ServerCapability>
                                                              fCapabilities) {
    return new ServerCapabilities(fCapabilities);
  }

  public static final class Deserializer implements JsonDeserializer<ServerCapabilities> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public ServerCapabilities deserialize(
                                         final JsonElement fElement,
                                         final Type fType,
                                         final JsonDeserializationContext fContext
                                         )
        throws JsonParseException {
      final JsonElement capabilities = fElement.getAsJsonObject().get("capabilities");
      final String[] jsonCapabilities = APIParser.deserializeV1(fContext,
                                                                capabilities,
                                                                String[].class);
      final List<ServerCapability> parsedCapabilities = Lists.newArrayList();
      // fromJson signals an unrecognised identifier with IndexOutOfBoundsException. Catching it
      // for each element means one unknown string does not fail the whole response: for example,
      // ["genres", "foo"] yields [GENRES].
      for (final String jsonCapability : jsonCapabilities) {
        try {
          parsedCapabilities.add(ServerCapability.fromJson(jsonCapability));
        } catch (final IndexOutOfBoundsException e) {
          Timber.w("deserialize: Ignoring unknown ServerCapability: '" + jsonCapability + "'");
        }
      }

      return new ServerCapabilities(parsedCapabilities);
    }
  }
}
