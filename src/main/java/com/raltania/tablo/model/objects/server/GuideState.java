/*
 * Represents the program guide's download state as one of two nested subtypes. Seeded holds a
 * last-update date, an optional progress value and an optional date limit, while Unseeded holds
 * only a progress value. The base class gives absent defaults for the shared accessors, and each
 * subtype overrides the ones it can fill. The Deserializer picks Seeded only when "guide_seeded"
 * is true and a usable "last_update" date is present; otherwise it builds Unseeded with the
 * download progress, defaulting to 0.
 */
package com.raltania.tablo.model.objects.server;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.util.Date;

public abstract class GuideState implements ResourceType {
    // ----------------------------------------------------------------------------------------------
    //
    // region Constructors
    //
    //
    // ----------------------------------------------------------------------------------------------

    private GuideState() {
    }

    // endregion Constructors


    // ----------------------------------------------------------------------------------------------
    //
    // region Object
    //
    //
    // ----------------------------------------------------------------------------------------------

    @Override
    public ResourcePath getPath() {
        // Both subtypes report the same resource path, since they are two states of one resource.
        return ResourcePath.GUIDE_STATE;
    }

    // endregion Object


    // ----------------------------------------------------------------------------------------------
    //
    // region Accessors
    //
    //
    // ----------------------------------------------------------------------------------------------

    public boolean isSeeded() {
        // The private constructor restricts subclasses to the two nested here, so exactly one of
        // isSeeded and isUnseeded is true for any instance.
        return this instanceof GuideState.Seeded;
    }

    public boolean isUnseeded() {
        return this instanceof GuideState.Unseeded;
    }

    // endregion Accessors


    // ----------------------------------------------------------------------------------------------
    //
    // region Values
    //
    //
    // ----------------------------------------------------------------------------------------------

    public Optional<Date> getLastUpdated() {
        // These are the defaults when a subtype has no value. Unseeded keeps this absent
        // last-updated date, while Seeded overrides both accessors.
        return Optional.absent();
    }

    public Optional<Float> getProgress() {
        return Optional.absent();
    }

    // endregion Values


