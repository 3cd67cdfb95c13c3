/*
 * Shows an airing's title, plot and background image in an AiringContentView, driven by the
 * ReadMoreVM state stream. The view model is fetched in onCreate, the view is built in
 * onCreateView, and the subscription lives from onStart to onStop. Only Airing states reach the
 * view; all others are dropped. Because onCreateView runs before onStart, updateViewData can rely
 * on mContentView being set.
 */
package com.raltania.tablo.leanback.ui.common.readmore.airing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.readmore.AiringViewData;
import com.raltania.tablo.viewmodel.common.readmore.ReadMoreVM;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public final class AiringContentFragment extends LeanbackFragment {

    /**
     * Key under which createArguments stores the airing path.
     */
    private static final String ARGS_KEY_AIRING_PATH = "ReadMoreAiringContentFragment.ARGS_KEY_AIRING_PATH";

    private ReadMoreVM mViewModel;
    private Disposable mDisposable;

    private AiringContentView mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested by class alone, with no path, unlike the lookup in ReadMoreFragment.
        mViewModel = TabloViewModelProviders.of(this).get(ReadMoreVM.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = new AiringContentView(inflater.getContext());
        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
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

    private Disposable setupBindings() {
        // The filter makes the cast that follows always succeed; the mapping runs on whatever
        // thread emits, and only the view update moves to the main thread.
        return mViewModel.getState()
                .filter(state -> state instanceof ReadMoreVM.State.Airing)
                .cast(ReadMoreVM.State.Airing.class)
                .map(ReadMoreVM.State.Airing::getAiringViewData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                        new safeDisposableObserver<AiringViewData>() {
                            @Override
                            public void onNext(AiringViewData viewData) {
                                updateViewData(viewData);
                            }
                        }
                );
    }

    private void updateViewData(AiringViewData viewData) {
        // Text is localized with the view's own context, so it follows that context's resources.
        final Context context = mContentView.getContext();
        final String title = viewData.getTitle().getLocalizedString(context);
        final String plot = viewData.getPlot().getLocalizedString(context);

        mContentView.setTitle(title);
        mContentView.setPlot(plot);

        // An absent background URL is passed on as null.
        mContentView.setBackgroundImageURL(viewData.getBackgroundImageUrl().orNull());
    }

    @SuppressWarnings("WeakerAccess")
    public static Bundle createArguments(ObjectPath airingPath) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ARGS_KEY_AIRING_PATH, airingPath);
        return bundle;
    }

    /**
     * Static factory that attaches the airing path argument to a new instance.
     */
    public static AiringContentFragment create(ObjectPath airingPath) {
        final AiringContentFragment fragment = new AiringContentFragment();
        fragment.setArguments(createArguments(airingPath));
        return fragment;
    }
}
