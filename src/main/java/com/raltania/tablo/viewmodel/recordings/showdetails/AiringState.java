/*
 * Holds what a recorded show's details screen shows about its airings: the airings grouped into
 * sections keyed by an optional season, plus an optional marker for the up-next airing. Instances
 * come from a constructor or empty(), and no method here changes a field after construction.
 */
package com.raltania.tablo.viewmodel.recordings.showdetails;

import com.google.common.base.Optional;
import com.raltania.common.IndexPath;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.Season;
import com.raltania.tablo.viewmodel.types.SectionedList;

public final class AiringState {
    private SectionedList<Optional<Season>, RecordedAiringElementViewData>
            mAiringList;

    /**
     * Position of the up-next airing inside mAiringList; ContentSources always passes absent here
     * and uses mUpNextObjectPath instead.
     */
    private Optional<IndexPath> mUpNextIndexPath;
    private Optional<ObjectPath> mUpNextObjectPath;

    /**
     * Has no sections, and both up-next markers are absent.
     */
    public static AiringState empty() {
        return new AiringState(SectionedList.<
            Optional<Season>, RecordedAiringElementViewData>createEmpty(),
            Optional.<IndexPath>absent());
    }

    /** @deprecated use the other constructor instead */
    @Deprecated
    public AiringState(SectionedList<Optional<Season>,
            RecordedAiringElementViewData> airingList,
            Optional<IndexPath> upNextIndexPath) {
        // Delegating with an absent object path keeps older callers compiling, but
        // getUpNextObjectPath then reports no up-next airing for them.
        this(airingList, upNextIndexPath, Optional.<ObjectPath>absent());
    }

    public AiringState(SectionedList<Optional<Season>,
            RecordedAiringElementViewData> airingList,
            Optional<IndexPath> upNextIndexPath,
            Optional<ObjectPath> upNextObjectPath) {
        mAiringList = airingList;
        mUpNextIndexPath = upNextIndexPath;
        mUpNextObjectPath = upNextObjectPath;
    }

    public SectionedList<Optional<Season>, RecordedAiringElementViewData>
            getAiringList() {
        return mAiringList;
    }

    /** @deprecated use {@link #getUpNextObjectPath} instead */
    @Deprecated
    public Optional<IndexPath> getUpNextIndexPath() {
        return mUpNextIndexPath;
    }

    public Optional<ObjectPath> getUpNextObjectPath() {
        return mUpNextObjectPath;
    }
}
