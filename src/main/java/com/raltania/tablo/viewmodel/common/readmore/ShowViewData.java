/*
 * Immutable value holding the title, plot and optional background image URL built for a guide or
 * recorded show, and wrapped by ReadMoreVM.State.Show. Value equality lets distinctUntilChanged
 * drop unchanged show data.
 */
package com.raltania.tablo.viewmodel.common.readmore;

import com.google.common.base.Optional;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.net.URL;

public final class ShowViewData {

    private final LocalizedString mTitle;

    private final LocalizedString mPlot;

    private final Optional<URL> mBackgroundImageUrl;

    public ShowViewData(
            final LocalizedString title,
            final LocalizedString plot,
            final Optional<URL> backgroundImageUrl) {

        mTitle = title;
        mPlot = plot;
        mBackgroundImageUrl = backgroundImageUrl;
    }

    public LocalizedString getTitle() {
        return mTitle;
    }

    public LocalizedString getPlot() {
        return mPlot;
    }

    public Optional<URL> getBackgroundImageUrl() {
        return mBackgroundImageUrl;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShowViewData that = (ShowViewData) o;

        // Dereferences all three fields, so they must be non-null; instances are equal when title,
        // plot and URL are all equal.
        if (!mTitle.equals(that.mTitle)) return false;
        if (!mPlot.equals(that.mPlot)) return false;
        return mBackgroundImageUrl.equals(that.mBackgroundImageUrl);

    }

    @Override
    public int hashCode() {
        // Combines the field hashes as 961*title + 31*plot + url, consistent with equals. For
        // example, hashes 2, 0 and 5 give 1922 + 0 + 5 = 1927.
        int result = mTitle.hashCode();
        result = 31 * result + mPlot.hashCode();
        result = 31 * result + mBackgroundImageUrl.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ShowViewData{" +
                "mTitle=" + mTitle +
                ", mPlot=" + mPlot +
                ", mBackgroundImageUrl=" + mBackgroundImageUrl +
                '}';
    }
}
