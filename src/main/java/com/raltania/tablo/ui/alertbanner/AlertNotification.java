/*
 * Immutable pair of a title and a detail string, compared and hashed by both values together so
 * that equal notifications hash alike. Both values must be non-null for equals and hashCode to
 * work, because those methods call methods on them directly.
 */
package com.raltania.tablo.ui.alertbanner;

import com.raltania.common.utils.HashUtil;

public class AlertNotification {
    private final String mTitle;
    private final String mDetail;

    public AlertNotification(String title, String detail) {
        mTitle = title;
        mDetail = detail;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDetail() {
        return mDetail;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means an instance of a subclass never
        // equals an AlertNotification, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AlertNotification that = (AlertNotification) obj;

        if (!mTitle.equals(that.mTitle)) {
            return false;
        }
        return mDetail.equals(that.mDetail);

    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mTitle.hashCode(), mDetail.hashCode());
    }

    @Override
    public String toString() {
        return "AlertNotification{" +
                "mDetail='" + mDetail + '\'' +
                ", mTitle='" + mTitle + '\'' +
                '}';
    }
}
