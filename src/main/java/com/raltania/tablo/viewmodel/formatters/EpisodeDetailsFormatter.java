/*
 * Builds short episode labels from season numbers, episode numbers and titles for guide and
 * recorded content. The results are Guava Optionals that are absent when there is nothing to show.
 * Each public method passes both numbers through the shared zeroPadded helper. It prints an S/E
 * code only when both numbers exist, joining the parts with " / " and a narrow no-break space
 * after each letter.
 */
package com.raltania.tablo.viewmodel.formatters;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.recorded.RecordedEpisode;
import com.raltania.tablo.model.objects.recorded.RecordedSeason;

import javax.annotation.Nullable;

public final class EpisodeDetailsFormatter {

    /**
     * Narrow no-break space placed between the "S"/"E" prefix and the number.
     */
    private static final String UNBROKEN_SPACE = "\u202f";

    // Episode Title

    public static Optional<String> formattedEpisodeTitle(GuideEpisode episode, GuideSeason season) {
        // Builds the full title line: season 2, episode 5 and title "Pilot" give "S 02 / E 05 /
        // Pilot". With no numbers the result is just "Pilot", and with neither numbers nor title
        // it is absent.
        Optional<Integer> seasonNumberOpt = season.getNumber();
        Optional<Integer> episodeNumberOpt = episode.getNumber();

        Optional<String> seasonNumberZeroPaddedOpt = zeroPadded(seasonNumberOpt);
        Optional<String> episodeNumberZeroPaddedOpt = zeroPadded(episodeNumberOpt);

        StringBuilder builder = new StringBuilder();

        // Both numbers are required, so when only one is known the whole code is left out rather
        // than half of it.
        if (seasonNumberZeroPaddedOpt.isPresent() && episodeNumberZeroPaddedOpt.isPresent()) {
            builder.append("S").append(UNBROKEN_SPACE).append(seasonNumberZeroPaddedOpt.get());
            builder.append(" / ");
            builder.append("E").append(UNBROKEN_SPACE).append(episodeNumberZeroPaddedOpt.get());
        }
        Optional<String> episodeTitle = episode.getTitle();
        if (episodeTitle.isPresent()) {
            // An empty builder means no code was written, so the title is added without a leading
            // separator.
            if (builder.length() == 0) {
                builder.append(episodeTitle.get());
            } else {
                builder.append(" / ").append(episodeTitle.get());
            }
        }
        // Empty text becomes absent so callers can hide the field instead of showing a blank
        // label.
        if (builder.length() == 0) {
            return Optional.absent();
        } else {
            return Optional.of(builder.toString());
        }
    }

    public static Optional<String> formattedEpisodeTitle(RecordedEpisode episode,
                                                         RecordedSeason season) {
        // Follows the same steps as the guide overload, reading getNumber and getTitle from the
        // recorded objects, so equal values give identical text.
        Optional<Integer> seasonNumberOpt = season.getNumber();
        Optional<Integer> episodeNumberOpt = episode.getNumber();

        Optional<String> seasonNumberZeroPaddedOpt = zeroPadded(seasonNumberOpt);
        Optional<String> episodeNumberZeroPaddedOpt = zeroPadded(episodeNumberOpt);

        StringBuilder builder = new StringBuilder();

        if (seasonNumberZeroPaddedOpt.isPresent() && episodeNumberZeroPaddedOpt.isPresent()) {
            builder.append("S").append(UNBROKEN_SPACE).append(seasonNumberZeroPaddedOpt.get());
            builder.append(" / ");
            builder.append("E").append(UNBROKEN_SPACE).append(episodeNumberZeroPaddedOpt.get());
        }
        Optional<String> episodeTitle = episode.getTitle();
        if (episodeTitle.isPresent()) {
            if (builder.length() == 0) {
                builder.append(episodeTitle.get());
            } else {
                builder.append(" / ").append(episodeTitle.get());
            }
        }
        if (builder.length() == 0) {
            return Optional.absent();
        } else {
            return Optional.of(builder.toString());
        }
    }

    // Episode Season

    public static Optional<String> formattedEpisodeSeason(RecordedEpisode episode,
                                                          RecordedSeason season) {
        // Returns only the code, e.g. season 1 and episode 12 give "S 01 / E 12"; the title is
        // ignored and a missing number makes the result absent.
        Optional<Integer> seasonNumberOpt = season.getNumber();
        Optional<Integer> episodeNumberOpt = episode.getNumber();

        Optional<String> seasonNumberZeroPaddedOpt = zeroPadded(seasonNumberOpt);
        Optional<String> episodeNumberZeroPaddedOpt = zeroPadded(episodeNumberOpt);

        String description = "";
        if (seasonNumberZeroPaddedOpt.isPresent() && episodeNumberZeroPaddedOpt.isPresent()) {
            description = "S" + UNBROKEN_SPACE + seasonNumberZeroPaddedOpt.get();
            description += " / ";
            description += "E" + UNBROKEN_SPACE + episodeNumberZeroPaddedOpt.get();
        }
        if (description.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(description);
        }
    }

    /**
     * The episode number comes first and the season number second, the reverse of the printed
     * order, so passing them the other way round swaps the S and E values.
     */
    public static Optional<String> formattedEpisodeSeason(Optional<Integer> episodeNumberOpt,
                                                          Optional<Integer> seasonNumberOpt) {

        Optional<String> seasonNumberZeroPaddedOpt = zeroPadded(seasonNumberOpt);
        Optional<String> episodeNumberZeroPaddedOpt = zeroPadded(episodeNumberOpt);

        String description = "";
        if (seasonNumberZeroPaddedOpt.isPresent() && episodeNumberZeroPaddedOpt.isPresent()) {
            description = "S" + UNBROKEN_SPACE + seasonNumberZeroPaddedOpt.get();
            description += " / ";
            description += "E" + UNBROKEN_SPACE + episodeNumberZeroPaddedOpt.get();
        }
        if (description.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(description);
        }
    }

    // helper function

    private static Optional<String> zeroPadded(Optional<Integer> value) {
        // transform runs the function only for a present value, so an absent number stays absent
        // and the caller drops the code.
        return value.transform(new Function<Integer, String>() {
            @Override
            @Nullable
            public String apply(@Nullable Integer integer) {
                // Values below 10 get one leading zero, so 7 becomes "07"; 10 and above print
                // unchanged, so 123 stays "123".
                if (integer < 10) {
                    return "0" + integer.toString();
                } else {
                    return integer.toString();
                }
            }
        });
    }
}
