/*
 * Draws one recorded-show cell in the show grid. It turns the show's loaded property into one of
 * three view states: ready, error or loading. Only the Ready state carries the view data, so only
 * the ready hook reads the title, thumbnail and unwatched count. The loading and error hooks clear
 * the title and reset the status badge to blank.
 */
package com.raltania.tablo.leanback.ui.recordings.shows;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemBackgroundView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemStatusIndicator;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;

public final class RecordedShowGridItemView extends ShowGridItemView<RecordedShowElementViewData> {

    public RecordedShowGridItemView(@NonNull Context context) {
        super(context);
    }

    public RecordedShowGridItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordedShowGridItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecordedShowGridItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected ViewState onGetViewStateForShow(RecordedShowElementViewData viewData) {
        final Loaded<RecordedShowElementViewData.Properties> loadedProperty = viewData.getLoadedProperty();
        // Done is checked first and error second, so a property that is neither done nor failed is
        // always shown as loading.
        if (loadedProperty.isDone()) {
            return new ViewState.Ready<>(viewData);
        } else if (loadedProperty.isError()) {
            return new ViewState.Error();
        } else {
            return new ViewState.Loading();
        }
    }

    @Override
    protected void onUpdateReadyState(ViewState.Ready<RecordedShowElementViewData> viewState) {
        RecordedShowElementViewData viewData = viewState.getShow();
        // getValue is read without a check here; this relies on a Ready state being built only
        // when isDone was true in onGetViewStateForShow.
        RecordedShowElementViewData.Properties properties = viewData.getLoadedProperty().getValue();

        final String title = properties.getTitle();
        final Optional<URL> thumbnailURL = properties.getThumbnailURL();
        // The title is passed both as plain text and, wrapped in an Optional, inside the
        // background info. A null title becomes absent, and an absent thumbnail URL stays absent.
        setShowInfo(title, new ShowGridItemBackgroundView.BackgroundInfo(
                Optional.fromNullable(title),
                Optional.fromNullable(thumbnailURL.orNull()),
                properties.thumbnailHasTitle()));

        int unwatchedCount = properties.getUnwatched();
        // Only a positive count shows the unwatched badge; 3 unwatched recordings shows 3, while 0
        // or a negative count shows a blank badge.
        if (unwatchedCount > 0)
            setShowState(ShowGridItemStatusIndicator.State.RECORDINGS_UNWATCHED_COUNT, unwatchedCount);
        else
            setShowState(ShowGridItemStatusIndicator.State.BLANK);
    }

    @Override
    protected void onUpdateLoadingState(ViewState viewState) {
        // The title is set to null and the badge to blank, so no title or count left from an
        // earlier ready state stays on the cell.
        setShowInfo(null, ShowGridItemBackgroundView.BackgroundInfo.createLoadingInfo());
        setShowState(ShowGridItemStatusIndicator.State.BLANK);
    }

    @Override
    protected void onUpdateErrorState(ViewState viewState) {
        setShowInfo(null, ShowGridItemBackgroundView.BackgroundInfo.createErrorInfo());
        setShowState(ShowGridItemStatusIndicator.State.BLANK);
    }
}
