package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.core.Completable

/**
 * [DateSelectionAction] handles the configuration of the appropriate dialog (either a days picker or
 * a date picker) based on the program config of the specified [ManualProgramEditorVM.State.Ready].
 */
internal class DateSelectionAction(private val fragment: ManualProgramEditorContentFragment,
                                private val context: Context) : (ManualProgramEditorVM.State.Ready) -> Completable {
  /**
   * Once configs open the date picker and Recurring configs open the days picker. What a cancelled
   * picker does is decided by the fragment's method.
   */
  override fun invoke(state: ManualProgramEditorVM.State.Ready): Completable {
    // The when has no else branch, so a new GuideManualProgramConfig subtype will not compile here
    // until it has its own picker.
    return when (val currentConfig = state.currentConfig.programConfig) {
      is GuideManualProgramConfig.Once -> fragment.selectDate(context, currentConfig)
      is GuideManualProgramConfig.Recurring -> fragment.selectDays(context, currentConfig)
    }
  }
}
