/*
 * Object type that carries a required Channel alongside its path.
 */
package com.raltania.tablo.model.objects.types;

import com.raltania.tablo.model.objects.shared.Channel;

public interface ChannelType extends ObjectType
{
  public Channel getChannel();
}
