/*
 * Builds and binds the subscription settings section: a status row with a refresh button, and a
 * modal row that navigates to subscription management. onBindSection rebuilds Rx bindings only on
 * the first bind or when the view data's concrete subtype (None, Trial or Subscribed) differs from
 * the last bound one. Every bind then sets the title, description and visibility for the current
 * subtype. onUnbind disposes the bindings and clears the stored view data, so the next bind
 * rebuilds them. D-pad focus moves vertically between the two rows through a ChildFocusHelper tied
 * to window attach and detach.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import static com.google.common.collect.Lists.newArrayList;
import static com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper.filterStrictlyFocusable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.raltania.rx.TimeIntervalTextHelper;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.ManageSubscriptionKey;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.SubscriptionStatusRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper.Orientation;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.formatters.SettingsFormatter;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.RefreshSubscriptionAction;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SubscriptionSection;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public final class SubscriptionSectionView extends SectionView<SubscriptionSection> {

	@Inject
	Backstack mBackstack;

	/**
	 * View data from the last binding rebuild, used only for its class. It is not replaced when a
	 * bind brings the same subtype, and null means no bindings exist.
	 */
	private SubscriptionSection.ViewData mViewData;

	private SubscriptionStatusRowView mStatusRow;
	private ModalButtonRowView mSubscribeNowRow;

	private Disposable mDisposable;

	private ChildFocusHelper mChildFocusHelper;

	public SubscriptionSectionView(final Context context) {
		super( context );
	}

	public SubscriptionSectionView(final Context context, final AttributeSet attrs) {
		super( context, attrs );
	}

	public SubscriptionSectionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super( context, attrs, defStyleAttr );
	}

	public SubscriptionSectionView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super( context, attrs, defStyleAttr, defStyleRes );
	}

	@Override
	protected void onInit() {
		LeanbackInjection.get().inject( this );

		mStatusRow = addSubscriptionStatusRow();
		mStatusRow.setHintMessage( getString( R.string.settings_subscription_refresh_help_message ) );

		// Bound to subscription-management navigation for None and Trial, and hidden for
		// Subscribed.
		mSubscribeNowRow = addModalButtonRow();
		mSubscribeNowRow.setStartLabelText( R.string.subscription_manage_subscription_button );
		mSubscribeNowRow.setHintMessage( getString( R.string.settings_subscription_subscribe_now_help_message ) );

		// Add the rows that can take focus in order
		mChildFocusHelper = new ChildFocusHelper( this, new ChildFocusHelper.Delegate() {
			@Override
			public List<? extends View> getChildren() {
				// The status row takes focus before the subscribe row.
				return filterStrictlyFocusable( newArrayList( mStatusRow, mSubscribeNowRow ) );
			}
		} );
		mChildFocusHelper.setOrientation( Orientation.VERTICAL );
		mChildFocusHelper.setAllowSameOrientationExitNavigation( true );
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mChildFocusHelper.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mChildFocusHelper.onDetachedFromWindow();
	}

	@Override
	protected Disposable onBindSection(final SubscriptionSection section, final boolean useRefresh) {
		SubscriptionSection.ViewData viewData = section.getViewData();

		// Bindings only need to be rebuilt when the subscription state type changes
		if ( ( mViewData == null ) || ( viewData.getClass() != mViewData.getClass() ) ) {
			// For example, Trial followed by Trial keeps the first bindings, including its refresh
			// action and trial end date. Trial followed by Subscribed rebuilds them without the
			// subscribe-now binding.
			if (mDisposable != null) {
				mDisposable.dispose();
				mDisposable = null;
			}

			mDisposable = setupBindings( viewData );
			mViewData = viewData;
		}

		// Runs on every bind, so text and visibility always follow the newest data even when
		// bindings are reused.
		configureViewForState( viewData );

		return mDisposable;
	}

	@Override
	protected void onUnbind() {
		super.onUnbind();

		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}

		// Clearing this forces the next bind to rebuild bindings even for the same subtype.
		mViewData = null;
	}

	/**
	 * Dispatches on the concrete subtype. Any other subtype throws IllegalArgumentException out of
	 * onBindSection.
	 */
	private void configureViewForState(SubscriptionSection.ViewData viewData) {
		if ( viewData instanceof SubscriptionSection.ViewData.None ) {
			configureViewForStateNone( (SubscriptionSection.ViewData.None) viewData );

		} else if ( viewData instanceof SubscriptionSection.ViewData.Trial ) {
			configureViewForStateTrial( (SubscriptionSection.ViewData.Trial) viewData );

		} else if ( viewData instanceof SubscriptionSection.ViewData.Subscribed ) {
			configureViewForStateSubscribed( (SubscriptionSection.ViewData.Subscribed) viewData );

		} else {
			throw new IllegalArgumentException( "Unknown SubscriptionSection.ViewData: " + viewData );
		}
	}

	private Disposable setupBindings(SubscriptionSection.ViewData viewData) {
		CompositeDisposable disposable = new CompositeDisposable();

		// The refresh button is bound in every state.
		disposable.add( bindRefreshAction( viewData.getRefreshSubscriptionAction(), mStatusRow.getRefreshButton() ) );

		if ( viewData instanceof SubscriptionSection.ViewData.Trial ) {
			SubscriptionSection.ViewData.Trial trial = (SubscriptionSection.ViewData.Trial) viewData;
			// Only a Trial gets the time-based description stream.
			disposable.add( bindTrialDescriptionText( trial.getTrialEndDate(), mStatusRow ) );
		}

		// None and Trial get the navigation action; Subscribed hides that row, so nothing is bound
		// to it.
		if ( !( viewData instanceof SubscriptionSection.ViewData.Subscribed ) ) {
			disposable.add( bindSubscribeNowAction( createSubscribeNowAction(), mSubscribeNowRow ) );
		}

		return disposable;
	}

	private void configureViewForStateNone(SubscriptionSection.ViewData.None viewData) {
		mStatusRow.setTitleText( getString( R.string.settings_subscription_name_none ) );
		mStatusRow.setDescriptionText( getString( R.string.settings_subscription_subscribe_now_help_message ) );

		mSubscribeNowRow.setVisibility( VISIBLE );
	}

	private void configureViewForStateTrial(SubscriptionSection.ViewData.Trial viewData) {
		mStatusRow.setTitleText( getString( R.string.settings_subscription_name_trial ) );
		// For a Trial, the formatted end-date text from bindTrialDescriptionText later replaces
		// this text. Each bind resets it here until the stream emits again.
		mStatusRow.setDescriptionText( getString( R.string.settings_subscription_subscribe_now_help_message ) );

		mSubscribeNowRow.setVisibility( VISIBLE );
	}

	private void configureViewForStateSubscribed(SubscriptionSection.ViewData.Subscribed viewData) {
		mStatusRow.setTitleText( getString( R.string.settings_subscription_name_subscribed ) );
		mStatusRow.setDescriptionText( getString( R.string.settings_subscription_subscribed_message ) );

		mSubscribeNowRow.setVisibility( GONE );
	}

	protected SubscriptionStatusRowView addSubscriptionStatusRow() {
		return addCustomViewRow( new SubscriptionStatusRowView( getContext() ) );
	}

	protected Disposable bindRefreshAction(RefreshSubscriptionAction refreshAction, StyledActionButton button) {
		return VMActions.bindClickAction0( refreshAction.getVMAction(), button );
	}

	protected Disposable bindSubscribeNowAction(VMAction0<Void> subscribeNowAction, ModalButtonRowView button) {
		return VMActions.bindClickAction0( subscribeNowAction, button );
	}

	/**
	 * Turns the trial end date into localized description text. Errors end the stream quietly with
	 * onErrorComplete, leaving the last text shown. Results are delivered through the main-thread
	 * scheduler, so they land after the same bind's configureViewForState.
	 */
	private Disposable bindTrialDescriptionText(Date trialEndDate, SubscriptionStatusRowView view) {
		return TimeIntervalTextHelper
				.generate(
						Observable.just( trialEndDate ),
						(date, now) -> SettingsFormatter.formattedTrialSubscriptionDetails( date ).getLocalizedString( getContext() ) )
				.onErrorComplete()
				.observeOn( AndroidSchedulers.mainThread() )
				.subscribeWith( new safeDisposableObserver<String>() {
					@Override
					public void onNext(String text) {
						view.setDescriptionText( text );
					}
				} );
	}

	private VMAction0<Void> createSubscribeNowAction() {
		// fromRunnable defers goTo until the action runs the completable, not when the action is
		// created.
		return VMAction0.createFromCompletable( () -> Completable.fromRunnable( () -> {
			mBackstack.goTo( new ManageSubscriptionKey() );
		} ) );
	}

	@Override
	protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect) {
		// The focus helper is tried first, falling back to the default search.
		if ( mChildFocusHelper.onRequestFocusInDescendants( direction, previouslyFocusedRect ) ) {
			return true;
		}
		return super.onRequestFocusInDescendants( direction, previouslyFocusedRect );
	}

	@Override
	public View focusSearch(final View focused, final int direction) {
		// A null from the helper means the framework's default search decides.
		View foundView = mChildFocusHelper.focusSearch( focused, direction );
		if ( foundView != null ) {
			return foundView;
		}
		return super.focusSearch( focused, direction );
	}
}
