/*
 * Immutable snapshot of what the settings screen shows: the device name, its type and the ordered
 * list of sections. Equality is by value, so two snapshots built from the same data compare equal.
 */
package com.raltania.tablo.viewmodel.leanback.settings2;

import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SettingsSection;

import java.util.List;

public final class SettingsViewData {
    private final String mTabloName;
    private final List<SettingsSection<?>> mSections;
    private final TabloType mTabloType;

    public SettingsViewData(String tabloName, TabloType tabloType,
                            List<SettingsSection<?>> sections) {
        mTabloName = tabloName;
        mTabloType = tabloType;
        mSections = sections;
    }

    public String getTabloName() {
        return mTabloName;
    }

    public List<SettingsSection<?>> getSections() {
        return mSections;
    }

    public TabloType getTabloType() {
        return mTabloType;
    }

    /**
     * The name is compared with equals, the type by identity, and the sections with List.equals,
     * which checks element by element in order. The name and the sections must be non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SettingsViewData that = (SettingsViewData) o;

        if (!mTabloName.equals(that.mTabloName)) return false;
        if (mTabloType != that.mTabloType) return false;
        return mSections.equals(that.mSections);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal snapshots always get the same hash.
        int result = mTabloName.hashCode();
        result = 31 * result + mTabloType.hashCode();
        result = 31 * result + mSections.hashCode();
        return result;
    }
}
