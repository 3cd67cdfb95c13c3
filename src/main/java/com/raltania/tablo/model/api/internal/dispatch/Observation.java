/*
 * Holds one registration: the paths as given, their normalized set used for matching, the
 * errorOnDelete choice, and the PublishSubject that APIDispatcher feeds. Equality and hashCode use
 * a random UUID made in the constructor, so two observations on the same paths stay distinct
 * members of the dispatcher's set.
 */
package com.raltania.tablo.model.api.internal.dispatch;

import com.google.gson.JsonElement;
import com.raltania.tablo.model.api.types.APIPath;
import com.raltania.tablo.model.api.types.NormalizedPath;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class Observation {
    /**
     * Kept as given, duplicates included, and handed out by getPaths.
     */
    private final List<? extends APIPath> mPaths;
    private final String mIdentifier;
    private final Set<NormalizedPath> mNormalizedPaths;
    private final PublishSubject<List<JsonElement>> mSubject;
    private final boolean mErrorOnDelete;

    Observation(
            List<? extends APIPath> paths,
            boolean errorOnDelete
    ) {
        mPaths = paths;
        mErrorOnDelete = errorOnDelete;
        mIdentifier = UUID.randomUUID().toString();
        List<NormalizedPath> normalized = new ArrayList<>();
        for (APIPath path : paths) {
            normalized.add(path.getNormalized());
        }
        // Paths that normalize equally collapse here, so matching against this observation is by
        // set membership.
        mNormalizedPaths = new HashSet<>(normalized);
        // PublishSubject replays nothing, so a subscriber sees only values sent after it
        // subscribes.
        mSubject = PublishSubject.create();
    }

    public List<? extends APIPath> getPaths() {
        return mPaths;
    }

    public Set<NormalizedPath> getNormalizedPaths() {
        return mNormalizedPaths;
    }

    public boolean shouldErrorOnDelete() {
        return mErrorOnDelete;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public PublishSubject<List<JsonElement>> getSubject() {
        return mSubject;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Observation)) {
            return false;
        }
        Observation observation = (Observation) obj;
        return mIdentifier.equals(observation.mIdentifier);
    }

    @Override
    public int hashCode() {
        return mIdentifier.hashCode();
    }
}
