/*
 * Airing object whose title, unlike ShowType's, may be absent.
 */
package com.raltania.tablo.model.objects.types;

import com.google.common.base.Optional;

public interface AiringType extends ObjectType
{
  public Optional<String> getTitle();
}
