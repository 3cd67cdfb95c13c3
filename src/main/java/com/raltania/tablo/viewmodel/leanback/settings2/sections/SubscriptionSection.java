/*
 * Describes the Subscription settings section and builds its ViewData from an account's guide
 * subscription state. createViewData picks one of three ViewData variants (trial with its end
 * date, subscribed, or none) and gives each variant the refresh action taken from the settings
 * view model. Callers then test the concrete variant and use cast to reach variant-only data such
 * as the trial end date.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections;

import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.RefreshSubscriptionAction;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.Date;

public final class SubscriptionSection extends SettingsSection<SubscriptionSection.ViewData> {

    public SubscriptionSection(ViewData viewData) {
        super(viewData);
    }

    @Override
    public Localizable getSectionTitle() {
        return new LocalizedString("Subscription");
    }

    /**
     * Requires non-null settingsVM and accountInfo and a non-null guide subscription. A Trial
     * state yields Trial with its expiry date and an Active state yields Subscribed. Any other
     * state falls through to None, including a null one, since instanceof is false for null.
     */
    public static ViewData createViewData(SettingsVM settingsVM, AccountInfo accountInfo) {
        RefreshSubscriptionAction refreshSubscriptionAction =
                settingsVM.getRefreshSubscriptionAction();
        AccountInfo.Subscription.State subscriptionState =
                accountInfo.getGuideSubscription().getState();
        final ViewData result;

        if(subscriptionState instanceof AccountInfo.Subscription.State.Trial) {
            AccountInfo.Subscription.State.Trial trialState =
                    (AccountInfo.Subscription.State.Trial) subscriptionState;
            result = new ViewData.Trial(refreshSubscriptionAction, trialState.getExpiryDate());
        } else if(subscriptionState instanceof AccountInfo.Subscription.State.Active) {
            result = new ViewData.Subscribed(refreshSubscriptionAction);
        } else {
            result = new ViewData.None(refreshSubscriptionAction);
        }

        return result;
    }

    /**
     * The private constructor means only classes nested in this file can extend ViewData.
     * Subscribed and None do not override equals, so they compare by identity and two separately
     * built ones are unequal.
     */
    public static abstract class ViewData {

        private final RefreshSubscriptionAction mRefreshSubscriptionAction;

        private ViewData(RefreshSubscriptionAction refreshSubscriptionAction) {
            mRefreshSubscriptionAction = refreshSubscriptionAction;
        }

        public RefreshSubscriptionAction getRefreshSubscriptionAction() {
            return mRefreshSubscriptionAction;
        }

        /**
         * Unchecked cast to whatever subtype the caller expects. Because T is erased, a wrong
         * choice throws ClassCastException at the caller's assignment rather than inside this
         * method.
         */
        @SuppressWarnings("unchecked")
        public  <T extends ViewData> T cast() {
            return (T) ViewData.this;
        }

        public static final class Subscribed extends ViewData {

            private Subscribed(RefreshSubscriptionAction refreshSubscriptionAction) {
                super(refreshSubscriptionAction);
            }

            @Override
            public String toString() {
                return "Subscribed{}";
            }
        }

        public static final class Trial extends ViewData {

            private final Date mTrialEndDate;

            private Trial(RefreshSubscriptionAction refreshSubscriptionAction, Date trialEndDate) {
                super(refreshSubscriptionAction);
                mTrialEndDate = trialEndDate;
            }

            public Date getTrialEndDate() {
                return mTrialEndDate;
            }

            /**
             * Compares only the end date, not the refresh action; a null end date throws here and
             * in hashCode.
             */
            @SuppressWarnings("RedundantIfStatement")
            @Override
            public boolean equals(Object o) {
                if(this == o) return true;
                if(o == null || getClass() != o.getClass()) return false;

                Trial trial = (Trial) o;

                if(!mTrialEndDate.equals(trial.mTrialEndDate)) return false;

                return true;
            }

            @Override
            public int hashCode() {
                return mTrialEndDate.hashCode();
            }

            @Override
            public String toString() {
                return "Trial{" +
                        "mTrialEndDate=" + mTrialEndDate +
                        '}';
            }
        }

        public static final class None extends ViewData {

            public None(RefreshSubscriptionAction refreshSubscriptionAction) {
                super(refreshSubscriptionAction);
            }

            @Override
            public String toString() {
                return "None{}";
            }
        }
    }
}
