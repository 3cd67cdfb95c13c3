package com.raltania.tablo.ui.tabloalerts;

/**
 * An identity for cross-comparing TabloAlertNotifications.
 */
public enum TabloAlertNotificationIdentity {
    /**
     * Declaration order sets sort priority through compareTo; reordering changes which alert sorts
     * first.
     */
    HARD_DRIVE_MISSING,
    USB_TUNER_MISSING,
    USB_TUNER_DENIED,
    CLOUD_DVR_GRACE_PERIOD;
}
