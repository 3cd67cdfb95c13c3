/*
 * Holds what a Ready state of RecordedShowsVM shows: the letter-sectioned list of shows and the
 * quick-jump bar entries. equals and hashCode cover both fields, so Ready states are compared by
 * content, and RecordedShowsVM skips a state that matches the previous one.
 */
package com.raltania.tablo.viewmodel.recordings.shows;

import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData;
import com.raltania.tablo.viewmodel.types.SectionedList;

import java.util.List;

public final class RecordedShowsViewData {
    private final SectionedList<LetterSection, RecordedShowElementViewData> mShowList;
    private final List<QuickJumpBarItemViewData> mQuickJumpBarList;

    public RecordedShowsViewData(SectionedList<LetterSection, RecordedShowElementViewData> showList, List<QuickJumpBarItemViewData> quickJumpBarList) {
        mShowList = showList;
        mQuickJumpBarList = quickJumpBarList;
    }

    public SectionedList<LetterSection, RecordedShowElementViewData> getShowList() {
        return mShowList;
    }

    public List<QuickJumpBarItemViewData> getQuickJumpBarList() {
        return mQuickJumpBarList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RecordedShowsViewData that = (RecordedShowsViewData) o;

        // Both the show list and the quick-jump entries must be equal, compared with their own
        // equals.
        if (!mShowList.equals(that.mShowList))
            return false;
        return mQuickJumpBarList.equals(that.mQuickJumpBarList);
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with the multiplier 31, consistent with equals.
        int result = mShowList.hashCode();
        result = 31 * result + mQuickJumpBarList.hashCode();
        return result;
    }
}
