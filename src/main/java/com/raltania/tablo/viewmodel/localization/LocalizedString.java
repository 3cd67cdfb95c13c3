/*
 * Holds either a raw string or a string resource ID with format arguments, and turns it into
 * display text on demand. For a resource, the capitalize and pluralize flags are applied to the
 * looked-up string before the arguments are formatted in; a raw string is returned unchanged.
 * Equality and hashing use the raw string or the ID and arguments, not the flags. The object is
 * also Parcelable, writing and reading its fields in one fixed order.
 */
package com.raltania.tablo.viewmodel.localization;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.raltania.common.collections.ListUtil;
import com.raltania.common.utils.HashUtil;
import com.raltania.common.utils.StringUtil;

import java.io.Serializable;
import java.util.Arrays;

public final class LocalizedString implements Localizable, Serializable, Parcelable {

    /**
     * 0 marks the raw-string form; hasStringResource() tests for it.
     */
    private final int mResourceID;
    private final Optional<String> mRaw;
    private final Serializable[] mFormatArgs;

    /**
     * Mutable through the chaining setters below and left out of equals and hashCode, so two
     * instances differing only in these flags are equal.
     */
    private boolean mPluralize;
    private boolean mCapitalize;

    public LocalizedString(int resourceID, Serializable... formatArgs) {
        mResourceID = resourceID;
        mFormatArgs = formatArgs;

        mPluralize = mCapitalize = false;
        mRaw = Optional.absent();
    }

    public LocalizedString(String raw) {
        mResourceID = 0;
        mFormatArgs = null;

        mPluralize = mCapitalize = false;
        mRaw = Optional.of(raw);
    }

    @SuppressWarnings("unused")
    public static String of(Context context, int resourceID) {
        return new LocalizedString(resourceID).getLocalizedString(context);
    }

    @Override
    public String getLocalizedString(Context context) {
        // A raw string ignores the capitalize and pluralize flags.
        if (mRaw.isPresent()) {
            return mRaw.get();
        } else {
            String formatString = context.getString(mResourceID);

            // Capitalizing and pluralizing act on the unformatted resource text, placeholders
            // included, before any argument is substituted.
            if (mCapitalize) {
                formatString = StringUtil.capitalize(formatString);
            }

            if (mPluralize) {
                formatString = StringUtil.pluralize(formatString);
            }
            // With no arguments the text skips String.format, so a literal percent sign in an
            // argument-free resource is not read as a format specifier.
            if (    (mFormatArgs != null)
                 && (mFormatArgs.length > 0)) {
                return String.format(formatString, (Object[])mFormatArgs);
            } else {
                return formatString;
            }
        }
    }

    public boolean hasStringResource() {
        return mResourceID != 0;
    }

    public int getResourceID() {
        return mResourceID;
    }

    /**
     * Mutates this instance and returns it so calls can chain, e.g. new
     * LocalizedString(id).setCapitalize(true).
     */
    public LocalizedString setCapitalize(boolean capitalize) {
        mCapitalize = capitalize;
        return this;
    }

    public LocalizedString setPluralize(boolean pluralize) {
        mPluralize = pluralize;
        return this;
    }

    public LocalizedString clearConfig() {
        mPluralize = mCapitalize = false;
        return this;
    }

    @SuppressWarnings("unused")
    public static LocalizedString empty() {
        return new LocalizedString("");
    }

    @Override
    public String toString() {
        if (mRaw.isPresent()) {
            return "LocalizedString('" + mRaw.get() + "')";
        } else {
            return String.format("LocalizedString(%s, %s)",
                    Integer.toHexString(mResourceID), ListUtil.toString(Arrays.asList(mFormatArgs)));
        }
    }

    @Override
    public int hashCode() {
        if (mRaw.isPresent()) {
            return mRaw.get().hashCode();
        } else {
            // Mirrors equals: a raw string hashes as the string, otherwise the ID is combined with
            // the element-wise hash of the arguments.
            return HashUtil.combine(mResourceID, Arrays.hashCode(mFormatArgs));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LocalizedString)) return false;

        LocalizedString localizedString = (LocalizedString)other;

        // The branch follows this instance's form; a raw instance only equals another whose raw
        // string is equal, since an absent Optional never equals a present one.
        if (mRaw.isPresent()) {
            return mRaw.equals(localizedString.mRaw);
        } else {
            boolean resourceIdsMatch = (mResourceID == localizedString.mResourceID);
            boolean formatArgsMatch  = Arrays.equals(mFormatArgs, localizedString.mFormatArgs);
            return resourceIdsMatch && formatArgsMatch;
        }
    }

    // Methods implementing Parcelable Interface.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, @SuppressWarnings("UnusedParameters") int flags) {
        // The private Parcel constructor reads these five values in this exact order, so both must
        // change together; an absent raw string is written as null and the booleans as 1 or 0.
        out.writeInt(mResourceID);
        out.writeArray(mFormatArgs);
        out.writeString(mRaw.orNull());
        out.writeInt(mCapitalize ? 1 : 0);
        out.writeInt(mPluralize ? 1 : 0);
    }

    private LocalizedString(Parcel in) {
        mResourceID = in.readInt();

        // readArray always yields an Object[], so the elements are copied into a Serializable[].
        Object[] formatArgs = in.readArray(Serializable[].class.getClassLoader());
        mFormatArgs = formatArgs != null
                ? Arrays.copyOf(formatArgs, formatArgs.length, Serializable[].class)
                : null;
        // A null string read back becomes absent again, restoring the resource form.
        mRaw = Optional.fromNullable(in.readString());
        mCapitalize = in.readInt() != 0;
        mPluralize = in.readInt() != 0;
    }

    /**
     * Android's Parcelable machinery uses this to rebuild instances and typed arrays from a
     * Parcel.
     */
    public static final Creator<LocalizedString> CREATOR = new Creator<LocalizedString>() {
        @Override
        public LocalizedString createFromParcel(Parcel in) {
            return new LocalizedString(in);
        }

        @Override
        public LocalizedString[] newArray(int size) {
            return new LocalizedString[size];
        }
    };
}
