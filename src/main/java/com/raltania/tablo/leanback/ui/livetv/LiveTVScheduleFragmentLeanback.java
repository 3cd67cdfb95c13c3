/*
 * Shows the live TV guide grid on a leanback screen: it feeds a ScheduleView from the
 * LiveTVViewModel's schedule state and turns select and play presses into navigation or playback.
 * Bindings built in onStart relay the view model's schedule, guide limit date and tuned channel
 * set into BehaviorSubjects. The latest schedule and limit date together build a
 * SlidingWindowContentProvider around the view. Focus reports from the view are relayed into
 * mFocusedItem, and each press reads it once to pick its target. onStop disposes every binding,
 * unloads detail view models and the content provider, and cancels the tuner pulse.
 */
package com.raltania.tablo.leanback.ui.livetv;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.raltania.common.Pair;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.observers.safeDisposableSingleObserver;
import com.raltania.rx.transformers.switchMapOptional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.livetv.schedule.GutterView;
import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleContentProvider;
import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleView;
import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleViewAdapter;
import com.raltania.tablo.leanback.ui.livetv.schedule.SlidingWindowContentProvider;
import com.raltania.tablo.leanback.ui.livetv.schedule.TimeSpanView;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.livetv.LiveTVAiringDetailsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.model.accountlink.AccountLinkAPI;
import com.raltania.tablo.model.accountlink.ISPInfo;
import com.raltania.tablo.model.accountlink.ResolvedISP;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.AiringDetailsViewModel;
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID;
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import timber.log.Timber;

public final class LiveTVScheduleFragmentLeanback extends LeanbackFragment {
    private LiveTVScheduleContainer mRoot;
    private BackgroundImageView mBackgroundImageView;
    private ScheduleView mScheduleView;
    private ProgressBar mLoadingSpinner;
    private TextClock mClockText;
    private LiveTVViewModel mViewModel;
    private LiveTVScheduleViewAdapter mScheduleAdapter;
    /**
     * BehaviorSubjects keep the latest value, so anything subscribing later, such as a gutter
     * bound while scrolling, gets the current value at once instead of waiting for the next
     * emission.
     */
    private BehaviorSubject<Set<ChannelID>> mTunedChannelIDs = BehaviorSubject.create();
    private BehaviorSubject<Schedule> mSchedule = BehaviorSubject.create();
    private BehaviorSubject<Date> mLimitDate = BehaviorSubject.create();
    /**
     * Starts absent, so a press that arrives before the view has reported any focus completes
     * without acting.
     */
    private BehaviorSubject<Optional<Object>> mFocusedItem = BehaviorSubject.createDefault(Optional.absent());
    /**
     * Press signals carry no data, only the fact of a press. Being PublishSubjects, they drop any
     * press emitted while no binding is subscribed, as between onStop and onStart.
     */
    private PublishSubject<Object> mSelectPressed = PublishSubject.create();
    private PublishSubject<Object> mPlayPressed = PublishSubject.create();
    /**
     * One animator is shared by every gutter view. It runs from 0 to 1 and back forever once
     * started in onStart, and is cancelled in onStop.
     */
    private ValueAnimator mTunerAnimator = ValueAnimator.ofFloat(0f, 1f);

    @Inject
    Backstack mBackstack;
    private CompositeDisposable mDisposable;

