/*
 * Presents one recorded airing to the UI as a stream of loaded properties plus actions to watch,
 * reload, toggle watched, toggle protected, delete and stop. The constructor builds the properties
 * content source and every action but subscribes to nothing. load() binds each action's enabled
 * flag to a state stream from Actions and relays the source's values into mProperties, then starts
 * the source. unload() disposes that work and unloads the source, and onCleared runs it too.
 * Equality and hash code depend only on the airing path.
 */
package com.raltania.tablo.viewmodel.recordings.airingdetails;

import androidx.lifecycle.ViewModel;

import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.ContentSource;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import timber.log.Timber;

final public class RecordedAiringDetailsVM extends ViewModel {

    private Tablo mTablo;
    private ObjectPath mAiringPath;
    private ContentSource<Loaded<Properties>> mPropertiesSource;
    /**
     * Created once in the constructor and never replaced, so subscribers keep the same stream
     * across load and unload cycles and get the latest loaded value when they subscribe.
     */
    private BehaviorSubject<Loaded<Properties>> mProperties;
    private VMAction0<Void> mReloadAction;
    private VMAction0<ObjectPath> mWatchAction;
    private VMAction0<Void> mToggleWatchedAction;
    private VMAction0<Void> mToggleProtectedAction;
    private VMAction0<Void> mDeleteAction;
    private VMAction0<Void> mStopAction;
    /**
     * Holds the composite built by load(); null or disposed means the view model is not currently
     * loaded.
     */
    private Disposable mDisposable;

    public RecordedAiringDetailsVM(Tablo tablo, ObjectPath airingPath) {
        mTablo = tablo;
        mAiringPath = airingPath;

        mPropertiesSource = Properties.contentSourceForAiring(tablo, airingPath);
        mProperties = BehaviorSubject.create();

        // The reload action comes from the content source itself and is not given an enabled
        // binding in bindActionsEnabled.
        mReloadAction = mPropertiesSource.createReloadVMAction();
        mWatchAction = Actions.watchAction(mTablo, mAiringPath);
        mToggleWatchedAction = Actions.toggleWatchedAction(mTablo, mAiringPath);
        mToggleProtectedAction = Actions.toggleProtectedAction(mTablo, mAiringPath);
        mDeleteAction = Actions.deleteAiringAction(mTablo, mAiringPath);
        mStopAction = Actions.stopAiringAction(mTablo, mAiringPath);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        unload();
    }

    /**
     * A second call while loaded returns the same composite instead of subscribing twice, so
     * disposing the returned value ends the bindings, the relay and the source load together.
     */
    public Disposable load() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            Timber.w("Already loaded. Ignoring load request.");
            return mDisposable;
        }

        Timber.d("load: path = " + mAiringPath);

        CompositeDisposable disposable = new CompositeDisposable();

        // The bindings and the relay are subscribed before the source load starts, so values that
        // the load produces as soon as it begins can be relayed to mProperties.
        disposable.add(bindActionsEnabled());
        disposable.add(ObservableExtensionsKt.relayValues(mPropertiesSource.getValues(), mProperties));

        Disposable loadDisposable = mPropertiesSource.load();
        disposable.add(loadDisposable);

        mDisposable = disposable;

        return disposable;
    }

    public void unload() {
        Timber.d("unload: path = " + mAiringPath);

        // Disposing the composite ends the action bindings, the relay and the load subscription;
        // clearing the field lets a later load() run again.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        // Guarded by isLoaded, so calling unload() before load() or twice in a row skips the
        // source's unload.
        if (mPropertiesSource.isLoaded()) {
            mPropertiesSource.unload();
        }
    }

    /**
     * Watch is enabled while the airing is playable, both toggles while it is successful, delete
     * while it is not protected, and stop while it is recording.
     */
    private Disposable bindActionsEnabled() {
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindWatchActionEnabled());
        disposable.add(bindToggleWatchedActionEnabled());
        disposable.add(bindToggleProtectedActionEnabled());
        disposable.add(bindDeleteActionEnabled());
        disposable.add(bindStopActionEnabled());

        return disposable;
    }

    private Disposable bindWatchActionEnabled() {
        return mWatchAction.bindEnabled(Actions.isPlayable(mTablo, mAiringPath));
    }

    private Disposable bindToggleWatchedActionEnabled() {
        return mToggleWatchedAction.bindEnabled(Actions.isSuccessful(mTablo, mAiringPath));
    }

    private Disposable bindToggleProtectedActionEnabled() {
        return mToggleProtectedAction.bindEnabled(Actions.isSuccessful(mTablo, mAiringPath));
    }

    private Disposable bindDeleteActionEnabled() {
        return mDeleteAction.bindEnabled(Actions.isNotProtected(mTablo, mAiringPath));
    }

    private Disposable bindStopActionEnabled() {
        return mStopAction.bindEnabled(Actions.isRecording(mTablo, mAiringPath));
    }

    public ObjectPath getAiringPath() {
        return mAiringPath;
    }

    public Observable<Loaded<Properties>> getProperties() {
        return mProperties;
    }

    public VMAction0<ObjectPath> getWatchAction() {
        return mWatchAction;
    }

    public VMAction0<Void> getToggleWatchedAction() {
        return mToggleWatchedAction;
    }

    public VMAction0<Void> getToggleProtectedAction() {
        return mToggleProtectedAction;
    }

    public VMAction0<Void> getDeleteAction() {
        return mDeleteAction;
    }

    public VMAction0<Void> getStopAction() {
        return mStopAction;
    }

    public VMAction0<Void> getReloadAction() {
        return mReloadAction;
    }

    /**
     * Picks a title from the path kind, for example a RECORDED_MOVIE_AIRING path gives the movie
     * airing title; any kind other than the four recorded airing kinds throws
     * IllegalArgumentException.
     */
    public Localizable displayKind() {
        switch (mAiringPath.getKind()) {
            case RECORDED_EPISODE:
                return new LocalizedString(R.string.recordings_title_episode);
            case RECORDED_MOVIE_AIRING:
                return new LocalizedString(R.string.recordings_title_movie_airing);
            case RECORDED_SPORT_EVENT:
                return new LocalizedString(R.string.recordings_title_sport_event);
            case RECORDED_MANUAL_PROGRAM_AIRING:
                return new LocalizedString(R.string.recordings_title_manual_program_airing);
            default:
                throw new IllegalArgumentException("Expected a recorded airing, got: " + mAiringPath);
        }
    }

    /**
     * Two view models for the same airing path compare equal whatever their load state or actions.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        RecordedAiringDetailsVM that = (RecordedAiringDetailsVM) o;
        return this.mAiringPath.equals(that.mAiringPath);
    }

    @Override
    public int hashCode() {
        return this.mAiringPath.hashCode();
    }
}
