/*
 * Wraps the list of drives returned for the hard drive resource. The nested Deserializer expects a
 * JSON array and turns each element into a Drive through the Gson context, keeping the array's
 * order. Equality and hashing are delegated to the list, and so to Drive.equals and
 * Drive.hashCode.
 */
package com.raltania.tablo.model.objects.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HardDriveInfo implements ResourceType {
    // ----------------------------------------------------------------------------------------------
    //
    // region Members
    //
    //
    // ----------------------------------------------------------------------------------------------

    private final List<Drive> mDrives;

    // endregion Members


    // ----------------------------------------------------------------------------------------------
    //
    // region Constructors
    //
    //
    // ----------------------------------------------------------------------------------------------

    public HardDriveInfo(final List<Drive> drives) {
        // The given list is stored as it is, without copying, so later changes to that list show
        // through getDrives.
        mDrives = drives;
    }

    // endregion Constructors


    // ----------------------------------------------------------------------------------------------
    //
    // region Accessors
    //
    //
    // ----------------------------------------------------------------------------------------------

    public List<Drive> getDrives() {
        // This returns the same list instance the object was built with.
        return mDrives;
    }

    // endregion Accessors


    // ----------------------------------------------------------------------------------------------
    //
    // region Resource Overrides
    //
    //
    // ----------------------------------------------------------------------------------------------

    @Override
    public ResourcePath getPath() {
        // This resource type always maps to the hard-drive-info path.
        return ResourcePath.HARD_DRIVE_INFO;
    }

    // endregion Resource Overrides


    // ----------------------------------------------------------------------------------------------
    //
    // region Object Overrides
    //
    //
    // ----------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "HardDriveInfo(drives=" + ListUtil.toString(mDrives) + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means an instance of a subclass never equals a plain
        // HardDriveInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final HardDriveInfo that = (HardDriveInfo)o;
        // Lists compare element by element in order, so the same drives in a different order are
        // not equal.
        return mDrives.equals(that.mDrives);
    }

    @Override
    public int hashCode() {
        // This matches equals, since both depend only on the list contents and their order.
        return mDrives.hashCode();
    }

    // endregion Object Overrides


    // ----------------------------------------------------------------------------------------------
    //
    // region Serialization Classes
    //
    //
    // ----------------------------------------------------------------------------------------------

    public static final class Deserializer implements JsonDeserializer<HardDriveInfo> {
        public static final Deserializer INSTANCE = new Deserializer();


        // ------------------------------------------------------------------------------------------
        //
        // region Serialization Methods
        //
        //
        // ------------------------------------------------------------------------------------------

        @Override
        public HardDriveInfo deserialize(final JsonElement json,
                                         final Type typeOfT,
                                         final JsonDeserializationContext context) throws JsonParseException {
            // An empty JSON array gives an empty list, not null.
            final List<Drive> drives = new ArrayList<>();

            // getAsJsonArray throws IllegalStateException if the element is not a JSON array, for
            // example a single drive object.
            for (final JsonElement element : json.getAsJsonArray()) {
                // Each element goes through the context, so the adapter that Gson uses for Drive
                // decides how the element is parsed and what it throws on bad input.
                drives.add(context.<Drive>deserialize(element, Drive.class));
            }

            return new HardDriveInfo(drives);
        }

        // endregion Serialization Methods
    }

    // endregion Serialization Classes
}
