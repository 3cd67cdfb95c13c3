/*
 * Adapts a fulfilled guide show into a grid element. The constructor keeps the show's path and
 * optional letter section as they are. It wraps the show in a Loaded value whose Properties the
 * lambda builds from the show value and an image URL generator. Properties flattens the show into
 * a title, generated image URLs, title-in-image flags, kind flags, scheduled and conflict counts,
 * a schedule-rule flag and a manual program kind. getBackgroundUrl reads those Properties only
 * after the Loaded value reports done, and both classes compare by value.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import androidx.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.guide.GuideManualProgramKind;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;
import com.raltania.tablo.viewmodel.types.Loadable;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;

public class GuideShowElementViewData extends ShowElementViewData implements Loadable<GuideShowElementViewData.Properties> {
    private final @NonNull ObjectPath mPath;
    private final @NonNull Optional<LetterSection> mLetterSection;
    private final @NonNull Loaded<Properties> mLoadedProperties;

    /**
     * The path is read from showType itself, not through the loaded Properties, so getPath does
     * not depend on isDone. urlGenerator is captured by the lambda and used only while Properties
     * is built.
     */
    public GuideShowElementViewData(@NonNull Fulfilled<? extends GuideShowType> showType, @NonNull Optional<LetterSection> letterSection, @NonNull ImageURLGenerator urlGenerator) {
        mPath = showType.getPath();
        mLetterSection = letterSection;
        mLoadedProperties = Loaded.fromFulfilled(showType, (showTypeValue) -> new GuideShowElementViewData.Properties(showTypeValue, urlGenerator));
    }

    @Override
    public @NonNull ObjectPath getPath() {
        return mPath;
    }

    @Override
    public @NonNull Optional<LetterSection> getLetterSection() {
        return mLetterSection;
    }

    @Override
    public @NonNull Optional<URL> getBackgroundUrl() {
        // Until the loaded value reports done there is nothing to read, so absent is returned
        // before getValue is called. Once done, the thumbnail URL of Properties is returned, so a
        // show without a thumbnail image also gives absent.
        if (!getLoadedProperty().isDone()) {
            return Optional.absent();
        }

        return getLoadedProperty()
                .getValue()
                .getThumbnailURL();
    }

    @NonNull
    @Override
    public Loaded<Properties> getLoadedProperty() {
        return mLoadedProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuideShowElementViewData that = (GuideShowElementViewData) o;

        // Fields are compared as path, then letter section, then loaded properties. hashCode
        // combines the same three values, so equal elements hash alike.
        if (!mPath.equals(that.mPath)) return false;
        if (!mLetterSection.equals(that.mLetterSection)) return false;
        return mLoadedProperties.equals(that.mLoadedProperties);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mLoadedProperties.hashCode(), mPath.hashCode(), mLetterSection.hashCode());
    }

    @NonNull
    @Override
    public String toString() {
        return "GuideShowElementViewData(path=" + getPath() + ")";
    }

    /**
     * Immutable snapshot whose constructor is private, so instances are created only inside
     * GuideShowElementViewData, by the lambda in its constructor.
     */
    public static final class Properties {
        private final @NonNull String mTitle;
        private final @NonNull Optional<URL> mThumbnailURL;
        private final @NonNull Optional<URL> mBackgroundURL;
        private final boolean mThumbnailHasTitle;
        private final boolean mBackgroundHasTitle;
        private final boolean mIsManualProgram;
        private final boolean mIsMovie;
        private final int mScheduledCount;
        private final int mConflictCount;
        private final boolean mScheduleRuleIsSet;
        private final Optional<GuideManualProgramKind> mManualProgramKind;

        private Properties(GuideShowType showType, ImageURLGenerator urlGenerator) {
            mTitle = showType.getTitle();
            // Each image Optional is mapped through urlGenerator. An absent image stays absent,
            // and the generator is not called for it.
            mThumbnailURL = showType
                    .getThumbnailImage()
                    .transform(new Function<ImageInfo, URL>() {
                        @Override
                        public URL apply(ImageInfo input) {
                            return urlGenerator.generate(input);
                        }
                    });

            mBackgroundURL = showType
                    .getBackgroundImage()
                    .transform(new Function<ImageInfo, URL>() {
                        @Override
                        public URL apply(ImageInfo input) {
                            return urlGenerator.generate(input);
                        }
                    });

            // Both title flags fall back to false when their image is absent. For example, a show
            // with no background image gives mBackgroundURL absent and mBackgroundHasTitle false.
            mThumbnailHasTitle = showType
                    .getThumbnailImage()
                    .transform(new Function<ImageInfo, Boolean>() {
                        @Override
                        public Boolean apply(ImageInfo input) {
                            return input.hasTitle();
                        }
                    })
                    .or(false);

            mBackgroundHasTitle = showType
                    .getBackgroundImage()
                    .transform(new Function<ImageInfo, Boolean>() {
                        @Override
                        public Boolean apply(ImageInfo input) {
                            return input.hasTitle();
                        }
                    })
                    .or(false);

            // Both flags come from the single kind of the path, so at most one of them is true. A
            // GUIDE_SERIES or GUIDE_SPORT path leaves both false.
            mIsManualProgram = showType.getPath().getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM;
            mIsMovie = showType.getPath().getKind() == ObjectKind.GUIDE_MOVIE;

            // Both counts are copied from the same counts object. For example, 3 scheduled and 1
            // conflicted give getScheduledCount 3 and getConflictCount 1.
            mScheduledCount = showType.getShowCounts().getScheduled();
            mConflictCount = showType.getShowCounts().getConflicted();

            mScheduleRuleIsSet = showType.hasScheduleRule();

            // The manual program kind is read through GuideShow, so showType is cast to that type
            // here.
            GuideShow show = (GuideShow)showType;
            mManualProgramKind = show.getManualProgramKind();
        }

        @NonNull
        public String getTitle() {
            return mTitle;
        }

        @NonNull
        public Optional<URL> getThumbnailURL() {
            return mThumbnailURL;
        }

        @NonNull
        public Optional<URL> getBackgroundURL() {
            return mBackgroundURL;
        }

        public boolean thumbnailHasTitle() {
            return mThumbnailHasTitle;
        }

        public boolean backgroundHasTitle() {
            return mBackgroundHasTitle;
        }

        public int getScheduledCount() {
            return mScheduledCount;
        }

        public int getConflictCount() {
            return mConflictCount;
        }

        public boolean isManualProgram() {
            return mIsManualProgram;
        }

        public boolean isMovie() { return mIsMovie; }

        public boolean isScheduleRuleIsSet() {
            return mScheduleRuleIsSet;
        }

        public Optional<GuideManualProgramKind> getManualProgramKind() {
            return mManualProgramKind;
        }

        @Override
        public String toString() {
            return "GuideShowElementViewData.Properties(title='" + mTitle + "')";
        }

        /**
         * Equality requires all eleven fields to match, including both URLs, both title flags and
         * the manual program kind.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Properties that = (Properties) o;

            if (mThumbnailHasTitle != that.mThumbnailHasTitle) return false;
            if (mBackgroundHasTitle != that.mBackgroundHasTitle) return false;
            if (mScheduledCount != that.mScheduledCount) return false;
            if (mConflictCount != that.mConflictCount) return false;
            if (mScheduleRuleIsSet != that.mScheduleRuleIsSet) return false;
            if (!mTitle.equals(that.mTitle)) return false;
            if (!mThumbnailURL.equals(that.mThumbnailURL)) return false;
            if (mIsManualProgram != that.mIsManualProgram) return false;
            if (mIsMovie != that.mIsMovie) return false;
            if (!mBackgroundURL.equals(that.mBackgroundURL)) return false;
            return mManualProgramKind.equals(that.mManualProgramKind);
        }

        /**
         * The hash uses only part of the fields that equals compares, so Properties that are equal
         * still hash equally.
         */
        @Override
        public int hashCode() {
            return HashUtil.combine(
                    mTitle.hashCode(),
                    mThumbnailURL.hashCode(),
                    mScheduledCount,
                    mConflictCount,
                    mScheduleRuleIsSet ? 1 : 0,
                    mIsManualProgram ? 1 : 0,
                    mIsMovie ? 1 : 0,
                    mManualProgramKind.hashCode()
            );
        }
    }
}
