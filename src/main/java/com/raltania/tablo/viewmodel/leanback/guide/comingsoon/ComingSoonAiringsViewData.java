package com.raltania.tablo.viewmodel.leanback.guide.comingsoon;

import com.raltania.tablo.viewmodel.recordings.recent.DateSectionViewData;
import com.raltania.tablo.viewmodel.types.SectionedList;

/**
 * Top-level view data for the coming soon screen: upcoming airings grouped under date section
 * headers. Equality delegates to the sectioned list.
 */
public final class ComingSoonAiringsViewData {
    /**
     * Must not be null: equals and hashCode call straight into it and would throw.
     */
    private final SectionedList<DateSectionViewData, GuideFlattenedAiringViewData> mAiringList;

    public ComingSoonAiringsViewData(SectionedList<DateSectionViewData, GuideFlattenedAiringViewData> airingList) {
        mAiringList = airingList;
    }

    public SectionedList<DateSectionViewData, GuideFlattenedAiringViewData> getAiringList() {
        return mAiringList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComingSoonAiringsViewData that = (ComingSoonAiringsViewData) o;

        return mAiringList.equals(that.mAiringList);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals; both depend on the airing list alone.
        return mAiringList.hashCode();
    }
}
