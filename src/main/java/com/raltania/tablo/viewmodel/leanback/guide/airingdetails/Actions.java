/*
 * Builds the schedule-toggle action for the airing details screen: when run, it reads the airing
 * at the given path once, sends an update that flips whether the airing is scheduled, maps any
 * failure to a user exception and completes without emitting a value.
 */
package com.raltania.tablo.viewmodel.leanback.guide.airingdetails;

import com.raltania.rx.transformers.mapError;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

public final class Actions {

    public static VMAction0<Void>
    toggleScheduledAction(final Tablo tablo, final ObjectPath guideAiringPath)
    {
        return VMAction0.createFromCompletable(() -> {
            return usingGuideAiring(tablo, guideAiringPath, airing -> {
                // Scheduled and conflicting airings both count as requested, so toggling either
                // one sends false.
                final boolean isRequested = airing.getScheduleInfo().isScheduled()
                                         || airing.getScheduleInfo().isConflict();

                return tablo.getAPI().updateGuideAiringScheduled(airing.getPath(), !isRequested);
            }).compose(new mapError<>(UserExceptions::fromException)).ignoreElements();
        });
    }

    private static <T> Observable<T>
    usingGuideAiring(Tablo tablo, ObjectPath guideAiringPath, Function<GuideAiring, Observable<T>> calculateFn) {
        // take(1) makes calculateFn run on the current airing only, not on later updates from the
        // subscription.
        return tablo.getAPI().subscribeGuideAiring(guideAiringPath).take(1).switchMap(calculateFn);
    }

}
