/*
 * Shows the details of one recorded airing by swapping among a loading, an error and a ready child
 * view as the bound view model's properties change. bindViewModel subscribes to the properties
 * stream and maps each Loaded value to a ViewState. It debounces those states and, on the main
 * thread, replaces or updates the single child held in mView. When a ready child appears, its
 * watch, protect, watched, delete and stop buttons are bound to view-model actions. Those bindings
 * join the same composite, so one dispose call ends them all. Delete and stop open a confirmation
 * dialog and run their action only after a positive answer.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails.airingdetails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.common.base.Optional;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.leanback.ui.recordings.dialogs.DeleteRecordingDialog;
import com.raltania.tablo.leanback.ui.recordings.dialogs.StopRecordingDialog;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.extensions.VMActionExtensionsKt;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.recordings.airingdetails.Properties;
import com.raltania.tablo.viewmodel.recordings.airingdetails.RecordedAiringDetailsVM;
import com.raltania.tablo.viewmodel.rxextensions.optionalDoneValues;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Once a state has been shown, holds one current child; an outgoing child stays attached only
 * until its fade-out animation ends.
 */
public final class RecordedAiringDetailsView extends FrameLayout {

    /**
     * Quiet period for view states: a state reaches the UI only if no newer one arrives within 100
     * ms, so a Loading followed by Ready 40 ms later shows only Ready.
     */
    private static final long AIRING_PROPERTIES_DEBOUNCE_INTERVAL_MS = 100L;
    /**
     * The bound view model; it is loaded on bind and unloaded on unbind or detach.
     */
    private @Nullable
    RecordedAiringDetailsVM mViewModel;
    /**
     * Owns the view-state subscription and, once a ready child exists, the action bindings as
     * well; it is the value bindViewModel hands back to its caller.
     */
    private @Nullable
    CompositeDisposable mDisposable;
    /**
     * The current child view; null until the first state has been configured.
     */
    private @Nullable
    View mView;
    /**
     * Button bindings for the current ready child, kept apart so they can be dropped when the
     * child is replaced without ending the view-state subscription.
     */
    private @Nullable
    Disposable mActionBindings;

    /**
     * One-shot request to focus the next newly built ready child; cleared once used.
     */
    private boolean mFocusChildView;

    /**
     * Each constructor delegates to the matching FrameLayout constructor and then calls init,
     * whose body is empty.
     */
    public RecordedAiringDetailsView(@NonNull Context context) {
        super(context);

        init();
    }

    public RecordedAiringDetailsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RecordedAiringDetailsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RecordedAiringDetailsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Only affects the next ready child built by configureReadyView, which resets the flag after
     * focusing it.
     */
    public void setFocusChildView(boolean focusChildView) {
        mFocusChildView = focusChildView;
    }

    /**
     * Binding an equal view model while its subscriptions are still live returns the existing
     * disposable and does nothing else; otherwise the old model is unloaded, its subscriptions
     * disposed, and the new one bound.
     */
    public Disposable bindViewModel(@NonNull RecordedAiringDetailsVM viewModel) {
        if (mViewModel != null && mViewModel.equals(viewModel) && isBoundToViewModel()) {
            Timber.w("setAiring: Set same airing twice. Ignoring.");
            return mDisposable;
        }

        unbind();

        mViewModel = viewModel;
        // The view-state subscription is created before load() is called, so it is already
        // listening when loading starts.
        mDisposable = setupBindings();

        mViewModel.load();

        return mDisposable;
    }

    /**
     * Only the view-state stream is bound here; action bindings need a ready child and are added
     * later by configureReadyView.
     */
    private CompositeDisposable setupBindings() {
        CompositeDisposable d = new CompositeDisposable();
        d.add(bindViewState());

        return d;
    }

