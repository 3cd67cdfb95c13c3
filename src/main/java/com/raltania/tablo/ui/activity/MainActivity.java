/*
 * Ties the activity's screen to the main view model while the activity is started: onStart
 * subscribes to the model's state stream and onStop disposes of it, so no navigation happens while
 * stopped. Each state is reduced to a ViewState of four flags and repeats are dropped. The
 * abstract navigateToViewState then runs on the main thread for each change, one at a time.
 */
package com.raltania.tablo.ui.activity;

import androidx.annotation.NonNull;

import com.raltania.tablo.viewmodel.main.MainViewModel;

import javax.inject.Inject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import timber.log.Timber;

/**
 * The app's main activity: while started, it follows the main view model's state and lets the
 * subclass navigate to each new view state.
 */
public abstract class MainActivity extends BaseRxActivity {
    private static final String TAG = "MainActivity";

    @Inject
    MainViewModel mViewModel;

    private Disposable mViewStateDisposable;

    @Override
    protected void onStart() {
        super.onStart();
        // Mapping comes before distinctUntilChanged, so a state change that leaves all four flags
        // the same causes no navigation. concatMapCompletable waits for one navigation to complete
        // before it starts the next, so transitions never overlap.
        mViewStateDisposable = mViewModel.subscribeState()
                .map(ViewState::new)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .concatMapCompletable(this::navigateToViewState)
                .subscribe(() -> { }, e -> Timber.tag(TAG).e(e, "Failed to navigate to view state"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An error ends the stream after it is logged, so navigation stops until the next onStart
        // subscribes again. Clearing the field after dispose keeps a later onStop from disposing
        // the same subscription twice.
        if (mViewStateDisposable != null) {
            mViewStateDisposable.dispose();
            mViewStateDisposable = null;
        }
    }

    protected abstract Completable navigateToViewState(ViewState viewState);

    /**
     * What the activity shows for a state of the main view model. Two view states are equal when
     * they lead to the same screen.
     */
    public static final class ViewState {
        private final boolean mStartingServer;
        private final boolean mTabloManagement;
        private final boolean mTabloSelected;
        private final boolean mAccountLink;

        ViewState(@NonNull MainViewModel.State state) {
            mStartingServer = state.isStartingServer();
            mTabloManagement = state.isTabloManagement();
            mTabloSelected = state.isTabloSelected();
            mAccountLink = state.isAccountLink();
        }

        public boolean isStartingServer() {
            return mStartingServer;
        }

        public boolean isTabloManagement() {
            return mTabloManagement;
        }

        public boolean isTabloSelected() {
            return mTabloSelected;
        }

        public boolean isAccountLink() {
            return mAccountLink;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ViewState)) return false;
            ViewState that = (ViewState) o;
            return mStartingServer == that.mStartingServer
                    && mTabloManagement == that.mTabloManagement
                    && mTabloSelected == that.mTabloSelected
                    && mAccountLink == that.mAccountLink;
        }

        @Override
        public int hashCode() {
            // Each flag sets its own bit, so each of the sixteen combinations has its own hash;
            // for example startingServer with tabloSelected gives 1 | 4 = 5.
            return (mStartingServer ? 1 : 0) | (mTabloManagement ? 2 : 0)
                    | (mTabloSelected ? 4 : 0) | (mAccountLink ? 8 : 0);
        }

        @Override
        public String toString() {
            return "ViewState{startingServer=" + mStartingServer + ", tabloManagement="
                    + mTabloManagement + ", tabloSelected=" + mTabloSelected + ", accountLink="
                    + mAccountLink + "}";
        }
    }
}
