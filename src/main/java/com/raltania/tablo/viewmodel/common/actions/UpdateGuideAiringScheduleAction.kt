/*
 * Builds a one-argument action that sends a Boolean scheduled flag for an airing path, and binds
 * its enabled state to whether the guide subscription is valid.
 */
package com.raltania.tablo.viewmodel.common.actions

import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.api.guide.GuideAiringsAPI
import io.reactivex.rxjava3.disposables.Disposable

object UpdateGuideAiringScheduleAction {
    fun createAction(api: GuideAiringsAPI, airingPath: ObjectPath): VMAction1<Boolean, Void> {
        return VMAction1.createFromCompletable {
            // ignoreElements drops the update's values, so only completion or an error reaches the
            // action.
            api.updateGuideAiringScheduled(airingPath, it).ignoreElements()
        }
    }

    fun bindActionEnabled(api: GuideAiringsAPI,
                          airingPath: ObjectPath,
                          action: VMAction1<Boolean, Void>): Disposable {
        return action.bindEnabled(
            api.hasValidGuideSubscription()
                .onErrorReturn { false }
        )
    }
}
