package com.raltania.tablo.viewmodel.leanback.guide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.formatters.SeasonFormatter;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

/**
 * The private constructor limits subclasses to the two nested kinds below.
 */
public abstract class Season {
    private Season() {}

    /// A [Season] for an object that does not normally have season information.
    public static class UnknownSeason extends Season {
        public UnknownSeason() {}

        /**
         * Always returns a present title, even for an unknown season.
         */
        @Override
        public Optional<LocalizedString> getTitle() {
            return Optional.of(new LocalizedString(R.string.seasons_unknown));
        }

        @Override
        public String toString() {
            return "Unknown";
        }
    }

    /// A [Season] for a TV show object. The object provides the season details.
    public static class KnownSeason extends Season {
        private final @NonNull GuideSeason mSeason;

        public KnownSeason(@NonNull GuideSeason season) {
            this.mSeason = season;
        }

        @Override
        public Optional<LocalizedString> getTitle() {
            LocalizedString title = SeasonFormatter.titleForSeason(mSeason);

            return Optional.of(title);
        }

        /**
         * Delegates to GuideSeason's own string form.
         */
        @Override
        public String toString() {
            return mSeason.toString();
        }
    }

    /// Used to create a Season.
    ///
    /// Some shows have seasons, such as TV shows, and others do not, such as movies. For TV shows
    /// you will pass the [GuideSeason] instance which represents the TV show's season details
    /// information. For other shows you will pass in null for the season parameter.
    ///
    /// - Parameter season: A [GuideSeason] instance if the show has a season, null otherwise.
    public static Season fromNullableGuideSeason(@Nullable GuideSeason season) {
        // Null means the show has no season data. It yields UnknownSeason instead of failing.
        if (season == null) {
            return new UnknownSeason();
        } else {
            return new KnownSeason(season);
        }
    }

    public boolean isUnknownSeason() {
         return (this instanceof UnknownSeason);
    }

    /// The title of the season.
    public abstract Optional<LocalizedString> getTitle();
}
