package com.raltania.tablo.model.objects.paths;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.api.types.APIPath;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;

/**
 * Represents a path to a tablo object, for example /recordings/series/episodes/126075
 */
public class ObjectPath
        extends APIPath
        implements Serializable, Parcelable, Comparable<ObjectPath> {

    /**
     * Determines what kind of object this path represents, such as {@link ObjectKind#GUIDE_GENRE}.
     */
    private final ObjectKind mKind;

    /**
     * The object ID at the end of this path, such as {@literal 1234} in {@literal "/foo/bar/1234"}.
     */
    private final int mObjectID;

    /**
     * The string path converted from {@link #mKind} and {@link #mObjectID}, such as
     * {@literal /guide/channels/10}.
     */
    private final String mPath;


    /**
     * The stored path is prefix plus ID, for example GUIDE_CHANNEL and 10 give
     * "/guide/channels/10".
     */
    public ObjectPath(ObjectKind kind, int objectID) {
        mKind = kind;
        mObjectID = objectID;
        mPath = (kind.getPrefix() + objectID);
    }


    public ObjectKind getKind() {
        return mKind;
    }

    public int getObjectID() {
        return mObjectID;
    }


    // Path

    @Override
    public String getPath() {
        return mPath;
    }


    @Override
    public int compareTo(ObjectPath another) {
        // Orders by the path string, so IDs compare as text: "/guide/channels/10" sorts before
        // "/guide/channels/9".
        return getPath().compareTo(another.getPath());
    }

    /**
     * Compares the {@link #getKind()} and {@link #getObjectID()} of both objects.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectPath)) {
            return false;
        }

        ObjectPath other = (ObjectPath) o;
        // Kind and ID fully determine the path string, so this agrees with hashCode on the path.
        return (other.getKind() == getKind() && other.getObjectID() == getObjectID());
    }

    @Override
    public String toString() {
        return "ObjectPath(" + getPath() + ")";
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }



    // Serialize

    public static final class Serializer implements JsonSerializer<ObjectPath> {
        public static final Serializer INSTANCE = new Serializer();

        @Override
        public JsonElement serialize(ObjectPath src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getPath());
        }
    }


    // Deserialize

    public static final class Deserializer implements JsonDeserializer<ObjectPath> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ObjectPath deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // The element's JSON text includes the surrounding quotes, which are stripped
                // before parsing.
                return ObjectPath.parse(StringUtil.unquote(json.toString()));

            } catch (Exception e) {
                // Catches every exception, including NumberFormatException and the
                // NoSuchElementException from ObjectKind.fromPath.
                throw new JsonParseException(e);
            }
        }
    }


    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum name is written so the reader can restore it with valueOf; the three writes
        // must match the read order in the Parcel constructor.
        dest.writeString(mKind.name());
        dest.writeInt(mObjectID);
        dest.writeString(mPath);
    }

    public static final Creator<ObjectPath> CREATOR = new Creator<ObjectPath>() {
        @Override
        public ObjectPath createFromParcel(Parcel source) {
            return new ObjectPath(source);
        }

        @Override
        public ObjectPath[] newArray(int size) {
            return new ObjectPath[size];
        }
    };

    private ObjectPath(Parcel in) {
        // Fields are read in exactly the order writeToParcel wrote them.
        mKind = ObjectKind.valueOf(in.readString());
        mObjectID = in.readInt();
        mPath = in.readString();
    }


    // Parsing


    /**
     * Determines the {@link ObjectKind} based on the given path's prefix, and creates
     * an ObjectPath from it.
     * @param path Must end in a valid integer
     * @return ObjectPath from the given path
     * @throws ParseException if the given path isn't an object path such as {@literal "/foo/bar/baz"}
     * @throws NumberFormatException if the given path ends with an invalid integer
     */
    public static final ObjectPath parse(String path) throws ParseException, NumberFormatException {
        if (!StringUtil.isObjectPath(path)) {
            throw new ParseException("Not a valid object path: " + path, 0);
        }

        // The last path component must be an integer within int range, or NumberFormatException is
        // thrown.
        int id = Integer.parseInt(StringUtil.getLastPathComponent(path));
        // The ID is parsed first, so a non-numeric ending fails before the kind lookup.
        ObjectKind kind = ObjectKind.fromPath(path);

        return new ObjectPath(kind, id);
    }

}
