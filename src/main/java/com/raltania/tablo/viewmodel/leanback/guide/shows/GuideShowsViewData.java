package com.raltania.tablo.viewmodel.leanback.guide.shows;

import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;
import com.raltania.tablo.viewmodel.types.SectionedList;

import java.util.List;

/**
 * Defines the view data to display in the guide shows browse screen.
 */
public final class GuideShowsViewData {
    private final SectionedList<LetterSection, GuideShowElementViewData> mShowList;
    private final List<QuickJumpBarItemViewData> mQuickJumpBarList;

    /**
     * Creates the view data from the sectioned shows and the quick jump bar items
     *
     * @param showList the shows organized into sections
     * @param quickJumpBarList the quick jump bar items
     */
    public GuideShowsViewData(
            SectionedList<LetterSection, GuideShowElementViewData> showList,
            List<QuickJumpBarItemViewData> quickJumpBarList) {
        // Stores the given references as they are; the caller must not change them afterwards if
        // equality is relied on.
        mShowList = showList;
        mQuickJumpBarList = quickJumpBarList;
    }

    /**
     * The list of shows, partitioned into sections.
     */
    public SectionedList<LetterSection, GuideShowElementViewData> getShowList() {
        return mShowList;
    }

    /**
     * The quick jump bar list.
     */
    public List<QuickJumpBarItemViewData> getQuickJumpBarList() {
        return mQuickJumpBarList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        GuideShowsViewData that = (GuideShowsViewData) obj;

        // Both fields must be non-null, since they are dereferenced without checks here and in
        // hashCode.
        if (!mShowList.equals(that.mShowList)) return false;
        return mQuickJumpBarList.equals(that.mQuickJumpBarList);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields compared in equals, so equal instances give equal hashes.
        int result = mShowList.hashCode();
        result = 31 * result + mQuickJumpBarList.hashCode();
        return result;
    }
}
