package com.raltania.tablo.model.objects.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Represents the server's current tuner information.
 *
 */
public class TunerInfo implements ResourceType {

    /**
     * Creates a new tuner usage based on the provided list of tuners.
     *
     * @param tuners the list of tuners
     */
    private TunerInfo(List<TunerState> tuners) {
        // The list is kept by reference; getTuners wraps it for reading but does not copy it.
        mTuners = tuners;
    }

    private final List<TunerState> mTuners;

    /**
     * Gets an unmodifiable view of the current tuner usage object's tuners.
     *
     * @return the list of tuner states
     */
    public List<TunerState> getTuners() {
        // A new read-only wrapper is made on every call, and it reflects later changes to the
        // backing list.
        return Collections.unmodifiableList(mTuners);
    }

    /**
     * Gets the number of currently active tuners from the list of tuners in the tuner usage.
     *
     * This is the size of the result list from {@link #getTuners()} when removing the
     * {@link TunerState.Idle} entries.
     *
     * @return the number of active tuners
     */
    public int getActiveTunerCount() {
        // Init count
        int count = 0;
        // Find active tuners
        for (TunerState state : mTuners) {
            // Check if in use
            if (state.isInUse()) { count++ ; }
        }
        // Return count
        return count;
    }

    @Override
    public ResourcePath getPath() {
        return ResourcePath.TUNER_INFO;
    }

    @Override
    public String toString() {
        return "TunerUsage(" + ListUtil.toString(mTuners) + ")";
    }

    // Util

    /**
     * Checks to see if any tuners are available.
     *
     * This checks each state and returns {@code true} if any are free, or {@code false}
     * if they are all in use.
     *
     * @return {@code true} if any tuner is available
     */
    public boolean hasAvailableTuner() {
        // An empty tuner list returns false, so a server reporting no tuners counts as having none
        // available.
        for (TunerState state : mTuners) {
            if (!state.isInUse()) { return true; }
        }
        return false;
    }

    /**
     * The JSON deserializer for the {@link TunerInfo} class.
     *
     * Parses from the following array in the body at the {@code data} key:
     * <pre><code>[
     *  {
     *      "in_use": false
     *  }, {
     *      "in_use": false
     *  }
     * ]</code></pre>
     */
    public static final class Deserializer implements JsonDeserializer<TunerInfo> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public TunerInfo deserialize(JsonElement json,
                                     Type typeOfT,
                                     JsonDeserializationContext context)
                throws JsonParseException {
            // Deserialize tuner states
            final List<TunerState> tunerStates =
                    APIParser.deserializeV1(context, json, new TypeToken<List<TunerState>>(){}.getType());
            // Return tuner usage
            return new TunerInfo(tunerStates);
        }
    }
}
