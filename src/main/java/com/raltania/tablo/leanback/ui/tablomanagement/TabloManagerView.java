/*
 * Custom RelativeLayout that inflates the Tablo management layout into itself and exposes the
 * Tablo list and the rescan button so a controller can bind them. Every constructor funnels into
 * init. init wires the settings button's click here, but leaves the rescan button's click and the
 * list's contents to whoever calls the two getters.
 */
package com.raltania.tablo.leanback.ui.tablomanagement;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerView;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.variants.TabloVariant;

/*
  View for tablo manager screen. Will render a list of tablos to select and rescan button used for recovery
 */
public class TabloManagerView extends RelativeLayout
{
    private static final String TAG = "TabloManagerView";

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_tablo_management;

    private HorizontalRecyclerView mTabloListView;
    private Button mRescanButton;
    private Button mAndroidSettingsButton;

    public TabloManagerView(Context context)
    {
        super(context);
        init();
    }

    public TabloManagerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TabloManagerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TabloManagerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // Inflating with this view as the root attaches the layout's children directly to it, so
        // the findViewById lookups below search those children.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tablo_background_main));

        mTabloListView = findViewById(R.id.tabloCollectionView);

        mRescanButton = findViewById(R.id.rescanButton);
        mRescanButton.setText(getResources().getText(R.string.connect_fragment_rescan_button_title));

        mAndroidSettingsButton = findViewById(R.id.settingsButton);
        mAndroidSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                // launch main android settings
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // Starting an activity from a context that is not an Activity requires a new-task
                // flag, so this click works as written only when the view was created with an
                // activity context.
                getContext().startActivity(intent);
            }
        });

        //Android settings access only in debug builds on HDMI
        boolean settingsVisible = AppConfig.isDebug() && TabloVariant.currentVariant().isHDMIProduct();
        // GONE rather than INVISIBLE takes the button out of the layout, so in other builds it
        // takes no space and cannot receive focus.
        mAndroidSettingsButton.setVisibility( settingsVisible ? View.VISIBLE : View.GONE);


        // allow children to draw outside the view bounds
        setClipChildren(false);
        // With both clipping modes off, children may draw past their own bounds and into this
        // layout's padding instead of being cut at the edges.
        setClipToPadding(false);
    }

    /**
     * These getters return the views found in init; each is null if the inflated layout lacks the
     * matching id.
     */
    public HorizontalRecyclerView getTabloListView() { return mTabloListView; }

    public Button getRescanButton() { return mRescanButton; }

}
