/*
 * Keeps the set of pending alerts for one view and shows only the highest-priority one on the
 * AlertBanner at a time. showNotification and dismissNotification compare against the current top,
 * found by sorting in natural order, and swap the banner when the top changes.
 * dismissAllNotifications clears both the banner and the set. The view is held weakly so the
 * manager does not keep it alive.
 */
package com.raltania.tablo.leanback.ui;

import android.view.View;

import com.raltania.tablo.leanback.ui.common.alertbanner.AlertBanner;
import com.raltania.tablo.ui.tabloalerts.TabloAlertNotification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class TabloAlertManager {
    /**
     * Duplicate detection relies on TabloAlertNotification's equals and hashCode; the top alert is
     * the greatest by compareTo.
     */
    private final HashSet<TabloAlertNotification> mNotifications;
    private final WeakReference<View> mView;

    public TabloAlertManager(View view) {
        mView = new WeakReference<>(view);
        mNotifications = new HashSet<>();
    }

    public void showNotification(TabloAlertNotification alertNotification) {
        if (mNotifications.contains(alertNotification)) {
            return;
        }
        final View rootView = mView.get();
        // The top is looked up before the add, so the comparison is against the alert already on
        // the banner; a new alert that does not compare greater is stored but stays hidden until
        // higher ones are dismissed.
        final TabloAlertNotification existingHighestPriorityNotification = findHighestPriorityNotification();
        mNotifications.add(alertNotification);
        if (existingHighestPriorityNotification != null) {
            if (alertNotification.compareTo(existingHighestPriorityNotification) > 0) {
                AlertBanner.dismissNotification(existingHighestPriorityNotification.createAlertNotification(rootView.getContext()), rootView);
                AlertBanner.showNotification(alertNotification.createAlertNotification(rootView.getContext()), rootView);
            }
        } else {
            AlertBanner.showNotification(alertNotification.createAlertNotification(rootView.getContext()), rootView);
        }
    }

    public void dismissNotification(TabloAlertNotification alertNotification) {
        if (!mNotifications.contains(alertNotification)) {
            return;
        }
        final View rootView = mView.get();
        final TabloAlertNotification existingHighestPriorityNotification = findHighestPriorityNotification();
        // Only the alert currently on the banner needs taking down; a hidden one is just removed
        // from the set.
        if (existingHighestPriorityNotification != null && existingHighestPriorityNotification.equals(alertNotification)) {
            AlertBanner.dismissNotification(alertNotification.createAlertNotification(rootView.getContext()), rootView);
        }
        mNotifications.remove(alertNotification);
        final TabloAlertNotification newHighestPriorityNotification = findHighestPriorityNotification();
        // The highest remaining alert is shown after every removal, including when the removed
        // alert was hidden and the top did not change.
        if (newHighestPriorityNotification != null) {
            AlertBanner.showNotification(newHighestPriorityNotification.createAlertNotification(rootView.getContext()), rootView);
        }
    }

    public void dismissAllNotifications() {
        AlertBanner.dismissAllNotifications(mView.get());
        mNotifications.clear();
    }
    
    /**
     * Sorts a copy by natural order and takes the last element; null when no alerts are held.
     */
    private TabloAlertNotification findHighestPriorityNotification() {
        final List<TabloAlertNotification> notificationList = new ArrayList<>(mNotifications);
        Collections.sort(notificationList);
        return notificationList.isEmpty() ? null : notificationList.get(notificationList.size() - 1);
    }
}
