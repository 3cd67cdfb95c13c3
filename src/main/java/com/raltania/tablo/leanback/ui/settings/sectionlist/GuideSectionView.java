/*
 * Builds the guide settings section: a status row with an update button, modal rows for location
 * and channel lineup, and a configure-Locast row that is shown only when the bound section
 * supplies data for it. onInit creates the rows and the focus helper once. Each onBindSection then
 * copies the section's ViewData into the rows and, unless told to keep them, rebuilds the click
 * and label subscriptions and returns them as one Disposable, which onUnbind disposes. The guide
 * state reaches the status label through a BehaviorSubject, and directional focus goes to
 * ChildFocusHelper before the default View search.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.collect.Lists;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.TimeIntervalTextHelper;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.ConfigureLocastKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.EditChannelKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.EditLocationKey;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ActionableStatusRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.formatters.SettingsFormatter;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.GuideSection;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

import javax.inject.Inject;

public final class GuideSectionView extends SectionView<GuideSection> {

   /* package-protected */ @Inject Backstack mBackstack;

    private ActionableStatusRowView mGuideUpdateStatusRow;
    private ModalButtonRowView mEditLocationRow;
    private ModalButtonRowView mEditChannelLineupRow;

    private ModalButtonRowView mConfigureLocastRow;

    private ChildFocusHelper mChildFocusHelper;

    /**
     * Holds the CompositeDisposable from setupBindings. It is null before the first rebuilding
     * bind and again after onUnbind.
     */
    private Disposable mDisposable;
    private GuideSection.ViewData mViewData;
    /**
     * Carries each bound GuideState into bindLastGuideUpdateLabel. Being a BehaviorSubject, it
     * hands its most recent state to a subscriber that joins later.
     */
    private BehaviorSubject<GuideState> mGuideStateProperty;

    public GuideSectionView(Context context) { super(context); }
    public GuideSectionView(Context context, AttributeSet attrs) { super(context, attrs); }
    public GuideSectionView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public GuideSectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected void onInit() {
        // Injection runs first, so mBackstack is set before any click action can be bound or run.
        LeanbackInjection.get().inject(this);

        mGuideStateProperty = BehaviorSubject.create();

        mGuideUpdateStatusRow = addActionableStatusRow();
        mGuideUpdateStatusRow.setHintMessage(getString(R.string.settings_guide_refresh_guide_help_message));
        mGuideUpdateStatusRow.setButtonText(getString(R.string.settings_update_label));

        mEditLocationRow = addModalButtonRow(getString(R.string.settings_guide_location_title_label));
        mEditLocationRow.setHintMessage(getString(R.string.settings_guide_location_help_message));
        mEditChannelLineupRow = addModalButtonRow(getString(R.string.settings_guide_channel_lineup_title_label));
        mEditChannelLineupRow.setHintMessage(getString(R.string.settings_guide_channel_lineup_help_message));
        mConfigureLocastRow = addModalButtonRow(getString(R.string.settings_guide_configure_locast_label));
        // Starts hidden; onBindSection shows it only when the ViewData has Locast view data.
        mConfigureLocastRow.setVisibility(GONE);


        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                // The list is rebuilt on every call, in on-screen order. The filter therefore sees
                // each row's current state, including whether the latest bind has shown or hidden
                // the Locast row.
                return ChildFocusHelper.filterStrictlyFocusable(Lists.newArrayList(
                        mGuideUpdateStatusRow,
                        mEditLocationRow,
                        mEditChannelLineupRow,
                        mConfigureLocastRow
                ));
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The helper is detached before the superclass, the reverse of the attach order above.
        mChildFocusHelper.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected Disposable onBindSection(GuideSection section, boolean keepBindings) {
        mViewData = section.getViewData();
        // The state is pushed before setupBindings. The subject replays it, so a freshly created
        // label subscription gets this state at once; on a kept bind, the existing subscription
        // receives it instead.
        mGuideStateProperty.onNext(mViewData.getGuideState());
        // When keepBindings is true, the old subscriptions stay in place, including click actions
        // taken from the earlier ViewData, and only the row texts below are refreshed.
        if(!keepBindings) {
            // The previous subscriptions are disposed before new ones are made, so the old click
            // and label bindings do not keep running beside the new ones.
            if(mDisposable != null) {
                mDisposable.dispose();
                mDisposable = null;
            }
            mDisposable = setupBindings();
        }

        updateGuideStatus(mViewData);

        mEditLocationRow.setEndLabelText(mViewData.getLocationSummary().getLocalizedString(getContext()));
        mEditChannelLineupRow.setEndLabelText(mViewData.getChannelSummary().getLocalizedString(getContext()));

        // A null here means the Locast row has nothing to show, so it is hidden again. This covers
        // a rebind after a section that did have the data.
        final GuideSection.LocastViewData mLocastViewData = mViewData.getLocastViewData();
        if (mLocastViewData != null) {
            mConfigureLocastRow.setVisibility(VISIBLE);
            mConfigureLocastRow.setHintMessage(mLocastViewData
                    .getConfigureLocastHelpMessage()
                    .getLocalizedString(getContext()));
            mConfigureLocastRow.setEndLabelText(mLocastViewData
                    .getConfigureLocastStateLabel()
                    .getLocalizedString(getContext()));
        } else {
            mConfigureLocastRow.setVisibility(GONE);
        }

        // The same Disposable held in mDisposable is returned, whether it was just rebuilt or
        // kept.
        return mDisposable;
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        // The null check makes a repeated unbind, or an unbind without a rebuilding bind, do
        // nothing.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings() {
        // All five subscriptions are bundled so that a single dispose cancels every one of them.
        final CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindUpdateGuideAction());
        disposable.add(bindEditLocationAction());
        disposable.add(bindEditChannelLineupAction());
        disposable.add(bindLastGuideUpdateLabel());
        disposable.add(bindConfigureLocastAction());

        return disposable;
    }

    private Disposable bindUpdateGuideAction() {
        // The update action is read from mViewData when the binding is built. After a kept bind,
        // the button stays wired to this earlier action.
        return VMActions.bindClickAction0(mViewData.getUpdateGuideDataAction().getAction(), mGuideUpdateStatusRow.getButton());
    }

    private Disposable bindEditLocationAction() {
        // Navigation is wrapped in a Completable subscribed on the main thread, so mBackstack.goTo
        // runs on the UI thread whatever thread the click action subscribes from.
        return VMActions.bindClickAction0(
                VMAction0.createFromCompletable(() -> Completable.fromRunnable(() -> mBackstack.goTo(new EditLocationKey())).subscribeOn(AndroidSchedulers.mainThread())),
                mEditLocationRow
        );
    }

    private Disposable bindEditChannelLineupAction() {
        // Same pattern as the location row, but it pushes EditChannelKey.
        return VMActions.bindClickAction0(
                VMAction0.createFromCompletable(() -> Completable.fromRunnable(() -> mBackstack.goTo(new EditChannelKey())).subscribeOn(AndroidSchedulers.mainThread())),
                mEditChannelLineupRow
        );
    }

    private Disposable bindLastGuideUpdateLabel() {
        // switchMap drops the previous inner stream whenever a new GuideState arrives, so an older
        // label source cannot overwrite a newer one. onErrorComplete ends the stream quietly on
        // error, and the label then stops changing until the next rebuilding bind.
        return mGuideStateProperty
                .switchMap(guideState -> {
                    // While a download is in progress, the label shows the progress times 100
                    // through MathUtil.multiply; for example, a progress of 0.25 is formatted as
                    // 25.
                    if (guideState.getProgress().isPresent()) {
                        return Observable.just(getResources().getString(
                                R.string.settings_guide_downloading_detail,
                                MathUtil.multiply(100, guideState.getProgress().get()))
                        );
                    }

                    // With no progress present, the last-updated value goes through
                    // TimeIntervalTextHelper. The formatter it is given uses only lastUpdated and
                    // ignores currentTime.
                    return TimeIntervalTextHelper
                            .generate(
                                    Observable.just(guideState.getLastUpdated().get()),
                                    (lastUpdated, currentTime) -> SettingsFormatter
                                            .formattedLastGuideUpdateDetails(lastUpdated)
                                            .getLocalizedString(getContext())
                            );
                })
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<String>() {
                    @Override
                    public void onNext(String lastGuideUpdateDetail) {
                        // This runs on the main thread because of the observeOn above, so the row
                        // can be updated directly.
                        mGuideUpdateStatusRow.setValueText(lastGuideUpdateDetail);
                    }
                });
    }

    private Disposable bindConfigureLocastAction() {

        // Same main-thread navigation pattern, here pushing ConfigureLocastKey.
        return VMActions.bindClickAction0(
                VMAction0.createFromCompletable(() -> Completable.fromRunnable(() -> mBackstack.goTo(new ConfigureLocastKey()))
                        .subscribeOn(AndroidSchedulers.mainThread())),
                mConfigureLocastRow
        );
    }

    private void updateGuideStatus(GuideSection.ViewData viewData) {
        // Only the row title is chosen here. The value text beneath it comes from
        // bindLastGuideUpdateLabel.
        if (viewData.getGuideState().getProgress().isPresent()) {
            mGuideUpdateStatusRow.setLabelText(getString(R.string.settings_guide_downloading_title));
        } else {
            mGuideUpdateStatusRow.setLabelText(getString(R.string.settings_guide_last_update_details_title));
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper gets the first chance to place focus among the rows; the default behaviour is
        // used only when it declines.
        if(mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // A null from the helper means it has no target for this direction, so the normal View
        // search takes over.
        final View delegateResult = mChildFocusHelper.focusSearch(focused, direction);
        if(delegateResult != null) {
            return delegateResult;
        }
        return super.focusSearch(focused, direction);
    }
}
