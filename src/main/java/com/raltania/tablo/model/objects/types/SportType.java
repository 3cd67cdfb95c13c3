package com.raltania.tablo.model.objects.types;

/**
 * This object represents a sport.
 */
public interface SportType extends ShowType
{

}
