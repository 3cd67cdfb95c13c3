/*
 * Reports, as an RxJava stream of Result values, whether the guide can be used. Depending on the
 * options, it checks the account's guide subscription, the server's seeding state, both, or
 * neither. subscribe picks the source streams, and the evaluate overloads turn each emitted value
 * into Available, NoSubscription or NotSeeded. When both checks apply, the subscription check
 * takes precedence.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.pvr.Tablo;

import io.reactivex.rxjava3.core.Observable;

import java.util.EnumSet;

/**
 * Factory for creating observables that report whether the guide is available, checking the
 * subscription and/or seeding requirements selected by the given options.
 */
public class GuideRequired {
    public enum Options {
        SUBSCRIPTION,
        SEEDED
    }

    /**
     * The type tests use instanceof against the three nested subclasses; getProgress is absent
     * unless overridden, and only NotSeeded overrides it.
     */
    public static abstract class Result {
        public boolean isAvailable() { return this instanceof Available; }
        public boolean isNoSubscription() { return this instanceof NoSubscription; }
        public boolean isNotSeeded() { return this instanceof NotSeeded; }

        public Optional<Float> getProgress() {
            return Optional.absent();
        }

        // Unchecked downcast
        @SuppressWarnings("unchecked")
        public <T extends Result> T cast() {
            // A wrong target type fails with ClassCastException at the caller.
            return (T)this;
        }

        public static final class Available extends Result {
            /**
             * All Available instances are equal and share one hash, so value comparison works even
             * though each evaluation creates a new instance.
             */
            @Override public boolean equals(Object o) {
                return o instanceof Available;
            }

            @Override public int hashCode() { return Available.class.hashCode(); }

            @Override public String toString() {
                return "GuideRequired.Result.Available";
            }
        }

        public static final class NoSubscription extends Result {
            @Override public boolean equals(Object o) {
                return o instanceof NoSubscription;
            }

            @Override public int hashCode() { return NoSubscription.class.hashCode(); }

            @Override public String toString() {
                return "GuideRequired.Result.NoSubscription";
            }
        }

        public static final class NotSeeded extends Result {
            private final float mProgress;

            public NotSeeded(float progress) {
                mProgress = progress;
            }

            @Override
            public Optional<Float> getProgress() { return Optional.of(mProgress); }

            @Override
            public String toString() {
                return "GuideRequired.Result.NotSeeded(mProgress: " + mProgress + ")";
            }

            @Override public boolean equals(Object o) {
                if (!(o instanceof NotSeeded)) {
                    return false;
                }

                NotSeeded that = (NotSeeded)o;
                return (mProgress == that.mProgress);
            }

            /**
             * The hash uses progress scaled to hundredths and truncated, so 0.5f contributes 50;
             * values equal under == always produce the same hash.
             */
            @Override public int hashCode() {
                return HashUtil.combine(NotSeeded.class.hashCode(), (int)(mProgress * 100.0f));
            }
        }
    }

    public static Observable<Result> subscribe(Tablo tablo, EnumSet<Options> options) {
        Observable<AccountInfo> accountInfo = tablo.getAPI().getAccountInfo();
        Observable<GuideState> guideState = tablo.getAPI().getGuideState();

        // With both options, combineLatest waits until each source has emitted once, then
        // re-evaluates on every later emission from either source.
        if (options.contains(Options.SUBSCRIPTION) && options.contains(Options.SEEDED)) {
            return Observable.combineLatest(accountInfo, guideState, GuideRequired::evaluate);
        } else if (options.contains(Options.SUBSCRIPTION)) {
            // The method reference resolves to the one-argument overload that matches each
            // stream's element type.
            return accountInfo.map(GuideRequired::evaluate);
        } else if (options.contains(Options.SEEDED)) {
            return guideState.map(GuideRequired::evaluate);
        } else {
            // Always available
            return Observable.just(new Result.Available());
        }
    }

    /**
     * The subscription is checked first, so a missing subscription is reported even when the guide
     * is also unseeded; only an available subscription falls through to the seeding check.
     */
    private static Result evaluate(AccountInfo accountInfo, GuideState guideState) {
        Result firstAvailable = evaluate(accountInfo);
        if (!firstAvailable.isAvailable()) {
            return firstAvailable;
        } else {
            return evaluate(guideState);
        }
    }

    private static Result evaluate(AccountInfo accountInfo) {
        // Active and trial subscriptions both count as available.
        if (accountInfo.getGuideSubscription().getState().isActiveOrTrial()) {
            return new Result.Available();
        } else {
            return new Result.NoSubscription();
        }
    }

    /**
     * An unseeded state with no known progress reports 0.0f, so NotSeeded always carries a number.
     */
    public static Result evaluate(GuideState guideState) {
        if (guideState.isSeeded()) {
            return new Result.Available();
        } else {
            GuideState.Unseeded unseeded = guideState.cast();
            float progress = unseeded.getProgress().or(0.0f);
            return new Result.NotSeeded(progress);
        }
    }
}
