/*
 * Requires a title and keep configuration, while cover, thumbnail and background images may each
 * be absent.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.shared.ImageInfo;

/**
 * Common members of the show-like object types.
 */
public interface ShowType extends ObjectType
{
  /**
   * A plain String, unlike the Optional titles on airing, episode and sport event types.
   */
  public String getTitle();

  public Optional<ImageInfo> getCoverImage();

  public Optional<ImageInfo> getThumbnailImage();

  public Optional<ImageInfo> getBackgroundImage();

  public KeepConfig getKeepConfig();
}
