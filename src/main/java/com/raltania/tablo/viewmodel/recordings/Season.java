/*
 * Models a recording's season as one of two cases: a known season wrapping a RecordedSeason, or an
 * unknown season for recordings with no season data. Callers build it through
 * fromNullableRecordedSeason, which chooses the case with a null check. They then read a localized
 * title through getTitle or test the case with isUnknownSeason.
 */
package com.raltania.tablo.viewmodel.recordings;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.recorded.RecordedSeason;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.formatters.SeasonFormatter;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public abstract class Season {
    /**
     * Private, so only the nested UnknownSeason and KnownSeason can extend this class, and the two
     * cases stay closed.
     */
    private Season() {}
    
    public abstract Optional<LocalizedString> getTitle();

    /**
     * An unknown season covers all cases where the recording does not have any
     * season information available.
     */
    public static class UnknownSeason extends Season {

        
        @Override
        public Optional<LocalizedString> getTitle() {
            // Always present: a recording with no season data still gets a fixed localized title.
            return Optional.of(new LocalizedString(R.string.seasons_unknown));
        }

        @Override
        public String toString() {
            return "Unknown";
        }
    }

    public static class KnownSeason extends Season {
        private final RecordedSeason mRecordedSeason;

        public KnownSeason(RecordedSeason recordedSeason) {
            mRecordedSeason = recordedSeason;
        }

        
        @Override
        public Optional<LocalizedString> getTitle() {
            // SeasonFormatter builds the title text from the wrapped season, and the Optional
            // returned here is always present.
            return Optional.of(SeasonFormatter.titleForSeason(mRecordedSeason));
        }

        @Override
        public String toString() {
            return mRecordedSeason.toString();
        }
    }

    public static Season fromNullableRecordedSeason(RecordedSeason recordedSeason) {
        // A null season maps to UnknownSeason, and any other value is wrapped as it is.
        return recordedSeason == null ? new UnknownSeason() : new KnownSeason(recordedSeason);
    }

    public boolean isUnknownSeason() {
        return this instanceof UnknownSeason;
    }
}
