/*
 * Guide show extending ShowType with an optional recording path, airing counts and a flag for
 * whether a schedule rule exists.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideAiringCounts;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public interface GuideShowType extends ShowType
{
  public Optional<ObjectPath> getRecordingPath();

  public GuideAiringCounts getShowCounts();

  public boolean hasScheduleRule();
}
