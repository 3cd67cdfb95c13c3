/*
 * Player settings as enums, each with the KEY string it is stored under and its DEFAULT value.
 * PCMVolumeMode and SurroundSoundPassthrough can also parse a stored string back into a constant.
 */
package com.raltania.tablo.viewmodel.common.player;

public final class PlayerPreferences {
    public enum ClosedCaptions {
        ENABLED,
        DISABLED;

        public static final String KEY = "com.raltania.tablo.viewmodel.common.player.CLOSED_CAPTIONS";
        public static final ClosedCaptions DEFAULT = DISABLED;
    }

    public enum CommercialSkip {
        ENABLED,
        DISABLED;

        public static final String KEY = "com.raltania.tablo.viewmodel.common.player.COMMERCIAL_SKIP";
        public static final CommercialSkip DEFAULT = ENABLED;
    }

    public enum PCMVolumeMode {
        VARIABLE,
        FIXED;

        public static final String KEY = "com.raltania.tablo.viewmodel.common.player.PCMVolumeMode";
        public static final PCMVolumeMode DEFAULT = VARIABLE;

        public static PCMVolumeMode fromValue(final String value) {
            // valueOf is case-sensitive. It throws IllegalArgumentException for a name that is not
            // a constant and NullPointerException for null.
            return valueOf(value);
        }
    }

    public enum SurroundSoundPassthrough {
        ENABLED,
        DISABLED;

        public static final String KEY = "com.raltania.tablo.viewmodel.common.player.SURROUND_SOUND_PASSTHROUGH";
        public static final SurroundSoundPassthrough DEFAULT = DISABLED;

        public static SurroundSoundPassthrough fromValue(final String value) {
            // "auto" maps to ENABLED
            if ("auto".equalsIgnoreCase(value)) {
                return ENABLED;
            }
            return valueOf(value);
        }
    }
}
