/*
 * Abstract base shared by the sectioned list paths: its constructors forward options to ListPath,
 * and toString labels an instance by its subclass's path.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.lists.ListPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.List;

public abstract class SectionedListPath extends ListPath {
	// Constructors

	protected SectionedListPath(List<QueryOption> queryOptions) {
		super(queryOptions);
	}

    protected SectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    protected SectionedListPath() {
        super();
    }

    // Overridden object methods

	@Override
	public String toString() {
		// For example, a GuideMoviesSectionedListPath prints as
		// SectionedListPath(/views/guide/movies).
		return "SectionedListPath(" + getPath() + ")";
	}

}
