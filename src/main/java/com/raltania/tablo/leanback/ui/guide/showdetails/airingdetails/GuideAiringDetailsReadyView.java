/*
 * Shows a ready airing's schedule summary, plot and broadcast status, plus buttons to watch,
 * toggle recording, open airing options or resolve a conflict. bindAiringDetailsViewModel
 * subscribes to the view model's state stream, keeps only Ready states and, on the main thread,
 * turns their Properties into texts, button labels and visibility. A second subscription decides
 * whether the airing options bar shows. Clicks are wired through VMActions, and the options and
 * conflict buttons push keys onto the injected Backstack. mActionsVisible links setActionsVisible
 * and updateProperties so the status play icon appears only for a live airing with actions shown.
 * All subscriptions are disposed on rebind or detach.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsBarView;
import com.raltania.tablo.leanback.ui.common.options.airing.select.GuideAiringDetailsOptionsViewData;
import com.raltania.tablo.leanback.ui.guide.conflicts.AlreadyResolvingDialog;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.guide.conflicts.ConflictResolverKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.airing.AiringOptionsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.extensions.VMActionExtensionsKt;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.Properties;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

public final class GuideAiringDetailsReadyView extends GuideAiringDetailsContentView {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_show_details_airing_details_ready;

    /**
     * Filled by LeanbackInjection in init; only the options and conflict buttons use it, to
     * navigate.
     */
    @Inject
    Backstack mBackstack;

    private TextView mScheduleSummary;
    private TextView mPlot;
    private TextView mStatus;
    private StyledActionButton mWatchButton;
    private StyledActionButton mScheduleButton;
    private StyledActionButton mOptionsButton;
    private StyledActionButton mResolveConflictButton;
    private ViewGroup mButtonLayout;
    private ButtonBarView mButtonBar;
    private AiringOptionsBarView mAiringOptionsBar;

    @Nullable
    private CompositeDisposable mDisposable;

    /**
     * Last value passed to setActionsVisible; updateProperties reads it so that a properties
     * update cannot show the play icon while actions are hidden.
     */
    private boolean mActionsVisible;

    /**
     * Routes D-pad focus between the watch button and the button bar.
     */
    private ChildFocusHelper mChildFocusHelper;

    public GuideAiringDetailsReadyView(Context context) {
        super(context);
        init();
    }

    public GuideAiringDetailsReadyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideAiringDetailsReadyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GuideAiringDetailsReadyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // Injected right after inflation and before any binding, so mBackstack is set by the time
        // a button can be clicked.
        LeanbackInjection.get().inject(this);

        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                // The list is rebuilt on each call, so the button fields assigned below are read
                // when focus is searched, not at this point; filterStrictlyFocusable then trims
                // the list.
                return ChildFocusHelper.filterStrictlyFocusable(
                        Lists.<ViewGroup>newArrayList(
                                mWatchButton,
                                mButtonBar));
            }

        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        mChildFocusHelper.setPreferredInitialFocusView(mButtonBar);

        mScheduleSummary = findViewById(R.id.scheduleSummary);
        mPlot = findViewById(R.id.plot);
        mStatus = findViewById(R.id.status);
        mButtonLayout = findViewById(R.id.buttonLayout);
        mButtonBar = findViewById(R.id.buttonBar);
        mWatchButton = findViewById(R.id.watchAction);
        mScheduleButton = findViewById(R.id.scheduleAction);
        mResolveConflictButton = findViewById(R.id.resolveConflictAction);
        mOptionsButton = findViewById(R.id.optionsAction);
        mAiringOptionsBar = findViewById(R.id.airing_options_bar);
    }

    @Override
    public void bindAiringDetailsViewModel(GuideAiringDetailsVM viewModel) {
        // Earlier subscriptions are disposed first, so after a rebind to another airing only the
        // new bindings stay live.
        unbind();

        mDisposable = setupBindings(viewModel);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The focus helper is detached first; then the subscriptions are disposed, so no late
        // emission writes into the fields cleared below.
        mChildFocusHelper.onDetachedFromWindow();

        unbind();

        // Clearing the texts and hiding the watch button means a reattached view shows nothing of
        // the previous airing until a new Ready state arrives.
        mScheduleSummary.setText("");
        mPlot.setText("");
        mStatus.setText("");
        mWatchButton.setVisibility(GONE);

        super.onDetachedFromWindow();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper gets the first chance to place focus; only if it declines does the default
        // FrameLayout search run.
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // A non-null result from the helper overrides the normal search; null falls back to the
        // framework.
        View next = mChildFocusHelper.focusSearch(focused, direction);
        if (next != null) {
            return next;
        }

        return super.focusSearch(focused, direction);
    }

    private void unbind() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public void setActionsVisible(boolean actionsVisible) {
        mActionsVisible = actionsVisible;
        // Showing actions restores the play icon only if the watch button is visible. For example,
        // a live airing with its watch button VISIBLE gets the icon back, while a future airing
        // with the button GONE gets none.
        if (actionsVisible) {
            mButtonLayout.setVisibility(VISIBLE);
            setPlayIconVisible(mWatchButton.getVisibility() == VISIBLE);
        } else {
            // Hiding actions hides the whole button layout and always removes the icon.
            mButtonLayout.setVisibility(GONE);
            setPlayIconVisible(false);
        }
    }

    private void setPlayIconVisible(boolean shouldSetVisible) {
        if (shouldSetVisible) {
            // The white play arrow is tinted with SRC_ATOP, so it keeps its shape but takes the
            // blue fill color. It is placed at the start of the status text with a margin-sized
            // gap.
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_white_18dp);
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.tablo_fill_blue), PorterDuff.Mode.SRC_ATOP);
            mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            mStatus.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen.common_element_horizontal_margin));
        } else {
            // Passing four nulls clears every compound drawable, the play arrow included.
            mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Three independent subscriptions share one CompositeDisposable, so unbind disposes all of
     * them together.
     */
    private CompositeDisposable setupBindings(GuideAiringDetailsVM viewModel) {
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindProperties(viewModel));

        disposable.add(bindAiringOptionsVisibility(viewModel));

        disposable.add(bindActions(viewModel));

        return disposable;
    }

    private Disposable bindActions(GuideAiringDetailsVM viewModel) {
        CompositeDisposable disposable = new CompositeDisposable();

        // The watch action yields an ObjectPath, and the player is launched with it on the main
        // thread. onErrorComplete ends a failed execution's stream quietly.
        disposable.add(VMActions.bindClick(
                viewModel.getWatchAction(),
                mWatchButton,
                action -> action
                        .execute()
                        .onErrorComplete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new safeDisposableObserver<ObjectPath>() {
                            @Override
                            public void onNext(ObjectPath path) {
                                PlayerActivity.launch(getContext(), path);
                            }
                        })));

        // Toggling recording runs the view model's own action with the shared default executor;
        // the button's label comes from updateProperties, not from this click.
        disposable.add(VMActions.bindClick(
                viewModel.getToggleScheduleAction(),
                mScheduleButton,
                VMActionExtensionsKt.defaultExecutor()));

        // A local action wraps the navigation. Its Completable runs goTo on the main thread,
        // pushing an AiringOptionsKey built from the guide airing path read when the click runs.
        disposable.add(VMActions.bindClick(
                VMAction0.createFromCompletable(() -> Completable.fromRunnable(() -> mBackstack.goTo(new AiringOptionsKey(viewModel.getGuideAiringPath())))
                        .subscribeOn(AndroidSchedulers.mainThread())), mOptionsButton,
                VMActionExtensionsKt.defaultExecutor()));

        disposable.add(VMActions.bindClick(
                VMAction0.createFromCompletable(() -> Completable.fromRunnable(() -> {
                    ConflictResolverKey conflictResolverKey = ConflictResolverKey.create(viewModel.getGuideAiringPath());
                    // If a resolver for the same airing path is already in the back stack history,
                    // a dialog is shown instead of pushing a second copy. This depends on
                    // ConflictResolverKey instances comparing equal for equal paths.
                    if (!mBackstack.getHistory().contains(conflictResolverKey)) {
                        mBackstack.goTo(conflictResolverKey);
                    } else {
                        AlreadyResolvingDialog.show(getContext());
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())),
                mResolveConflictButton,
                VMActionExtensionsKt.defaultExecutor()));

        return disposable;
    }

    private Disposable bindProperties(GuideAiringDetailsVM viewModel) {
        // onErrorComplete stops updates quietly if the state stream fails; all view writes happen
        // on the main thread.
        return propertiesFromViewModel(viewModel)
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Properties>() {
                    @Override
                    public void onNext(Properties properties) {
                        updateProperties(properties);
                    }
                });
    }

    private Disposable bindAiringOptionsVisibility(GuideAiringDetailsVM viewModel) {
        return propertiesFromViewModel(viewModel)
                .map(properties -> {
                    ObjectPath path = properties.getAiring().getPath();
                    // All five checks must pass: not unscheduled, not yet started, a guide airing
                    // kind, and neither a movie nor a manual program airing. For example, a
                    // scheduled guide airing of neither excluded kind that has not begun gives
                    // true. Once it starts, or if it is unscheduled, the result is false.
                    boolean optionsEnabled = properties.getScheduleState() != Properties.ScheduleState.UNSCHEDULED &&
                            properties.getAiringBroadcastStatus().isNotStarted() &&
                            path.getKind().isGuideAiring() &&
                            path.getKind() != ObjectKind.GUIDE_MOVIE_AIRING &&
                            path.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING;
                    // The offsets travel with the flag so the bar can redraw from them; they are
                    // used only when the flag is true.
                    Optional<ScheduleOffsets> scheduleOffsets = properties.getScheduleOffsets();
                    return new GuideAiringDetailsOptionsViewData(optionsEnabled, scheduleOffsets);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<GuideAiringDetailsOptionsViewData>() {
                    @Override
                    public void onNext(GuideAiringDetailsOptionsViewData options) {
                        updateAiringOptions(options);
                    }
                });
    }

    private void updateProperties(Properties properties) {
        // An absent plot becomes an empty string, so the old text is not left in place.
        mScheduleSummary.setText(properties.getScheduleSummary().getLocalizedString(getContext()));
        mPlot.setText(properties.getPlot().or(""));
        mStatus.setText(properties.getAiringBroadcastStatus().getDisplayText().getLocalizedString(getContext()));

        int recordButtonTextRid = 0;
        // Unscheduled airings get the record label, and scheduled or conflicting ones get the
        // don't-record label, so the one button toggles.
        switch (properties.getScheduleState()) {
            case UNSCHEDULED:
                recordButtonTextRid = R.string.guide_show_details_record_button_text;
                break;
            case SCHEDULED:
            case CONFLICT:
                recordButtonTextRid = R.string.guide_show_details_dont_record_button_text;
                break;
        }

        String recordText = getContext().getString(recordButtonTextRid);
        mScheduleButton.setText(recordText);

        // A live airing shows the watch button and hides the options button. For example, when
        // isAiringNow is false and the kind is not a manual program airing, isOptionsVisible is
        // true.
        boolean isLive = properties.isAiringNow();
        mWatchButton.setVisibility(isLive ? VISIBLE : GONE);
        boolean isOptionsVisible = !isLive && !properties.getAiring().getPath().getKind().isManualProgramAiring();
        mOptionsButton.setVisibility(isOptionsVisible ? VISIBLE : GONE);
        // The play icon needs both a live airing and visible actions, the same rule
        // setActionsVisible applies.
        setPlayIconVisible(isLive && mActionsVisible);
        // The resolve button appears only in the CONFLICT state.
        mResolveConflictButton.setVisibility(properties.getScheduleState() == Properties.ScheduleState.CONFLICT ? VISIBLE : GONE);
    }

    private void updateAiringOptions(GuideAiringDetailsOptionsViewData options) {
        // A false flag hides the whole options bar without touching its offsets.
        if (!options.getOptionsEnabled()) {
            // The else branch shows the bar again and refreshes the offsets.
            mAiringOptionsBar.setVisibility(GONE);
        } else {
            mAiringOptionsBar.setVisibility(VISIBLE);
            mAiringOptionsBar.updateView(options.getOffsets());
        }
    }

    private Observable<Properties> propertiesFromViewModel(GuideAiringDetailsVM viewModel) {
        // Both property bindings use this, and each one subscribes to getState separately.
        // Non-Ready states are filtered out before the cast, so the cast to Ready always succeeds.
        return viewModel.getState()
                .filter(GuideAiringDetailsVM.State::isReady)
                .cast(GuideAiringDetailsVM.State.Ready.class)
                .map(GuideAiringDetailsVM.State.Ready::getProperties);
    }
}
