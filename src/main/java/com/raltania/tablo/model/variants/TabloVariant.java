/*
 * Defines the build variants as constants, each an anonymous subclass giving a friendly name and
 * the platform features it needs. The constructor is private and equals is not overridden, so
 * variants are compared by identity, as isHDMIProduct does. The current variant comes from
 * VariantConfig, and supportsCurrentPlatform checks it against Platform.currentPlatform.
 */
package com.raltania.tablo.model.variants;

import com.google.common.collect.Sets;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.tablo.model.VariantConfig;

import java.util.Set;

/*
A client variant describes the content and behaviour of the current
client build. It can be used to add any amount of if-statements for
checking what the current build variant is.
 */

public abstract class TabloVariant {

    public static final TabloVariant PREVIEW_CLIENT = new TabloVariant() {

        @Override
        public Set<PlatformFeature> requiredPlatformFeatures() {

            // Builds a new HashSet on every call, so a caller may change the returned set without
            // affecting later calls. Every constant here requires only LEANBACK.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK
            );
        }

        @Override
        public String getFriendlyName() {

            return "preview";
        }
    };

    public static final TabloVariant CLIENT = new TabloVariant() {

        @Override
        public Set<PlatformFeature> requiredPlatformFeatures() {

            return Sets.newHashSet(
                    PlatformFeature.LEANBACK
            );
        }

        @Override
        public String getFriendlyName() {

            return "normal";
        }
    };

    public static final TabloVariant HDMI_CLIENT = new TabloVariant() {

        @Override
        public Set<PlatformFeature> requiredPlatformFeatures() {

            return Sets.newHashSet(
                    PlatformFeature.LEANBACK
            );
        }

        @Override
        public String getFriendlyName() {

            return "tabloHDMI";
        }
    };

    public static final TabloVariant ALTICAST_HDMI_CLIENT = new TabloVariant() {

        @Override
        public Set<PlatformFeature> requiredPlatformFeatures() {

            return Sets.newHashSet(
                    PlatformFeature.LEANBACK
            );
        }

        @Override
        public String getFriendlyName() {

            return "alticastHDMI";
        }
    };

    public static final TabloVariant LIVE_TV = new TabloVariant() {

        @Override
        public Set<PlatformFeature> requiredPlatformFeatures() {

            return Sets.newHashSet(
                    PlatformFeature.LEANBACK
            );
        }

        @Override
        public String getFriendlyName() {

            return "liveTV";
        }
    };

    public static final TabloVariant SKINNY_BASIC_TV = new TabloVariant() {

        @Override
        public Set<PlatformFeature> requiredPlatformFeatures() {

            return Sets.newHashSet(
                    PlatformFeature.LEANBACK
            );
        }

        @Override
        public String getFriendlyName() {

            return "skinnyBasicTV";
        }
    };

    private TabloVariant() {
    }

    public static TabloVariant currentVariant() {

        return VariantConfig.currentVariant();
    }

    public static boolean supportsCurrentPlatform() {

        return currentVariant().supportsPlatform(Platform.currentPlatform());
    }

    /**
     * A platform that lists ALL passes regardless of what is required; otherwise it must offer
     * every required feature. With required {LEANBACK}, a platform offering {LEANBACK, X} passes,
     * one offering {X} fails, and one offering {ALL} passes.
     */
    public boolean supportsPlatform(final Platform platform) {

        return platform.supportedFeatures().contains(PlatformFeature.ALL) || platform.supportedFeatures().containsAll(requiredPlatformFeatures());
    }

    public abstract String getFriendlyName();

    public abstract Set<PlatformFeature> requiredPlatformFeatures();

    public boolean isHDMIProduct() {

        // Compares references against the two HDMI constants; every other variant, including
        // CLIENT, returns false.
        return (this == HDMI_CLIENT) || (this == ALTICAST_HDMI_CLIENT);
    }
}
