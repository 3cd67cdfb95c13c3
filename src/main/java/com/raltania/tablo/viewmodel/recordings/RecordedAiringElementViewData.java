package com.raltania.tablo.viewmodel.recordings;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedEpisode;
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent;
import com.raltania.tablo.model.objects.recorded.VideoInfo;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.RecordedAiringType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.types.Loadable;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;

/**
 * A view data class representing an element on a Grid.
 */

public class RecordedAiringElementViewData implements Loadable<RecordedAiringElementViewData.Properties>,
        Matchable<RecordedAiringElementViewData> {
  private final ObjectPath mPath;
  private final Loaded<Properties> mLoadedProperty;
  private final Optional<Season> mSeason;
  /**
   * Not final, so the up-next flag can change after construction; that changes equals and
   * hashCode, so avoid mutating an instance held in a hashed collection.
   */
  private boolean mIsUpNext;

  /**
   * Constructor for the RecordedAiringElementViewData instance
   * @param path ObjectPath
   * @param season Optional<Season>
   * @param loadedProperty Loaded<Properties>
   * @param isUpNext boolean
   */
  private RecordedAiringElementViewData(final ObjectPath path,
                                        final Optional<Season> season,
                                        final Loaded<Properties> loadedProperty,
                                        final boolean isUpNext) {
    mPath = path;
    mSeason = season;
    mLoadedProperty = loadedProperty;
    mIsUpNext = isUpNext;
  }
  /**
   * Maps a fulfilled recorded airing into view data, converting its loaded value into view Properties.
   *
   * @param fulfilled Fulfilled<Airing> the Fulfilled instance with data to be used to create the RecordedAiringElementViewData instance
   * @param season Optional<Season> the season
   * @param isUpNext boolean
   * @param isCloudDVREnabled boolean
   * @param imageURLGenerator ImageURLGenerator
   * @param <Airing> Generic type <Airing> extends RecordedAiringType
   * @return RecordedAiringElementViewData
   */
  public static <Airing extends RecordedAiringType> RecordedAiringElementViewData createFrom(final Fulfilled<Airing> fulfilled,
                                                                                             final Optional<Season> season,
                                                                                             final boolean isUpNext,
                                                                                             final boolean isCloudDVREnabled,
                                                                                             final ImageURLGenerator imageURLGenerator) {
    // The mapping runs only when the fulfilled value is present; otherwise the Loaded carries the
    // loading or error state with no Properties.
    final Loaded<Properties> loadedProperties = Loaded.fromFulfilled(fulfilled, input -> {
      // The grace warning shows only when both the cloud DVR feature is on and this airing is a
      // cloud recording.
      final boolean shouldDisplayCloudDVRGraceWarning = isCloudDVREnabled && input.getVideoState().getVideoInfo().isCloudDVRRecording();
      final Properties properties = new Properties(input, shouldDisplayCloudDVRGraceWarning, imageURLGenerator);
      return properties;
    });
    return new RecordedAiringElementViewData(fulfilled.getPath(), season, loadedProperties, isUpNext);
  }

  public ObjectPath getPath() {
    return mPath;
  }

  /**
   * The loaded properties of this element
   * @return Loaded<Properties>
   */
  @Override
  public Loaded<Properties> getLoadedProperty() {
    return mLoadedProperty;
  }

  /**
   * Returns the optional season. May be absent.
   * @return Optional<Season>
   */
  public Optional<Season> getSeason() {
    return mSeason;
  }

  /**
   * Determine if up next value is true or not
   * @return boolean
   */
  public boolean isUpNext() {
    return mIsUpNext;
  }

  /**
   * update up next value for a view
   * @param upNext boolean
   */
  public void updateUpNext(final boolean upNext) {
    // Mutates state that equals and hashCode read, so a later match() against a stored copy can
    // report an inequal value.
    this.mIsUpNext = upNext;
  }

  /**
   * This sub data class contains the properties which are specifically for the view.
   */
  public static final class Properties {
    private boolean mPlayable;
    private boolean mProtected;
    private boolean mRecording;
    private boolean mComSkipReady;
    private boolean mShouldDisplayCloudGraceWarning;
    private String mTitle;
    private Optional<URL> mSnapshotURL;
    private WatchState mWatchState;

    /**
     * Properties constructor
     * @param recordedType RecordedAiringType
     * @param shouldDisplayCloudGraceWarning boolean
     * @param imageURLGenerator ImageURlGenerator
     */
    private Properties(final RecordedAiringType recordedType,
                       final boolean shouldDisplayCloudGraceWarning,
                       final ImageURLGenerator imageURLGenerator) {
      mTitle = titleForAiring(recordedType);
      // Any video state other than failed counts as playable, including one still recording.
      mPlayable = recordedType.getVideoState().isFailed() ? false : true;
      mProtected = recordedType.getUserInfo().isProtected();
      mWatchState = WatchState.fromRecordedAiring(recordedType);
      mRecording = recordedType.getVideoState().isRecording();
      // Only the Ready commercial-skip state counts; every other state yields false.
      mComSkipReady = recordedType.getVideoState().getVideoInfo().getCommercialSkipState() instanceof VideoInfo.CommercialSkipState.Ready;
      mShouldDisplayCloudGraceWarning = shouldDisplayCloudGraceWarning;
      // Absent when the airing has no snapshot image; the generator runs only when one exists.
      mSnapshotURL = recordedType.getSnapshotImage().transform(new Function<ImageInfo, URL>() {
        @Override
        public URL apply(final ImageInfo input) {
          return imageURLGenerator.generate(input);
        }
      });
    }

    /**
     * Is com skip ready
     * @return boolean
     */
    public boolean isComSkipReady() {
      return mComSkipReady;
    }

    /**
     * determine if content is playable
     * @return boolean
     */
    public boolean getPlayable() {
      return mPlayable;
    }

    /**
     * determine if content is protected
     * @return boolean
     */
    public boolean getProtected() {
      return mProtected;
    }
    /**
     * Determine if content is still recording
     * @return boolean
     */
    public boolean getIsRecording() {
      return mRecording;
    }

    /**
     * get the title
     * @return String
     */
    public String getTitle() {
      return mTitle;
    }

    /**
     * Get the snapshot URl
     * @return Optional<URL>
     */
    public Optional<URL> getSnapshotURL() {
      return mSnapshotURL;
    }

    /**
     * Get the watched state
     * @return WatchState
     */
    public WatchState getWatchState() {
      return mWatchState;
    }

    /**
     * determine if the cloud dvr grace warning should be displayed or not
     * @return boolean
     */
    public boolean shouldDisplayCloudGraceWarning() {
      return mShouldDisplayCloudGraceWarning;
    }

    /**
     * Appropriate title for an airing based on the airing type
     * @param recordedAiring RecordedAiringType
     * @return String
     */
    private static String titleForAiring(final RecordedAiringType recordedAiring) {
      // Only episodes get numbered titles; sport events use their own title when present, and
      // every other kind uses the weekday-based default.
      switch (recordedAiring.getPath().getKind()) {
        case RECORDED_EPISODE:
          // The cast relies on the RECORDED_EPISODE kind always being backed by a RecordedEpisode
          // instance.
          return titleForEpisode((RecordedEpisode) recordedAiring);
        default:
          if (recordedAiring instanceof RecordedSportEvent) {
            return titleForSportEvent((RecordedSportEvent) recordedAiring);
          }
          return defaultTitleForAiring(recordedAiring);
      }
    }

    /**
     * return the title for a recorded episode
     * @param recordedEpisode RecordedEpisode
     * @return String
     */
    private static String titleForEpisode(final RecordedEpisode recordedEpisode) {
      // For example, episode number 4 titled "Pilot" gives "4. Pilot"; with no number the prefix
      // is empty.
      final String episodeNumber = recordedEpisode.getNumber().isPresent() ? recordedEpisode.getNumber().get().toString() + ". " : "";
      // The default title is computed even when the episode has its own title, since or() takes a
      // value rather than a supplier.
      final String defaultTitle = recordedEpisode.getTitle().or(defaultTitleForAiring(recordedEpisode));
      return episodeNumber + defaultTitle;
    }

    /**
     * return the title for a recorded sport event
     * @param recordedSportEvent RecordedSportEvent
     * @return String
     */
    private static String titleForSportEvent(final RecordedSportEvent recordedSportEvent) {
      return recordedSportEvent.getTitle().or(defaultTitleForAiring(recordedSportEvent));
    }

    private static String defaultTitleForAiring(final RecordedAiringType recordedAiring) {
      return AiringDetailsFormatter.weekdayTitleForAiring(recordedAiring);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      Properties that = (Properties) o;

      if (mPlayable != that.mPlayable) {
        return false;
      }
      if (mProtected != that.mProtected) {
        return false;
      }
      if (mRecording != that.mRecording) {
        return false;
      }
      if (mComSkipReady != that.mComSkipReady) {
        return false;
      }
      if (mShouldDisplayCloudGraceWarning != that.mShouldDisplayCloudGraceWarning) {
        return false;
      }
      if (!mTitle.equals(that.mTitle)) {
        return false;
      }
      if (!mSnapshotURL.equals(that.mSnapshotURL)) {
        return false;
      }
      return mWatchState.equals(that.mWatchState);
    }

    @Override
    public int hashCode() {
      // Standard 31-multiplier hash over every field that equals compares, so equal Properties
      // hash alike.
      int result = (mPlayable ? 1 : 0);
      result = 31 * result + (mProtected ? 1 : 0);
      result = 31 * result + (mRecording ? 1 : 0);
      result = 31 * result + (mComSkipReady ? 1 : 0);
      result = 31 * result + (mShouldDisplayCloudGraceWarning ? 1 : 0);
      result = 31 * result + mTitle.hashCode();
      result = 31 * result + mSnapshotURL.hashCode();
      result = 31 * result + mWatchState.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "Properties" +
              "{mPlayable=" + mPlayable +
              ", mProtected=" + mProtected +
              ", mRecording=" + mRecording +
              ", mComSkipReady=" + mComSkipReady +
              ", mShouldDisplayCloudGraceWarning=" + mShouldDisplayCloudGraceWarning +
              ", mTitle='" + mTitle + '\'' +
              ", mSnapshotURL=" + mSnapshotURL +
              ", mWatchState=" + mWatchState +
              '}';
    }
  }

  /**
   * See if the other element has the same path and, if so, the same value
   * @param other RecordedAiringElementViewData
   * @return MatchResult
   */
  @Override
  public MatchResult match(final RecordedAiringElementViewData other) {
    // same path means same identity
    if (mPath.equals(other.mPath)) {
      // check to see if the values are equal
      if (this.equals(other)) {
        return MatchResult.SAME_IDENTITY_EQUAL_VALUE;
      }

      // values are not equal
      return MatchResult.SAME_IDENTITY_INEQUAL_VALUE;
    }

    // no match at all
    return MatchResult.DIFFERENT_IDENTITY;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RecordedAiringElementViewData that = (RecordedAiringElementViewData) o;

    // Up-next is compared first as the cheapest check; the field order does not affect the result.
    if (mIsUpNext != that.mIsUpNext) {
      return false;
    }
    if (!mLoadedProperty.equals(that.mLoadedProperty)) {
      return false;
    }
    if (!mPath.equals(that.mPath)) {
      return false;
    }
    return mSeason.equals(that.mSeason);
  }

  @Override
  public int hashCode() {
    int result = mLoadedProperty.hashCode();
    result = 31 * result + mPath.hashCode();
    result = 31 * result + mSeason.hashCode();
    result = 31 * result + (mIsUpNext ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "RecordedAiringElementViewData(path: " + this.getPath() + ", upnext: " + this.isUpNext() + ", " + "properties: " + getLoadedProperty().toString() + ")";
  }
}
