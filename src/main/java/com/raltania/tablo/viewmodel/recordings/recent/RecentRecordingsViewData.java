/*
 * Immutable wrapper around the sectioned recent-recordings list, with date headers as sections and
 * recorded airing rows as items; equality and hash delegate wholly to that list, so two instances
 * are equal exactly when their lists are.
 */
package com.raltania.tablo.viewmodel.recordings.recent;

import com.raltania.tablo.viewmodel.types.SectionedList;

public final class RecentRecordingsViewData {
    private final SectionedList<DateSectionViewData, RecordedFlattenedAiringViewData> mAiringList;

    public RecentRecordingsViewData(SectionedList<DateSectionViewData, RecordedFlattenedAiringViewData> airingList) {
        mAiringList = airingList;
    }

    public SectionedList<DateSectionViewData, RecordedFlattenedAiringViewData> getAiringList() {
        return mAiringList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecentRecordingsViewData that = (RecentRecordingsViewData) o;

        // A null list would make equals and hashCode throw, so the constructor needs a non-null
        // list.
        return mAiringList.equals(that.mAiringList);
    }

    @Override
    public int hashCode() {
        return mAiringList.hashCode();
    }
}