    /**
     * Each bind call throws IllegalStateException unless mView is a
     * RecordedAiringDetailsReadyView, so this may only run after that child has been assigned.
     */
    private Disposable setupActionBindings() {
        CompositeDisposable d = new CompositeDisposable();
        d.add(bindWatchButton(mViewModel.getWatchAction()));
        d.add(bindToggleProtectedButton(mViewModel.getToggleProtectedAction()));
        d.add(bindToggleWatchedButton(mViewModel.getToggleWatchedAction()));
        d.add(bindDeleteAction());
        d.add(bindStopAction());

        return d;
    }

    private Disposable bindDeleteAction() {
        return bindDeleteButton(mViewModel.getDeleteAction(), new Function<VMAction0<Void>, Disposable>() {
            @Override
            public Disposable apply(VMAction0<Void> action) {
                // On each click, wait for the first completed, present Properties, build the
                // dialog on the main thread and show it. The delete action runs only after the
                // dialog reports true. The take(1) calls allow one dialog and at most one
                // execution per click, and onErrorComplete turns any failure into a quiet
                // completion.
                return mViewModel.getProperties()
                        .compose(new optionalDoneValues<>())
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .take(1)
                        .switchMap(properties -> createDeleteDialog(mViewModel, properties))
                        .take(1)
                        .switchMap(d -> Completable.fromRunnable(() -> d.getDeleteDialog().show())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .andThen(d.getTriggeredAction().filter(yes -> yes).take(1).switchMap(yes -> action.execute())
                                        .observeOn(AndroidSchedulers.mainThread())))
                        .onErrorComplete()
                        .subscribeWith(new defaultSafeDisposableObserver<Void>());
            }
        });
    }

    private Disposable bindStopAction() {
        return bindStopButton(mViewModel.getStopAction(), new Function<VMAction0<Void>, Disposable>() {
            @Override
            public Disposable apply(VMAction0<Void> action) {
                // Same flow as the delete click, using the stop dialog and the stop action.
                return mViewModel.getProperties()
                        .compose(new optionalDoneValues<>())
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .take(1)
                        .switchMap(properties -> createStopDialog(mViewModel, properties))
                        .take(1)
                        .switchMap(d -> Completable.fromRunnable(() -> d.getStopDialog().show())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .andThen(d.getTriggeredAction().filter(yes -> yes).take(1).switchMap(yes -> action.execute())
                                        .observeOn(AndroidSchedulers.mainThread())))
                        .onErrorComplete()
                        .subscribeWith(new defaultSafeDisposableObserver<Void>());
            }
        });
    }

