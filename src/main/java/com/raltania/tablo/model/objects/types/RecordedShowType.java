/*
 * Recorded show extending ShowType with optional guide path, recorded airing counts and user info.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiringCounts;
import com.raltania.tablo.model.objects.recorded.RecordedShowUserInfo;

public interface RecordedShowType extends ShowType
{
  /**
   * Optional, so a recorded show need not link to a guide entry.
   */
  public Optional<ObjectPath> getGuidePath();

  public RecordedAiringCounts getShowCounts();

  public RecordedShowUserInfo getUserInfo();

}
