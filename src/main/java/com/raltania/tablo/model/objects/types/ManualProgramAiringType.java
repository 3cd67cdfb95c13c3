/*
 * Manual program airing that only links to its program's path.
 */
package com.raltania.tablo.model.objects.types;

import com.raltania.tablo.model.objects.paths.ObjectPath;

public interface ManualProgramAiringType
{
  public ObjectPath getProgramPath();
}
