/*
 * Holds one scheduled airing of a manually created program from the guide as an immutable value,
 * and only the nested Deserializer can build it from a JSON object. The deserializer reads the
 * airing's own path, the program's path, the airing details and the schedule, then passes them to
 * the private constructor. Qualifiers are not read from JSON; each instance starts with a fresh
 * default instance. The program path answers both getShowPath and getProgramPath, and getTitle
 * always reports no title, so callers needing a name must look it up elsewhere.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.objects.types.ManualProgramAiringType;

import java.lang.reflect.Type;

public final class GuideManualProgramAiring implements GuideAiringType, ManualProgramAiringType {
    private final ObjectPath mPath;
    private final ObjectPath mProgramPath;
    private final GuideAiringInfo mAiringInfo;
    private final GuideAiringScheduleInfo mScheduleInfo;
    /**
     * Created here rather than passed in, so every instance holds its own default qualifiers
     * whatever the JSON contains.
     */
    private final GuideAiringQualifiers mQualifiers = new GuideAiringQualifiers();

    private GuideManualProgramAiring(ObjectPath objectPath, ObjectPath programPath, GuideAiringInfo airingInfo, GuideAiringScheduleInfo scheduleInfo) {
        mPath = objectPath;
        mProgramPath = programPath;
        mAiringInfo = airingInfo;
        mScheduleInfo = scheduleInfo;
    }

    /**
     * Returns the same path as getProgramPath, so code that handles any GuideAiringType can reach
     * the program through the show path.
     */
    @Override
    public ObjectPath getShowPath() {
        return mProgramPath;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public ObjectPath getProgramPath() {
        return mProgramPath;
    }

    @Override
    public GuideAiringInfo getAiringInfo() {
        return mAiringInfo;
    }

    @Override
    public GuideAiringScheduleInfo getScheduleInfo() {
        return mScheduleInfo;
    }

    @Override
    public GuideAiringQualifiers getQualifiers() {
        return mQualifiers;
    }

    /**
     * A manual program airing carries no title, so this is absent on every instance.
     */
    @Override
    public Optional<String> getTitle() {
        return Optional.absent();
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mPath.hashCode(), mProgramPath.hashCode(), mAiringInfo.hashCode(), mScheduleInfo.hashCode(), mQualifiers.hashCode());
    }

    /**
     * Compares the same five fields that hashCode combines, so equal instances hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GuideManualProgramAiring)) return false;
        final GuideManualProgramAiring aObj = (GuideManualProgramAiring) obj;
        return mPath.equals(aObj.mPath) && mProgramPath.equals(aObj.mProgramPath) && mAiringInfo.equals(aObj.mAiringInfo) && mScheduleInfo.equals(aObj.mScheduleInfo) && mQualifiers.equals(aObj.mQualifiers);
    }

    @Override
    public String toString() {
        return "GuideManualProgramAiring(" + mPath + ", " + mScheduleInfo + ")";
    }

    /**
     * Holds no state, so the single INSTANCE can be registered with Gson and shared by every call.
     */
    public static final class Deserializer implements JsonDeserializer<GuideManualProgramAiring> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public GuideManualProgramAiring deserialize(final JsonElement jRes, final Type type, final JsonDeserializationContext ctx) throws JsonParseException {
            // Gson throws IllegalStateException here if the element is not a JSON object. A key
            // missing from the object comes back from get as null and is passed to APIParser as
            // null.
            final JsonObject jObj = jRes.getAsJsonObject();
            final ObjectPath objectPath = APIParser.deserializeV1(ctx, jObj.get("path"), ObjectPath.class);
            final ObjectPath programPath = APIParser.deserializeV1(ctx, jObj.get("program_path"), ObjectPath.class);
            final GuideAiringInfo airingInfo = APIParser.deserializeV1(ctx, jObj.get("airing_details"), GuideAiringInfo.class);
            final GuideAiringScheduleInfo scheduleInfo = APIParser.deserializeV1(ctx, jObj.get("schedule"), GuideAiringScheduleInfo.class);
            return new GuideManualProgramAiring(objectPath, programPath, airingInfo, scheduleInfo);
        }
    }
}
