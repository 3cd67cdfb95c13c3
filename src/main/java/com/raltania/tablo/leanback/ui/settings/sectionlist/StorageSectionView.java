/*
 * Builds and binds the storage settings section: a non-interactive row with the first hard drive's
 * details, a "Format Drive" row that opens storage setup, and an auto-delete toggle wired to the
 * view model's toggle action. onInit injects the backstack and creates the rows once. On every
 * bind, onBindSection updates the toggle, drive info and format row state. Only a full bind
 * (useRefresh false) also disposes and rebuilds the toggle binding and sets the click listener.
 * The Disposable it returns is the one onUnbind later disposes. D-pad focus moves vertically
 * between the format and auto-delete rows through a ChildFocusHelper tied to window attach and
 * detach.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import static com.google.common.collect.Lists.newArrayList;
import static com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper.filterStrictlyFocusable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.SetupStorageKey;
import com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive.HardDriveDetailedInfo;
import com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive.HardDriveSection;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ToggleButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper.Orientation;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.StorageSection;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

public final class StorageSectionView extends SectionView<StorageSection> {

	@Inject
	Backstack mBackstack;

	/**
	 * Latest view data. It must be assigned before setupBindings runs, because
	 * bindToggleAutoDeleteAction reads the toggle action from it.
	 */
	private StorageSection.ViewData mViewData;

	private HardDriveSection mHardDriveRow;
	private ToggleButtonRowView mAutoDeleteRow;

	private ModalButtonRowView mFormatDriveRow;

	/**
	 * Holds the auto-delete click binding from the last full bind. It is null before the first
	 * full bind and after onUnbind.
	 */
	private Disposable mDisposable;
	private ChildFocusHelper mChildFocusHelper;

	public StorageSectionView(final Context context) {
		super(context);
	}

	public StorageSectionView(final Context context, final AttributeSet attrs) {
		super( context, attrs );
	}

	public StorageSectionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super( context, attrs, defStyleAttr );
	}

	public StorageSectionView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super( context, attrs, defStyleAttr, defStyleRes );
	}

	@Override
	protected void onInit() {
		// Fills mBackstack, which the format row's click listener uses to navigate.
		LeanbackInjection.get().inject( this );

		mHardDriveRow = new HardDriveSection( getContext() );
		// The drive row is also left out of the focus list below, so D-pad navigation skips it.
		addNonInteractableView( mHardDriveRow );

		mFormatDriveRow = addModalButtonRow( "Format Drive" );
		mFormatDriveRow.setHintMessage( "Formats your drive for recordings." );

		mAutoDeleteRow = addToggleButtonRow( getString( R.string.settings_storage_auto_delete_label ) );
		mAutoDeleteRow.setHintMessage( getString( R.string.settings_storage_auto_delete_help_message ) );

		// Add the rows that can take focus in order
		mChildFocusHelper = new ChildFocusHelper( this, new ChildFocusHelper.Delegate() {
			@Override
			public List<? extends View> getChildren() {
				// The list is rebuilt and filtered on each call, so it follows the rows' current
				// state; the format row comes first, then auto-delete.
				return filterStrictlyFocusable( newArrayList( mFormatDriveRow, mAutoDeleteRow ) );
			}
		} );
		mChildFocusHelper.setOrientation( Orientation.VERTICAL );
		mChildFocusHelper.setAllowSameOrientationExitNavigation( true );
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Keeps the focus helper's lifecycle in step with the view's window attachment.
		mChildFocusHelper.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mChildFocusHelper.onDetachedFromWindow();
	}

	@Override
	protected Disposable onBindSection(final StorageSection section, final boolean useRefresh) {
		// Stored before setupBindings so the new toggle action is the one that gets bound.
		mViewData = section.getViewData();

		// A refresh bind keeps the existing binding and click listener and only updates the
		// displayed values below.
		if (!useRefresh) {
			// Disposing first stops an earlier binding from staying attached to the same switch
			// alongside the new one.
			if (mDisposable != null) {
				mDisposable.dispose();
				mDisposable = null;
			}

			mDisposable = setupBindings();

			// It's assumed that these setters preserve the current animation state (i.e. no animations may happen as a result of these calls)
			mAutoDeleteRow.setChecked( mViewData.isAutoDeleteEnabled() );

			mFormatDriveRow.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					mBackstack.goTo( SetupStorageKey.create() );
				}
			} );

		}

		// These reference mutable values, so they should be set each time
		mAutoDeleteRow.setCheckedAnimated( mViewData.isAutoDeleteEnabled() );

		// Only the first drive is shown; with no drive the row is left as it is
		if ( !mViewData.getHardDrives().isEmpty() ) {
			final Drive drive = mViewData.getHardDrives().get( 0 );
			mHardDriveRow.applyDriveInfo( new HardDriveDetailedInfo( drive ));
		}


		// Shows progress on the format row while formatting runs.
		mFormatDriveRow.setIsExecuting( mViewData.isFormatting() );
		// The row is visible if either flag is set. For example, requiresFormat false with
		// isFormatting true still shows it, in its executing state.
		mFormatDriveRow.setVisibility( mViewData.requiresFormat() || mViewData.isFormatting() ? VISIBLE : GONE );

		// On a refresh bind this is the disposable from the last full bind, which is null if no
		// full bind has happened since onUnbind.
		return mDisposable;
	}

	@Override
	protected void onUnbind () {
		super.onUnbind();

		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}
	}

	/**
	 * A composite lets every binding for this section be disposed in one call.
	 */
	private Disposable setupBindings() {
		final CompositeDisposable compositeDisposable = new CompositeDisposable();

		compositeDisposable.add( bindToggleAutoDeleteAction( mAutoDeleteRow ) );

		return compositeDisposable;
	}

	private Disposable bindToggleAutoDeleteAction(ToggleButtonRowView row) {
		// Binds the action held by mViewData at this moment; later refresh binds do not rebind it.
		return VMActions.bindClickAction0( mViewData.getToggleAutoDeleteAction().getAction(), row.getSwitchView() );
	}

	@Override
	protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect) {
		// The helper picks the child first; the default ViewGroup search runs only when it
		// declines.
		if ( mChildFocusHelper.onRequestFocusInDescendants( direction, previouslyFocusedRect ) ) {
			return true;
		}
		return super.onRequestFocusInDescendants( direction, previouslyFocusedRect );
	}

	@Override
	public View focusSearch(final View focused, final int direction) {
		// A null from the helper leaves the search to the framework's default.
		View foundView = mChildFocusHelper.focusSearch( focused, direction );
		if ( foundView != null ) {
			return foundView;
		}
		return super.focusSearch( focused, direction );
	}
}
