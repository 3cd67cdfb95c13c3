/*
 * Builds a focusable storage-action row by inflating an action layout into this FrameLayout and
 * keeping handles to its button, title and detail text. Every constructor ends in initialize, so
 * the child lookups exist before applyActionViewData copies an ActionItem's title, detail and
 * button label into them. Each label is localized through the view's own Context when it is
 * applied.
 */
package com.raltania.tablo.leanback.ui.mvpstorage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.viewmodel.storage.MVPStorageViewData;

@SuppressWarnings({ "PointlessBooleanExpression", "unused" })
public class MVPStorageActionView extends FrameLayout {
	private static final String TAG = "MVPStorageActionView";

	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_mvp_action_item; 

	private StyledButton mActionButton;
	private TextView mTitleView;
	private TextView mDetailView;

	// ==================================================================================================================
	public MVPStorageActionView(@NonNull Context context) {
		super(context);
		initialize(context);
	}

	public MVPStorageActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public MVPStorageActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	public MVPStorageActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	// ==================================================================================================================
	private void initialize(@NonNull Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated children directly to this frame, which is
		// why the findViewById calls below can find them.
		inflater.inflate(LAYOUT_RESOURCE_ID, this);

		mActionButton = findViewById(R.id.button);
		mActionButton.setAlwaysHasFocusedAppearance();

		mTitleView = findViewById(R.id.titleView);
		mDetailView = findViewById(R.id.detailView);

		// Marks the whole frame as clickable, in addition to the button it contains.
		setClickable(true);
	}

	// ==================================================================================================================
	public void applyActionViewData(MVPStorageViewData.ActionItem actionItem) {
		Context context = getContext();
		// Call only after construction, since the views set in initialize are written here; each
		// getter's result is localized against getContext(), so the text follows that context's
		// locale and resources.
		mTitleView.setText(actionItem.getTitle().getLocalizedString(context));
		mDetailView.setText(actionItem.getDetail().getLocalizedString(context));
		mActionButton.setText(actionItem.getButtonText().getLocalizedString(context));
	}
}