    /**
     * Only repeat settings go here; the duration needs resources, so it is set in onCreate.
     */
    public LiveTVScheduleFragmentLeanback() {
        mTunerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mTunerAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fills mBackstack, which performTimeSpanSelected later uses for navigation.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        // Set up the tuner animator
        mTunerAnimator.setDuration(getResources().getInteger(R.integer.scheduleview_gutter_tuner_pulse_duration));

        // Obtained before any view exists, because every binding set up in onStart reads state or
        // actions from it.
        mViewModel = TabloViewModelProviders.of(this).get(LiveTVViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container supplies the child views that onViewCreated looks up by id: background,
        // schedule_view, spinner and clock_text_view.
        mRoot = new LiveTVScheduleContainer(getActivity());
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackgroundImageView = mRoot.findViewById(R.id.background);
        mScheduleView = mRoot.findViewById(R.id.schedule_view);

        mScheduleAdapter = new LiveTVScheduleViewAdapter();
        mScheduleView.setAdapter(mScheduleAdapter);
        // The schedule stays hidden and the spinner shown until getDisplayReady reports true in
        // bindScheduleViewVisibility.
        mScheduleView.setVisibility(View.INVISIBLE);
        // Clicks on a time span and on a channel raise the same select signal. The item acted on
        // is taken from mFocusedItem, not from the click argument.
        mScheduleView.setOnTimeSpanClickListener(new ScheduleView.OnTimeSpanClickListener() {
            @Override
            public void onClick(TimeSpan item) {
                mSelectPressed.onNext(new Object());
            }
        });
        mScheduleView.setOnChannelClickListener(new ScheduleView.OnChannelClickListener() {
            @Override
            public void onClick(ChannelData item) {
                mSelectPressed.onNext(new Object());
            }
        });
        mScheduleView.setOnPlayPressListener(new ScheduleView.OnPlayPressListener() {
            @Override
            public void onPlayPressed() {
                mPlayPressed.onNext(new Object());
            }
        });

        mLoadingSpinner = mRoot.findViewById(R.id.spinner);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        mScheduleView.setHeaderBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.schedule_view_header_background_color));
        mScheduleView.setGutterBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.schedule_view_gutter_background_color));

        mClockText = mRoot.findViewById(R.id.clock_text_view);
        mClockText.setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.common_body_font));
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh composite is needed on each start because onStop disposes and nulls the previous
        // one, and a disposed CompositeDisposable would dispose anything added to it at once.
        mDisposable = new CompositeDisposable();
        mDisposable.add(setupBindings());

        // Start the tuner animation
        mTunerAnimator.start();

        mScheduleView.correctFocus();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Every details view ever created has its view model unloaded, not just those currently
        // bound. After that, all bindings from setupBindings are cut.
        mScheduleAdapter.unloadAllViewModels();
        mDisposable.dispose();
        mDisposable = null;

        // The provider is null when no schedule and limit date pair arrived before stopping.
        ScheduleContentProvider contentProvider = mScheduleView.getContentProvider();
        if (contentProvider != null) {
            contentProvider.unload();
        }

        // Stop the tuner animation
        mTunerAnimator.cancel();
    }

    /**
     * Collects every subscription for one start/stop cycle into one composite that onStart adds to
     * mDisposable.
     */
    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(ObservableExtensionsKt.relayValues(getTunedChannelIDs(), mTunedChannelIDs));
        disposable.add(bindSchedule());
        disposable.add(bindLimitDate());
        disposable.add(bindContentProvider());
        disposable.add(bindAiringDetailsBackground());
        disposable.add(ObservableExtensionsKt.relayValues(mScheduleView.getFocusedItem(), mFocusedItem));
        disposable.add(bindSelectPress());
        disposable.add(bindPlayPress());
        disposable.add(bindScheduleViewVisibility());
        // ISP info is fetched only on the SKINNY_BASIC_TV variant; other variants never call the
        // account link API here.
        if (TabloVariant.currentVariant() == TabloVariant.SKINNY_BASIC_TV) {
            disposable.add(bindISPInfo());
        }

        return disposable;
    }

    private Disposable bindISPInfo() {
        // Chains two requests: it resolves the cloud server, then asks for ISP info at that
        // server's URL. The result is handed to the container on the main thread.
        return AccountLinkAPI.INSTANCE.resolveCloudServer()
                .map(ResolvedISP::getUrl)
                .flatMap(AccountLinkAPI.INSTANCE::requestISPInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableSingleObserver<ISPInfo>() {
                    @Override
                    public void onSuccess(ISPInfo ispInfo) {
                        mRoot.setISPInfo(ispInfo);
                    }
                });
    }

    private Disposable bindScheduleViewVisibility() {
        // concatMap applies each ready change in order, and the schedule's visibility update
        // finishes before the spinner's starts. For example, ready=true gives the schedule VISIBLE
        // and then the spinner INVISIBLE, while ready=false does the reverse.
        return mScheduleView.getDisplayReady()
                .concatMap(ready -> {
                    int visibility = ready ? View.VISIBLE : View.INVISIBLE;
                    int spinnerVisibility = !ready ? View.VISIBLE : View.INVISIBLE;
                    return Observable.concatArray(
                            ViewUtil.updateViewVisibility(mScheduleView, visibility, true),
                            ViewUtil.updateViewVisibility(mLoadingSpinner, spinnerVisibility, true)
                    );
                })
                .subscribeWith(new defaultSafeDisposableObserver<>());
    }

    private Disposable bindPlayPress() {
        // Each press reads the focused item exactly once via take(1). The inner onErrorComplete
        // confines a failure, such as a failed play action or an unknown item type, to that press.
        // flatMapCompletable lets a new press run while an earlier one is still in progress.
        return mPlayPressed
                .flatMapCompletable(ignored -> mFocusedItem.take(1)
                        .flatMapCompletable(selectedItem -> {
                            if (!selectedItem.isPresent()) {
                                return Completable.complete();
                            }

                            return performPlayItem(selectedItem.get());
                        })
                        .onErrorComplete())
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableCompletableObserver());
    }

    private Disposable bindSelectPress() {
        // Same per-press pattern as bindPlayPress, except the focused item is read on the main
        // thread before dispatching.
        return mSelectPressed
                .flatMapCompletable(ignored -> mFocusedItem
                        .observeOn(AndroidSchedulers.mainThread())
                        .take(1)
                        .flatMapCompletable(selectedItem -> {
                            if (!selectedItem.isPresent()) {
                                return Completable.complete();
                            }

                            return performItemSelected(selectedItem.get());
                        })
                        .onErrorComplete())
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableCompletableObserver());
    }

    private Observable<Set<ChannelID>> getTunedChannelIDs() {
        // States other than Schedule map to an empty set, so no gutter shows as tuned while the
        // guide is not in its schedule state.
        return mViewModel.getState()
                .flatMap(state -> {
                    if (state.isSchedule()) {
                        return state.<LiveTVViewModel.State.Schedule>cast().getViewData().getTunedChannels();
                    } else {
                        return Observable.just(Sets.<ChannelID>newHashSet());
                    }
                })
                .onErrorComplete();
    }

    private Disposable bindSchedule() {
        // Only Schedule states pass through. Other states leave mSchedule holding its last
        // schedule, and an error ends the relay without an error reaching the subject.
        return ObservableExtensionsKt.relayValues(mViewModel.getState()
                .filter(LiveTVViewModel.State::isSchedule)
                .cast(LiveTVViewModel.State.Schedule.class)
                .map(it -> it.getViewData().getSchedule())
                .onErrorComplete(), mSchedule);
    }

    private Disposable bindLimitDate() {
        // Mirrors bindSchedule but relays the guide limit date, which bounds how far the content
        // provider's window may extend.
        return ObservableExtensionsKt.relayValues(mViewModel.getState()
                .filter(LiveTVViewModel.State::isSchedule)
                .cast(LiveTVViewModel.State.Schedule.class)
                .map(it -> it.getViewData().getGuideLimitDate())
                .onErrorComplete(), mLimitDate);
    }

    private Disposable bindContentProvider() {
        // combineLatest waits until both subjects hold a value, then rebuilds the provider on each
        // new schedule or limit date. switchMap drops any earlier build still pending. The
        // provider value itself is not used further; it is built with mScheduleView passed in.
        return Observable.combineLatest(mSchedule, mLimitDate, Pair::new)
                .switchMap(pair -> createContentProvider(pair.getFirst(), pair.getSecond()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new defaultSafeDisposableObserver<>());
    }

    private Disposable bindAiringDetailsBackground() {
        // distinctUntilChanged before the URL lookup stops repeated lookups while focus moves
        // between spans whose airing data is equal. The second distinctUntilChanged skips
        // reloading an unchanged image URL.
        return mScheduleView.getAiringDetailsTimeSpan()
                .map(optionalItem -> {
                    // Collapses a focused span into an optional airing. For example, a focused
                    // span with no airing data and no focused span both give absent, which ends in
                    // the placeholder image.
                    Optional<AiringData> optionalAiring = Optional.absent();
                    if (optionalItem.isPresent()) {
                        TimeSpan timeSpan = optionalItem.get();
                        if (timeSpan.getAiringData().isPresent()) {
                            optionalAiring = Optional.of(timeSpan.getAiringData().get());
                        }
                    }

                    return optionalAiring;
                })
                .distinctUntilChanged()
                .compose(new switchMapOptional<>(airingData -> mViewModel.generateImageURL(airingData.getThumbnailImage())))
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Optional<URL>>() {
                    @Override
                    public void onNext(Optional<URL> optionalImage) {
                        if (optionalImage.isPresent()) {
                            mBackgroundImageView.setImageFromURL(optionalImage.get());
                        } else {
                            mBackgroundImageView.setPlaceholder();
                        }
                    }
                });
    }

    private Observable<ScheduleContentProvider> createContentProvider(Schedule schedule, Date limitDate) {
        // fromCallable delays construction until subscription, and subscribeOn puts it on the main
        // thread because the provider is given the ScheduleView.
        return Observable.<ScheduleContentProvider>fromCallable(() -> {
            SlidingWindowContentProvider.Config config = new SlidingWindowContentProvider.Config(limitDate);
            return new SlidingWindowContentProvider(schedule, mScheduleView, config);
        }).subscribeOn(AndroidSchedulers.mainThread());
    }


    /**
     * A TimeSpan plays the channel of its airing, while a ChannelData plays its own channel path.
     */
    private Completable performPlayItem(Object item) {
        if (item instanceof TimeSpan) {
            return performPlayTimeSpan((TimeSpan)item);
        } else if (item instanceof ChannelData) {
            return performPlayChannel(((ChannelData)item).getPath());
        } else {
            // Any other focused type errors the stream. In bindPlayPress this error is absorbed per press.
            throw new IllegalArgumentException("Unknown item type: " + item);
        }
    }

    private Completable performPlayTimeSpan(TimeSpan timeSpan) {
        // A span that is not airing makes the press a no-op.
        if (!timeSpan.isAiring()) {
            return Completable.complete();
        }

        // Relies on isAiring being true only when airing data is present; get() on an absent value
        // would throw and fail only this press.
        AiringData airingData = timeSpan.getAiringData().get();
        return performPlayChannel(airingData.getChannelPath());
    }

    private Completable performPlayChannel(ObjectPath channelPath) {
        // The play action runs first and any values it emits are ignored. The player launch is
        // deferred until the action completes, so getView is read only then, and a failed action
        // launches nothing.
        return mViewModel.getPlayChannelAction()
                .execute(channelPath)
                .ignoreElements()
                .andThen(Completable.defer(() -> PlayerActivity.rxLaunch(getView().getContext(), channelPath)));
    }


    /**
     * A time span opens its airing's details screen, while a channel starts playback just as a
     * play press would. Other types throw, and the error is absorbed per press in bindSelectPress.
     */
    private Completable performItemSelected(Object selectedItem) {
        if (selectedItem instanceof TimeSpan) {
            return performTimeSpanSelected((TimeSpan)selectedItem);
        } else if (selectedItem instanceof ChannelData) {
            return performChannelSelected((ChannelData)selectedItem);
        } else {
            throw new IllegalArgumentException("Unknown item type: " + selectedItem);
        }
    }

    private Completable performTimeSpanSelected(TimeSpan timeSpan) {
        if (!timeSpan.isAiring()) {
            return Completable.complete();
        }

        AiringData airingData = timeSpan.getAiringData().get();
        // Navigation is wrapped in a Completable so it runs on subscription, on the main thread.
        return Completable.fromRunnable(() -> mBackstack.goTo(new LiveTVAiringDetailsKey(airingData.getAiringPath())))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private Completable performChannelSelected(ChannelData channelData) {
        return performPlayChannel(channelData.getPath());
    }

    /**
     * Supplies the schedule grid's four view kinds: gutter, header, content and inline details. It
     * also tracks each details view it creates so their view models can be unloaded in bulk.
     */
    private final class LiveTVScheduleViewAdapter extends ScheduleViewAdapter {
        /**
         * Grows with each details view created and is never trimmed, so unloadAllViewModels also
         * reaches views that are no longer bound.
         */
        private List<InlineAiringDetailsViewLeanback> mDetailsViews = Lists.newArrayList();

        public void unloadAllViewModels() {
            for (InlineAiringDetailsViewLeanback detailsView : mDetailsViews) {
                // A view created but never bound with airing data has no view model.
                if (detailsView.getViewModel() != null) {
                    detailsView.getViewModel().unload();
                }
            }
        }

        @Override
        protected ViewHolder onCreateGutterView() {
            GutterView gutterView = new GutterView(mScheduleView.getContext());
            Timber.d("onCreateGutterView(): Create gutter holder");

            return new ViewHolder(gutterView);
        }

        @Override
        protected ViewHolder onCreateHeaderView() {
            View view = LayoutInflater.from(mScheduleView.getContext()).inflate(R.layout.leanback_view_livetv_header, mScheduleView, false);
            HeaderViewHolder holder = new HeaderViewHolder(view);
            Timber.d("onCreateHeaderView(): Create header holder");

            return holder;
        }

        @Override
        protected ViewHolder onCreateContentView() {
            TimeSpanView timeSpanView = new TimeSpanView(mScheduleView.getContext());
            Timber.d("onCreateContentView(): Create content holder");

            return new ViewHolder(timeSpanView);
        }

        @Override
        protected ViewHolder onCreateDetailsView() {
            InlineAiringDetailsViewLeanback detailsView = new InlineAiringDetailsViewLeanback(mScheduleView.getContext());
            mDetailsViews.add(detailsView);

            Timber.d("onCreateDetailsView(): Create details holder");

            return new ViewHolder(detailsView);
        }

        @Override
        protected void onBindGutterView(ViewHolder holder, ViewAttributes attributes, ChannelData item) {
            GutterView gutterView = (GutterView)holder.getView();
            gutterView.setChannelNumber(item.getNumber());
            gutterView.setCallSign(item.getNetwork());
            // Gives the gutter a stream that is true while its channel's ID is in the latest tuned
            // set. Because the source is a BehaviorSubject, the current state arrives as soon as
            // the gutter subscribes.
            gutterView.setTuned(mTunedChannelIDs.map(ids -> ids.contains(item.getChannelID())));
            // Every gutter receives the same animator instance started in onStart.
            gutterView.setTunerAnimator(mTunerAnimator);
        }

        @Override
        protected void onBindHeaderView(ViewHolder holder, ViewAttributes attributes, Date item) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            // Section 0's header shows a date in the body font, and every other section's header
            // shows a time in the bentonsans_book font.
            if (attributes.getIndexPath().getSection() == 0) {
                String formattedDate = DisplayFormatter.formattedDate(item);
                headerViewHolder.label.setText(formattedDate);
                headerViewHolder.label.setTypeface(ResourcesCompat.getFont(headerViewHolder.label.getContext(), R.font.common_body_font));
            } else {
                String formattedTime = DisplayFormatter.formattedTime(item);
                headerViewHolder.label.setText(formattedTime);
                headerViewHolder.label.setTypeface(ResourcesCompat.getFont(headerViewHolder.label.getContext(), R.font.bentonsans_book));
            }
        }

        @Override
        protected void onBindContentView(ViewHolder holder, ViewAttributes attributes, TimeSpan item) {
            TimeSpanView timeSpanView = (TimeSpanView)holder.getView();
            // The configuration is applied before the span is set on the view.
            timeSpanView.setConfiguration(mScheduleView.getConfiguration());
            timeSpanView.setTimeSpan(item);
        }

        @Override
        protected void onBindDetailsView(ViewHolder holder, ViewAttributes attributes, TimeSpan item) {
            InlineAiringDetailsViewLeanback detailsView = (InlineAiringDetailsViewLeanback)holder.getView();

            // Spans without airing data leave the details view without a new view model.
            if (!item.getAiringData().isPresent()) {
                return;
            }

            AiringData airingData = item.getAiringData().get();
            // Each bind creates and loads a new view model. unbind or unloadAllViewModels unloads
            // it later.
            AiringDetailsViewModel viewModel = mViewModel.createAiringDetailsViewModel(airingData);
            detailsView.setViewModel(viewModel);
            viewModel.load();
        }

        @Override
        public void unbind(ViewAttributes attributes, ViewHolder holder) {
            // Time span views are reset and bound details views have their view model unloaded.
            // Gutter and header views get no extra cleanup before the base unbind.
            if (holder.getView() instanceof TimeSpanView) {
                ((TimeSpanView)holder.getView()).reset();
            } else if (holder.getView() instanceof InlineAiringDetailsViewLeanback
                    && ((InlineAiringDetailsViewLeanback)holder.getView()).getViewModel() != null) {
                ((InlineAiringDetailsViewLeanback)holder.getView()).getViewModel().unload();
            }

            //unbind the holder
            super.unbind(attributes, holder);
        }
    }

    /**
     * Caches the header label found in leanback_view_livetv_header so header binds skip the
     * lookup.
     */
    public final class HeaderViewHolder extends ViewHolder {
        public TextView label;

        public HeaderViewHolder(View view) {
            super(view);

            label = view.findViewById(R.id.lblHeader);
        }
    }
}
