/*
 * Shows the subscription-required screen and sends the user to subscription management when they
 * press its subscribe button. The view is built in onCreateView. The click binding lives from
 * onStart to onStop, and a back press is turned into a leftward focus move. The Backstack used for
 * navigation arrives by injection in onCreate.
 */
package com.raltania.tablo.leanback.ui.guide.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.ManageSubscriptionKey;
import com.raltania.tablo.ui.common.OnBackPressListener;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

public final class SubscriptionRequiredFragment extends Fragment {
    /**
     * The field must not be private, because it is assigned from outside this class during
     * injection.
     */
    @Inject Backstack mBackstack;
    private SubscriptionRequiredView mView;
    private CompositeDisposable mDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //
        // Inject the Backstack used for navigation.
        //

        LeanbackInjection.get().inject(this);
        // Injection runs before super.onCreate, so the Backstack is set before the framework's own
        // create steps run.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The binding is rebuilt on every start because onStop disposes it, and it needs mView,
        // which onCreateView has already created by this point.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the field lets the next onStart install a fresh binding without disposing a
        // stale one twice.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindSubscribeNowButton());
        return disposable;
    }

    private Disposable bindSubscribeNowButton() {
        // A new Completable is built per action run. It navigates to ManageSubscriptionKey only
        // when subscribed, and subscribeOn runs the goTo call on the main thread.
        VMAction0<Void> action = VMAction0.createFromCompletable(
                () -> Completable.fromRunnable(
                        () -> mBackstack.goTo(new ManageSubscriptionKey()))
                        .subscribeOn(AndroidSchedulers.mainThread()));
        // The caller owns the returned Disposable, and it ends up in mDisposable.
        return mView.bindSubscribeNow(action);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is built in code with the inflater's context rather than inflated from XML, and
        // it is kept in a field for the bindings.
        mView = new SubscriptionRequiredView(inflater.getContext());
        return mView;
    }

    @Override
    public void onViewCreated(View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pressing back moves focus to the view on the left.
        mView.setOnBackPressListener(
                new OnBackPressListener() {
                    @Override
                    public boolean onBackPressed() {
                        View focusSearch = mView.focusSearch(View.FOCUS_LEFT);
                        // Returns true only when a view to the left exists and takes focus.
                        // Otherwise the view lets the back key go to normal dispatch.
                        return focusSearch != null && focusSearch.requestFocus();
                    }
                });
    }
}
