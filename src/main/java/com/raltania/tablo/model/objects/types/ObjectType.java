/*
 * Base type for API objects, each addressed by an ObjectPath.
 */
package com.raltania.tablo.model.objects.types;

import com.raltania.tablo.model.objects.paths.ObjectPath;

public interface ObjectType
{
  public ObjectPath getPath();
}
