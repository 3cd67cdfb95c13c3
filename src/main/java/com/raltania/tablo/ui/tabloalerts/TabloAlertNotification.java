/*
 * Holds localizable title and detail text for an alert banner, keyed by an identity enum that
 * alone decides equality, hashing and ordering. The text becomes an AlertNotification only when a
 * Context is supplied to resolve it.
 */
package com.raltania.tablo.ui.tabloalerts;

import android.content.Context;

import com.raltania.tablo.ui.alertbanner.AlertNotification;
import com.raltania.tablo.viewmodel.localization.Localizable;

/**
 * A simple, struct-like holder of the content for an AlertNotification that associates
 * that content with an identity for comparison.
 */
public class TabloAlertNotification implements Comparable<TabloAlertNotification> {
    private final Localizable mTitle;
    private final Localizable mDetail;
    private final TabloAlertNotificationIdentity mIdentity;

    public TabloAlertNotification(Localizable title, Localizable detail, TabloAlertNotificationIdentity identity) {
        mTitle = title;
        mDetail = detail;
        mIdentity = identity;
    }

    public AlertNotification createAlertNotification(Context context) {
        return new AlertNotification(mTitle.getLocalizedString(context), mDetail.getLocalizedString(context));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        TabloAlertNotification that = (TabloAlertNotification) other;

        // Title and detail are ignored, so two alerts with the same identity but different text
        // are equal.
        return mIdentity == that.mIdentity;
    }

    @Override
    public int hashCode() {
        // The identity must be non-null for hashing to work.
        return mIdentity.hashCode();
    }

    @Override
    public int compareTo(TabloAlertNotification other) {
        // Reversed ordinals put later identities first: this CLOUD_DVR_GRACE_PERIOD (3) against
        // HARD_DRIVE_MISSING (0) gives 0 - 3 = -3, so the grace-period alert sorts ahead.
        return other.mIdentity.ordinal() - mIdentity.ordinal();
    }
}