    // ----------------------------------------------------------------------------------------------
    //
    // region Casting
    //
    //
    // ----------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T extends GuideState> T cast() {
        // The cast is unchecked because T is erased, so asking for the wrong subtype throws
        // ClassCastException at the caller's assignment, not here.
        return (T)this;
    }

    // endregion Casting


    // ----------------------------------------------------------------------------------------------
    //
    // region Seeded State Subtype
    //
    //
    // ----------------------------------------------------------------------------------------------

    public static final class Seeded extends GuideState {
        /**
         * The Deserializer always passes a non-null date here, and equals and hashCode dereference
         * it directly.
         */
        private final Date mUpdated;
        private final Optional<Float> mProgress;
        private final Optional<Date> mLimit;


        // ------------------------------------------------------------------------------------------
        //
        // region Constructors
        //
        //
        // ------------------------------------------------------------------------------------------

        public Seeded(final Date updated, final float progress, final Optional<Date> limit) {
            // Wraps a known progress value so it can share the Optional-based constructor.
            this(updated, Optional.of(progress), limit);
        }

        public Seeded(final Date updated, final Optional<Float> progress, final Optional<Date> limit) {
            super();
            mUpdated = updated;
            mProgress = progress;
            mLimit = limit;
        }

        // endregion Constructors


        // ------------------------------------------------------------------------------------------
        //
        // region Accessors
        //
        //
        // ------------------------------------------------------------------------------------------

        @Override
        public Optional<Date> getLastUpdated() {
            // Wraps the date with Optional.of, so this is only absent-safe if the date given to
            // the constructor was non-null.
            return Optional.of(mUpdated);
        }

        @Override
        public Optional<Float> getProgress() {
            return mProgress;
        }

        public Optional<Date> getLimit() {
            return mLimit;
        }

        // endregion Accessors


        // ------------------------------------------------------------------------------------------
        //
        // region Object
        //
        //
        // ------------------------------------------------------------------------------------------

        @Override
        public String toString() {
            // The string shows the update date and the limit, but not the progress.
            return "GuideState.Seeded(updated: " + mUpdated + ", limit: " + mLimit + ")";
        }

        @Override
        public int hashCode() {
            // The class hash is mixed in so that a Seeded and an Unseeded with similar field
            // hashes are less likely to collide.
            return HashUtil.combine(Seeded.class.hashCode(),
                                    mUpdated.hashCode(),
                                    mProgress.hashCode(),
                                    mLimit.hashCode());
        }

        @Override
        public boolean equals(final Object o) {
            // The instanceof check also returns false for null. Two Seeded states are equal only
            // when the update date, progress and limit all match.
            if (!(o instanceof Seeded)) {
                return false;
            }
            final Seeded seeded = (Seeded)o;
            return mUpdated.equals(seeded.mUpdated) &&
                   mProgress.equals(seeded.mProgress) &&
                   mLimit.equals(seeded.mLimit);
        }

        // endregion Object
    }

    // endregion Seeded State Subtype


    // ----------------------------------------------------------------------------------------------
    //
    // region Unseeded State Subtype
    //
    //
    // ----------------------------------------------------------------------------------------------

    public static final class Unseeded extends GuideState {
        /**
         * This holds the raw download progress, which the Deserializer defaults to 0 when it is
         * missing.
         */
        private final float mProgress;


        // ------------------------------------------------------------------------------------------
        //
        // region Constructors
        //
        //
        // ------------------------------------------------------------------------------------------

        public Unseeded(final float progress) {
            super();
            mProgress = progress;
        }

        // endregion Constructors


        // ------------------------------------------------------------------------------------------
        //
        // region Accessors
        //
        //
        // ------------------------------------------------------------------------------------------

        @Override
        public Optional<Float> getProgress() {
            return Optional.of(mProgress);
        }

        // endregion Accessors


        // ------------------------------------------------------------------------------------------
        //
        // region Object
        //
        //
        // ------------------------------------------------------------------------------------------

        @Override
        public String toString() {
            return "GuideState.Unseeded(progress: " + mProgress + ")";
        }

        @Override
        public int hashCode() {
            // The progress is scaled by 100 and truncated, so 0.456 and 0.459 both hash as 45.
            // Equal values still always hash alike, which is all equals needs.
            return HashUtil.combine(Unseeded.class.hashCode(), (int)(mProgress * 100));
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Unseeded)) {
                return false;
            }
            final Unseeded unseeded = (Unseeded)o;
            // This uses primitive float equality, so 0.0 and -0.0 compare equal, while a NaN
            // progress is never equal even to itself.
            return mProgress == unseeded.mProgress;
        }

        // endregion Object
    }

    // endregion Unseeded State Subtype


    // ----------------------------------------------------------------------------------------------
    //
    // region JSON Serialization
    //
    //
    // ----------------------------------------------------------------------------------------------

    public static final class Deserializer implements JsonDeserializer<GuideState> {
        /**
         * The deserializer keeps no state, so one shared instance can be registered with Gson.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public GuideState deserialize(final JsonElement json,
                                      final Type typeOfT,
                                      final JsonDeserializationContext context) throws JsonParseException {
            // Cast the provided JSON as an object.
            final JsonObject asObject = json.getAsJsonObject();

            // Check if the guide is seeded.
            final boolean isSeeded = asObject.get("guide_seeded").getAsBoolean();

            // Parse the last update date.
            final Optional<RestDateTime> lastUpdate = APIParser.deserializeOptional(context,
                                                                                    asObject.get("last_update"),
                                                                                    RestDateTime.class);

            // If we're missing an update date, we're definitely not seeded. If the
            // guide_seeded key was false, then we're definitely not seeded either.
            if (!lastUpdate.isPresent() || lastUpdate.get().getDate() == null || !isSeeded) {
                // Progress defaults to 0 when it is missing, so an Unseeded state always has a
                // value. For example, {"guide_seeded": false, "download_progress": 0.4} gives
                // Unseeded(0.4), whatever the last_update value is.
                final float progress = APIParser.deserializeOptional(context,
                                                                     asObject.get("download_progress"),
                                                                     Float.class).or(0f);
                return new Unseeded(progress);
            }

            // getDate() is non-null here, since an unresolvable date was handled above.
            final Date updated = lastUpdate.get().getDate();

            // Parse the optional program data range limit.
            final Optional<RestDateTime> limit = APIParser.deserializeOptional(context,
                                                                               asObject.get("limit"),
                                                                               RestDateTime.class);

            final Optional<Date> limitDate;
            // A limit whose date does not resolve to a value becomes absent, because fromNullable
            // turns a null date into an absent Optional rather than storing null.
            if (limit.isPresent()) {
                limitDate = Optional.fromNullable(limit.get().getDate());
            } else {
                limitDate = Optional.absent();
            }

            // For a seeded guide, progress stays Optional and is not defaulted, so a Seeded state
            // can report no progress at all.
            final Optional<Float> progress = APIParser.deserializeOptional(context,
                                                                           asObject.get("download_progress"),
                                                                           Float.class);

            return new Seeded(updated, progress, limitDate);
        }
    }

    // endregion JSON Serialization
}
