/*
 * Builds each kind of TabloAlertNotification, pairing title and detail text with the identity that
 * makes repeated alerts of the same kind compare equal. Each call returns a new instance.
 */
package com.raltania.tablo.ui.tabloalerts;

import com.google.common.base.Optional;
import com.raltania.tablo.ui.R;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.Date;

public class TabloAlertNotificationFactory {
    public static TabloAlertNotification makeUsbTunerDeniedAlertNotification() {
        return new TabloAlertNotification(
            new LocalizedString(R.string.alert_notification_usb_tuner_denied_title),
            new LocalizedString(R.string.alert_notification_usb_tuner_denied_detail),
            TabloAlertNotificationIdentity.USB_TUNER_DENIED
        );
    }

    /**
     * The disconnected tuner is keyed as USB_TUNER_MISSING, a different identity from the denied
     * case, so these two alerts never compare equal.
     */
    public static TabloAlertNotification makeUsbTunerDisconnectedAlertNotification() {
        return new TabloAlertNotification(
            new LocalizedString(R.string.alert_notification_usb_tuner_disconnected_title),
            new LocalizedString(R.string.alert_notification_usb_tuner_disconnected_detail),
            TabloAlertNotificationIdentity.USB_TUNER_MISSING
        );
    }

    public static TabloAlertNotification makeHardDriveDisconnectedAlertNotification() {
        return new TabloAlertNotification(
            new LocalizedString(R.string.alert_notification_hard_drive_disconnected_title),
            new LocalizedString(R.string.alert_notification_hard_drive_disconnected_detail),
            TabloAlertNotificationIdentity.HARD_DRIVE_MISSING
        );
    }

    /**
     * The detail text is assembled here from fixed English phrases. With a date present, the text
     * ends in that date as formatted by DisplayFormatter; with an absent Optional, it ends in
     * "soon."
     */
    public static TabloAlertNotification makeCloudDVRGraceAlertNotification(Optional<Date> expirationDate) {
        String detailString;
        if (expirationDate.isPresent()) {
            detailString = "In order to keep your Cloud Recordings, subscribe again before " + DisplayFormatter.formattedDate(expirationDate.get());
        } else {
            detailString = "In order to keep your Cloud Recordings, subscribe again soon.";
        }

        // Plain strings go into LocalizedString here, while the other makers pass string resource
        // ids.
        return new TabloAlertNotification(
            new LocalizedString("Cloud DVR Subscription Expired"),
            new LocalizedString(detailString),
            TabloAlertNotificationIdentity.CLOUD_DVR_GRACE_PERIOD
        );
    }
}
