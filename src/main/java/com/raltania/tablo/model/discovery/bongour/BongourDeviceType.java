/*
 * Maps raw device type strings to constants by exact, case-sensitive lookup in valueFor, which
 * returns null for null or unmatched input. equals(String) compares this constant with that
 * result, and findAllDevices filters responses by type this way.
 */
package com.raltania.tablo.model.discovery.bongour;

public enum BongourDeviceType {
    JETSTREAM("jet"), SLIPSTREAM_ALPHA("slip"), TABLO("tablo"), ANY("any");

    private String mTypeString;

    BongourDeviceType(String typeString) {
        mTypeString = typeString;
    }

    public boolean equals(String typeString) {
        BongourDeviceType type = BongourDeviceType.valueFor(typeString);
        return this.equals(type);
    }

    public static BongourDeviceType valueFor(String typeString) {
        if (typeString == null) {
            return null;
        }
        for (BongourDeviceType type : values()) {
            if (typeString.equals(type.mTypeString)) {
                return type;
            }
        }
        return null;
    }
}
