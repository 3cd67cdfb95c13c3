/*
 * Renders one instruction step of the storage screen, an image with a title and a detail line,
 * inflated from a fixed layout into this RelativeLayout. Every constructor calls initialize to
 * inflate the layout and look up the three children; applyStorageViewData then copies an
 * InstructionStep's localized title, localized detail and image resource into them, so it may only
 * run after construction.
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
public class MVPStorageItemView extends RelativeLayout {
	private static final String TAG = "MVPStorageItemView"; 

	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_mvp_storage_item; 

	private ImageView mImageView;
	private TextView mTitleLabel;
	private TextView mDetailLabel;

	// ==================================================================================================================	
	public MVPStorageItemView(@NonNull Context context) {
		super(context);
		initialize(context);
	}

	public MVPStorageItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public MVPStorageItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	public MVPStorageItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	// ==================================================================================================================
	private void initialize(@NonNull Context context) {
		// Attaches the inflated children to this view, which is why the lookups below can find
		// titleLabel, detailLabel and imageView.
		inflate(context, LAYOUT_RESOURCE_ID, this);

		mTitleLabel = findViewById(R.id.titleLabel);
		mDetailLabel = findViewById(R.id.detailLabel);

		mImageView = findViewById(R.id.imageView);
	}

	// ==================================================================================================================
	public void applyStorageViewData(MVPStorageViewData.InstructionStep itemInfo) {
		Context context = getContext();
		mTitleLabel.setText(itemInfo.getTitle().getLocalizedString(context));
		mDetailLabel.setText(itemInfo.getDetail().getLocalizedString(context));
		// getImageId is passed as a drawable resource id, and the image is replaced on every
		// apply.
		mImageView.setImageResource(itemInfo.getImageId());
	}
}