    /**
     * Construction is moved to the main thread because the dialog is UI built with this view's
     * context.
     */
    private Observable<DeleteRecordingDialog> createDeleteDialog(RecordedAiringDetailsVM viewModel, Properties properties) {
        return Observable.fromCallable(() -> new DeleteRecordingDialog(getContext(), viewModel, properties))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private Observable<StopRecordingDialog> createStopDialog(RecordedAiringDetailsVM viewModel, Properties properties) {
        return Observable.fromCallable(() -> new StopRecordingDialog(getContext(), viewModel, properties))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The model is unloaded before its subscriptions are disposed; mDisposable is cleared either
     * way, so isBoundToViewModel is false afterwards.
     */
    private void unbind() {
        if (mViewModel != null) {
            mViewModel.unload();
            mViewModel = null;
        }

        if (isBoundToViewModel()) {
            mDisposable.dispose();
        }

        mDisposable = null;
    }

    /**
     * Ends click handling for the outgoing ready child; the disposed entry stays inside
     * mDisposable until that composite is itself disposed.
     */
    private void unbindActions() {
        if (mActionBindings != null && !mActionBindings.isDisposed()) {
            mActionBindings.dispose();
        }

        mActionBindings = null;
    }

    /**
     * True only while a composite exists and has not been disposed, including disposal by the
     * caller through the disposable bindViewModel returned.
     */
    private boolean isBoundToViewModel() {
        return mDisposable != null && !mDisposable.isDisposed();
    }

    @SuppressLint("CheckResult")
    @CallSuper
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching while still subscribed is logged as a warning and then unbound.
        if (isBoundToViewModel()) {
            Timber.w("onDetachedFromWindow: Warning, still bound to ViewModel: " + mViewModel + ". Unbinding.");
            unbind();
        }

        // Covers a caller that already disposed the returned disposable: isBoundToViewModel is
        // then false, yet the model was never unloaded, so it is unloaded here.
        if (mViewModel != null) {
            mViewModel.unload();
            mViewModel = null;
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        Timber.d("onRequestFocusInDescendants() called with: direction = [" + direction + "], previouslyFocusedRect = [" + previouslyFocusedRect + "]");
        // Focus entering this layout goes to the current child, or to the default descendant
        // search when no child exists yet.
        return mView != null
                ? mView.requestFocus()
                : super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    private Disposable bindViewState() {
        // The map step runs on whatever thread the properties stream emits on, and debouncing runs
        // on the computation scheduler. observeOn moves each surviving state to the main thread,
        // because configureViewForState adds and removes views.
        return mViewModel.getProperties()
                .map(new Function<Loaded<Properties>, ViewState>() {
                    @Override
                    public ViewState apply(Loaded<Properties> recording) {
                        // Each Loaded value maps to exactly one state; a value that is none of
                        // loading, error or done throws here, which ends the stream with an error.
                        if (recording.isLoading()) {
                            return new ViewState.Loading();
                        } else if (recording.isError()) {
                            UserException error = recording.getError();
                            Timber.w("call: error = " + error);
                            Timber.w("call: cause = " + error.getCause());

                            if (error.getCause() instanceof DeletedException
                                    || error.getCause() instanceof NotFoundException) {
                                // A deleted or missing airing keeps showing the loading view.
                                return new ViewState.Loading();
                            }

                            // Any other error cause is shown in the error child.
                            return new ViewState.Error(recording.getError());
                        } else if (recording.isDone()) {
                            return new ViewState.Ready(recording.getValue());
                        } else {
                            throw new IllegalStateException("Failed to map ViewModel state to ViewState");
                        }
                    }
                })
                .debounce(AIRING_PROPERTIES_DEBOUNCE_INTERVAL_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewState>() {
                    @Override
                    public void onNext(@NonNull ViewState viewState) {
                        configureViewForState(viewState);
                    }
                });
    }

    private Disposable bindWatchButton(VMAction0<ObjectPath> action) {
        // Guard shared by all five button binders: they only work against a ready child.
        if (!(mView instanceof RecordedAiringDetailsReadyView)) {
            throw new IllegalStateException("Attempted to bind Watch action to incorrect view type: " + mView);
        }

        return ((RecordedAiringDetailsReadyView) mView).bindWatchButton(action, new Function<VMAction0<ObjectPath>, Disposable>() {
            @Override
            public Disposable apply(VMAction0<ObjectPath> action) {
                // A successful watch action yields the path handed to PlayerActivity; an error
                // ends the click quietly without launching anything.
                return action.execute()
                        .onErrorComplete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new safeDisposableObserver<ObjectPath>() {
                            @Override
                            public void onNext(ObjectPath watchabilityPath) {
                                PlayerActivity.launch(getContext(), watchabilityPath);
                            }
                        });
            }
        });
    }

    private Disposable bindToggleWatchedButton(VMAction0<Void> action) {
        if (!(mView instanceof RecordedAiringDetailsReadyView)) {
            throw new IllegalStateException("Attempted to bind ToggleWatched action to incorrect view type: " + mView);
        }

        // Toggles need no confirmation, so they use the shared default executor.
        return ((RecordedAiringDetailsReadyView) mView).bindToggleWatchedButton(action, VMActionExtensionsKt.defaultExecutor());
    }

    private Disposable bindToggleProtectedButton(VMAction0<Void> action) {
        if (!(mView instanceof RecordedAiringDetailsReadyView)) {
            throw new IllegalStateException("Attempted to bind ToggleProtected action to incorrect view type: " + mView);
        }

        return ((RecordedAiringDetailsReadyView) mView).bindToggleProtectedButton(action, VMActionExtensionsKt.defaultExecutor());
    }

    private Disposable bindDeleteButton(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> onClick) {
        if (!(mView instanceof RecordedAiringDetailsReadyView)) {
            throw new IllegalStateException("Attempted to bind Delete action to incorrect view type: " + mView);
        }

        return ((RecordedAiringDetailsReadyView) mView).bindDeleteButton(action, onClick);
    }

    private Disposable bindStopButton(VMAction0<Void> action, Function<VMAction0<Void>, Disposable> onClick) {
        if (!(mView instanceof RecordedAiringDetailsReadyView)) {
            throw new IllegalStateException("Attempt to bind stop action to incorrect view type: " + mView);
        }

        return ((RecordedAiringDetailsReadyView) mView).bindStopButton(action, onClick);
    }

    /**
     * cast() is unchecked, so each branch casts only after the matching isX() test.
     */
    private void configureViewForState(ViewState viewState) {
        if (viewState.isLoading()) {
            configureLoadingView();
        } else if (viewState.isError()) {
            ViewState.Error error = viewState.cast();
            configureErrorView(error.getError());
        } else if (viewState.isReady()) {
            ViewState.Ready ready = viewState.cast();
            configureReadyView(ready.getAiringProperties());
        } else {
            throw new IllegalStateException("Failed to configure View for state: " + viewState);
        }
    }

    private void configureLoadingView() {
        if (mView instanceof RecordedAiringDetailsLoadingView) {
            // Already showing Loading view.
            return;
        }

        // Focus is read before the old child is faded out and replaced, so a focused details area
        // stays focused across the swap.
        final boolean requestFocus = mView != null && mView.hasFocus();

        fadeAndRemoveCurrentView();

        mView = new RecordedAiringDetailsLoadingView(getContext());
        // The new child starts GONE and is animated to VISIBLE while the outgoing one fades out.
        mView.setVisibility(View.GONE);
        addView(mView);

        // addView supplied default layout params; they are changed in place to fill the width and
        // wrap the height.
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.height = LayoutParams.WRAP_CONTENT;

        ViewUtil.animateUpdateViewVisibility(mView, View.VISIBLE);

        if (requestFocus) {
            mView.requestFocus();
        }
    }

    /**
     * Unlike the loading case, an existing error child is always replaced, so every new error
     * rebuilds the child.
     */
    private void configureErrorView(UserException error) {
        boolean requestFocus = mView != null && mView.hasFocus();

        fadeAndRemoveCurrentView();

        RecordedAiringDetailsErrorView airingDetailsErrorView = new RecordedAiringDetailsErrorView(getContext());
        airingDetailsErrorView.setError(error);
        airingDetailsErrorView.setVisibility(View.GONE);
        addView(airingDetailsErrorView);

        ViewGroup.LayoutParams p = airingDetailsErrorView.getLayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.height = LayoutParams.WRAP_CONTENT;

        ViewUtil.animateUpdateViewVisibility(airingDetailsErrorView, View.VISIBLE);

        mView = airingDetailsErrorView;

        if (requestFocus) {
            mView.requestFocus();
        }
    }

    private void configureReadyView(Properties properties) {
        // A ready child already showing the same airing path is updated in place, with no swap
        // animation and no focus change. Its action bindings are recreated only if they are
        // missing or disposed.
        if (mView instanceof RecordedAiringDetailsReadyView) {
            RecordedAiringDetailsReadyView airingDetailsReadyView = (RecordedAiringDetailsReadyView) mView;

            ObjectPath path = airingDetailsReadyView.getAiringPath();
            if (properties.getAiring().getPath().equals(path)) {
                airingDetailsReadyView.setAiringProperties(properties);
                if (mActionBindings == null || mActionBindings.isDisposed()) {
                    mActionBindings = setupActionBindings();
                    // Adding to mDisposable ties the button bindings to the view-model binding, so
                    // unbind disposes them too.
                    mDisposable.add(mActionBindings);
                }
                return;
            }
        }

        // Reached when the child is not a ready view or shows a different airing, so the whole
        // child is rebuilt.
        boolean requestFocus = mView != null && mView.hasFocus();

        fadeAndRemoveCurrentView();

        RecordedAiringDetailsReadyView airingDetailsReadyView = new RecordedAiringDetailsReadyView(getContext());
        airingDetailsReadyView.setAiringProperties(properties);
        airingDetailsReadyView.setVisibility(View.GONE);
        addView(airingDetailsReadyView);

        ViewGroup.LayoutParams p = airingDetailsReadyView.getLayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.height = LayoutParams.WRAP_CONTENT;

        ViewUtil.animateUpdateViewVisibility(airingDetailsReadyView, View.VISIBLE);

        mView = airingDetailsReadyView;

        // A pending setFocusChildView request forces focus on this new ready child and is consumed
        // here.
        if (mFocusChildView || requestFocus) {
            mView.requestFocus();
            mFocusChildView = false;
        }

        // Bindings are set up only after mView points at the new ready child, which the bind
        // guards require.
        mActionBindings = setupActionBindings();
        mDisposable.add(mActionBindings);
    }

    private void fadeAndRemoveCurrentView() {
        if (mView != null) {
            // The outgoing view is captured locally because mView is reassigned before the
            // fade-out callback removes it. Its actions are unbound at once, so its buttons stop
            // working during the fade.
            final View viewClone = mView;
            unbindActions();
            ViewUtil.animateUpdateViewVisibility(viewClone, View.GONE, () -> removeView(viewClone));
        }
    }

    private void init() {
    }

    /**
     * Closed set of three states; the is-methods test the concrete subclass.
     */
    private static abstract class ViewState {

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isReady() {
            return this instanceof Ready;
        }

        public boolean isLoading() {
            return this instanceof Loading;
        }

        /**
         * Unchecked cast to the caller's expected subtype; calling it on the wrong state fails
         * with ClassCastException at the assignment.
         */
        public <T extends ViewState> T cast() {
            return (T) this;
        }

        @NonNull
        @Override
        public String toString() {
            return "ViewState." + this.getClass().getSimpleName() + "()";
        }

        public static final class Ready extends ViewState {

            private final Properties mAiringProperties;

            /**
             * @noinspection WeakerAccess
             */
            public Ready(Properties airingProperties) {
                mAiringProperties = airingProperties;
            }

            public Properties getAiringProperties() {
                return mAiringProperties;
            }

            /**
             * Ready states compare by their properties, so two states carrying equal properties
             * are equal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Ready ready = (Ready) o;
                return mAiringProperties.equals(ready.mAiringProperties);
            }

            @Override
            public int hashCode() {
                return mAiringProperties.hashCode();
            }

            @NonNull
            @Override
            public String toString() {
                return "Read(" + mAiringProperties + ")";
            }
        }

        public static final class Error extends ViewState {

            private final UserException mError;

            /**
             * @noinspection WeakerAccess
             */
            public Error(UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                // Error states compare by their UserException.
                Error error = (Error) o;
                return mError.equals(error.mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }

            @NonNull
            @Override
            public String toString() {
                // Shows the cause next to the error for log output, matching what bindViewState
                // logs.
                return "Error(" + mError + ", cause=" + mError.getCause() + ")";
            }
        }

        /**
         * Carries no data and keeps Object's identity equality, so two Loading instances are never
         * equal.
         */
        public static final class Loading extends ViewState {
        }

    }
}
