/*
 * Builds a channel search request for one guide show. The show's ObjectPath travels as a query
 * option named "show" rather than inside the path, which stays the constant
 * /guide/channels/search. The shared config registers ObjectPathQueryOption as its only accepted
 * option class.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.ObjectPathQueryOption;

/**
 * Searches the guide channels for the given guide show. The constructor makes sure that the
 * passed in {@link ObjectPath} points to a guide show.
 */
public final class SearchGuideChannelsForGuideShowListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/channels/search";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();
    static {
        OPTION_CONFIG.addAcceptedOption(ObjectPathQueryOption.class);
    }

    private final ObjectPath mGuideShowPath;
    private final String mPath;

    public SearchGuideChannelsForGuideShowListPath(ObjectPath guideShow) {
        // The option is built before the isGuideShow check because the superclass call has to come
        // first, and invalid input still throws IllegalArgumentException right after.
        super(new ObjectPathQueryOption(guideShow, "show"));
        if (!guideShow.getKind().isGuideShow()) {
            throw new IllegalArgumentException("Given object is not a GuideShow: " + guideShow);
        }
        mGuideShowPath = guideShow;
        mPath = PATH_PATTERN;
    }

    public ObjectPath getGuideShowPath() {
        return mGuideShowPath;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    @Override
    public String getPath() {
        return mPath;
    }
}
