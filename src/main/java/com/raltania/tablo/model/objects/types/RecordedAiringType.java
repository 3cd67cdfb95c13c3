/*
 * Recorded airing object: its snapshot image is optional, while video state, airing info, user
 * info and show path are required.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiringInfo;
import com.raltania.tablo.model.objects.recorded.RecordedAiringUserInfo;
import com.raltania.tablo.model.objects.recorded.RecordedAiringVideoState;
import com.raltania.tablo.model.objects.shared.ImageInfo;

public interface RecordedAiringType extends ObjectType
{
  public Optional<ImageInfo> getSnapshotImage();

  /**
   * Required on every recorded airing, unlike the snapshot image above it.
   */
  public RecordedAiringVideoState getVideoState();

  public RecordedAiringInfo getAiringInfo();

  public RecordedAiringUserInfo getUserInfo();

  /**
   * Path of the show this recording belongs to.
   */
  public ObjectPath getShowPath();
}
