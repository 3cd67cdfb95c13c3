/*
 * Guide airing object with an optional title and required airing info, show path, schedule info
 * and qualifiers.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideAiringInfo;
import com.raltania.tablo.model.objects.guide.GuideAiringQualifiers;
import com.raltania.tablo.model.objects.guide.GuideAiringScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public interface GuideAiringType extends ObjectType
{
  public Optional<String> getTitle();

  public GuideAiringInfo getAiringInfo();

  /**
   * Links the airing to its show's object; unlike the title, it is never Optional.
   */
  public ObjectPath getShowPath();

  public GuideAiringScheduleInfo getScheduleInfo();

  public GuideAiringQualifiers getQualifiers();
}
