package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.objects.guide.GuideChannel

/**
 * [ChannelItem] specifies a custom representation of a "channel item" that can be used with a
 * [SelectItemDialog] type to display targets for the created program.
 */
internal data class ChannelItem(val channel: GuideChannel, override val label: String) : SelectItemDialog.SelectableItem {
  /**
   * Identity is the channel path; data-class equality still also compares the label and channel.
   */
  override val id: Any get() = channel.path
}
