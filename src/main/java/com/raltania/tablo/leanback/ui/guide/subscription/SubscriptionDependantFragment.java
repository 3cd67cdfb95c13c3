package com.raltania.tablo.leanback.ui.guide.subscription;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * A {@link ContentFragmentLeanback} whose content is either displayed as normal when the user
 * has a guide subscription active, or replaced by a screen that lets the user set up
 * a subscription.
 *
 *     SubscriptionDependantFragment handles this by listening for guide subscription changes and
 *     switches to the SubscriptionRequiredFragment at the correct time.
 */
public abstract class SubscriptionDependantFragment extends ContentFragmentLeanback {
    private TabloViewModel mViewModel;
    private Fragment mSubscribedContentFragment;
    private CompositeDisposable mDisposable;
    /**
     * Holds the last subscription value for the current start; it stays empty until the view model
     * emits.
     */
    private BehaviorSubject<Boolean> mHasGuideSubscription = BehaviorSubject.create();
    /**
     * Defaults to false so combineLatest can emit as soon as the subscription value arrives,
     * without waiting for setAlwaysDisplayContent.
     */
    private BehaviorSubject<Boolean> mAlwaysDisplayContent = BehaviorSubject.createDefault(false);
    /**
     * Empty until the first combined value, which makes setContentFragment fall back to the
     * subscription screen.
     */
    private BehaviorSubject<Boolean> mShouldDisplayContent = BehaviorSubject.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = TabloViewModelProviders.of(this).get(TabloViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bindings exist only between onStart and onStop; the subjects keep their last values
        // across a stop.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Call to display content destined for users that have a guide subscription.
     * @param contentFragment The fragment to show if the subscription check passes.
     */
    @Override
    public void setContentFragment(Fragment contentFragment) {
        // Uses the current value directly rather than waiting on shouldDisplayContent.
        Boolean _shouldDisplay = mShouldDisplayContent.getValue();
        mSubscribedContentFragment = contentFragment;

        if (_shouldDisplay != null && _shouldDisplay) {
            super.setContentFragment(mSubscribedContentFragment);
        } else {
            super.setContentFragment(new SubscriptionRequiredFragment());
        }
    }

    /**
     * Call to set up the content surface to always be drawn. The fragment implementer
     * should be sure to gate / set up any desired user permissions before making
     * this call.
     *
     * @param alwaysDisplayContent whether content is shown regardless of the guide subscription
     */
    public void setAlwaysDisplayContent(boolean alwaysDisplayContent) {
        mAlwaysDisplayContent.onNext(alwaysDisplayContent);
    }

    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(ObservableExtensionsKt.relayValues(hasGuideSubscription(), mHasGuideSubscription));
        disposable.add(bindShouldDisplayContent());
        disposable.add(bindContentView());
        return disposable;
    }

    private Disposable bindShouldDisplayContent() {
        return ObservableExtensionsKt.relayValues(
                Observable.combineLatest(
                        hasGuideSubscription(),
                        alwaysDisplayContent(),
                        (hasGuide, alwaysDisplayContent) -> {
                            // A null subscription value counts as no subscription.
                            if (hasGuide == null) {
                                hasGuide = false;
                            }

                            // Example: with no subscription and always-display set, the result is
                            // true and the content shows.
                            return alwaysDisplayContent || hasGuide;
                        })
                .distinctUntilChanged(),
                mShouldDisplayContent);
    }

    private Disposable bindContentView() {
        return shouldDisplayContent()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new safeDisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean shouldDisplay) {
                    // A false value always shows a fresh subscription screen. A true value
                    // replaces the screen only when a content fragment has already been set;
                    // otherwise nothing changes.
                    if (!shouldDisplay) {
                        SubscriptionDependantFragment.super.setContentFragment(new SubscriptionRequiredFragment());
                    // Re-render on subscription change only if we have display content.
                    } else if (mSubscribedContentFragment != null) {
                        SubscriptionDependantFragment.super.setContentFragment(mSubscribedContentFragment);
                    }
                }
            });
    }

    private Observable<Boolean> shouldDisplayContent() {
        return mShouldDisplayContent.distinctUntilChanged();
    }

    private Observable<Boolean> alwaysDisplayContent() {
        return mAlwaysDisplayContent.distinctUntilChanged();
    }

    private Observable<Boolean> hasGuideSubscription() {
        return mViewModel.hasGuideSubscription().distinctUntilChanged();
    }
}
