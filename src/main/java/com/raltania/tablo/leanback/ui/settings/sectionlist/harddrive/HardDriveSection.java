/*
 * Renders one hard drive as a row with name, capacity, usage bar, a disconnected label and a
 * status line with icon. applyDriveInfo fills the texts and bar from a HardDriveDetailedInfo,
 * styles the status line by drive state, then calls repositionElements, which sets visibility from
 * two flags: connected and has-status-message. PendingFormat and Busy get an orange warning icon
 * and text, Error a red error icon and text. Content is inflated once at construction and cleared,
 * and visibility is applied again in a posted runnable after the view is attached.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.raltania.common.Formatters;
import com.raltania.tablo.leanback.R;

/**
 * Represents a hard drive section from the settings menu.
 */
public final class HardDriveSection extends RelativeLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.hard_drive_section;

    /**
     * Both flags start false, so a fresh section shows only the disconnected label until
     * applyDriveInfo runs.
     */
    private boolean mConnected;
    private boolean mHasStatusMessage;

    private TextView mDriveDisconnectedLabel;
    private ViewGroup mDriveStatusLayout;
    private ImageView mDriveStatusIcon;
    private TextView mDriveStatus;
    private TextView mNameLabel;
    private TextView mCapacityLabel;
    private HardDriveUsageBar mDriveUsageBar;


    public HardDriveSection(Context context) {
        super(context);
        initialize();
    }

    public HardDriveSection(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HardDriveSection(Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(21)
    public HardDriveSection(Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    //region initialize
    ///////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////
    private void initialize() {
        // The single child added here; every view field is assigned inside onCreateContentView, so
        // none may be used before this call returns.
        addView(onCreateContentView());
    }

    protected View onCreateContentView() {
        // Inflated with this as parent so layout params resolve, but with attachToRoot false,
        // because initialize adds the view itself.
        RelativeLayout contentView =
                (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                        LAYOUT_RESOURCE_ID,
                        this,
                        false);

        mDriveDisconnectedLabel = (TextView)
                contentView.findViewById(R.id.driveDisconnectedLabel);
        mDriveStatusLayout = (ViewGroup)
                contentView.findViewById(R.id.driveStatusLayout);
        mDriveStatusIcon = (ImageView)
                contentView.findViewById(R.id.driveStatusIcon);
        mDriveStatus = (TextView)
                contentView.findViewById(R.id.driveStatus);
        mNameLabel = (TextView)
                contentView.findViewById(R.id.driveNameLabel);
        mCapacityLabel = (TextView)
                contentView.findViewById(R.id.driveCapacityLabel);
        mDriveUsageBar = (HardDriveUsageBar)
                contentView.findViewById(R.id.usageBar);

        // clear uses the view references found just above, so it must come after them.
        clear();

        return contentView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reposition elements to fit any changes. This runs on the next loop because
        // we can't guarantee that the sizes will be properly calculated beforehand.
        post(new Runnable() {
            @Override
            public void run() {
                repositionElements();
            }
        });
    }

    //endregion
    public void clear() {
        // Only name and capacity are emptied; status text, icon, usage bar and both flags keep
        // their last values, so visibility still follows the last applied drive.
        mNameLabel.setText("");
        mCapacityLabel.setText("");

        repositionElements();
    }

    public void applyDriveInfo(HardDriveDetailedInfo driveInfo) {
        // Stored so repositionElements, which also runs from clear and after attachment, can
        // reapply visibility without the info object.
        mConnected = driveInfo.isConnected();

        // Only capacity is shown as text; the whole usage info goes to the bar on the next line.
        String capacityMbStr = Formatters.formattedMegabytes(driveInfo.getUsageInfo().getCapacityMB());
        mNameLabel.setText(driveInfo.getName());
        mCapacityLabel.setText(capacityMbStr);

        mDriveUsageBar.applyDriveInfoAnimated(driveInfo.getUsageInfo());

        final HardDriveDetailedInfo.DriveState driveState = driveInfo.getDriveState();
        // hasMessage is true for PendingFormat, Busy and Error; NotConnected and Ready hide the
        // status line.
        mHasStatusMessage = driveState.hasMessage();
        // Styling happens before visibility is set, so a status line that becomes visible already
        // carries its new text and colour.
        configureDriveStatusForState(driveState);
        repositionElements();
    }

    private void repositionElements() {
        // Example: a connected, busy drive shows name, capacity, bar and status; a disconnected
        // drive always maps to NotConnected, which has no message, so it shows only the
        // disconnected label.
        final int infoVisibility = mConnected ? View.VISIBLE : View.GONE;
        final int disconnectedVisibility = mConnected ? View.GONE : View.VISIBLE;
        final int statusVisibility = mHasStatusMessage ? View.VISIBLE : View.GONE;
        final int usageBarVisibility = mConnected ? View.VISIBLE : View.GONE;

        mNameLabel.setVisibility(infoVisibility);
        mCapacityLabel.setVisibility(infoVisibility);

        mDriveDisconnectedLabel.setVisibility(disconnectedVisibility);
        mDriveStatusLayout.setVisibility(statusVisibility);
        mDriveUsageBar.setVisibility(usageBarVisibility);
    }

    /**
     * For NotConnected and Ready no branch matches, so icon and text keep earlier values; they
     * stay out of sight only because repositionElements hides the whole status layout.
     */
    private void configureDriveStatusForState(HardDriveDetailedInfo.DriveState driveState) {
        if (driveState instanceof HardDriveDetailedInfo.DriveState.PendingFormat) {
            // cast() is unchecked; the instanceof test just above is what makes it valid.
            String description = ((HardDriveDetailedInfo.DriveState.PendingFormat) driveState.cast())
                    .getMessage()
                    .getLocalizedString(getContext());

            mDriveStatusIcon.setVisibility(View.VISIBLE);
            // The white drawable is tinted with SRC_ATOP, which keeps the icon's shape and
            // replaces its colour with orange.
            mDriveStatusIcon.setImageResource(R.drawable.ic_warning_white_16dp);
            mDriveStatusIcon.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.tablo_fill_orange),
                    PorterDuff.Mode.SRC_ATOP);

            mDriveStatus.setText(description);
            mDriveStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_fill_orange));

        } else if (driveState instanceof HardDriveDetailedInfo.DriveState.Busy) {
            // Busy is styled exactly like PendingFormat and differs only in taking its text from
            // getReason.
            String description = ((HardDriveDetailedInfo.DriveState.Busy) driveState.cast())
                    .getReason()
                    .getLocalizedString(getContext());

            mDriveStatusIcon.setVisibility(View.VISIBLE);
            mDriveStatusIcon.setImageResource(R.drawable.ic_warning_white_16dp);
            mDriveStatusIcon.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.tablo_fill_orange),
                    PorterDuff.Mode.SRC_ATOP);

            mDriveStatus.setText(description);
            mDriveStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_fill_orange));
        } else if (driveState instanceof HardDriveDetailedInfo.DriveState.Error) {
            String description = ((HardDriveDetailedInfo.DriveState.Error) driveState.cast())
                    .getMessage()
                    .getLocalizedString(getContext());

            mDriveStatusIcon.setVisibility(View.VISIBLE);
            // Errors use a separate error icon and a red tint for both icon and text.
            mDriveStatusIcon.setImageResource(R.drawable.ic_error_white_16dp);
            mDriveStatusIcon.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.tablo_fill_red),
                    PorterDuff.Mode.SRC_ATOP);

            mDriveStatus.setText(description);
            mDriveStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_fill_red));
        }
    }
}
