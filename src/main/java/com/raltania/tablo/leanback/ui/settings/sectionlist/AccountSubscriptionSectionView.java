/*
 * Shows the account subscription section of the leanback settings list as a status row with a
 * refresh button and a row that opens the manage-subscription screen. onInit builds both rows and
 * a vertical focus helper. Each onBindSection then fills titles and hints from the section's
 * ViewData. When the ViewData subclass changes, it also tears down and rebuilds the reactive
 * bindings for refresh, description text and navigation. The composite disposable of those
 * bindings is held in mDisposable, returned to the caller and disposed on unbind or rebuild, and
 * the description text depends on whether the data is Subscribed, Pending, Trial or Expired.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.raltania.rx.TimeIntervalTextHelper;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.ManageSubscriptionKey;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.SubscriptionStatusRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.formatters.SettingsFormatter;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.RefreshSubscriptionAction;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AccountSubscriptionSection;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public final class AccountSubscriptionSectionView
        extends SectionView<AccountSubscriptionSection> {

    //region Fields

    @Inject
    Backstack mBackstack;

    /**
     * Last bound view data; only its runtime class is compared, to decide whether bindings must be
     * rebuilt.
     */
    private AccountSubscriptionSection.ViewData mViewData;
    /**
     * Composite of the current bindings, or null when nothing is bound.
     */
    private Disposable mDisposable;
    private SubscriptionStatusRowView mStatusRow;
    private ModalButtonRowView mSubscribeNowRow;
    private ChildFocusHelper mChildFocusHelper;

    //endregion Fields

    //region Lifecycle

    public AccountSubscriptionSectionView(Context context) {
        super(context);
    }

    public AccountSubscriptionSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountSubscriptionSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AccountSubscriptionSectionView(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override protected void onInit() {
        // Injection supplies mBackstack, which the subscribe-now action reads when clicked.
        LeanbackInjection.get().inject(this);

        // Both rows must exist before the first bind, since setupBindings reads them.
        mStatusRow = addSubscriptionStatusRow();

        mSubscribeNowRow = addModalButtonRow();
        mSubscribeNowRow.setStartLabelText(R.string.subscription_manage_subscription_button);

        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override public List<? extends View> getChildren() {
                // Candidates are listed top to bottom, status row then subscribe row, and filtered
                // to those ChildFocusHelper considers strictly focusable.
                return ChildFocusHelper.filterStrictlyFocusable(Lists.<ViewGroup>newArrayList(
                        mStatusRow,
                        mSubscribeNowRow
                ));
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        // With vertical orientation set, this lets navigation along that same axis exit the
        // section.
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    }

    //endregion Lifecycle

    //region SectionView Implementation

    @Override
    protected Disposable onBindSection(
            AccountSubscriptionSection section, boolean screenWillBecomeVisible) {
        final AccountSubscriptionSection.ViewData viewData = section.getViewData();

        // Bindings are rebuilt only on the first bind after creation or unbind, or when the
        // ViewData subclass changes, e.g. Trial to Subscribed; a new Trial replacing an old Trial
        // keeps the existing bindings, while the labels below are refreshed on every call.
        if (mViewData == null || viewData.getClass() != mViewData.getClass()) {
            // Dispose the existing disposable and create a new one.
            if (mDisposable != null) {
                // Dispose before replacing so the old click and description subscriptions stop
                // updating the rows.
                mDisposable.dispose();
                mDisposable = null;
            }

            mDisposable = setupBindings(viewData);

            mViewData = viewData;
        }

        String subscriptionLabel = createSubscriptionNameForServices(
                viewData.isGuideServiceSubscribed(), viewData.isAtLeastOneOtherServiceSubscribed());

        String noGuideDataMessage = descriptionForServices(
                viewData.isGuideServiceSubscribed(), viewData.isAtLeastOneOtherServiceSubscribed());

        // Subscribed data gets an empty hint; every other state shows the not-subscribed
        // description.
        String hintMessage = viewData instanceof AccountSubscriptionSection.ViewData.Subscribed
                ? "" : noGuideDataMessage;

        mStatusRow.setTitleText(subscriptionLabel);
        // The refresh help message embeds the registration URI as text.
        mStatusRow.setHintMessage(getResources().getString(
                R.string.settings_subscription_refresh_help_message,
                viewData.getRegistrationUri().toString()));

        mSubscribeNowRow.setVisibility(View.VISIBLE);
        mSubscribeNowRow.setHintMessage(hintMessage);
        mSubscribeNowRow.setStartLabelText(R.string.subscription_manage_subscription_button);

        // The same disposable stays in mDisposable, so onUnbind can dispose it too.
        return mDisposable;
    }

    @Override protected void onUnbind() {
        super.onUnbind();

        // The bindings live until the view is no longer bound.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        // Clearing this forces the next onBindSection to rebuild bindings.
        mViewData = null;
    }

    private Disposable setupBindings(AccountSubscriptionSection.ViewData viewData) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        // The refresh button runs the section's own refresh action, while the subscribe row gets a
        // locally built navigation action.
        compositeDisposable.add(bindRefreshAction(
                viewData.getRefreshSubscriptionAction(),
                mStatusRow.getRefreshButton()));
        // Disposing the composite disposes all three bindings together.
        compositeDisposable.add(bindDescriptionText(viewData, mStatusRow));
        compositeDisposable.add(bindSubscribeNowAction(createSubscribeNowAction(), mSubscribeNowRow));
        return compositeDisposable;
    }

    //endregion SectionView Implementation

    //region Public Methods

    protected SubscriptionStatusRowView addSubscriptionStatusRow() {
        return addCustomViewRow(new SubscriptionStatusRowView(getContext()));
    }

    //endregion Public Methods

    //region Private Methods

    protected Disposable bindRefreshAction(RefreshSubscriptionAction action, StyledActionButton view) {
        // Unwraps the section's VMAction and binds it to clicks on the given button.
        return VMActions.bindClickAction0(action.getVMAction(), view);
    }

    protected Disposable bindSubscribeNowAction(VMAction0<Void> action, ModalButtonRowView view) {
        return VMActions.bindClickAction0(action, view);
    }

    private Disposable bindDescriptionText(
            AccountSubscriptionSection.ViewData viewData, final SubscriptionStatusRowView statusRow) {
        // Errors are suppressed and simply complete the stream.
        return createDescriptionForAccountInfo(viewData)
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<String>() {
                    @Override public void onNext(String descriptionText) {
                        // Runs on the main thread because of observeOn; after an error or
                        // completion the last text stays shown.
                        statusRow.setDescriptionText(descriptionText);
                    }
                });
    }

    private VMAction0<Void> createSubscribeNowAction() {
        // Navigation happens only when the action's Completable is subscribed, and subscribeOn
        // puts the backstack change on the main thread.
        return VMAction0.createFromCompletable(() -> Completable.fromRunnable(() -> {
            mBackstack.goTo(new ManageSubscriptionKey());
        }).subscribeOn(AndroidSchedulers.mainThread()));
    }
    //endregion Private Methods

    //region ChildFocusHelper Delegation

    @Override protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper gets the first chance to choose the initially focused row; the default
        // ViewGroup handling runs only when it declines.
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override public View focusSearch(View focused, int direction) {
        // A null result means the helper has no target, so normal focus search decides.
        View nextFocusable = mChildFocusHelper.focusSearch(focused, direction);
        if (nextFocusable != null) {
            return nextFocusable;
        }
        return super.focusSearch(focused, direction);
    }

    //endregion ChildFocusHelper Delegation

    //region Formatting

    private String createSubscriptionNameForServices(boolean isGuideServiceSubscribed,
                                                      boolean isAtLeastOneOtherServiceSubscribed) {
        // Both flags true gives the guide-and-others title and guide alone gives the guide title;
        // any case without the guide service, even with other services, gives the not-subscribed
        // title.
        if (isGuideServiceSubscribed && isAtLeastOneOtherServiceSubscribed) {
            return getString(
                    R.string.settings_subscription_section_title_subscribed_guide_data_and_others);
        } else if (isGuideServiceSubscribed) {
            return getString(R.string.settings_subscription_section_title_subscribed_guide_data);
        }
        return getString(R.string.settings_subscription_section_title_not_subscribed);
    }

    private String descriptionForServices(boolean isGuideServiceSubscribed,
                                          boolean isAtLeastOneOtherServiceSubscribed) {
        // Returns the not-subscribed description for every combination of the two flags.
        return getString(R.string.settings_subscription_section_description_not_subscribed);
    }

    private Observable<String> createDescriptionForAccountInfo(AccountSubscriptionSection.ViewData viewData) {
        if (viewData instanceof AccountSubscriptionSection.ViewData.Subscribed) {
            // Subscribed and Pending each emit one fixed string and complete.
            return Observable.just(getString(R.string.settings_subscription_section_description_subscribed));

        } else if (viewData instanceof AccountSubscriptionSection.ViewData.Pending) {
            return Observable.just(getString(R.string.settings_subscription_section_description_pending));

        } else if (viewData instanceof AccountSubscriptionSection.ViewData.Trial) {
            Date expiryDate = ((AccountSubscriptionSection.ViewData.Trial) viewData).getExpiryDate();
            // A Trial without an expiry date emits a fixed no-expiry message.
            if (expiryDate == null) {
                return Observable.just(getString(R.string.settings_subscription_trial_no_expiry));
            }

            // The mapper formats only the expiry date; the duration argument supplied by
            // TimeIntervalTextHelper is not used.
            return TimeIntervalTextHelper.generate(
                    Observable.just(expiryDate), (date, duration) ->
                            SettingsFormatter.formattedTrialSubscriptionDetails(date)
                                    .getLocalizedString(getContext())
            );

        } else if (viewData instanceof AccountSubscriptionSection.ViewData.Expired) {
            // Expired reuses descriptionForServices, so it shows the same not-subscribed text as
            // the subscribe-row hint.
            return Observable.just(descriptionForServices(
                    viewData.isGuideServiceSubscribed(),
                    viewData.isAtLeastOneOtherServiceSubscribed()));
        }
        // Thrown directly rather than emitted, so the caller's onErrorComplete does not catch it.
        throw new IllegalArgumentException("Unknown AccountSubscriptionSection.ViewData: " + viewData);
    }
}
