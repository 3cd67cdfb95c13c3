package com.raltania.common.platform;

/**
 * This enumeration specifies the different features that the Platform
 * can use.
 */
public enum PlatformFeature {
    /**
     * Every feature is treated as supported.
     */
    ALL,

    /**
     * The device runs in television UI mode with Leanback support.
     */
    LEANBACK,
    /**
     * The platform uses an ARM 32 processor.
     */
    ARCHITECTURE_ARM_32,
    /**
     * The platform uses an ARM 64 processor.
     */
    ARCHITECTURE_ARM_64,

    /**
     * The user can move the application to external storage (such as a USB
     * storage stick).
     */
    MOVE_APP_TO_EXTERNAL_USB_DRIVE,
    /**
     * External USB storage can be read from.
     */
    EXTERNAL_USB_DRIVE_READ,
    /**
     * External USB storage can be written to.
     */
    EXTERNAL_USB_DRIVE_WRITE,

    /**
     * The platform supports geographical location lookup.
     */
    LOCATION_LOOKUP,

    /**
     * The platform has sufficient graphics power to display animations
     * smoothly.
     */
    FAST_ANIMATIONS,
    /**
     * The platform has sufficient graphics power to display semi-opaque
     * graphics (on top of graphics) smoothly.
     */
    FAST_ALPHA_COMPOSITING,
    /**
     * The platform has a fast processor.
     */
    FAST_PROCESSOR,

    /**
     * A USB tuner source can be used.
     */
    USB_TUNER_SOURCE
}
