/*
 * Immutable value holding the title, plot and optional background image URL that ContentSources
 * builds for an airing and ReadMoreVM.State.Airing wraps. Value equality lets the
 * distinctUntilChanged steps upstream drop repeated emissions.
 */
package com.raltania.tablo.viewmodel.common.readmore;

import com.google.common.base.Optional;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.net.URL;

public final class AiringViewData {

    private final LocalizedString mTitle;

    private final LocalizedString mPlot;

    private final Optional<URL> mBackgroundImageUrl;

    public AiringViewData(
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

        AiringViewData that = (AiringViewData) o;

        // All three fields are dereferenced here, so none may be null; two instances are equal
        // only when title, plot and URL all match.
        if (!mTitle.equals(that.mTitle)) return false;
        if (!mPlot.equals(that.mPlot)) return false;
        return mBackgroundImageUrl.equals(that.mBackgroundImageUrl);
    }

    @Override
    public int hashCode() {
        // Folds the field hashes as 961*title + 31*plot + url, with int overflow wrapping. For
        // example, hashes 1, 2 and 3 give 961 + 62 + 3 = 1026.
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
