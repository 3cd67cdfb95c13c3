/*
 * Builds the detail text for show screens: joined detail lines, season and airing counts, star
 * glyphs and film rating labels. Parts that must stay localized are returned as
 * LocalizedStringsFormatter objects. These pair a "%s" format with LocalizedString arguments, so
 * each argument is resolved when the text is displayed.
 */
package com.raltania.tablo.viewmodel.formatters;

import com.google.common.base.Optional;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.objects.shared.FilmRating;
import com.raltania.tablo.model.objects.shared.StarRating;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;

import java.util.List;

public class ShowDetailsFormatter {

    public static Localizable joinDetails(List<Optional<Localizable>> details) {
        // Absent entries are dropped first, so separators appear only between present details.
        // With three present details the format becomes "%s / %s / %s".
        List<Localizable> presentDetails = ListUtil.extractPresentOptionals(details);
        if (presentDetails.isEmpty()) {
            return new LocalizedString("");
        } else {
            String formatString = "%s";
            for (int i = 1; i < presentDetails.size(); ++i) {
                formatString += " / %s";
            }
            LocalizedString format = new LocalizedString(formatString);

            Localizable[] value = new Localizable[presentDetails.size()];
            presentDetails.toArray(value);

            return new LocalizedStringsFormatter(format, value);
        }
    }

    /**
     * The label passed in is changed in place, capitalized, and made plural unless airings is
     * exactly 1. With airings 3 the format is "3 %s".
     */
    public static Localizable airingCountSummary(int airings, LocalizedString label) {
        label.setCapitalize(true);
        label.setPluralize(airings != 1);
        String formatString = airings + " %s";

        LocalizedString format = new LocalizedString(formatString);

        return new LocalizedStringsFormatter(format, new LocalizedString[]{label});
    }

    /**
     * Only the airing count controls the label's plural. The season word is chosen by seasons ==
     * 1, so 2 seasons and 1 airing give "2 Seasons / 1 %s".
     */
    public static Localizable airingAndSeasonCountSummary(int seasons, int airings,
                                                          LocalizedString label) {
        label.setCapitalize(true);
        label.setPluralize(airings != 1);
        String formatString = seasons
                + " "
                + ((seasons == 1) ? "Season" : "Seasons")
                + " / "
                + airings
                + " %s";

        LocalizedString format = new LocalizedString(formatString);

        return new LocalizedStringsFormatter(format, new LocalizedString[]{label});
    }

    public static String formattedStarRating(StarRating starRating) {

        // The rating value counts half steps: 7 gives three U+2605 glyphs plus a trailing U+00BD,
        // and 0 gives an empty string.
        int whole = starRating.getValue() / 2;
        boolean hasHalf = (starRating.getValue() % 2) != 0;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < whole; i++) {
            builder.append("\u2605");
        }

        if (hasHalf) builder.append("\u00bd");

        String result = builder.toString();
        return result;
    }

    public static Localizable formattedFilmRating(FilmRating filmRating) {
        // Each enum constant maps to its own string resource. A value with no case falls through
        // to an empty LocalizedString.
        switch (filmRating) {
            case G:
                return new LocalizedString(R.string.film_ratings_G);
            case PG:
                return new LocalizedString(R.string.film_ratings_PG);
            case PG13:
                return new LocalizedString(R.string.film_ratings_PG13);
            case R:
                return new LocalizedString(R.string.film_ratings_R);
            case NC17:
                return new LocalizedString(R.string.film_ratings_NC17);
            case TVY:
                return new LocalizedString(R.string.film_ratings_TVY);
            case TVY7:
                return new LocalizedString(R.string.film_ratings_TVY7);
            case TVG:
                return new LocalizedString(R.string.film_ratings_TVG);
            case TV14:
                return new LocalizedString(R.string.film_ratings_TV14);
            case TVPG:
                return new LocalizedString(R.string.film_ratings_TVPG);
            case TVMA:
                return new LocalizedString(R.string.film_ratings_TVMA);
        }
        return new LocalizedString("");
    }
}
