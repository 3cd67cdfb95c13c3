/*
 * Chooses the localized heading for a recorded or guide season. When the season number is present
 * it fills the numbered format string, and otherwise it uses the unnumbered string.
 */
package com.raltania.tablo.viewmodel.formatters;

import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.recorded.RecordedSeason;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public class SeasonFormatter {

    /**
     * getNumber is read twice, once to test and once to take the value. The number goes to the
     * format resource as its only argument.
     */
    public static LocalizedString titleForSeason(RecordedSeason season) {
        if (season.getNumber().isPresent()) {
            return new LocalizedString(R.string.seasons_with_number_format,
                    season.getNumber().get());
        } else {
            return new LocalizedString(R.string.seasons_without_number);
        }
    }

    public static LocalizedString titleForSeason(GuideSeason season) {
        if (season.getNumber().isPresent()) {
            return new LocalizedString(R.string.seasons_with_number_format,
                    season.getNumber().get());
        } else {
            return new LocalizedString(R.string.seasons_without_number);
        }
    }
}
