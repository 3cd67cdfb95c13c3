/*
 * Holds the data for an option selection screen: a title, a description, an optional background
 * image URL and an ordered list of choices. Each choice in the nested Option has a label, a
 * numeric id, a value of any type and a selected flag. Every field in both classes is set once in
 * its constructor and only read afterwards. Both classes define value equality and hashing, so two
 * whole screens can be compared directly.
 */
package com.raltania.tablo.viewmodel.common.options.common.select;

import com.google.common.base.Optional;
import com.raltania.tablo.viewmodel.localization.Localizable;

import java.net.URL;
import java.util.List;

public final class OptionSelectViewData {
    public static class Option {
        private final Localizable mLabel;
        private final long mId;
        private final Object mValue;
        private final boolean mSelected;

        public Option(Localizable label, long id, Object value, boolean selected) {
            mLabel = label;
            mId = id;
            mValue = value;
            mSelected = selected;
        }

        public Localizable getLabel() {
            return mLabel;
        }

        public Object getValue() {
            return mValue;
        }

        public long getId() {
            return mId;
        }

        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Option option = (Option) o;

            // Equality checks the id first, then the selected flag, then the value; the label is
            // not compared, so two options that differ only in label count as equal here. The
            // value must be non-null because its own equals method is called.
            if (mId != option.mId) {
                return false;
            }
            if (mSelected != option.mSelected) {
                return false;
            }
            return mValue.equals(option.mValue);

        }

        @Override
        public int hashCode() {
            int result = mLabel.hashCode();
            // Folds the 64-bit id into 32 bits by XOR of its high and low halves, as Long.hashCode
            // does; for example, ids 1 and 4294967296 both fold to 1. Label and value must be
            // non-null, or hashing throws NullPointerException.
            result = 31 * result + (int) (mId ^ (mId >>> 32));
            result = 31 * result + mValue.hashCode();
            result = 31 * result + (mSelected ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Option{" +
                    "mLabel=" + mLabel +
                    ", mId=" + mId +
                    ", mValue=" + mValue +
                    ", mSelected=" + mSelected +
                    '}';
        }
    }

    private final Localizable mTitle;
    private final Localizable mDescription;
    private final Optional<URL> mBackgroundImageURL;
    /**
     * The caller's list reference is stored as passed, so later changes to that list show up
     * through getOptions and in equals and hashCode.
     */
    private final List<Option> mOptions;

    public OptionSelectViewData(Localizable title, Localizable description, Optional<URL> backgroundImageURL, List<Option> options) {
        mTitle = title;
        mDescription = description;
        mBackgroundImageURL = backgroundImageURL;
        mOptions = options;
    }

    public Localizable getTitle() {
        return mTitle;
    }

    public Localizable getDescription() {
        return mDescription;
    }

    public Optional<URL> getBackgroundImageURL() {
        return mBackgroundImageURL;
    }

    public List<Option> getOptions() {
        return mOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OptionSelectViewData that = (OptionSelectViewData) o;

        if (!mTitle.equals(that.mTitle)) {
            return false;
        }
        if (!mDescription.equals(that.mDescription)) {
            return false;
        }
        if (!mBackgroundImageURL.equals(that.mBackgroundImageURL)) {
            return false;
        }
        // Lists compare element by element in order, so the same options in a different order make
        // two screens unequal. All four fields must be non-null for this method and for hashCode.
        return mOptions.equals(that.mOptions);

    }

    @Override
    public int hashCode() {
        int result = mTitle.hashCode();
        result = 31 * result + mDescription.hashCode();
        result = 31 * result + mBackgroundImageURL.hashCode();
        result = 31 * result + mOptions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "OptionSelectViewData{" +
                "mTitle=" + mTitle +
                ", mDescription=" + mDescription +
                ", mBackgroundImageURL=" + mBackgroundImageURL +
                ", mOptions=" + mOptions +
                '}';
    }
}
