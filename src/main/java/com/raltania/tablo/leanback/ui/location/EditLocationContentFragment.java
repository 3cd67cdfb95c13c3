/*
 * Shows the location editing screen and wires its controls to EditLocationVM actions through Rx
 * subscriptions. onCreate injects the backstack and fetches the view model, onCreateView builds an
 * EditLocationView, and onStart gathers four bindings into one composite disposable that onStop
 * disposes, so the bindings live only while the fragment is started. Ready states are pushed into
 * the view. The current-location action runs only after a location permission grant. The
 * postal-code action opens a dialog and hands its input to the view model. A finished commit goes
 * back when the top key is an EditLocationKey, then notifies an optional listener.
 */
package com.raltania.tablo.leanback.ui.location;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.dialog.PostalCodeDialog;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.EditLocationKey;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.editlocation.EditLocationVM;
import com.raltania.tablo.viewmodel.editlocation.ViewData;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

public final class EditLocationContentFragment extends LeanbackFragment {

    /**
     * Read after a commit to decide whether to navigate back; it is filled by injection at the
     * start of onCreate.
     */
    @Inject
    Backstack mBackstack;

    private EditLocationVM mViewModel;

    @Nullable
    private EditLocationView mView;

    @Nullable
    private Disposable mDisposable;

    /**
     * Set by the hosting EditLocationFragment or any caller; it is read only when a commit chain
     * reaches its last step, so a listener set later still takes effect for the next commit.
     */
    @Nullable
    private OnLocationCommittedListener mOnLocationCommittedListener;

    public interface OnLocationCommittedListener {
        void onLocationCommitted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so mBackstack is already set for every later step
        // of creation.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        mViewModel = TabloViewModelProviders.of(this).get(EditLocationVM.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new EditLocationView(inflater.getContext());
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bindings are made here rather than in onCreateView; setupBindings calls getView(), which
        // is non-null only after onCreateView has returned mView.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check covers an onStop with no live bindings, and clearing the field records
        // that the bindings are gone until the next onStart.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings() {
        // Assumes the view exists, which holds between onCreateView and onDestroyView; the commit
        // action runs with this context.
        Context context = getView().getContext();

        CompositeDisposable disposable = new CompositeDisposable();
        disposable.addAll(
            bindViewData(),
            bindUseCurrentLocationAction(),
            bindEnterPostalCodeAction(),
            bindCommitLocationAction(context)
        );

        return disposable;
    }

    private Disposable bindViewData() {
        // Only Ready states reach the view. distinctUntilChanged skips a Ready state equal to the
        // last one so the view is not reset with identical data, and observeOn moves setViewData
        // onto the main thread.
        return mViewModel.getState()
                .filter(state -> state instanceof EditLocationVM.State.Ready)
                .cast(EditLocationVM.State.Ready.class)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<EditLocationVM.State.Ready>() {
                    @Override
                    public void onNext(EditLocationVM.State.Ready s) {
                        ViewData viewData = s.getViewData();
                        mView.setViewData(viewData);
                    }
                });
    }

    private Disposable bindUseCurrentLocationAction() {
        // For each trigger the permission answer is taken once. If it is granted the action runs
        // with the view's context. If it is denied, false becomes an empty stream and nothing
        // executes. onErrorComplete ends a failed run quietly instead of erroring the subscriber.
        return mView.bindUseLocationAction(
            mViewModel.getUseCurrentLocationAction(),
            action -> requestLocationPermission()
                .take(1)
                .switchMap(isGranted -> {
                    if (isGranted) {
                        return action.execute(mView.getContext());
                    }

                    return Observable.empty();
                })
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableObserver<>())
        );
    }

    private Disposable bindCommitLocationAction(Context context) {
        return mView.bindCommitLocationAction(
            mViewModel.getCommitLocationAction(),
            action -> action.execute(context)
                .ignoreElements()
                // A failed commit completes too, once its error is published; that error ends the
                // chain here, so the screen stays and shows the error state.
                .takeUntil(action.getErrors().firstElement().flatMapCompletable(Completable::error))
                .andThen(Completable.defer(() -> {
                    // Completable.defer reads the backstack top only after the commit has
                    // finished; if another key is on top by then, nothing is popped and the chain
                    // just continues.
                    if (mBackstack.top() instanceof EditLocationKey) {
                        return NavUtil.goBack(mBackstack);
                    }

                    return Completable.complete();
                }))
                .andThen(Completable.fromRunnable(() -> {
                    // Runs after any back navigation has completed, on the main thread because of
                    // the subscribeOn below.
                    if (mOnLocationCommittedListener != null) {
                        mOnLocationCommittedListener.onLocationCommitted();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()))
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableCompletableObserver())
        );
    }

    private Disposable bindEnterPostalCodeAction() {
        CompositeDisposable disposable = new CompositeDisposable();

        // Wraps the dialog and the view model call in a local action so the view can bind it like
        // the other actions; the postal code the dialog yields is passed to the view model's
        // postal-code action.
        VMAction0<Void> action = new VMAction0<>(() -> {
            return PostalCodeDialog
                .subscribePostalCodeInput(mView.getContext())
                .flatMapObservable(postalCode -> {
                    return mViewModel.getUsePostalCodeAction().execute(mView.getContext(), postalCode);
                });
        });

        // Because onErrorComplete turns a failure into completion, onComplete moves focus to the
        // continue action after failures as well as successes.
        Disposable actionDisposable = mView.bindEnterPostalAction(
            action,
            a -> a.execute()
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Void>() {
                    @Override
                    public void onComplete() {
                        mView.requestFocusContinueAction();
                    }
                })
        );

        // The local action's enabled state follows the view model's postal-code action, and both
        // disposables sit in one composite so onStop releases them together.
        disposable.add(action.bindEnabled(mViewModel.getUsePostalCodeAction().isEnabled()));
        disposable.add(actionDisposable);

        return disposable;
    }

    private Observable<Boolean> requestLocationPermission() {
        // defer looks up the activity at subscription time; with no activity attached the answer
        // is false, handled the same as a denial.
        return Observable.defer(() -> {
                ActivityLeanback activity = (ActivityLeanback) getActivity();
                if (activity == null) {
                    return Observable.just(false);
                }

                return activity.requestPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ).map(result -> result.isPermissionGranted());
            }).subscribeOn(AndroidSchedulers.mainThread())
            .take(1);
    }

    public OnLocationCommittedListener getOnLocationCommittedListener() {
        return mOnLocationCommittedListener;
    }

    /**
     * Only stores the listener; it is used when the next commit chain reaches its last step.
     */
    public void setOnLocationCommittedListener(OnLocationCommittedListener listener) {
        mOnLocationCommittedListener = listener;
    }
}
