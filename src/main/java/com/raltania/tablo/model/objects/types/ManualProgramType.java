package com.raltania.tablo.model.objects.types;

/**
 * Adds nothing to ShowType. It exists so manual programs can be told apart by type.
 */
public interface ManualProgramType extends ShowType
{
  // All members come from ShowType
}
