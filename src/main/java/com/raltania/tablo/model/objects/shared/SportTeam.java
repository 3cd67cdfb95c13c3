/*
 * Identifies a sports team by a numeric id and a display name, read from the "team_id" and "name"
 * members of a JSON object. Equality requires both the id and the exact name to match, and
 * hashCode combines the same two values so equal teams hash alike.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;

import java.lang.reflect.Type;

public final class SportTeam {

  private final int mTeamID;
  private final String mName;

  private SportTeam(
                   final int fTeamID,
                   final String fName
                   ) {
    mTeamID = fTeamID;
    mName = fName;
  }

  public int getTeamID() {
    return mTeamID;
  }

  public String getName() {
    return mName;
  }

  @Override
  public int hashCode() {
    // mName must be non-null here. getAsString never yields null, and a missing or JSON-null
    // "name" fails during parsing instead.
    return HashUtil.combine(mTeamID, mName.hashCode());
  }

  @Override
  public boolean equals(final Object fOther) {
    if (!(fOther instanceof SportTeam)) {
      return false;
    }

    final SportTeam other = (SportTeam) fOther;
    // The name comparison is case-sensitive, so team 3 "Hawks" and team 3 "hawks" differ.
    return mTeamID == other.mTeamID
        && mName.equals(other.mName);
  }

  @Override
  public String toString() {
    return "SportTeam(" + mTeamID + ", name: " + mName + ")";
  }

  public static final class Deserializer implements JsonDeserializer<SportTeam> {

    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public SportTeam deserialize(
                                final JsonElement fElement,
                                final Type fType,
                                final JsonDeserializationContext fContext) throws JsonParseException {

      JsonObject object = fElement.getAsJsonObject();

      int teamID = object.get("team_id").getAsInt();
      String name = object.get("name").getAsString();

      return new SportTeam(teamID, name);
    }

  }
}
