/*
 * Builds the subscription setup screen's state stream for one Tablo. Each server capabilities
 * emission restarts a fetch of account info. That info becomes view data, with premium-services
 * entries filtered by date and state. Failures are retried with backoff, then everything is
 * wrapped in Loaded and mapped to a Loading, Error or Ready state.
 */
package com.raltania.tablo.viewmodel.subscriptionsetup;

import com.raltania.rx.transformers.log;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.settings2.CommercialSkipShutdown;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class ContentSources
{
    private ContentSources()
    {

    }

    public static Observable<SubscriptionSetupVM.State> subscribeState(final Tablo tablo)
    {
        // Retries inside subscribeViewData run first, so an Error state appears only after they
        // are used up; the first distinctUntilChanged relies on Loaded equality, the last on State
        // equality, where all Loading states are equal.
        return subscribeViewData(tablo)
            .compose(new toLoaded<>(SubscriptionExceptions::fromThrowable))
            .distinctUntilChanged()
            .map(loaded ->
            {
                if (loaded.isLoading())
                {
                    return new SubscriptionSetupVM.State.Loading();
                }

                if (loaded.isError())
                {
                    final UserException error = loaded.getError();
                    return new SubscriptionSetupVM.State.Error(error);
                }

                final SubscriptionSetupViewData viewData = loaded.getValue();
                return new SubscriptionSetupVM.State.Ready(viewData);
            })
            .distinctUntilChanged();
    }

    private static Observable<SubscriptionSetupViewData> subscribeViewData(final Tablo tablo)
    {
        return tablo.getAPI()
            .getServerCapabilities()
            .switchMap(serverCapabilities ->
            {
                return subscribeViewDataForAccountInfo(tablo)
                    .compose(new log<>("subscribeViewData"));
            })
            .compose(new retryWithBackoff<>(3, BackoffStrategy.exponential(500, 2, 30000)));
    }

    private static Observable<SubscriptionSetupViewData> subscribeViewDataForAccountInfo(final Tablo tablo)
    {
        return tablo.getAPI().getAccountInfo().map(accountInfo ->
            new SubscriptionSetupViewData(
                accountInfo.getRegistrationInfo().getRegistrationIdentifier(),
                accountInfo.getRegistrationInfo().getRegistrationUri(),
                filterDisplayableSubscriptions(accountInfo.getSubscriptions())
            )
        );
    }

    private static List<AccountInfo.Subscription> filterDisplayableSubscriptions(final List<AccountInfo.Subscription> subscriptions)
    {
        // The current time is read on each call, so every new account info emission is filtered
        // against it.
        final Date now = new Date();
        final boolean hasTransitionDatePassed = now.after(CommercialSkipShutdown.getTransitionDate());
        final boolean hasEndDatePassed = now.after(CommercialSkipShutdown.getEndDate());

        final List<AccountInfo.Subscription> result = new ArrayList<>();
        for (final AccountInfo.Subscription subscription : subscriptions)
        {
            if (subscription instanceof AccountInfo.Subscription.PremiumServices)
            {
                // Only PremiumServices entries can be dropped, while other kinds always pass and
                // order is kept. After the transition date an entry must be active or in trial;
                // after the end date it must be active. So an entry in trial but not active is
                // kept after the transition date and dropped after the end date.
                if ((hasEndDatePassed && !subscription.getState().isActive()) ||
                    (hasTransitionDatePassed && !subscription.getState().isActiveOrTrial()))
                {
                    continue;
                }
            }

            result.add(subscription);
        }

        return result;
    }

    private static final class SubscriptionExceptions
    {
        /**
         * Keeps a specific error from UserExceptions but replaces an unknown one with a
         * subscription-specific message, passing the throwable along.
         */
        public static UserException fromThrowable(final Throwable throwable)
        {
            final UserException userException = UserExceptions.fromException(throwable);
            if (userException.isUnknownError())
            {
                return new UserException(new LocalizedString(R.string.subscription_setup_unable_to_load_info), throwable);
            }

            return userException;
        }
    }
}
