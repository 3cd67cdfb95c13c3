/*
 * Detects the Android device the code runs on and exposes a fixed set of PlatformFeature flags for
 * it. initialise must be called once with the application Context; it stores that Context and
 * picks one nested subclass by matching Build properties in a fixed order. Each subclass supplies
 * its own feature list, which the base constructor then adjusts for the UI mode the UiModeManager
 * reports. After that, callers reach the chosen instance through currentPlatform and query it with
 * supportsFeature or supportedFeatures.
 */
package com.raltania.common.platform;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * This class identifies the platform that the library is running on
 * along with specific features that might be used.
 */
public abstract class Platform {
    /**
     * The detected platform instance; it stays null until initialise succeeds and is never
     * replaced afterwards, because a second initialise call throws.
     */
    private static Platform singular;

    /**
     * Must be called once, before currentPlatform is used, and only with the application-level
     * Context; either precondition failing throws before any static state changes.
     */
    public static void initialise(final Context context) {
        // A Context passes only if it equals its own getApplicationContext(), so an Activity or
        // Service Context is rejected with IllegalArgumentException.
        if (!context.getApplicationContext().equals(context)) {
            throw new IllegalArgumentException("Context is not the application's Context.");
        }

        if (isInitialised()) {
            throw new IllegalStateException("Already initialised.");
        }

        // The static Context is stored before the platform is created, so isInitialised already
        // reports true while createCurrentPlatform runs.
        applicationContext = context;
        singular = createCurrentPlatform(context);
    }

    /**
     * Initialisation is judged by the static Context field rather than by singular.
     */
    public static boolean isInitialised() {
        return (applicationContext != null);
    }

    /////////////////////////////////////////////////

    private static Context applicationContext;
    /**
     * The Context every instance is built with; createSupportedFeatures reads it during
     * construction to reach the UI mode service.
     */
    private final Context mApplicationContext;
    /**
     * Built once in the constructor; this exact set is what supportedFeatures returns and
     * supportsFeature searches.
     */
    private final Set<PlatformFeature> mSupportedFeatures;

    /**
     * Private, so only the nested classes in this file can extend Platform, and those classes in
     * turn expose only private constructors that createCurrentPlatform calls.
     */
    private Platform(final Context applicationContext) {
        mApplicationContext = applicationContext;
        // Must run after mApplicationContext is assigned, since createSupportedFeatures uses it;
        // it also calls the subclass hook while the subclass constructor has not yet finished.
        mSupportedFeatures = createSupportedFeatures();
    }

    public String getPlatformName() {
        // Decided by Build.BRAND alone, not by which subclass was chosen, so any Amazon-branded
        // device reports "Fire TV" even when it falls through to UnknownPlatform.
        return isAmazonDevice() ? ("Fire TV") : ("Android");
    }

