/*
 * Maps the raw subtype strings in discovery responses to constants. valueFor does an exact,
 * case-sensitive match over the constants and returns null for null or unknown input.
 * equals(String) compares this constant with that lookup, so an unknown string is never equal.
 */
package com.raltania.tablo.model.discovery.bongour;

public enum BongourDeviceSubtype {
    DUAL("dual"), QUAD("quad"), DUO("duo"), UNO("uno"), GII("gii"), GIV("giv"), HDMI("hdmi"), HDMI4("hdmi4"), NONE("none");

    private String mSubtypeString;

    BongourDeviceSubtype(String subtypeString) {
        mSubtypeString = subtypeString;
    }

    public String getRawSubtype() {
        return mSubtypeString;
    }

    public boolean equals(String subtypeString) {
        BongourDeviceSubtype subtype = BongourDeviceSubtype.valueFor(subtypeString);
        return this.equals(subtype);
    }

    public static BongourDeviceSubtype valueFor(String subtypeString) {
        if (subtypeString == null) {
            return null;
        }
        for (BongourDeviceSubtype subtype : values()) {
            if (subtypeString.equals(subtype.mSubtypeString)) {
                return subtype;
            }
        }
        return null;
    }
}
