/*
 * Base for one settings section: it keeps a single ViewData value fixed at construction and leaves
 * the title to each subclass. Equality means the same concrete class plus equal ViewData, so the
 * title never takes part.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections;

import com.raltania.tablo.viewmodel.localization.Localizable;

public abstract class SettingsSection<ViewData> {

    private final ViewData mViewData;

    protected SettingsSection(ViewData viewData) {
        mViewData = viewData;
    }

    public abstract Localizable getSectionTitle();

    public ViewData getViewData() {
        return mViewData;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        SettingsSection<?> that = (SettingsSection<?>) o;

        // Calls equals on the stored value, so a null ViewData throws here and in hashCode.
        if(!mViewData.equals(that.mViewData)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mViewData.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "mSectionTitle=" + getSectionTitle() +
                ", mViewData=" + mViewData +
                '}';
    }
}
