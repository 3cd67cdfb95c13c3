/*
 * Shows one child view at a time, chosen by the state stream of a GuideAiringDetailsVM. Each state
 * is turned into a new error, loading or ready view, which is bound to the same view model and
 * swapped in for the previous child on the main thread. bindAiringDetailsViewModel replaces any
 * earlier subscription. Detaching disposes the subscription, and attaching again resubscribes to
 * the last bound view model. The actions-visible flag is kept here, so each new child is created
 * with the current value and later changes are passed on to the current child.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.distinctUntilChangedClass;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public final class GuideAiringDetailsView extends FrameLayout
{
    /**
     * The last view model passed to bind. It is kept after detach so that onAttachedToWindow can
     * resubscribe to it.
     */
    @Nullable
    private GuideAiringDetailsVM mViewModel;
    /**
     * The live subscription to the state stream. Null means nothing is subscribed, and both
     * onAttachedToWindow and unbind test for that.
     */
    @Nullable
    private CompositeDisposable mDisposable;
    private boolean mActionsVisible;

    /**
     * The child currently added to this layout. It stays null until the first state has produced a
     * view.
     */
    @Nullable
    private GuideAiringDetailsContentView mContentView;

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringDetailsView(final Context context)
    {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringDetailsView(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringDetailsView(final Context context, final AttributeSet attributeSet, final int defStyle)
    {
        super(context, attributeSet, defStyle);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GuideAiringDetailsView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                  final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Disposes the old subscription first, so that two state streams never add children to this
     * layout at the same time. The new subscription starts right away, even if the view is not yet
     * attached.
     */
    public void bindAiringDetailsViewModel(final GuideAiringDetailsVM viewModel)
    {
        unbind();
        mViewModel = viewModel;
        mDisposable = setupBindings(viewModel);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        final GuideAiringDetailsVM viewModel = mViewModel;
        // Checking mDisposable stops a second subscription when bind already subscribed before the
        // view was attached.
        if (viewModel != null && mDisposable == null)
        {
            mDisposable = setupBindings(viewModel);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Disposing before the superclass call stops state updates from adding views to a detached
        // layout. Re-attaching or a later bind subscribes again.
        unbind();
        super.onDetachedFromWindow();
    }

    /**
     * A second call finds mDisposable null and does nothing, so detach followed by bind is
     * harmless.
     */
    private void unbind()
    {
        //noinspection ConstantConditions
        if (mDisposable != null)
        {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @SuppressWarnings("BooleanParameter")
    public void setActionsVisible(final boolean actionsVisible)
    {
        // Returns early on an unchanged value. With no child yet, only the field changes, and
        // updateContentView applies it to the next child.
        if (mActionsVisible == actionsVisible)
        {
            return;
        }
        mActionsVisible = actionsVisible;
        final GuideAiringDetailsContentView contentView = mContentView;
        if (contentView != null)
        {
            contentView.setActionsVisible(actionsVisible);
        }
    }

    private void init()
    {
    }

    @CheckResult
    private CompositeDisposable setupBindings(final GuideAiringDetailsVM viewModel)
    {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindViewState(viewModel));
        return disposable;
    }

    @CheckResult
    private Disposable bindViewState(final GuideAiringDetailsVM viewModel)
    {
        // viewStateFor turns each state into a freshly built child view, and switchMap follows the
        // latest state. The result passes through distinctUntilChangedClass and is observed on the
        // main thread, where onNext swaps the child.
        return viewModel.getState()
                        .switchMap(GuideAiringDetailsView.this::viewStateFor)
                        .compose(new distinctUntilChangedClass<>())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new safeDisposableObserver<GuideAiringDetailsContentView>()
                        {
                            @Override
                            public void onNext(final GuideAiringDetailsContentView contentView)
                            {
                                updateContentView(viewModel, contentView);
                            }
                        });
    }

    private void updateContentView(final GuideAiringDetailsVM viewModel,
                                   final GuideAiringDetailsContentView contentView)
    {
        // The new child is added and given focus before the old one is removed. While the old
        // child still holds focus, hasFocus() stays true, so focus moves to the new child instead
        // of being lost.
        GuideAiringDetailsContentView oldContent = mContentView;
        if (oldContent != null)
        {
            mContentView = null;
        }
        else
        {
            oldContent = null;
        }

        mContentView = contentView;
        // The child is bound and given the stored actions flag before it is added, so it never
        // shows up in a default state.
        contentView.bindAiringDetailsViewModel(viewModel);
        contentView.setActionsVisible(mActionsVisible);
        addView(mContentView);
        if (hasFocus())
        {
            mContentView.requestFocus();
        }

        if (oldContent != null)
        {
            removeView(oldContent);
        }
    }

    @CheckResult
    private Observable<GuideAiringDetailsContentView> viewStateFor(final GuideAiringDetailsVM.State state)
    {
        return Observable.fromCallable(() ->
        {
            if (state.isError())
            {
                return new GuideAiringDetailsErrorView(getContext());
            }
            else if (state.isLoading())
            {
                return new GuideAiringDetailsLoadingView(getContext());
            }
            else if (state.isReady())
            {
                return new GuideAiringDetailsReadyView(getContext());
            }
            else
            {
                throw new IllegalArgumentException("Unknown state: " + state);
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
