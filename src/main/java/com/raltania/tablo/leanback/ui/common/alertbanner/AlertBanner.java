package com.raltania.tablo.leanback.ui.common.alertbanner;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.raltania.tablo.ui.alertbanner.AlertNotification;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.util.UiUtils;

/**
 * Manages the displaying and dismissing of alert notifications for a given View (or Activity).
 */
public class AlertBanner {
    /**
     * Must be called on the main thread; otherwise CalledFromWrongThreadException is thrown before
     * any notification is built.
     */
    public static AlertNotification showNotification(String title, String detail, View view) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("AlertNotification must only be called from the main thread.");
        }

        AlertNotification notification = new AlertNotification(title, detail);
        return showNotification(notification, view);
    }

    /**
     * Reuses an existing AlertBannerView in the chosen parent when there is one, so a parent holds
     * at most one banner and repeated calls stack notifications in it.
     */
    public static AlertNotification showNotification(AlertNotification notification, View view) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("AlertNotification must only be called from the main thread.");
        }

        // Find the parent
        ViewGroup parent = findParent(view);

        // Check to see if an alert notification view already exists
        boolean created = false;
        // Scans from the last child backwards and stops at the first banner found, which is the
        // topmost one in drawing order.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child instanceof AlertBannerView) {
                AlertBannerView notificationView = (AlertBannerView) child;
                // Brings the banner to the front so views added after it do not cover it.
                parent.bringChildToFront(notificationView);
                notificationView.showNotification(notification);

                created = true;
                break;
            }
        }

        if (!created) {
            AlertBannerView alertBannerView = new AlertBannerView(parent.getContext());
            // The view is removed only if nothing was shown again during the dismissal. The
            // listener is then cleared so a detached banner cannot fire it again.
            alertBannerView.setOnDismissalComplete(bannerView -> {
                if (!bannerView.hasNotifications()) {
                    parent.removeView(bannerView);
                    alertBannerView.setOnDismissalComplete(null);
                }
            });
            // The banner must be added before showNotification, because AlertBannerView throws
            // IllegalStateException while it has no parent.
            parent.addView(alertBannerView);
            alertBannerView.showNotification(notification);
        }

        return notification;
    }

    /**
     * Dismisses the last notification that matches these parameters.
     *
     * @param title  the title of the notification to dismiss
     * @param detail the detail of the notification to dismiss
     * @param view   the view (or one of its child views) that the AlertBannerView is attached from
     */
    public static void dismissNotification(String title, String detail, View view) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("AlertNotification must only be called from the main thread.");
        }

        // A new instance is built from title and detail. Dismissal finds the shown notification by
        // equality, not by identity.
        AlertNotification notification = new AlertNotification(title, detail);
        dismissNotification(notification, view);
    }

    /**
     * Dismisses the last notification that matches equality.
     *
     * @param notification the notification to dismiss
     * @param view         the view (or one of its child views) that the AlertBannerView is attached from
     */
    public static void dismissNotification(AlertNotification notification, View view) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("AlertNotification must only be called from the main thread.");
        }

        // Find the parent
        ViewGroup parent = findParent(view);

        // Check to see if an alert notification view already exists
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            if (child instanceof AlertBannerView) {
                AlertBannerView notificationView = (AlertBannerView) child;
                notificationView.dismissNotification(notification);
                break;
            }
        }
    }

    /**
     * Dismisses all notifications associated with the given view.
     *
     * @param view the view (or one of its child views) that the AlertBannerView is attached from
     */
    public static void dismissAllNotifications(View view) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("AlertNotification must only be called from the main thread.");
        }

        // Find the parent
        ViewGroup parent = findParent(view);

        // Check to see if an alert notification view already exists
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof AlertBannerView) {
                AlertBannerView notificationView = (AlertBannerView) child;
                notificationView.dismissAllNotifications();
                break;
            }
        }
    }

    /**
     * Walks up from the view and returns the first FrameLayout with id android.R.id.content. If
     * there is none, it returns the FrameLayout nearest the root. It returns null when the chain
     * has no FrameLayout, and callers would then fail on the null parent.
     */
    private static ViewGroup findParent(View view) {
        // Find the parent
        View parent = view;
        ViewGroup fallbackViewGroup = null;
        do {
            if (parent instanceof FrameLayout) {
                if (parent.getId() == android.R.id.content) {
                    return (ViewGroup) parent;
                } else {
                    // This is probably the view to insert our alert notification view into,
                    // but if we find a more ideal candidate, we'll update this.
                    fallbackViewGroup = (ViewGroup) parent;
                }
            }

            if (parent != null) {
                final ViewParent newParent = parent.getParent();
                // The walk ends at the first ancestor that is not a View, such as the view root.
                if (newParent instanceof View) {
                    parent = (View) newParent;
                } else {
                    parent = null;
                }
            }
        } while (parent != null);
        return fallbackViewGroup;
    }
}
