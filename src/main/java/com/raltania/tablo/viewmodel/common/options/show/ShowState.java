/*
 * Pairs an anchor show's load state with an optional sibling show's load state. It uses the pair
 * to choose which show counts as primary and whether loading is still in progress. The anchor's
 * path is kept separately, so it is known before the anchor finishes loading. Instances are
 * immutable, so a new ShowState stands for each change in either load.
 */
package com.raltania.tablo.viewmodel.common.options.show;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ShowType;
import com.raltania.tablo.viewmodel.types.Loaded;

public final class ShowState {

    private final ObjectPath mAnchorShowPath;

    private final Loaded<ShowType> mAnchorShowLoaded;

    /**
     * Absent when there is no sibling at all. When present, the sibling may still be loading or
     * may have failed.
     */
    private final Optional<Loaded<ShowType>> mOptSiblingShowLoaded;

    public ShowState(ObjectPath anchorShowPath,
                     Loaded<ShowType> anchorShowLoaded,
                     Optional<Loaded<ShowType>> optSiblingShowLoaded) {
        mAnchorShowPath = anchorShowPath;
        mAnchorShowLoaded = anchorShowLoaded;
        mOptSiblingShowLoaded = optSiblingShowLoaded;
    }

    public ObjectPath getAnchorShowPath() {
        return mAnchorShowPath;
    }

    public Loaded<ShowType> getAnchorShowLoaded() {
        return mAnchorShowLoaded;
    }

    public Optional<Loaded<ShowType>> getOptSiblingShowLoaded() {
        return mOptSiblingShowLoaded;
    }

    /**
     * Follows exactly the choice made by getPrimaryShow and maps it to that show's path, so the
     * result is absent while the anchor is loading or in error.
     */
    public Optional<ObjectPath> getPrimaryShowPath() {
        return getPrimaryShow().transform(new Function<ShowType, ObjectPath>() {
            @Override
            public ObjectPath apply(ShowType input) {
                return input.getPath();
            }
        });
    }

    /**
     * Checks run in order. A loading or failed anchor gives absent. An anchor whose path is a
     * guide show wins outright, and the sibling is ignored. With no sibling the anchor is used. A
     * sibling that is done replaces a non-guide anchor, and a sibling that is not done falls back
     * to the anchor.
     */
    public Optional<ShowType> getPrimaryShow() {
        // Placed first so that getValue below is reached only when the anchor is neither loading
        // nor in error.
        if (mAnchorShowLoaded.isLoading() || mAnchorShowLoaded.isError()) {
            return Optional.absent();
        } else if (mAnchorShowLoaded.getValue().getPath().getKind().isGuideShow()) {
            return Optional.of(mAnchorShowLoaded.getValue());
        } else if (!mOptSiblingShowLoaded.isPresent()) {
            return Optional.of(mAnchorShowLoaded.getValue());
        } else {
            final Loaded<ShowType> siblingShowLoaded = mOptSiblingShowLoaded.get();
            return siblingShowLoaded.isDone()
                    ? Optional.of(siblingShowLoaded.getValue())
                    : Optional.of(mAnchorShowLoaded.getValue());
        }
    }

    /**
     * Only the anchor and a present sibling are consulted; an absent sibling counts as not
     * loading.
     */
    public boolean isLoading() {
        return mAnchorShowLoaded.isLoading()
                || (mOptSiblingShowLoaded.isPresent() && mOptSiblingShowLoaded.get().isLoading());
    }
}
