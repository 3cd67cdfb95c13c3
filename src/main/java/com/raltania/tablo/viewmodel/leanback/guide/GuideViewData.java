/*
 * Holds the sub-menu option list that GuideVM and ScheduledVM wrap in their Ready states, with
 * equality and hashing delegated to that list.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import androidx.annotation.NonNull;

import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;

import java.util.List;

public final class GuideViewData {
    private final @NonNull List<SubMenuOption> mSubMenuOptionList;

    public GuideViewData(@NonNull List<SubMenuOption> subMenuOptionList) {
        this.mSubMenuOptionList = subMenuOptionList;
    }

    public @NonNull List<SubMenuOption> getSubMenuOptionList() {
        return mSubMenuOptionList;
    }

    /**
     * Equality is list equality, so order matters: the same options in a different order are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuideViewData that = (GuideViewData) o;

        return mSubMenuOptionList.equals(that.mSubMenuOptionList);
    }

    @Override
    public int hashCode() {
        return mSubMenuOptionList.hashCode();
    }
}
