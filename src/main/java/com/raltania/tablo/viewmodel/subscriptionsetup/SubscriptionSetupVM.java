/*
 * View model for the subscription setup screen. Its state comes from ContentSources and is
 * reloaded from the stream that Tablo's didOpen returns. While bindings are set up, a refresher
 * asks the API to refresh account info every ten seconds. The offer action is enabled only when
 * the account has a cloud DVR subscription with actions. The State classes give value equality, so
 * repeated identical states can be dropped.
 */
package com.raltania.tablo.viewmodel.subscriptionsetup;

import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryForeverWithBackoffCompletable;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public final class SubscriptionSetupVM extends StatefulViewModel<SubscriptionSetupVM.State>
{
    /**
     * Used both as the pause between successful refreshes and as the fixed retry delay after a
     * failed one.
     */
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);

    private final Tablo mTablo;
    private final SubscriptionRefresher mRefresher;
    private final VMAction0<Void> mExecuteSubscriptionOptionOffer;

    public SubscriptionSetupVM(final Tablo tablo)
    {
        mTablo = tablo;
        mRefresher = new SubscriptionRefresher(mTablo);

        // Executing this always completes without error: the map throws, and onErrorComplete
        // swallows that and any other failure, such as firstOrError finding no account info.
        mExecuteSubscriptionOptionOffer = VMAction0.createFromCompletable(
            () -> tablo.getAPI()
                .getAccountInfo()
                .firstOrError()
                .map((accountInfo) ->
                {
                    throw new UnsupportedOperationException("There are no offers to opt-in to.");
                })
                .ignoreElement()
                .onErrorComplete()
        );
    }

    @Override
    protected Observable<Object> onCreateStateReloader()
    {
        return mTablo.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource()
    {
        return ContentSources.subscribeState(mTablo);
    }

    @Override
    protected void onSetupBindings(final CompositeDisposable disposable)
    {
        // Both subscriptions end when the composite is disposed, which stops the refresh loop.
        disposable.add(mRefresher.subscribe());
        disposable.add(bindActionsEnabled());
    }

    public VMAction0<Void> getExecuteSubscriptionOptionOffer()
    {
        return mExecuteSubscriptionOptionOffer;
    }

    private Disposable bindActionsEnabled()
    {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindExecuteSubscriptionOfferActionEnabled());
        return disposable;
    }

    private Disposable bindExecuteSubscriptionOfferActionEnabled()
    {
        // A missing cloud DVR subscription disables the action rather than failing.
        final Observable<Boolean> enabled = mTablo.getAPI().getAccountInfo().map((accountInfo) ->
        {
            final AccountInfo.Subscription.CloudDVR cloudDVRSubscription = accountInfo.getCloudDVRSubscription();
            return (cloudDVRSubscription != null && !cloudDVRSubscription.getActions().isEmpty());
        });

        return mExecuteSubscriptionOptionOffer.bindEnabled(enabled);
    }


    private static final class SubscriptionRefresher
    {
        private final Tablo mTablo;

        public SubscriptionRefresher(final Tablo tablo)
        {
            mTablo = tablo;
        }

        public Disposable subscribe()
        {
            return refresh().subscribeWith(new defaultSafeDisposableCompletableObserver());
        }

        /**
         * Runs one refresh, waits the interval on the computation scheduler, then defers to a
         * fresh refresh, forming an endless loop. Defer keeps the chain from being built
         * recursively at assembly time. Failures go to retryForeverWithBackoffCompletable with a
         * fixed backoff of the same 10000 ms interval.
         */
        private Completable refresh()
        {
            return doRefresh()
                .andThen(Observable.timer(REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, Schedulers.computation()).take(1).ignoreElements())
                .andThen(Completable.defer(this::refresh))
                .compose(new retryForeverWithBackoffCompletable(BackoffStrategy.fixed(REFRESH_INTERVAL_MILLIS), Schedulers.computation()));
        }

        private Completable doRefresh()
        {
            return mTablo.getAPI().refreshAccountInfo();
        }
    }

    /**
     * The private constructor limits states to the three nested kinds.
     */
    public abstract static class State
    {
        private State()
        {

        }

        /**
         * Equality here is by class alone, so any two Loading states are equal and hash alike;
         * Ready and Error add their own field.
         */
        @Override
        public int hashCode()
        {
            return getClass().hashCode();
        }

        @Override
        public boolean equals(final Object o)
        {
            if (o == null)
            {
                return false;
            }

            return getClass().equals(o.getClass());
        }

        /**
         * Unchecked cast to the type the caller expects; a wrong type surfaces as
         * ClassCastException where the result is used.
         */
        @SuppressWarnings("unchecked")
        public <T extends State> T cast()
        {
            return (T)this;
        }

        public static final class Loading extends State
        {
            public Loading()
            {

            }
        }

        public static final class Ready extends State
        {
            private final SubscriptionSetupViewData mViewData;

            public Ready(final SubscriptionSetupViewData viewData)
            {
                mViewData = viewData;
            }

            public SubscriptionSetupViewData getViewData()
            {
                return mViewData;
            }

            @Override
            public boolean equals(final Object o)
            {
                if (this == o)
                {
                    return true;
                }
                if (o == null || getClass() != o.getClass())
                {
                    return false;
                }
                // super.equals rechecks the class; ready states are equal when their view data are
                // equal.
                if (!super.equals(o))
                {
                    return false;
                }

                final Ready ready = (Ready)o;

                return mViewData.equals(ready.mViewData);

            }

            @Override
            public int hashCode()
            {
                int result = super.hashCode();
                // Mixes the class hash with the view data hash using the 31 multiplier, matching
                // what equals compares.
                result = 31 * result + mViewData.hashCode();
                return result;
            }
        }

        public static final class Error extends State
        {
            private final UserException mError;

            public Error(final UserException error)
            {
                mError = error;
            }

            public UserException getError()
            {
                return mError;
            }

            @Override
            public boolean equals(final Object o)
            {
                if (this == o)
                {
                    return true;
                }
                if (o == null || getClass() != o.getClass())
                {
                    return false;
                }
                if (!super.equals(o))
                {
                    return false;
                }

                final Error error = (Error)o;

                // Error states compare by their UserException, so the same error twice is dropped
                // by distinctUntilChanged in ContentSources.subscribeState.
                return mError.equals(error.mError);

            }

            @Override
            public int hashCode()
            {
                int result = super.hashCode();
                result = 31 * result + mError.hashCode();
                return result;
            }
        }
    }
}
