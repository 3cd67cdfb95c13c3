/*
 * Builds the actions and flag streams for a recorded airing's details view. Each toggle, delete
 * and stop action reads one snapshot of the airing from the device API and issues the matching
 * update. It then completes, or fails with the error mapped by
 * RecordedAiringExceptions.fromException. Each is method exposes a live boolean stream that starts
 * with false and then follows every airing update.
 */
package com.raltania.tablo.viewmodel.recordings.airingdetails;

import com.raltania.rx.transformers.mapError;
import com.raltania.rx.transformers.mapErrorCompletable;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.recordings.WatchState;

import io.reactivex.rxjava3.core.Observable;

public final class Actions {
    private Actions() {
        // Instantiation not allowed
    }

    public static VMAction0<ObjectPath> watchAction(Tablo tablo, ObjectPath path) {
        // Emits the given path once, without contacting the device.
        return new VMAction0<>(() -> Observable.just(path));
    }

    public static VMAction0<Void> toggleWatchedAction(Tablo tablo, ObjectPath recordedAiring) {
        return VMAction0.createFromCompletable(() -> {
            // take(1) acts on a single current snapshot, so the flip is computed from the watched
            // flag at the moment of invocation and later airing updates cannot start further
            // writes.
            return tablo.getAPI()
                    .subscribeRecordedAiring(recordedAiring)
                    .take(1)
                    .switchMap(airing -> {
                        boolean currentlyWatched = airing.getUserInfo().isWatched();
                        // The new flag is the negation of the snapshot. The updated airing is
                        // converted to a WatchState, so an unexpected video state raises an error
                        // that mapError converts, and ignoreElements drops the values and keeps
                        // only completion or error.
                        return tablo.getAPI().updateRecordedAiringWatched(recordedAiring, !currentlyWatched);
                    })
                    .map(WatchState::fromRecordedAiring)
                    .compose(new mapError<>(RecordedAiringExceptions::fromException))
                    .ignoreElements();
        });
    }

    public static VMAction0<Void> toggleProtectedAction(Tablo tablo, ObjectPath recordedAiring) {
        return VMAction0.createFromCompletable(() -> {
            return tablo.getAPI()
                    .subscribeRecordedAiring(recordedAiring)
                    .take(1)
                    .switchMap(airing -> {
                        boolean currentlyProtected = airing.getUserInfo().isProtected();
                        // Same snapshot-and-flip pattern as the watched toggle, applied to the
                        // protected flag.
                        return tablo.getAPI().updateRecordedAiringProtected(recordedAiring, !currentlyProtected);
                    })
                    .map(airing -> airing.getUserInfo().isProtected())
                    .compose(new mapError<>(RecordedAiringExceptions::fromException))
                    .ignoreElements();
        });
    }

    public static VMAction0<Void> deleteAiringAction(Tablo tablo, ObjectPath recordedAiring) {
        // The delete starts only after the airing subscription emits its first value, and errors
        // from either step pass through mapErrorCompletable.
        return VMAction0.createFromCompletable(() ->
                tablo.getAPI()
                        .subscribeRecordedAiring(recordedAiring)
                        .take(1)
                        .switchMapCompletable(airing -> tablo.getAPI().deleteRecordedAiring(recordedAiring))
                        .compose(new mapErrorCompletable(RecordedAiringExceptions::fromException)));
    }

    public static VMAction0<Void> stopAiringAction(Tablo tablo, ObjectPath recordedAiring) {
        // Same sequencing as the delete: stopping waits for the first airing emission, and errors
        // are mapped the same way.
        return VMAction0.createFromCompletable(() ->
                tablo.getAPI()
                        .subscribeRecordedAiring(recordedAiring)
                        .take(1)
                        .switchMapCompletable(airing -> tablo.getAPI().stopRecordedAiring(recordedAiring))
                        .compose(new mapErrorCompletable(RecordedAiringExceptions::fromException)));
    }

    public static Observable<Boolean> isPlayable(Tablo tablo, ObjectPath recordedAiring) {
        Observable<Boolean> productionSource = tablo.getAPI()
                .subscribeRecordedAiring(recordedAiring)
                .map(airing -> airing.getVideoState().isPlayable());
        // concat emits false first and then subscribes to the live airing, reporting playability
        // on every update, so the flag reads false until data arrives.
        return Observable.concat(Observable.just(false), productionSource);
    }

    public static Observable<Boolean> isSuccessful(Tablo tablo, ObjectPath recordedAiring) {
        Observable<Boolean> productionSource = tablo.getAPI()
                .subscribeRecordedAiring(recordedAiring)
                .map(airing -> !airing.getVideoState().isFailed());
        // Same false-first pattern, true while the video state is not failed.
        return Observable.concat(Observable.just(false), productionSource);
    }

    public static Observable<Boolean> isRecording(Tablo tablo, ObjectPath recordedAiring) {
        Observable<Boolean> productionSource = tablo.getAPI()
                .subscribeRecordedAiring(recordedAiring)
                .map(airing -> airing.getVideoState().isRecording());
        return Observable.concat(Observable.just(false), productionSource);
    }

    public static Observable<Boolean> isNotProtected(Tablo tablo, ObjectPath recordedAiring) {
        Observable<Boolean> productionSource = tablo.getAPI()
                .subscribeRecordedAiring(recordedAiring)
                .map(airing -> !airing.getUserInfo().isProtected());
        // Starts false even for an unprotected airing, and turns true once the first airing shows
        // that the protected flag is off.
        return Observable.concat(Observable.just(false), productionSource);
    }
}
