/*
 * Shows a title and an information line for the storage screen by inflating a fixed layout into
 * this RelativeLayout and filling its two labels from an Information view-data object. All four
 * constructors route through initialize, which must run before applyStorageViewData because that
 * method writes to the labels found there. Text is localized with the view's Context each time
 * data is applied.
 */
package com.raltania.tablo.leanback.ui.mvpstorage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.storage.MVPStorageViewData;

@SuppressWarnings({ "PointlessBooleanExpression", "unused" })
public class MVPStorageInformationView extends RelativeLayout {
	private static final String TAG = "MVPStorageInfoView";

	// Layout inflated by initialize; it must define the titleLabel and informationLabel ids, or
	// the lookups return null and applyStorageViewData fails on them.
	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_mvp_storage_information;

	private ImageView mImageView;
	private TextView mTitleLabel;
	private TextView mInfoLabel;

	// ==================================================================================================================
	public MVPStorageInformationView(@NonNull Context context) {
		super(context);
		initialize(context);
	}

	public MVPStorageInformationView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public MVPStorageInformationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	public MVPStorageInformationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	// ==================================================================================================================
	private void initialize(@NonNull Context context) {
		// View.inflate with this as the root attaches the layout's children to this view, so the
		// findViewById calls below search them.
		inflate(context, LAYOUT_RESOURCE_ID, this);

		mTitleLabel = findViewById(R.id.titleLabel);
		mInfoLabel = findViewById(R.id.informationLabel);
	}

	// ==================================================================================================================
	public void applyStorageViewData(MVPStorageViewData.Information storageInformation) {
		Context context = getContext();
		mTitleLabel.setText(storageInformation.getTitle().getLocalizedString(context));
		mInfoLabel.setText(storageInformation.getInfoText().getLocalizedString(context));
	}
}
