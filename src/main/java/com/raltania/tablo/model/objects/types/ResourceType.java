/*
 * Resource addressed by a ResourcePath rather than an ObjectPath, so it does not extend
 * ObjectType.
 */
package com.raltania.tablo.model.objects.types;

import com.raltania.tablo.model.objects.paths.ResourcePath;

public interface ResourceType
{
  public ResourcePath getPath();
}
