/*
 * Builds an action that applies a ShowScheduleRule to a show path. Whether it is enabled depends
 * on a valid guide subscription and on the schedule options for that path; a lookup error disables
 * it.
 */
package com.raltania.tablo.viewmodel.common.actions

import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.api.guide.GuideShowsAPI
import com.raltania.tablo.viewmodel.common.options.show.ShowScheduleRule
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleOptions
import io.reactivex.rxjava3.disposables.Disposable

object UpdateGuideShowScheduleAction {
    fun createAction(api: GuideShowsAPI, showPath: ObjectPath): VMAction1<ShowScheduleRule, Void> {
        return VMAction1.createFromCompletable {
            api.updateGuideShowSchedule(showPath, it)
        }
    }

    fun bindActionEnabled(api: GuideShowsAPI,
                          showPath: ObjectPath,
                          action: VMAction1<ShowScheduleRule, Void>): Disposable {
        return action.bindEnabled(api.hasValidGuideSubscription()
                .map {
                    val options = ShowScheduleOptions.optionsForPath(showPath)
                    // For example, a valid subscription with options that contain NONE gives
                    // false, and a valid subscription without NONE gives true.
                    it && !options.contains(ShowScheduleOptions.NONE)
                }
                .onErrorReturn { false }
        )
    }
}
