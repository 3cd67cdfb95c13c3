/*
 * Specializes ObjectRecycler for view holders: onCreateObject asks the provider for each new
 * holder, and recycling a holder does no reset of its own.
 */
package com.raltania.tablo.ui.common;

import com.raltania.common.ObjectRecycler;

/**
 * Recycles view holders; new ones come from the {@link ViewProvider}.
 */
public class ViewRecycler extends ObjectRecycler<ViewHolder> {

    public interface ViewProvider {
        ViewHolder createViewHolder();
    }

    private final ViewProvider mViewProvider;

    public ViewRecycler(ViewProvider viewProvider) {
        mViewProvider = viewProvider;
    }

    @Override
    protected ViewHolder onCreateObject() {
        return mViewProvider.createViewHolder();
    }

    @Override
    protected void onRecycleObject(ViewHolder viewHolder) {
    }
}
