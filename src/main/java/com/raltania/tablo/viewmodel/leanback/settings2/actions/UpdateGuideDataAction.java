package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Settings action that starts a guide refresh and completes once the guide state stream
 * reports the first matching state.
 */
public final class UpdateGuideDataAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public UpdateGuideDataAction(SettingsVM.APIProvider apiProvider) {
        // The completable finishes after the refresh and then the first guide state that passes
        // the filter.
        super(apiProvider);
        // Update Guide Data
        mAction = VMAction0.createFromCompletable(() -> apiProvider.refreshGuideData()
                .andThen(apiProvider.subscribeGuideState()
                        .filter(guideState -> guideState.isSeeded() &&
                                guideState.getProgress().isPresent()
                                && guideState.getProgress().get() <= 1f)
                        .take(1)
                        .ignoreElements()));
    }

    @Override
    protected Disposable onBindEnabled(SettingsVM.APIProvider apiProvider) {
        // Enabled only while no progress is reported, e.g. progress 0.4 present means disabled,
        // absent means enabled.
        Observable<Boolean> guideUpdateDataEnabled =
                apiProvider.subscribeGuideState()
                        .map(guideState -> guideState.getProgress().isPresent())
                        .map(updatingState -> !updatingState);

        return mAction.bindEnabled(guideUpdateDataEnabled);
    }

    public VMAction0<Void> getAction() {
        return mAction;
    }
}
