/*
 * Backs the detail screen of one recorded show, identified by its object path on a Tablo. The
 * screen state comes from ContentSources and is rebuilt whenever the Tablo reports that it opened.
 * Two actions are exposed: playing the show's up-next airing, which is enabled only while the show
 * reports one, and bulk-deleting the show's airings by a chosen filter. onShowDeleted watches the
 * same show subscription and completes once that subscription fails because the show was deleted.
 */
package com.raltania.tablo.viewmodel.recordings.showdetails;

import com.google.common.base.Optional;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloAPI;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.airingdetails.RecordedAiringDetailsVM;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class RecordedShowDetailsVM extends ShowDetailsVM {
    private final Tablo mTablo;
    private final ObjectPath mShowPath;
    private final VMAction0<ObjectPath> mPlayUpNextAction;
    private final VMAction1<BulkDeleteOption, Void> mBulkDeleteAction;

    public RecordedShowDetailsVM(Tablo tablo, ObjectPath showPath) {
        mTablo = tablo;
        mShowPath = showPath;

        // Emits the first up-next path the show reports, then completes, so one run yields at most
        // one path; updates with no up-next value are skipped instead of ending the action.
        mPlayUpNextAction = new VMAction0<>(() -> tablo
                .getAPI()
                .subscribeRecordedShow(showPath)
                .map(show -> show.getUserInfo().getUpNext())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .take(1));

        // Each run translates the chosen option into the API filter and returns the API's delete
        // Completable for this show.
        mBulkDeleteAction = VMAction1.createFromCompletable(option -> {
            TabloAPI.BulkDeleteFilter filter = bulkDeletefilterForOption(option);
            return tablo.getAPI().bulkDeleteRecordedShowAirings(showPath, filter);
        });
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        return ContentSources.subscribeState(mTablo, mShowPath);
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        // The Tablo's didOpen stream serves as the reload signal for this view model's state.
        return mTablo.didOpen();
    }

    /**
     * Maps each option one to one onto the API filter; a constant added to BulkDeleteOption
     * without a case here throws IllegalArgumentException.
     */
    private TabloAPI.BulkDeleteFilter bulkDeletefilterForOption(BulkDeleteOption option) {
        switch (option) {
            case UNPROTECTED:
                return TabloAPI.BulkDeleteFilter.UNPROTECTED;
            case WATCHED:
                return TabloAPI.BulkDeleteFilter.WATCHED;
            case FAILED:
                return TabloAPI.BulkDeleteFilter.FAILED;
            default:
                throw new IllegalArgumentException("Unknown BulkDeleteOption: " + option);
        }
    }

    @Override
    protected void onSetupBindings(CompositeDisposable lifetime) {
        // Bindings are added to the caller's lifetime, so disposing that lifetime tears them down.
        lifetime.add(bindActionsEnabled());
    }

    private Disposable bindActionsEnabled() {
        // Groups the action bindings under a single Disposable so that any added later are
        // disposed together.
        CompositeDisposable lifetime = new CompositeDisposable();

        lifetime.add(bindPlayUpNextEnabled());

        return lifetime;
    }

    private Disposable bindPlayUpNextEnabled() {
        // Reads the same subscription as mPlayUpNextAction, so the action is enabled only while
        // running it would yield a path; each show update re-evaluates it.
        Observable<Boolean> enabled = mTablo
                .getAPI()
                .subscribeRecordedShow(mShowPath)
                .map(show -> show.getUserInfo().getUpNext().isPresent());

        return mPlayUpNextAction.bindEnabled(enabled);
    }

    @Override
    public ObjectPath getShowPath() {
        return mShowPath;
    }

    @Override
    public Completable onShowDeleted() {
        // Show updates are discarded, so the result completes only when the subscription ends. It
        // completes on normal completion or on a DeletedException, and any other error is passed
        // on.
        return mTablo
                .getAPI()
                .subscribeRecordedShow(mShowPath)
                .ignoreElements()
                .onErrorResumeNext(e -> {
                    if (e instanceof DeletedException) {
                        return Completable.complete();
                    }

                    return Completable.error(e);
                });
    }

    public VMAction0<ObjectPath> getPlayUpNextAction() {
        return mPlayUpNextAction;
    }

    public VMAction1<BulkDeleteOption, Void> getBulkDeleteAction() {
        return mBulkDeleteAction;
    }

    public Localizable displayKind() {
        // Uses the singular title for the show's kind; a path of any other kind throws
        // IllegalStateException.
        switch (mShowPath.getKind()) {
            case RECORDED_SERIES:
                return new LocalizedString(R.string.recordings_title_show);

            case RECORDED_MOVIE:
                return new LocalizedString(R.string.recordings_title_movie);

            case RECORDED_SPORT:
                return new LocalizedString(R.string.recordings_title_sport);

            case RECORDED_MANUAL_PROGRAM:
                return new LocalizedString(R.string.recordings_title_manual_program);

            default:
                throw new IllegalStateException("Unexpected kind of RecordedShow: " + mShowPath.getKind());
        }

    }

    public Localizable airingDisplayKind() {
        // Plural counterpart of displayKind, used to name the show's airings, with the same rule
        // for unexpected kinds.
        switch (mShowPath.getKind()) {
            case RECORDED_SERIES:
                return new LocalizedString(R.string.recordings_title_episode_plural);

            case RECORDED_MOVIE:
                return new LocalizedString(R.string.recordings_title_movie_airing_plural);

            case RECORDED_SPORT:
                return new LocalizedString(R.string.recordings_title_sport_event_plural);

            case RECORDED_MANUAL_PROGRAM:
                return new LocalizedString(R.string.recordings_title_manual_program_airing_plural);

            default:
                throw new IllegalStateException("Unexpected kind of RecordedShow: " + mShowPath.getKind());
        }

    }

    public RecordedAiringDetailsVM createAiringDetailsVM(RecordedAiringElementViewData airingElemVM) {
        // The airing details view model shares this view model's Tablo and takes only the path
        // from the element.
        return new RecordedAiringDetailsVM(mTablo, airingElemVM.getPath());
    }

    public Observable<Boolean> hasSubscription() {
        // Repeated equal subscription flags are suppressed, so observers see only changes.
        return mTablo.getAPI().isSubscribed().distinctUntilChanged();
    }

    /**
     * A UI-level choice, translated to TabloAPI.BulkDeleteFilter by bulkDeletefilterForOption.
     */
    public enum BulkDeleteOption {
        UNPROTECTED,
        WATCHED,
        FAILED
    }
}
