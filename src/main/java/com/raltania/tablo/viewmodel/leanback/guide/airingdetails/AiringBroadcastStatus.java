/*
 * Classifies a guide airing as not started, broadcasting or ended, and pairs that state with
 * relative display-time text. fromGuideAiring derives the broadcast state from the airing info and
 * picks one of three nested subclasses. Each subclass constructor sets the display text, and
 * callers query the kind through the isX methods.
 */
package com.raltania.tablo.viewmodel.leanback.guide.airingdetails;

import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;

public abstract class AiringBroadcastStatus {

    private Localizable mDisplayText;

    public Localizable getDisplayText() {
        return mDisplayText;
    }

    protected void setDisplayText(Localizable displayText) {
        mDisplayText = displayText;
    }

    /**
     * The kind is carried by the concrete subclass, not by a field, so these checks test the
     * runtime type.
     */
    public boolean isAiringNow() {
        return this instanceof Broadcasting;
    }

    public boolean isEnded() {
        return this instanceof Ended;
    }

    public boolean isNotStarted() {
        return this instanceof NotStarted;
    }

    /**
     * Two statuses are equal only when they are the same subclass and their display texts are
     * equal or both null, so an Ended and a Broadcasting with identical text differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AiringBroadcastStatus status = (AiringBroadcastStatus) o;

        return mDisplayText != null
                ? mDisplayText.equals(status.mDisplayText)
                : status.mDisplayText == null;
    }

    @Override
    public int hashCode() {
        return mDisplayText != null ? mDisplayText.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Status{" +
                "mDisplayText=" + mDisplayText +
                '}';
    }

    /**
     * The checks run in the order not started, broadcasting, ended, so the first true predicate
     * wins if BroadcastState reports more than one.
     */
    public static AiringBroadcastStatus fromGuideAiring(GuideAiringType guideAiring) {
        final BroadcastState broadcastState = BroadcastState.create(guideAiring.getAiringInfo());

        if (broadcastState.isNotStarted()) {
            return new NotStarted(guideAiring);
        }

        if (broadcastState.isBroadcasting()) {
            return new Broadcasting(guideAiring);
        }

        if (broadcastState.isEnded()) {
            return new Ended(guideAiring);
        }

        // Reached only when BroadcastState reports none of the three states.
        throw new IllegalArgumentException("Unknown BroadcastState: " + broadcastState);
    }

    public static final class Ended
            extends AiringBroadcastStatus
    {
        public Ended(GuideAiringType guideAiring) {
            setDisplayText(AiringDetailsFormatter.relativeDisplayTime(guideAiring));
        }
    }

    public static final class Broadcasting
            extends AiringBroadcastStatus
    {
        public Broadcasting(GuideAiringType guideAiring) {
            setDisplayText(AiringDetailsFormatter.relativeDisplayTime(guideAiring));
        }
    }

    public static final class NotStarted
            extends AiringBroadcastStatus
    {
        public NotStarted(GuideAiringType guideAiring) {
            setDisplayText(AiringDetailsFormatter.relativeDisplayTime(guideAiring));
        }
    }

}
