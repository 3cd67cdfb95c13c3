/*
 * Bundles a guide airing's object path, its load result converted from a Fulfilled, and an
 * optional date section, so list code can carry and compare all three as one value. Equality and
 * hash code both use all three fields, so two holders match only when path, load state and section
 * all match.
 */
package com.raltania.tablo.viewmodel.leanback.guide.comingsoon;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.util.Date;

public final class GuideAiringHolder {
	private ObjectPath mPath;
	private Loaded<GuideAiring> mGuideAiringLoaded;
	private Optional<Date> mDateSection;

    /**
     * The path comes straight from the Fulfilled, apart from whatever state the airing itself is
     * in, so it is set even when the airing has not loaded.
     */
    public GuideAiringHolder(Fulfilled<? extends GuideAiring> fulfilledGuideAiring, Optional<Date> dateSection) {
        mPath = fulfilledGuideAiring.getPath();
        mDateSection = dateSection;
        mGuideAiringLoaded = Loaded.fromFulfilled(fulfilledGuideAiring);
    }

	public ObjectPath getPath() {
		return mPath;
	}

	public Loaded<GuideAiring> getGuideAiringLoaded() {
		return mGuideAiringLoaded;
	}

	public Optional<Date> getDateSection() {
		return mDateSection;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GuideAiringHolder that = (GuideAiringHolder) o;
        if (!mPath.equals(that.mPath)) {
            return false;
        }
        if (!mGuideAiringLoaded.equals(that.mGuideAiringLoaded)) {
            return false;
        }
        return mDateSection.equals(that.mDateSection);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals checks, which keeps hash codes consistent
        // with equality.
        int result = mPath.hashCode();
        result = 31 * result + mGuideAiringLoaded.hashCode();
        result = 31 * result + mDateSection.hashCode();
        return result;
    }
}
