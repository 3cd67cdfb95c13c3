package com.raltania.tablo.viewmodel.leanback.guide;

import com.raltania.tablo.model.objects.guide.GuideAiringQualifiers;

/**
 * A bitmask of qualifiers for a guide airing.
 */
public final class Qualifiers {

    /**
     * New value.
     */
    public static final int NEW = 2;

    /**
     * LIVE value.
     */
    public static final int LIVE = 1;

    /**
     * Mutable through insert, yet hashCode reads this field. An instance used as a hash key must
     * not be changed afterwards.
     */
    private int mRawValue;

    /**
     * Default constructor.
     * <p>
     * The qualifiers are empty upon instantiation.
     */
    public Qualifiers() {
        this(0x0);
    }

    /**
     * Raw value constructor.
     *
     * @param rawValue The raw bitmask value used to initialize this class.
     */
    public Qualifiers(int rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Used to query if a particular qualifier is present.
     *
     * @param qualifiers The qualifier you are querying. You can specify more than one qualifier.
     *                   For example: {@code Qualifiers.NEW | Qualifiers.LIVE}.<br><i>Note: If you
     *                   specify more than one qualifier, only one qualifier need be present to get
     *                   a {@code true} result.</i>
     * @return True if the queried qualifier is present. False otherwise.
     */
    public boolean contains(int qualifiers) {
        // True if any queried bit is set. For example, with mRawValue 2 (NEW), contains(NEW |
        // LIVE) = (3 & 2) != 0 is true.
        return ((qualifiers & mRawValue) != 0x0);
    }

    /**
     * Used to insert a qualifier.
     *
     * @param qualifier The qualifier you wish to insert.
     */
    public void insert(int qualifier) {
        mRawValue |= qualifier;
    }

    /**
     * Also equals a boxed Integer holding the same raw value. This is not symmetric, since
     * Integer.equals(Qualifiers) is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Qualifiers) {
            Qualifiers other = (Qualifiers) obj;

            return mRawValue == other.mRawValue;
        }

        if (obj instanceof Integer) {
            Integer other = (Integer) obj;

            return mRawValue == other;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mRawValue;
    }

    /**
     * Converts guide airing qualifiers into general qualifiers
     *
     * @param guideAiringQualifiers Array item to convert
     * @return Qualifiers
     */
    public static Qualifiers fromAiringQualifiers(GuideAiringQualifiers guideAiringQualifiers) {
        // The airing bit values are swapped in this class: airing 2 maps to LIVE (1), and airing 1
        // maps to NEW (2). Keep this mapping if either set of constants changes.
        Qualifiers convertedQualifiers = new Qualifiers();

        if (guideAiringQualifiers.contains(2)) {
            convertedQualifiers.insert(LIVE);
        }

        if (guideAiringQualifiers.contains(1)) {
            convertedQualifiers.insert(NEW);
        }

        return convertedQualifiers;
    }
}