    public String getFriendlyName() {
        return (Build.MODEL + " (" + Build.PRODUCT + ")");
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Returns the platform detected by {@link #initialise(Context)}.
     */
    public static Platform currentPlatform() {
        // Returns null if initialise has not run yet.
        return singular;
    }

    /**
     * Checks run top to bottom and the first match wins, so the emulator test only applies to
     * devices that matched no named model, and anything left over becomes UnknownPlatform. For
     * example, BRAND "amazon" with MODEL "aftt" fails the AFTM test and matches the AFTT test,
     * giving FireTvStickGen2, since both comparisons ignore case.
     */
    private static Platform createCurrentPlatform(final Context applicationContext) {
        if (isNvidiaShield()) {
            return new NvidiaShieldTV(applicationContext);
        } else if (isFireTVStick()) {
            return new FireTvStick(applicationContext);
        } else if (isFireTVStickGen2()) {
            return new FireTvStickGen2(applicationContext);
        } else if (isFireTVGen1()) {
            return new FireTvGen1(applicationContext);
        } else if (isFireTVGen2()) {
            return new FireTvGen2(applicationContext);
        } else if (isFireTVGen3()) {
            return new FireTvGen3(applicationContext);
        } else if (isFireTVCube()) {
            return new FireTVCube(applicationContext);
        } else if (isFireTVEdition()) {
            return new FireTVEdition(applicationContext);
        } else if (isGeniatechATV495Max()) {
            return new MyGicaATV495Max(applicationContext);
        } else if (isMiBox3()) {
            return new MiBox3(applicationContext);
        } else if (isSonyBravia4K()) {
            return new SonyBravia4KGB(applicationContext);
        } else if (isEmulator()) {
            return new Emulator(applicationContext);
        } else {
            return new UnknownPlatform(applicationContext);
        }
    }

    /////////////////////////////////////////////////

    private Set<PlatformFeature> createSupportedFeatures() {
        // The subclass list is the starting point and is changed in place below, so
        // onCreateSupportedFeatures must return a mutable set such as the HashSet from
        // Sets.newHashSet.
        final Set<PlatformFeature> supportedFeatures
                = onCreateSupportedFeatures();
        final UiModeManager uiModeManager
                = (UiModeManager) mApplicationContext.getSystemService(Context.UI_MODE_SERVICE);
        // Television mode is taken from the current UI mode type reported by the system, not from
        // the device model.
        final boolean isTv = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        // LEANBACK in the final set follows the UI mode: it is added on a TV even for
        // UnknownPlatform, whose list lacks it, and removed otherwise even when the subclass lists
        // it.
        if (isTv) {
            if (!supportedFeatures.contains(PlatformFeature.LEANBACK)) {
                supportedFeatures.add(PlatformFeature.LEANBACK);
            }
        } else {
            if (supportedFeatures.contains(PlatformFeature.LEANBACK)) {
                supportedFeatures.remove(PlatformFeature.LEANBACK);
            }
        }

        return supportedFeatures;
    }

    /**
     * Called once per instance from the Platform constructor; implementations should return a
     * fresh mutable set, because the base class adds and removes LEANBACK on it and keeps it as
     * the instance's feature set.
     */
    protected abstract Set<PlatformFeature> onCreateSupportedFeatures();

    public Set<PlatformFeature> supportedFeatures() {
        // The stored set itself is returned, so any change a caller makes to it also changes later
        // supportsFeature answers.
        return (mSupportedFeatures);
    }

    /**
     * ALL acts as a wildcard and makes every query true; otherwise plain membership decides, so
     * FireTvStick, whose list lacks FAST_PROCESSOR, answers false for it.
     */
    public boolean supportsFeature(final PlatformFeature feature) {
        return (supportedFeatures().contains(PlatformFeature.ALL)
                || supportedFeatures().contains(feature));
    }

    public boolean isAmazonDevice() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon");
    }

    private static boolean isNvidiaShield() {
        // MODEL is upper-cased before a substring test, so any NVIDIA model name containing
        // "shield" in any case matches.
        return android.os.Build.BRAND.equalsIgnoreCase("NVIDIA")
                && android.os.Build.MODEL.toUpperCase().contains("SHIELD");
    }

    private static boolean isFireTVStick() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("AFTM");
    }

