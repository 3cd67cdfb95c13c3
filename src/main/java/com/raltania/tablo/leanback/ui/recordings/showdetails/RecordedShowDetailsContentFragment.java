/*
 * Shows the details of one recorded show: it reads a show path and an optional airing path from
 * its arguments, gets a view model for the show, and binds that view model's state streams to a
 * RecordedShowDetailsView. All bindings are created in onStart and disposed in onStop, so they
 * live only while the fragment is started. View model states are relayed into mViewModelState,
 * which usingReadyState narrows to ready states for the airing list, the initial scroll and the
 * recording-options visibility. Focus callbacks from the view feed mSelectedAiring and
 * mCommitFocusedAiringSubject, which together decide when an airing's details are loaded.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.common.ReadMoreKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.show.ShowOptionsKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.recordings.RecordedShowDetailsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedMovie;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.Season;
import com.raltania.tablo.viewmodel.recordings.airingdetails.RecordedAiringDetailsVM;
import com.raltania.tablo.viewmodel.recordings.showdetails.AiringState;
import com.raltania.tablo.viewmodel.recordings.showdetails.Properties;
import com.raltania.tablo.viewmodel.recordings.showdetails.RecordedShowDetailsVM;
import com.raltania.tablo.viewmodel.types.SectionedList;
import com.zhuinden.simplestack.Backstack;
import com.zhuinden.simplestack.StateChange;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import kotlin.Unit;

public final class RecordedShowDetailsContentFragment extends LeanbackFragment {

    /**
     * Throttle window for airing list updates: at most one list per second reaches the view, and
     * it is the last one emitted in that window.
     */
    private static final long AIRING_LIST_UPDATE_INTERVAL_MS = 1000;

    /**
     * How long focus must rest on an airing before its details load, unless the details area gains
     * focus sooner.
     */
    private static final long AIRING_DETAILS_COMMIT_DELAY_MS = 1000;

    /**
     * Set by the members injector at the start of onCreate; used for navigation and for rewriting
     * the top key in onStop.
     */
    @Inject
    Backstack mBackstack;

    private static final String ARGS_KEY_SHOW_PATH = "RecordedShowDetailsContentFragment.ARGS_KEY_SHOW_PATH";
    private static final String ARGS_KEY_AIRING_PATH = "RecordedShowDetailsFragment.ARGS_KEY_AIRING_PATH";

    private RecordedShowDetailsView mView;

    private RecordedShowDetailsVM mViewModel;

    /**
     * Keeps the latest view model state, so a subscriber that attaches after the state arrived
     * still gets it at once.
     */
    private BehaviorSubject<ShowDetailsVM.State> mViewModelState = BehaviorSubject.create();

    /**
     * Last airing focused in the list; bindSelectedAiring switches over it, and
     * updateBackstackKeyAiringPath reads it when the fragment stops.
     */
    private BehaviorSubject<RecordedAiringElementViewData> mSelectedAiring = BehaviorSubject.create();

    /**
     * Starts absent and is set once in onCreate from the arguments; scrollToUpNextAiring prefers
     * it over the up-next airing.
     */
    private BehaviorSubject<Optional<ObjectPath>> mAiringPath = BehaviorSubject.createDefault(Optional.absent());

    /**
     * Emits when the airing details area gains focus, which commits the focused airing right away
     * instead of waiting for the delay.
     */
    private PublishSubject<Object> mCommitFocusedAiringSubject = PublishSubject.create();

    /**
     * Non-null only between onStart and onStop; updateAiringDetailsForAiring also adds each
     * details binding to it.
     */
    private CompositeDisposable mDisposable;

    public RecordedShowDetailsContentFragment() {
    }

    /**
     * Throws IllegalArgumentException if the show path is not a recorded show, or if an airing
     * path is present but is not a recorded airing; an absent airing is stored as null.
     */
    public static Bundle createArguments(ObjectPath showPath, Optional<ObjectPath> airingPath) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Given path is not a RecordedShow: " + showPath);
        }
        if (airingPath.isPresent() && !airingPath.get().getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("Given path is not a RecordedAiring: " + airingPath.get());
        }

        Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_SHOW_PATH, showPath);
        args.putParcelable(ARGS_KEY_AIRING_PATH, airingPath.orNull());
        return args;
    }

    public static RecordedShowDetailsContentFragment create(final ObjectPath showPath) {
        return create(showPath, Optional.absent());
    }

    /**
     * Same validation as createArguments, which throws before the fragment gets its arguments.
     */
    public static RecordedShowDetailsContentFragment create(final ObjectPath showPath, final Optional<ObjectPath> airingPath) {
        RecordedShowDetailsContentFragment instance = new RecordedShowDetailsContentFragment();
        instance.setArguments(createArguments(showPath, airingPath));
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        // The arguments are checked again here because any Bundle could be set as this fragment's
        // arguments; a missing show path fails the same way as a wrong kind.
        final ObjectPath path = getArguments().getParcelable(ARGS_KEY_SHOW_PATH);

        if (path == null || !path.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Given path is not a RecordedShow: " + path);
        }

        final ObjectPath openAiringPath = getArguments().getParcelable(ARGS_KEY_AIRING_PATH);
        if (openAiringPath != null && !openAiringPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("Given path is not a RecordedAiring: " + openAiringPath);
        }

        // A null airing argument becomes Optional.absent(), so the subject always holds exactly
        // one value before the bindings start.
        mAiringPath.onNext(Optional.fromNullable(openAiringPath));

        // The view model is requested with the show path as its key.
        mViewModel = TabloViewModelProviders.of(this).get(RecordedShowDetailsVM.class, path);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        mView = new RecordedShowDetailsView(context);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // View events are routed into the subjects and actions: focus changes feed
        // mSelectedAiring, focusing the details area commits early, play starts the player, and
        // read more opens the plot screen.
        mView.setOnFocusedAiringChangedListener(new RecordedShowDetailsAiringSection.OnFocusedAiringChangedListener() {
            @Override
            public void onFocusedAiringChanged(RecordedAiringElementViewData viewData) {
                mSelectedAiring.onNext(viewData);
            }
        });

        mView.setOnAiringDetailsFocusedListener(new RecordedShowDetailsAiringSection.OnAiringDetailsFocusedListener() {
            @Override
            public void onAiringDetailsFocused() {
                mCommitFocusedAiringSubject.onNext(new Object());
            }
        });

        mView.setOnPlayAiringListener(new RecordedShowDetailsAiringSection.OnPlayAiringListener() {
            @Override
            public void onPlayAiring(RecordedAiringElementViewData viewData) {
                watchAiring(viewData);
            }
        });

        mView.setOnShowPlotReadMoreClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentShowPlotFragment();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new set of bindings is built on every start, because onStop disposes the previous set.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the bindings are disposed, so the last focused airing can be stored in the
        // backstack key.
        updateBackstackKeyAiringPath();

        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private void updateBackstackKeyAiringPath() {
        // The activity counts as finishing when its lifecycle is below RESUMED; with no activity,
        // the key is left alone.
        final boolean isFinishing = getActivity() != null
                && !getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);

        // The key is rewritten only when the airing section has focus, the activity is below
        // RESUMED, and the top key is this screen's key.
        if (!(mView.isAiringSectionFocused() && isFinishing && mBackstack.top() instanceof RecordedShowDetailsKey)) {
            return;
        }

        // With no airing focused yet, the new key carries only the show path.
        final ObjectPath newPath = mSelectedAiring.hasValue() ? mSelectedAiring.getValue().getPath() : null;

        final RecordedShowDetailsKey newKey = newPath != null
                ? new RecordedShowDetailsKey(mViewModel.getShowPath(), newPath)
                : new RecordedShowDetailsKey(mViewModel.getShowPath());

        // Replaces the top key in place rather than pushing a new one, so the history length stays
        // the same.
        mBackstack.replaceTop(newKey, StateChange.REPLACE);
    }

    private CompositeDisposable setupBindings() {
        final CompositeDisposable disposable = new CompositeDisposable();

        // Copies every view model state into mViewModelState for usingReadyState; the relay is
        // disposed along with the other bindings.
        disposable.add(ObservableExtensionsKt.relayValues(mViewModel.getState(), mViewModelState));

        disposable.add(bindShowProperties());

        disposable.add(bindBackgroundImage());

        disposable.add(bindAiringList());

        disposable.add(scrollToUpNextAiring());

        disposable.add(bindShowOptionsState());

        disposable.add(bindRecordingOptionsVisibility());

        disposable.add(bindPresentShowOptions());

        disposable.add(bindSelectedAiring());

        disposable.add(bindWatchNextAction());

        // getView() is non-null here because onStart runs after onViewCreated.
        disposable.add(bindBulkDeleteAction(getView().getContext()));

        return disposable;
    }

    private Disposable bindRecordingOptionsVisibility() {
        // Recording options are shown only when the view model reports a subscription and the show
        // is not a RecordedMovie; a movie with a subscription gives false.
        return Observable.combineLatest(
                mViewModel.hasSubscription(),
                usingReadyState(viewModel -> Observable.just(viewModel.getShowProperties().getShow())),
                (aBoolean, show) -> !(show instanceof RecordedMovie) && aBoolean
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        mView.updateRecordingOptionsVisibility(aBoolean);
                    }
                });
    }

    private Disposable bindShowOptionsState() {
        return mViewModel.getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ShowDetailsVM.State>() {
                    @Override
                    public void onNext(ShowDetailsVM.State o) {
                        // States that are not ready are ignored, and the bar keeps whatever it
                        // showed before.
                        if (o.isReady()) {
                            updateShowOptionsReadyView((ShowDetailsVM.State.Ready<?,?>) o);
                        }
                    }
                });
    }

    private void updateShowOptionsReadyView(ShowDetailsVM.State.Ready<?, ?> readyState) {
        final Optional<ShowOptionsViewData> optionsViewData = readyState.getOptionsViewData();
        // With no options data the bar is left unchanged.
        if (optionsViewData.isPresent()) {
            mView.updateShowOptionsBar(optionsViewData.get());
        }
    }

    /**
     * Throttling on the computation scheduler keeps the latest list in each one-second window:
     * three lists arriving within one second show only the third. An error completes the stream
     * instead of reaching the observer.
     */
    private Disposable bindAiringList() {
        return usingReadyState(new Function<ShowDetailsVM.State.Ready<Properties, AiringState>, Observable<SectionedList<Optional<Season>, RecordedAiringElementViewData>>>() {
                    @Override
                    public Observable<SectionedList<Optional<Season>, RecordedAiringElementViewData>> apply(ShowDetailsVM.State.Ready<Properties, AiringState> viewModel) {
                        return Observable.just(viewModel.getAiringState().getAiringList());
                    }
                })
                .throttleLast(AIRING_LIST_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<SectionedList<Optional<Season>, RecordedAiringElementViewData>>() {
                    @Override
                    public void onNext(SectionedList<Optional<Season>, RecordedAiringElementViewData> sectionedList) {
                        mView.setAiringListContent(sectionedList);
                    }
                });
    }

    /**
     * Scrolls once per start: take(1) takes the first combined pair of up-next path and opened
     * airing, so later states do not scroll again. It then waits until the list first reports it
     * is ready to display before scrolling, and scrolls nowhere if neither path is present.
     */
    private Disposable scrollToUpNextAiring() {
        return Observable.combineLatest(
                usingReadyState(new Function<ShowDetailsVM.State.Ready<Properties, AiringState>, Observable<Optional<ObjectPath>>>() {
                    @Override
                    public Observable<Optional<ObjectPath>> apply(ShowDetailsVM.State.Ready<Properties, AiringState> readyState) {
                        return Observable.just(readyState.getAiringState().getUpNextObjectPath());
                    }
                }),
                mAiringPath,
                new BiFunction<Optional<ObjectPath>, Optional<ObjectPath>, Optional<ScrollToAiringHolder>>() {
                    @Override
                    public Optional<ScrollToAiringHolder> apply(Optional<ObjectPath> upNext, Optional<ObjectPath> openAiring) {
                        // An airing given in the arguments wins over up-next and also opens its
                        // details; up-next only scrolls.
                        if (openAiring.isPresent()) {
                            return Optional.of(new ScrollToAiringHolder(openAiring.get(), true));
                        }
                        if (upNext.isPresent()) {
                            return Optional.of(new ScrollToAiringHolder(upNext.get(), false));
                        }
                        return Optional.absent();
                    }
                }
        )
                .take(1)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .switchMap(scrollToAiringHolder -> mView.airingListIsDisplayReady()
                        .filter(it -> it)
                        .take(1)
                        .ignoreElements()
                        .andThen(Observable.just(scrollToAiringHolder)))
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ScrollToAiringHolder>() {
                    @Override
                    public void onNext(ScrollToAiringHolder holder) {
                        mView.scrollToAiring(holder.getAiringPath(), holder.getOpenDetails());
                    }
                });
    }

    /**
     * Called from the view's play callback with the airing whose path the player opens.
     */
    private void watchAiring(RecordedAiringElementViewData viewData) {
        UiUtils.throwIfNotMainThread();

        PlayerActivity.launch(getContext(), viewData.getPath());
    }

    private void presentShowPlotFragment() {
        mBackstack.goTo(new ReadMoreKey(mViewModel.getShowPath()));
    }

    /**
     * The lambda given to the view runs the up-next action and starts the player for each path it
     * emits; an error from the action completes the stream without reaching the observer.
     */
    private Disposable bindWatchNextAction() {
        return mView.bindWatchNextButton(
                mViewModel.getPlayUpNextAction(),
                action -> action.execute()
                        .onErrorComplete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new safeDisposableObserver<ObjectPath>() {
                            @Override
                            public void onNext(ObjectPath path) {
                                PlayerActivity.launch(getContext(), path);
                            }
                        })
        );
    }

    private Disposable bindShowProperties() {
        return mViewModel.getState()
                .filter(ShowDetailsVM.State::isReady)
                .cast(ShowDetailsVM.State.Ready.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ShowDetailsVM.State.Ready>() {
                    @Override
                    public void onNext(ShowDetailsVM.State.Ready readyState) {
                        // The raw Ready type returns its properties untyped, so they are cast to
                        // Properties here.
                        final Properties showProperties = (Properties) readyState.getShowProperties();

                        mView.setShowTitle(showProperties.getTitle());
                        mView.setShowInfo(
                                showProperties.getInfoSummary()
                                        .getLocalizedString(mView.getContext())
                        );
                        // A show without a plot gets an empty string rather than a stale value.
                        mView.setShowPlot(showProperties.getPlot().or(""));
                        mView.setPosterImageFromURL(showProperties.getThumbnailURL());

                        final Optional<ShowOptionsViewData> optionsViewData = readyState.getOptionsViewData();
                        // Movies and shows without options data hide the recording options instead
                        // of filling the bar, which overlaps with what
                        // bindRecordingOptionsVisibility sets.
                        if (optionsViewData.isPresent() &&
                                (showProperties.getShow().getPath().getKind() != ObjectKind.RECORDED_MOVIE)) {
                            final ShowOptionsViewData vd = optionsViewData.get();
                            mView.updateShowOptionsBar(vd);
                        } else {
                            mView.updateRecordingOptionsVisibility(false);
                        }
                    }
                });
    }

    /**
     * Maps each ready state to its thumbnail URL as a string, and distinctUntilChanged keeps the
     * same image from being set again on every state; an absent URL passes null to the view.
     */
    private Disposable bindBackgroundImage() {
        return mViewModel.getState()
                .filter(ShowDetailsVM.State::isReady)
                .cast(ShowDetailsVM.State.Ready.class)
                .map(readyState -> ((Properties) readyState.getShowProperties())
                        .getThumbnailURL()
                        .transform(new Function<URL, String>() {
                            @Override
                            public String apply(URL url) {
                                return url.toString();
                            }
                        })
                )
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Optional<String>>() {
                    @Override
                    public void onNext(Optional<String> optionalUrl) {
                        mView.setBackgroundImageFromString(optionalUrl.orNull());
                    }
                });
    }

    /**
     * When triggered, reads the current state once and does nothing unless it is ready; otherwise
     * it shows the option dialog, takes the first choice and runs the delete action with it.
     * Choosing cancel emits nothing, so the action never runs.
     */
    private Disposable bindBulkDeleteAction(final Context context) {
        return mView.bindBulkDelete(
                mViewModel.getBulkDeleteAction(),
                action -> mViewModel.getState()
                        .take(1)
                        .filter(ShowDetailsVM.State::isReady)
                        .switchMap(o -> showBulkDeleteSelectionDialog(
                                context,
                                ((ShowDetailsVM.State.Ready<Properties, AiringState>) o).getShowProperties()
                        ))
                        .take(1)
                        .switchMap(action::execute)
                        .subscribeWith(new defaultSafeDisposableObserver<>())
        );
    }

    /**
     * defer builds the dialog only on subscription, and subscribeOn puts that work on the main
     * thread. The list holds one item per bulk-delete option in the order the show properties
     * give, then cancel last, which gets focus first.
     */
    private Observable<RecordedShowDetailsVM.BulkDeleteOption> showBulkDeleteSelectionDialog(
            final Context context,
            final Properties showProperties) {
        return Observable.defer(() -> {
            final String lowercaseAiringName = showProperties.getAiringName()
                    .getLocalizedString(context)
                    .toLowerCase();
            final String cancelTabloId = "cancel";
            final SelectItemDialog.GenericSelectableItem cancelItem = SelectItemDialog.createGenericItem(
                    cancelTabloId,
                    context.getString(R.string.common_cancel)
            );

            final List<SelectItemDialog.GenericSelectableItem> items = new ArrayList<>();
            for (RecordedShowDetailsVM.BulkDeleteOption o : showProperties.getBulkDeleteOptions()) {
                items.add(createListItemForBulkDeleteOption(context, o));
            }
            items.add(cancelItem);

            return new SelectItemDialog(context, false)
                    .rxSelect(selectionWrapper -> {
                        selectionWrapper.title(null, "Delete Recordings")
                                .message(null, "Permanently delete the following " + lowercaseAiringName + "?")
                                .height(null, 800f)
                                .setItems(items);

                        // Focus the cancel item by default.
                        selectionWrapper.requestItemFocus(cancelItem);

                        return Unit.INSTANCE;
                    })
                    .cast(SelectItemDialog.GenericSelectableItem.class)
                    .switchMap(item -> {
                        // Cancel completes without a value, so no option reaches the delete
                        // action.
                        if (item.getId() == cancelTabloId) {
                            return Observable.empty();
                        }
                        // The item's payload is the option stored by
                        // createListItemForBulkDeleteOption.
                        return Observable.just((RecordedShowDetailsVM.BulkDeleteOption) item.getItem());
                    });
        })
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private SelectItemDialog.GenericSelectableItem createListItemForBulkDeleteOption(final Context context, final RecordedShowDetailsVM.BulkDeleteOption option) {
        // The item's id is the enum constant's name, its label is a localized string, and its
        // payload is the option itself.
        return SelectItemDialog.createGenericItem(option.name(), labelForBulkDeleteOption(context, option), option);
    }

    private String labelForBulkDeleteOption(Context context, RecordedShowDetailsVM.BulkDeleteOption option) {
        switch (option) {
            case UNPROTECTED:
                return context.getString(R.string.bulk_delete_dialog_delete_all_button_text);

            case WATCHED:
                return context.getString(R.string.bulk_delete_dialog_delete_watched_button_text);

            case FAILED:
                return context.getString(R.string.bulk_delete_dialog_delete_failed_button_text);
        }
        // Reached only for an option the switch does not list.
        throw new IllegalArgumentException("Unknown BulkDeleteOption: " + option);
    }

    /**
     * Wraps navigation to the show options screen in a VMAction0, run on the main thread, so the
     * view can bind it like any other action.
     */
    private Disposable bindPresentShowOptions() {
        VMAction0 action = VMAction0.createFromCompletable(() -> Completable.fromRunnable(
                () -> mBackstack.goTo(new ShowOptionsKey(mViewModel.getShowPath()))
        ).subscribeOn(AndroidSchedulers.mainThread()));

        return mView.bindShowRecordingOptions(
                action,
                a -> a.execute()
                        .onErrorComplete()
                        .subscribeWith(new defaultSafeDisposableObserver<>())
        );
    }

    /**
     * switchMap drops the wait for the previous airing whenever focus moves. The details load
     * after whichever comes first, the commit subject or the one-second timer. Example: focusing
     * A, then B 400 ms later, never loads A; B loads one second after its focus, or sooner if the
     * details area gains focus.
     */
    private Disposable bindSelectedAiring() {
        return mSelectedAiring.switchMap(
                selected ->
                        Observable.mergeArray(
                                mCommitFocusedAiringSubject.take(1),
                                Observable.timer(AIRING_DETAILS_COMMIT_DELAY_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                                        .take(1)
                                        .map(l -> new Object())
                        ).take(1)
                                .ignoreElements()
                                .andThen(Observable.just(mViewModel.createAiringDetailsVM(selected)))
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<RecordedAiringDetailsVM>() {
                    @Override
                    public void onNext(RecordedAiringDetailsVM viewModel) {
                        updateAiringDetailsForAiring(viewModel);
                    }
                });
    }

    @MainThread
    private void updateAiringDetailsForAiring(RecordedAiringDetailsVM viewModel) {
        // Added to mDisposable so that each details binding ends in onStop; this runs only while
        // the bindings are live, so mDisposable is non-null here.
        mDisposable.add(mView.bindAiringDetailsViewModel(viewModel));
    }

    /**
     * Passes only ready states to the mapper, cast to their Properties and AiringState types;
     * switchMap drops the previous inner stream each time a new ready state arrives.
     */
    private <T> Observable<T> usingReadyState(
            final Function<ShowDetailsVM.State.Ready<Properties, AiringState>, Observable<T>> mapper
    ) {
        return mViewModelState
                .filter(ShowDetailsVM.State::isReady)
                .map(it -> (ShowDetailsVM.State.Ready<Properties, AiringState>) it)
                .switchMap(mapper::apply);
    }
}
