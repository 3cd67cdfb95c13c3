/*
 * Holds one TrickFrameView for the film strip RecyclerView. It either wraps a given view or
 * inflates one from the frame layout into the parent without attaching it, and it exposes that
 * view through getView.
 */
package com.raltania.tablo.leanback.ui.player.trickplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.R;

/**
 * ViewHolder for the trick frame view.
 */
public final class TrickFrameViewHolder extends RecyclerView.ViewHolder {

    private TrickFrameView mView;

    private TrickFrameViewHolder(View itemView) {
        // Only TrickFrameView items are supported; any other view is rejected.
        super(itemView);
        throw new IllegalArgumentException("Unsupported view type: " + itemView);
    }

    public TrickFrameViewHolder(ViewGroup parent) {
        // Because inflateView is declared to return TrickFrameView, this call resolves to the
        // public TrickFrameView constructor, which stores the view.
        this(inflateView(parent));
    }

    public TrickFrameViewHolder(TrickFrameView view) {
        super(view);
        mView = view;
    }

    public TrickFrameView getView() {
        return mView;
    }

    private static TrickFrameView inflateView(ViewGroup parent) {
        return (TrickFrameView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leanback_view_trick_frame, parent, false);
    }
}
