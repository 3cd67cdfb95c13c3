/*
 * Base class for one row of a flattened airings list, generic over the airing view data it
 * displays. Subclasses must supply data binding, unbinding and listener wiring; the class adds
 * only pass-through RelativeLayout constructors. The two nested listener interfaces carry the
 * bound airing back to the owner, together with the key code and event for key presses.
 */
package com.raltania.tablo.leanback.ui.flattenedairingslist.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;

public abstract class FlattenedAiringsItemView<FlattenedAiring extends FlattenedAiringViewData>
        extends RelativeLayout
{
    /**
     * 
     * Constructors
     * 
     */

    public FlattenedAiringsItemView(Context context) 
    {
        super(context);
    }

    public FlattenedAiringsItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public FlattenedAiringsItemView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public FlattenedAiringsItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) 
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * 
     * Abstract Methods
     * 
     */

    public abstract void setOnItemClickedListener(OnItemClickedListener<FlattenedAiring> onItemClickedListener);
    public abstract void setOnItemKeyPressedListener(OnItemKeyPressedListener<FlattenedAiring> onItemKeyPressedListener);

    /**
     * Receives the airing the row should display; unbindViewData is its counterpart for when the
     * row lets go of that data.
     */
    public abstract void bindViewData(FlattenedAiring flattenedAiring);
    public abstract void unbindViewData();

    /**
     * 
     * Listeners
     * 
     */

    public interface OnItemClickedListener<FlattenedAiring extends FlattenedAiringViewData>
    {
        public void onItemClicked(FlattenedAiring flattenedAiring);
    };

    public interface OnItemKeyPressedListener<FlattenedAiring extends FlattenedAiringViewData>
    {
        /**
         * The return value reports whether the press was handled; the coming-soon fragment returns
         * true only after it has launched playback.
         */
        public boolean onItemKeyPressed(FlattenedAiring flattenedAiring, int keyCode, KeyEvent keyEvent);
    };

}
