/*
 * Builds channel display strings of the form label, number, then name: the ChannelType and
 * ChannelNumber overloads unpack their fields and pass them to the major/minor overload, which
 * assembles the final text. A network name, when present, replaces the call sign, and a null label
 * drops the prefix.
 */
package com.raltania.tablo.viewmodel.common.formatters

import com.raltania.tablo.model.objects.shared.ChannelNumber
import com.raltania.tablo.model.objects.types.ChannelType
import com.raltania.tablo.viewmodel.common.localization.channelLabelShort

object ChannelDetailsFormatter {

  /**
   * Set once when the object initializes and used as the default label for every formatChannel
   * overload.
   */
  private val DEFAULT_CHANNEL_LABEL = channelLabelShort

  fun formatChannel(
    channel: ChannelType,
    label: String? = DEFAULT_CHANNEL_LABEL
  ): String = formatChannel(
    number = channel.channel.number,
    callSign = channel.channel.callSign,
    networkName = channel.channel.network.orNull(),
    label = label
  )

  fun formatChannel(
    number: ChannelNumber,
    callSign: String,
    networkName: String? = null,
    label: String? = DEFAULT_CHANNEL_LABEL
  ): String = formatChannel(
    major = number.major,
    minor = number.minor,
    callSign = callSign,
    networkName = networkName,
    label = label
  )

  /**
   * Example: label "L", major 7, minor 2, callSign "KABC" and no network give "L 7-2 KABC"; with
   * network "ABC" and a null label the result is "7-2 ABC".
   */
  fun formatChannel(
    major: Int,
    minor: Int,
    callSign: String,
    networkName: String? = null,
    label: String? = DEFAULT_CHANNEL_LABEL
  ): String = if (label != null) {
    "$label ${formatChannelNumber(major, minor)} ${networkName ?: callSign}"
  } else {
    "${formatChannelNumber(major, minor)} ${networkName ?: callSign}"
  }

  fun formatChannelNumber(
    number: ChannelNumber
  ): String = formatChannelNumber(number.major, number.minor)

  /**
   * The minor number is not padded, so 11 and 3 give "11-3".
   */
  fun formatChannelNumber(
    major: Int,
    minor: Int
  ): String = "$major-$minor"

}