    private static boolean isFireTVStickGen2() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("AFTT");
    }

    private static boolean isFireTVGen1() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("AFTB");
    }

    private static boolean isFireTVGen2() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("AFTS");
    }

    private static boolean isFireTVGen3() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("AFTN");
    }

    private static boolean isFireTVCube() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("AFTA");
    }

    /**
     * Either of two model codes identifies this platform; all other Amazon checks above accept
     * exactly one code.
     */
    private static boolean isFireTVEdition() {
        return android.os.Build.BRAND.equalsIgnoreCase("Amazon")
                && (android.os.Build.MODEL.equalsIgnoreCase("AFTRS") || android.os.Build.MODEL.equalsIgnoreCase("AFTKMST12"));
    }

    private static boolean isGeniatechATV495Max() {
        return android.os.Build.BRAND.equalsIgnoreCase("Geniatech")
                && android.os.Build.MODEL.equalsIgnoreCase("ATV495MAX");
    }

    private static boolean isMiBox3() {
        return android.os.Build.BRAND.equalsIgnoreCase("Xiaomi")
                && android.os.Build.MODEL.equalsIgnoreCase("MIBOX3");
    }

    private static boolean isSonyBravia4K() {
        // Matching ignores case, so the lowercase brand literal still matches an upper- or
        // mixed-case BRAND.
        return android.os.Build.BRAND.equalsIgnoreCase("sony")
                && android.os.Build.MODEL.equalsIgnoreCase("BRAVIA 4K GB ATV3");
    }

    private static boolean isEmulator() {
        // Any one of these fingerprint, model, manufacturer, brand-and-device or product tests is
        // enough to treat the device as an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("sdk_google")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /////////////////////////////////////////////////

    /**
     * An NVIDIA Shield with Leanback support.
     */
    public static final class NvidiaShieldTV extends Platform  {
        /**
         * Instances come only from createCurrentPlatform, which reaches this private constructor
         * from the enclosing class.
         */
        private NvidiaShieldTV(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // Among the shown platforms, only this list includes USB_TUNER_SOURCE, and only this
            // one and Emulator include ARCHITECTURE_ARM_64.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.ARCHITECTURE_ARM_64,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE,
                    PlatformFeature.MOVE_APP_TO_EXTERNAL_USB_DRIVE,
                    PlatformFeature.LOCATION_LOOKUP,
                    PlatformFeature.USB_TUNER_SOURCE
            );
        }
    }

    /**
     * A Fire TV Stick.
     */
    public static final class FireTvStick extends Platform {
        private FireTvStick(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // The shortest list here: with no FAST_ALPHA_COMPOSITING or FAST_PROCESSOR,
            // supportsFeature answers false for both on this device.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.FAST_ANIMATIONS
            );
        }
    }

    /**
     * A Fire TV Stick (2nd gen).
     */
    public static final class FireTvStickGen2 extends Platform {
        private FireTvStickGen2(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // Same as FireTvStick plus FAST_ALPHA_COMPOSITING.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING
            );
        }
    }

    /**
     * A Fire TV.
     */
    public static final class FireTvGen1 extends Platform {
        private FireTvGen1(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // Matches SonyBravia4KGB's list; it lacks FAST_PROCESSOR, which FireTvGen2 and later
            // Fire TV models add.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE
            );
        }
    }

    /**
     * A Fire TV 2.
     */
    public static final class FireTvGen2 extends Platform {
        private FireTvGen2(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // The same seven features are listed for FireTvGen3, FireTVCube and FireTVEdition, so
            // changing one of these lists leaves the others as they are.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE
            );
        }
    }

    /**
     * A Fire TV 3.
     */
    public static final class FireTvGen3 extends Platform {
        private FireTvGen3(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE
            );
        }
    }

    /**
     * A Fire TV Cube.
     */
    public static final class FireTVCube extends Platform {
        private FireTVCube(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE
            );
        }
    }

    /**
     * A Fire TV Edition.
     */
    public static final class FireTVEdition extends Platform {
        private FireTVEdition(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE
            );
        }
    }

    /**
     * A MyGica ATV495 Max.
     */
    public static final class MyGicaATV495Max extends Platform {
        private MyGicaATV495Max(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // Matches MiBox3's list exactly, adding MOVE_APP_TO_EXTERNAL_USB_DRIVE and
            // LOCATION_LOOKUP to the seven-feature Fire TV set.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE,
                    PlatformFeature.MOVE_APP_TO_EXTERNAL_USB_DRIVE,
                    PlatformFeature.LOCATION_LOOKUP
            );
        }
    }

    /**
     * A Mi Box 3.
     */
    public static final class MiBox3 extends Platform {
        private MiBox3(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE,
                    PlatformFeature.MOVE_APP_TO_EXTERNAL_USB_DRIVE,
                    PlatformFeature.LOCATION_LOOKUP
            );
        }
    }

    /**
     * A Sony Bravia 4K GB.
     */
    public static final class SonyBravia4KGB extends Platform {
        private SonyBravia4KGB(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // Lacks FAST_PROCESSOR, unlike MiBox3 and the newer Fire TV models.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE
            );
        }
    }

    /**
     * An Android emulator.
     */
    public static final class Emulator extends Platform {
        private Emulator(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // Lists every PlatformFeature except ALL and USB_TUNER_SOURCE, so most feature-gated
            // paths can be exercised on an emulator.
            return Sets.newHashSet(
                    PlatformFeature.LEANBACK,
                    PlatformFeature.ARCHITECTURE_ARM_32,
                    PlatformFeature.ARCHITECTURE_ARM_64,
                    PlatformFeature.MOVE_APP_TO_EXTERNAL_USB_DRIVE,
                    PlatformFeature.EXTERNAL_USB_DRIVE_READ,
                    PlatformFeature.EXTERNAL_USB_DRIVE_WRITE,
                    PlatformFeature.LOCATION_LOOKUP,
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR
            );
        }
    }

    /**
     * An unknown platform.
     */
    public static final class UnknownPlatform extends Platform {
        private UnknownPlatform(final Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public Set<PlatformFeature> onCreateSupportedFeatures() {
            // The fallback list has no LEANBACK, so an unrecognised device gets it only when
            // createSupportedFeatures finds television UI mode.
            return Sets.newHashSet(
                    PlatformFeature.FAST_ANIMATIONS,
                    PlatformFeature.FAST_ALPHA_COMPOSITING,
                    PlatformFeature.FAST_PROCESSOR,
                    PlatformFeature.ARCHITECTURE_ARM_32
            );
        }
    }
}
