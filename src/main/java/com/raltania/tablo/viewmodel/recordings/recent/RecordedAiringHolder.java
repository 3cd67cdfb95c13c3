/*
 * Captures one fulfilled recorded airing at construction: its object path, its load state
 * converted through Loaded.fromFulfilled, and the optional date of the section it belongs to.
 * RecordedFlattenedAiringViewData.create reads these three values back through the getters to
 * build a row's view data, taking the path even before the airing itself has loaded.
 */
package com.raltania.tablo.viewmodel.recordings.recent;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.util.Date;

public final class RecordedAiringHolder {
    private ObjectPath mPath;
    private Optional<Date> mDateSection;
    private Loaded<RecordedAiring> mRecordedAiringLoaded;

    public RecordedAiringHolder(Fulfilled<? extends RecordedAiring> fulfilledAiring, Optional<Date> dateSection) {
        // The path is read from the fulfilled wrapper directly, not from the converted Loaded
        // value.
        mPath = fulfilledAiring.getPath();
        mDateSection = dateSection;
        mRecordedAiringLoaded = Loaded.fromFulfilled(fulfilledAiring);
    }

    public ObjectPath getPath() {
        return mPath;
    }

    public Loaded<RecordedAiring> getRecordedAiringLoaded() {
        return mRecordedAiringLoaded;
    }

    public Optional<Date> getDateSection() {
        return mDateSection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordedAiringHolder that = (RecordedAiringHolder) o;

        // All three fields are compared, so the same path with a different load state or section
        // date is a different holder; none of them may be null.
        if (!mPath.equals(that.mPath)) return false;
        if (!mRecordedAiringLoaded.equals(that.mRecordedAiringLoaded)) return false;
        return mDateSection.equals(that.mDateSection);
    }

    @Override
    public int hashCode() {
        int result = mPath.hashCode();
        result = 31 * result + mRecordedAiringLoaded.hashCode();
        result = 31 * result + mDateSection.hashCode();
        return result;
    }
}
