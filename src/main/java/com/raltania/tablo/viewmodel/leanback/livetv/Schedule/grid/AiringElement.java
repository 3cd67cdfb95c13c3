/*
 * Represents one guide cell as one of three kinds: an error holding only an airing path, an
 * airing, or an airing with its show. The base class stores the kind and switches on it in every
 * accessor, using cast to reach the matching subclass, so the kind and the subclass must agree.
 * updateAiring and updateShow check that the incoming object's path matches before doing anything.
 * They then return a new element, which can turn an error into an airing or an airing into an
 * airing with its show.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public abstract class AiringElement {
    public static enum Kind {ERROR, AIRING, AIRING_AND_SHOW}

    private final Kind mKind;

    protected AiringElement(Kind kind) {
        mKind = kind;
    }

    public Kind getKind() {
        return mKind;
    }

    public boolean isError() {
        return mKind == Kind.ERROR;
    }

    public boolean isAiring() {
        return mKind == Kind.AIRING;
    }

    public boolean isAiringAndShow() {
        return mKind == Kind.AIRING_AND_SHOW;
    }

    /**
     * Every kind can report an airing path, because an error keeps the path it was built with.
     * updateAiring compares against this path, and GridSegment uses it as the lookup key.
     */
    public ObjectPath getAiringPath() {
        switch (mKind) {
            case ERROR:
                return this.<AiringElement.Error>cast().getPath();
            case AIRING:
                return this.<AiringElement.Airing>cast().getAiringInternal().getPath();
            case AIRING_AND_SHOW:
                return this.<AiringElement.AiringAndShow>cast().getAiringInternal().getPath();
            default:
                throw new IllegalStateException("Unknown Kind: " + mKind);
        }
    }

    /**
     * For AIRING the show path is read from the airing itself, while AIRING_AND_SHOW reads it from
     * the stored show. The result is absent only for errors.
     */
    public Optional<ObjectPath> getShowPath() {
        switch (mKind) {
            case ERROR:
                return Optional.absent();
            case AIRING:
                return Optional.of(this.<AiringElement.Airing>cast().getAiringInternal().getShowPath());
            case AIRING_AND_SHOW:
                return Optional.of(this.<AiringElement.AiringAndShow>cast().getShowInternal().getPath());
            default:
                throw new IllegalStateException("Unknown Kind: " + mKind);
        }
    }

    public Optional<GuideAiring> getAiring() {
        switch (mKind) {
            case ERROR:
                return Optional.absent();
            case AIRING:
                return Optional.of(this.<AiringElement.Airing>cast().getAiringInternal());
            case AIRING_AND_SHOW:
                return Optional.of(this.<AiringElement.AiringAndShow>cast().getAiringInternal());
            default:
                throw new IllegalStateException("Unknown Kind: " + mKind);
        }
    }

    /**
     * Only AIRING_AND_SHOW carries show data, so both other kinds report absent.
     */
    public Optional<GuideShow> getShow() {
        switch (mKind) {
            case ERROR:
            case AIRING:
                return Optional.absent();
            case AIRING_AND_SHOW:
                return Optional.of(this.<AiringElement.AiringAndShow>cast().getShowInternal());
            default:
                throw new IllegalStateException("Unknown Kind: " + mKind);
        }
    }

    /**
     * The path check runs first, so a mismatched airing throws IllegalArgumentException whatever
     * the kind. Example: an error for path P, updated with an airing whose path is P, becomes an
     * Airing. An AiringAndShow keeps its existing show and takes the new airing.
     */
    public AiringElement updateAiring(GuideAiring airing) {
        if (!getAiringPath().equals(airing.getPath())) {
            throw new IllegalArgumentException("Airing path mismatch. Attempted to update AiringElement("
                    + getAiringPath() + ") with GuideAiring(" + airing.getPath() + ").");
        }
        switch (mKind) {
            case ERROR:
                // If it was an error before, it's not an error now.
                return new Airing(airing);
            case AIRING:
                return new Airing(airing);
            case AIRING_AND_SHOW:
                GuideShow show = this.<AiringElement.AiringAndShow>cast().getShowInternal();
                return new AiringAndShow(airing, show);
            default:
                throw new IllegalStateException("Unknown Kind: " + mKind);
        }
    }

    /**
     * An error has no show path, so it throws IllegalStateException here, before any path
     * comparison. An Airing whose show path matches is upgraded to AiringAndShow, and an existing
     * AiringAndShow has its show replaced.
     */
    public AiringElement updateShow(GuideShow show) {
        if (!getShowPath().isPresent()) {
            // Cannot apply a GuideShow update to an AiringElement instance that does not have
            // show data!
            throw new IllegalStateException(
                    "Attempted to apply a GuideShow update to AiringElement of type: " + mKind);
        }

        if (!getShowPath().get().equals(show.getPath())) {
            throw new IllegalArgumentException("Show path mismatch. Attempted to update AiringElement"
                    + "(show=" + getShowPath().get() + ") with " + "GuideShow(" + show.getPath() + ").");
        }

        switch (mKind) {
            case ERROR:
                return this;
            case AIRING:
                AiringElement.Airing airingElement = this.<AiringElement.Airing>cast();
                return new AiringElement.AiringAndShow(airingElement.getAiringInternal(), show);
            case AIRING_AND_SHOW:
                AiringElement.AiringAndShow airingAndShowElement = this.<AiringElement.AiringAndShow>cast();
                return new AiringElement.AiringAndShow(airingAndShowElement.getAiringInternal(), show);
            default:
                throw new IllegalStateException("Unknown Kind: " + mKind);
        }
    }

    /**
     * Rudimentary class cast operator to simplify this class.
     */
    @SuppressWarnings("unchecked")
    public final <T extends AiringElement> T cast() {
        // The type argument is inferred at the call site and not checked here. Asking for the
        // wrong subclass fails with ClassCastException where the result is used.
        return (T) this;
    }


    /**
     * Holds just an airing path, which is all that getAiringPath can report for the ERROR kind.
     */
    public static final class Error extends AiringElement {
        private final ObjectPath mPath;

        public Error(ObjectPath path) {
            super(Kind.ERROR);
            mPath = path;
        }

        public ObjectPath getPath() {
            return mPath;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by path alone.
            if (!(o instanceof AiringElement.Error)) return false;
            AiringElement.Error that = (AiringElement.Error) o;
            return mPath.equals(that.mPath);
        }
    }

    public static final class Airing extends AiringElement {
        private final GuideAiring mAiring;

        public Airing(GuideAiring airing) {
            super(Kind.AIRING);
            mAiring = airing;
        }

        /**
         * Private, but the enclosing class still calls it, since nested classes share private
         * access. Other code reaches the airing through getAiring.
         */
        private GuideAiring getAiringInternal() {
            return mAiring;
        }


        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AiringElement.Airing)) return false;
            AiringElement.Airing that = (AiringElement.Airing) o;
            return mAiring.equals(that.mAiring);
        }
    }

    public static final class AiringAndShow extends AiringElement {
        private final GuideAiring mAiring;
        private final GuideShow mShow;

        public AiringAndShow(GuideAiring airing, GuideShow show) {
            super(Kind.AIRING_AND_SHOW);
            mAiring = airing;
            mShow = show;
        }

        private GuideAiring getAiringInternal() {
            return mAiring;
        }

        public GuideShow getShowInternal() {
            return mShow;
        }

        @Override
        public boolean equals(Object o) {
            // Two elements are equal only when both the airing and the show are equal.
            if (!(o instanceof AiringElement.AiringAndShow)) return false;
            AiringElement.AiringAndShow that = (AiringElement.AiringAndShow) o;
            return mAiring.equals(that.mAiring)
                    && mShow.equals(that.mShow);
        }
    }

}
