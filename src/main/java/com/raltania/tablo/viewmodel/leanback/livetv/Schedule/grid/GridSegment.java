/*
 * Holds the airing elements of one grid segment, grouped in lists under integer keys, together
 * with the segment's index. The path getters collect the distinct airing or show paths across all
 * lists. applyAirings and applyShows build a new segment in which each element whose path appears
 * in the update map is replaced through AiringElement's update methods. Keys, list order and the
 * index carry over, and this instance's map is not modified.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Segments the airings by channel.
 */
public class GridSegment {
    private final GridIndex mIndex;
    private final Map<Integer, List<AiringElement>> mElements;

    public GridSegment(GridIndex index, Map<Integer, List<AiringElement>> elements) {
        mIndex = index;
        mElements = elements;
    }

    public GridIndex getIndex() {
        return mIndex;
    }

    public Map<Integer, List<AiringElement>> getElements() {
        return mElements;
    }

    /**
     * Paths go into a set, so a path that occurs in several lists appears once. The returned order
     * follows set iteration, not channel order.
     */
    public List<ObjectPath> getAllAiringPaths() {
        // Get unique airings (because each individual airing may intersect with us more than once):
        Set<AiringElement> airingElements = Sets.newHashSet();
        for (Map.Entry<Integer, List<AiringElement>> entry : mElements.entrySet()) {
            airingElements.addAll(entry.getValue());
        }

        // Convert to paths (instances may be different, even if they have the same path value).
        Set<ObjectPath> airingPaths = Sets.newHashSet();
        for (AiringElement element : airingElements) {
            ObjectPath path = element.getAiringPath();
            airingPaths.add(path);
        }

        return Lists.newArrayList(airingPaths);
    }

    /**
     * Elements without a show path add nothing, so a segment holding only errors returns an empty
     * list.
     */
    public List<ObjectPath> getAllShowPaths() {
        // Get unique airings (because each individual airing may intersect with us more than once):
        Set<AiringElement> airingElements = Sets.newHashSet();
        for (Map.Entry<Integer, List<AiringElement>> entry : mElements.entrySet()) {
            airingElements.addAll(entry.getValue());
        }

        // Convert to paths (instances may be different, even if they have the same path value).
        Set<ObjectPath> showPaths = Sets.newHashSet();
        for (AiringElement element : airingElements) {
            Optional<ObjectPath> showPath = element.getShowPath();
            if (showPath.isPresent()) {
                showPaths.add(showPath.get());
            }
        }

        return Lists.newArrayList(showPaths);
    }

    /**
     * Each list is rebuilt element by element, keeping positions, and lookups use the airing path.
     * An error element whose path is in the map becomes an Airing.
     */
    public GridSegment applyAirings(Map<ObjectPath, GuideAiring> updateAirings) {
        Map<Integer, List<AiringElement>> updateElementMap = Maps.newHashMap();
        for (Map.Entry<Integer, List<AiringElement>> entry : mElements.entrySet()) {
            List<AiringElement> elements = updateAirings(entry.getValue(), updateAirings);
            updateElementMap.put(entry.getKey(), elements);
        }
        return new GridSegment(mIndex, updateElementMap);
    }

    private static List<AiringElement> updateAirings(
            List<AiringElement> elements, Map<ObjectPath, GuideAiring> updateAirings) {
        List<AiringElement> updateElements = Lists.newArrayList();
        for (AiringElement element : elements) {
            ObjectPath path = element.getAiringPath();
            GuideAiring update = updateAirings.get(path);
            if (update != null) {
                // Update the AiringElement with the fresh GuideAiring
                updateElements.add(element.updateAiring(update));
            } else {
                // No update for this airing; keep it as is.
                updateElements.add(element);
            }
        }
        return updateElements;
    }

    /**
     * Works like applyAirings but looks up by show path. An Airing element whose show arrives
     * becomes an AiringAndShow.
     */
    public GridSegment applyShows(Map<ObjectPath, GuideShow> updateShows) {
        Map<Integer, List<AiringElement>> updateElementMap = Maps.newHashMap();
        for (Map.Entry<Integer, List<AiringElement>> entry : mElements.entrySet()) {
            List<AiringElement> updateElements = updateShows(entry.getValue(), updateShows);
            updateElementMap.put(entry.getKey(), updateElements);
        }
        return new GridSegment(mIndex, updateElementMap);
    }

    private static List<AiringElement> updateShows(
            List<AiringElement> elements, Map<ObjectPath, GuideShow> updateShows) {
        List<AiringElement> updateElements = Lists.newArrayList();
        for (AiringElement element : elements) {
            Optional<ObjectPath> showPath = element.getShowPath();
            // Passing such elements through also keeps error elements away from updateShow, which
            // throws IllegalStateException for them.
            if (!showPath.isPresent()) {
                // If the object doesn't have a show path, we can't apply a show update. Ignore.
                updateElements.add(element);
                continue;
            }
            ObjectPath path = showPath.get();
            GuideShow updateShow = updateShows.get(path);
            if (updateShow != null) {
                updateElements.add(element.updateShow(updateShow));
            } else {
                updateElements.add(element);
            }
        }
        return updateElements;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the index and the whole element map, relying on each AiringElement's equals.
        if (!(o instanceof GridSegment)) return false;
        GridSegment that = (GridSegment) o;
        return mIndex.equals(that.mIndex) && mElements.equals(that.mElements);
    }
}
