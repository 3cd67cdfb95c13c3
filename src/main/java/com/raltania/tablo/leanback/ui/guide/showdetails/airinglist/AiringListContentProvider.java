/*
 * Fits the shared show airing-list provider to guide data. Sections are keyed by an optional
 * Season, the elements are GuideAiringElementViewData, and each section title is taken from the
 * season. Everything else comes from ShowAiringListContentProvider.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.showdetails.airinglist.ShowAiringListContentProvider;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.Season;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;

public final class AiringListContentProvider extends ShowAiringListContentProvider<GuideAiringElementViewData, Season>
{
    public AiringListContentProvider(@NonNull final GuideAiringListView listView,
                                     @NonNull final Observable<SectionedList<Optional<Season>, GuideAiringElementViewData>> airingSections)
    {
        super(listView, airingSections);
    }

    @Override
    protected Optional<LocalizedString> onCreateTitleForSeason(final Season section)
    {
        return section.getTitle();
    }
}
