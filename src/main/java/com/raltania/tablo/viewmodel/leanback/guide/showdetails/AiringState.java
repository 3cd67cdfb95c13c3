/*
 * Holds the sectioned airing list for a guide show's details screen, with sections keyed by an
 * optional season. Equality, hash code and string form all delegate to that single list and
 * tolerate a null list.
 */
package com.raltania.tablo.viewmodel.leanback.guide.showdetails;

import com.google.common.base.Optional;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.Season;
import com.raltania.tablo.viewmodel.types.SectionedList;

public final class AiringState {

    /**
     * Builds a state around an empty sectioned list rather than a null one.
     */
    public static AiringState empty() {
        return new AiringState(SectionedList.<Optional<Season>, GuideAiringElementViewData>createEmpty());
    }

    public AiringState(SectionedList<Optional<Season>, GuideAiringElementViewData> airingList) {
        mAiringList = airingList;
    }

    public SectionedList<Optional<Season>, GuideAiringElementViewData> getAiringList() {
        return mAiringList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AiringState state = (AiringState) o;

        // Two states are equal when both lists are null, or when the lists compare equal.
        return mAiringList != null ? mAiringList.equals(state.mAiringList) : state.mAiringList == null;
    }

    @Override
    public int hashCode() {
        // A null list hashes to 0, which matches the null handling in equals.
        return mAiringList != null ? mAiringList.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AiringState{" +
                "mAiringList=" + mAiringList +
                '}';
    }

    private SectionedList<Optional<Season>, GuideAiringElementViewData> mAiringList;
}
