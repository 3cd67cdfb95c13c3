/*
 * Wraps one recorded show as a grid element, for the letter-sectioned show grid it inherits from.
 * The constructor takes the show's path and the caller's optional letter section directly. It
 * turns the Fulfilled show into Loaded Properties through Loaded.fromFulfilled. Properties reads
 * the title, unwatched count and up-next path once, and maps the thumbnail and background images
 * to optional URLs with the supplied ImageURLGenerator. Element equality combines the letter
 * section, path and loaded properties.
 */
package com.raltania.tablo.viewmodel.recordings;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.RecordedShowType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;
import com.raltania.tablo.viewmodel.types.Loadable;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;

/**
 * An immutable view data class representing an element in a Grid associated with recording
 */

public class RecordedShowElementViewData extends ShowElementViewData implements Loadable<RecordedShowElementViewData.Properties> {
  private final ObjectPath mPath;
  private final Loaded<Properties> mLoadedProperties;
  private final Optional<LetterSection> mLetterSection;

  /**
   * Constructor for the RecordedShowElementViewData instance
   */
  public RecordedShowElementViewData(final Fulfilled<? extends RecordedShowType> recordedShowTypeFulfilled,
                                     final Optional<LetterSection> letterSection,
                                     final ImageURLGenerator imageURLGenerator) {
    // The path comes straight from the Fulfilled rather than from Properties, so getPath never
    // needs a loaded value.
    mPath = recordedShowTypeFulfilled.getPath();
    // Kept exactly as supplied; an absent section stays absent and still takes part in equals and
    // hashCode.
    mLetterSection = letterSection;
    // The lambda only builds Properties from the show value that Loaded.fromFulfilled hands it;
    // the image generator is captured here so URLs are built with it at that point.
    this.mLoadedProperties = Loaded.fromFulfilled(recordedShowTypeFulfilled, showType -> new Properties(showType, imageURLGenerator));
  }

  @Override
  public ObjectPath getPath() {
    return mPath;
  }

  /**
   * letter section of the title
   * @return Optional<LetterSection>
   */
  @Override
  public Optional<LetterSection> getLetterSection() {
    return mLetterSection;
  }

  /**
   * Loaded properties for the recorded show
   * @return Loaded<Properties>
   */
  @Override
  public Loaded<Properties> getLoadedProperty() {
    return mLoadedProperties;
  }

  @Override
  public Optional<URL> getBackgroundUrl() {
      // getValue is only reached once the loaded property is done, so any element not yet done
      // yields an absent URL instead.
      if (!getLoadedProperty().isDone()) {
        return Optional.absent();
      }
      final Properties properties = getLoadedProperty().getValue();
      return properties.getThumbnailURL();
  }

  /**
   * This sub data class contains the properties which are specifically for the view.
   */
  public static final class Properties {
    private final String mTitle;
    /**
     * Copied from the show counts when Properties is built; a later change in the show's counts
     * needs a new instance to show up here.
     */
    private final int mUnwatched;
    private final Optional<URL> mThumbnailURL;
    private final Optional<URL> mBackgroundURL;
    private final boolean mThumbnailHasTitle;
    private final boolean mBackgroundHasTitle;
    private final Optional<ObjectPath> mUpNextPath;

    /**
     * Consturctor for the properties instance of a show element
     * @param recordedShow RecordedShowType
     * @param imageURLGenerator ImageURLGenerator
     */
    private Properties(final RecordedShowType recordedShow, final ImageURLGenerator imageURLGenerator) {
      mTitle = recordedShow.getTitle();
      mUnwatched = recordedShow.getShowCounts().getUnwatched();
      // Optional.transform calls the generator only when an image is present; no thumbnail image
      // gives an absent URL and no generate call.
      mThumbnailURL = recordedShow.getThumbnailImage().transform(new Function<ImageInfo, URL>() {
        @Override
        public URL apply(final ImageInfo input) {
          return imageURLGenerator.generate(input);
        }
      });
      mBackgroundURL = recordedShow.getBackgroundImage().transform(new Function<ImageInfo, URL>() {
        @Override
        public URL apply(final ImageInfo input) {
          return imageURLGenerator.generate(input);
        }
      });
      // Defaults to false when there is no image, so a show without a thumbnail reports
      // thumbnailHasTitle false instead of failing.
      mThumbnailHasTitle = recordedShow.getThumbnailImage().transform(new Function<ImageInfo, Boolean>() {
        @Override
        public Boolean apply(final ImageInfo input) {
          return input.hasTitle();
        }
      }).or(false);
      mBackgroundHasTitle = recordedShow.getBackgroundImage().transform(new Function<ImageInfo, Boolean>() {
        @Override
        public Boolean apply(final ImageInfo input) {
          return input.hasTitle();
        }
      }).or(false);
      // Taken from the show's user info as an Optional path, possibly absent.
      mUpNextPath = recordedShow.getUserInfo().getUpNext();
    }

    /**
     * obtain the title
     * @return String
     */
    public String getTitle() {
      return mTitle;
    }

    /**
     * Obtain the number of unwatched
     * @return int
     */
    public int getUnwatched() {
      return mUnwatched;
    }

    /**
     * obtain the thumbnail url
     * @return Optional<URL>
     */
    public Optional<URL> getThumbnailURL() {
      return mThumbnailURL;
    }

    /**
     * obtain the background url
     * @return Optional<URL>
     */
    public Optional<URL> getBackgroundURL() {
      return mBackgroundURL;
    }

    /**
     * boolean to determine if the thumbnail has a title
     * @return boolean
     */
    public boolean thumbnailHasTitle() {
      return mThumbnailHasTitle;
    }

    /**
     * boolean to determine if the background has a title
     * @return boolean
     */
    public boolean backgroundHasTitle() {
      return mBackgroundHasTitle;
    }
    /**
     * obtain the path for the up next for the recoredd show
     * @return Optional<ObjectPath>
     */
    public Optional<ObjectPath> getUpNextPath() {
      return mUpNextPath;
    }

    @Override
    public String toString() {
      return "RecordedShowElementViewData.Properties(title='" + mTitle + "', unwatched=" + mUnwatched + ")";
    }

    @Override
    public boolean equals(final Object o) {
      // An instanceof check, not a class comparison; since Properties is final the effect is the
      // same, and a null argument also returns false here.
      if (!(o instanceof Properties)) {
        return false;
      }

      final Properties properties = (Properties) o;

      // Only title, unwatched count, thumbnail URL and up-next path decide equality; background
      // URL and the two has-title flags play no part.
      return mTitle.equals(properties.mTitle) && mUnwatched == properties.mUnwatched && mThumbnailURL.equals(properties.mThumbnailURL) && mUpNextPath.equals(properties.mUpNextPath);
    }

    @Override
    public int hashCode() {
      // Hashes the same four fields that equals compares, keeping equal objects on equal hash
      // codes.
      return HashUtil.combine(mTitle.hashCode(), mUnwatched, mThumbnailURL.hashCode(), mUpNextPath.hashCode());
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RecordedShowElementViewData that = (RecordedShowElementViewData) o;

    // The cheap letter-section and path checks run before the loaded properties are compared.
    if (!mLetterSection.equals(that.mLetterSection)) {
      return false;
    }
    if (!mPath.equals(that.mPath)) {
      return false;
    }
    return mLoadedProperties.equals(that.mLoadedProperties);
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equals checks.
    return HashUtil.combine(mLoadedProperties.hashCode(), mPath.hashCode(), mLetterSection.hashCode());
  }

  @Override
  public String toString() {
    return "RecordedShowElementViewData" + "(path=" + getPath() + ")";
  }
}
