/*
 * Builds the channel-limit choice list for a guide show as a stream of Loading, Ready and Error
 * states. onCreateStateSource combines three inputs: the loaded show, a channel list whose source
 * is chosen by the mChannelListSource subject, and the image URL generator. The list starts as the
 * show's channel search results. Picking "more channels", or finding that the show's scheduled
 * channel is missing from the search results, pushes ALL_CHANNELS into that subject, and switchMap
 * then resubscribes to every guide channel. Any other pick is allowed only in Ready state and
 * sends the chosen channel path, or absent for any channel, to the API. onCreateStateSource reads
 * the subject created in onInitialise, so it depends on that method having run first.
 */
package com.raltania.tablo.viewmodel.common.options.show.select;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.List;

import timber.log.Timber;

public final class ChannelOptionSelectVM extends ShowOptionSelectVM {

    private static final Localizable LOCALIZABLE_TITLE = new LocalizedString(R.string.show_options_select_channel_title);
    private static final Localizable LOCALIZABLE_DESCRIPTION = new LocalizedString(R.string.show_options_select_channel_description);

    public ChannelOptionSelectVM(final Tablo tablo, final ObjectPath guideShowPath) {
        this(ShowOptionsVM.APIProvider.createFromTablo(tablo), guideShowPath);
    }

    public ChannelOptionSelectVM(final ShowOptionsVM.APIProvider apiProvider, final ObjectPath guideShowPath) {
        super(apiProvider, guideShowPath);

        // Only guide-show paths are accepted, and manual programs are rejected as well, because
        // they have no channel limit to select.
        if (!guideShowPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("Path is not for a GuideShow: " + guideShowPath);
        }

        if (guideShowPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("Manual Programs do not support Channel Limit.");
        }
    }

    @Override
    protected void onInitialise() {
        super.onInitialise();

        // Starts on search results; because a BehaviorSubject replays its latest value, the
        // switchMap in onCreateStateSource gets the current source as soon as it subscribes.
        mChannelListSource = BehaviorSubject.createDefault(ChannelListSource.SEARCH_RESULTS);
    }

    @Override
    protected Observable<State> onCreateStateSource(final ShowOptionsVM.APIProvider apiProvider, final ObjectPath objectPath) {
        // combineLatest emits nothing until each of the three inputs has emitted once; after that
        // every change in any input rebuilds the state, and the combiner returns absent while
        // either load is still in progress.
        final Observable<Optional<State>> state = Observable.combineLatest(
                // 1. Load in resource.
                apiProvider.subscribeShow(objectPath, GuideShow.class)
                        .compose(new toLoaded<>(UserExceptions::fromException)),
                // 2. Search / quietly update channelList depending on source
                mChannelListSource
                        .switchMap(channelListSource -> subscribeChannelListForSource(objectPath, channelListSource, apiProvider))
                        .distinctUntilChanged(),
                // 3. Observe ImageURLGenerator
                apiProvider.getImageURLGenerator().toObservable(),
                this::createStateFromLoadedShowAndChannels
        );

        // Loading is emitted first, absent results from the combiner are dropped, and errors from
        // the update action are merged in as Error states, so a failed update replaces the list
        // with an error.
        return Observable
                .merge(
                        Observable.just(Optional.<State>of(new State.Loading()))
                                .concatWith(state)
                                .filter(Optional::isPresent)
                                .map(Optional::get),

                        getUpdateOptionAction()
                                .getErrors()
                                .map(userException -> createErrorState(UserExceptions.fromException(userException)))
                );
    }

    @Override
    protected ShowOptionSelectVM.UpdateActionHolder onCreateUpdateAction(
            final ShowOptionsVM.APIProvider apiProvider,
            final ObjectPath objectPath
    ) {
        // The cast assumes the option came from this view model's own list; any other option type
        // fails with ClassCastException. take(1) checks only the state current at the time of the
        // call, so each call checks once.
        final VMAction1<OptionSelectViewData.Option, Void> updateAction = VMAction1.createFromCompletable(option -> {
            final ChannelOption channelOption = (ChannelOption) option;
            return getState()
                    .take(1)
                    .switchMapCompletable(state -> {
                        if (state instanceof State.Ready) {
                            return executeUpdateChannelAction(objectPath, channelOption, apiProvider);
                        } else {
                            return Completable.error(
                                    new IllegalStateException("Cannot update Channel Limit selection while in state: " + state));
                        }

                    });

        });

        // Updates are enabled only while the state is Ready, and distinctUntilChanged passes on
        // only the changes between enabled and disabled.
        final Observable<Boolean> canBeUpdated = getState()
                .map(state -> state instanceof State.Ready)
                .distinctUntilChanged();

        return new UpdateActionHolder(updateAction, canBeUpdated);
    }

    @Override
    protected Single<Boolean> onRequestShouldDismissOnSuccessfulUpdate(
            final ShowOptionsVM.APIProvider apiProvider,
            final ObjectPath objectPath,
            final OptionSelectViewData.Option option
    ) {
        // The more-channels option only swaps the list in place, so the screen stays open; a real
        // channel choice dismisses it.
        return Single.just(!((ChannelOption) option).isMoreChannelsAction());
    }

    private Completable executeUpdateChannelAction(
            final ObjectPath objectPath,
            final ChannelOption channelOption,
            final ShowOptionsVM.APIProvider apiProvider
    ) {
        if (channelOption.isMoreChannelsAction()) {
            return executeMoreChannelsAction();
        } else {
            return executeUpdateChannelSelectionAction(objectPath, channelOption, apiProvider);
        }
    }

    private Completable executeMoreChannelsAction() {
        // Changing the subject makes the switchMap in onCreateStateSource drop the current channel
        // subscription and subscribe to all guide channels instead.
        return Completable.fromRunnable(() -> mChannelListSource.onNext(ChannelListSource.ALL_CHANNELS));
    }

    private Completable executeUpdateChannelSelectionAction(final ObjectPath objectPath,
                                                            final ChannelOption channelOption,
                                                            final ShowOptionsVM.APIProvider apiProvider) {
        if (channelOption.isMoreChannelsAction()) {
            throw new IllegalStateException("Cannot update channel selection for selected option: " + channelOption);
        }

        final Optional<ObjectPath> channelPath;
        // A Channel option sends its guide channel's path; any other option here is AnyChannel,
        // and an absent path clears the channel limit.
        if (channelOption.isChannel()) {
            channelPath = Optional.of(channelOption.<ChannelOption.Channel>cast().getGuideChannel().getPath());
        } else {
            channelPath = Optional.absent();
        }

        return apiProvider.updateShowScheduleChannel(objectPath, channelPath);
    }

    private BehaviorSubject<ChannelListSource> mChannelListSource;

    /**
     * Picks the channel list for the source, then reads a single snapshot of the show to check
     * whether its scheduled channel is in that list. For example, with scheduled channel C5 and
     * search results [C2, C3], the source is switched to ALL_CHANNELS and this stream emits
     * nothing. The outer switchMap then replaces it with the all-channels stream.
     */
    private Observable<Loaded<ChannelListHolder>> subscribeChannelListForSource(final ObjectPath guideShowPath,
                                                                                final ChannelListSource channelListSource,
                                                                                final ShowOptionsVM.APIProvider apiProvider) {
        return Observable
                .defer(() -> {
                    if (channelListSource == ChannelListSource.SEARCH_RESULTS) {
                        return searchGuideChannelsForShow(guideShowPath, apiProvider);
                    } else if (channelListSource == ChannelListSource.ALL_CHANNELS) {
                        return subscribeGuideChannels(apiProvider);
                    } else {
                        throw new IllegalArgumentException("Unknown ChannelListSource: " + channelListSource);
                    }
                })
                .switchMap(channelList -> apiProvider.subscribeShow(guideShowPath, GuideShow.class)
                        .take(1)
                        .switchMap(guideShow -> {
                            // Requires the show to have schedule info, because Guava's
                            // Optional.get throws IllegalStateException when it is absent.
                            final Optional<ObjectPath> channelPathOpt = guideShow.getScheduleInfo().get().getChannelPath();
                            if (!channelPathOpt.isPresent()) {
                                // Any channel. Show all.
                                return Observable.just(channelList);
                            } else {
                                boolean isSelectedChannelLoadedInList = false;
                                for (final GuideChannel channel : channelList) {
                                    if (channel.getPath().equals(channelPathOpt.get())) {
                                        isSelectedChannelLoadedInList = true;
                                        break;
                                    }
                                }

                                // Switching to all channels while emitting nothing keeps a list
                                // that hides the current choice from ever reaching the screen.
                                if (isSelectedChannelLoadedInList) {
                                    // If the selected channel is loaded, show the channel list
                                    // with it.
                                    return Observable.just(channelList);
                                } else if (channelListSource == ChannelListSource.SEARCH_RESULTS) {
                                    // If the selected channel is not loaded, show all channels
                                    // instead.
                                    return executeMoreChannelsAction().andThen(Observable.empty());
                                } else {
                                    // Already showing all channels, so show them as they are.
                                    return Observable.just(channelList);
                                }
                            }
                        })
                )
                .map(channelList -> new ChannelListHolder(channelListSource, channelList))
                .compose(new toLoaded<>(UserExceptions::fromException));
    }

    /**
     * Keeps only complete fetches. Channels that failed are logged and dropped, so a partial
     * failure still shows the rest of the results. distinctUntilChanged compares the lists with
     * List.equals.
     */
    private Observable<List<GuideChannel>> searchGuideChannelsForShow(final ObjectPath guideShowPath, final ShowOptionsVM.APIProvider apiProvider) {
        return apiProvider.searchGuideChannelsForGuideShow(guideShowPath)
                // Only show results on full fetches. Ignore potential empty lists in unfulfilled
                // lists.
                .filter(FulfilledList::isFulfilled)
                .map(fulfilledGuideChannels -> {
                    final List<GuideChannel> guideChannels = Lists.newArrayList();
                    for (final Fulfilled<GuideChannel> fulfilledGuideChannel : fulfilledGuideChannels) {
                        // Channels that failed to load are logged and left out of the results.
                        if (fulfilledGuideChannel.isError()) {
                            Timber.w("Error loading GuideChannel: " + fulfilledGuideChannel.getPath()
                                    + ". Removing from results.");
                        } else {
                            guideChannels.add(fulfilledGuideChannel.getObject());
                        }
                    }
                    return guideChannels;
                })
                .distinctUntilChanged();
    }

    /**
     * Unlike the search path, one failed channel throws here. This ends the stream with an error,
     * which then surfaces as an error state.
     */
    private Observable<List<GuideChannel>> subscribeGuideChannels(final ShowOptionsVM.APIProvider apiProvider) {
        return apiProvider.subscribeGuideChannels()
                // Only show results on full fetches. Ignore potential empty lists in unfulfilled
                // lists.
                .filter(FulfilledList::isFulfilled)
                .map(fulfilledGuideChannels -> {
                    final List<GuideChannel> guideChannels = Lists.newArrayList();
                    for (final Fulfilled<GuideChannel> fulfilledGuideChannel : fulfilledGuideChannels) {
                        if (fulfilledGuideChannel.isError()) {
                            throw new IllegalStateException("Failed to fulfill channel: " +
                                    fulfilledGuideChannel.getPath());
                        }
                        guideChannels.add(fulfilledGuideChannel.getObject());
                    }
                    return guideChannels;
                })
                .distinctUntilChanged();
    }

    /**
     * A show error takes priority over a channel-list error. Options are built as Any Channel
     * first, then the channels in list order, and "more channels" last, but only for search
     * results. For example, with no channel path and search results [C2, C3], the options are [Any
     * (selected), C2, C3, More].
     */
    private Optional<State> createStateFromLoadedShowAndChannels(
            final Loaded<GuideShow> guideShowLoaded,
            final Loaded<ChannelListHolder> channelListLoaded,
            final ImageURLGenerator imageURLGenerator
    ) {
        /**
         * At this point, we can be in 3 situations.
         */
        if (guideShowLoaded.isLoading() || channelListLoaded.isLoading()) {
            // Load in program, but also wait for some channel list data.
            return Optional.absent();
        }

        // One of the halves returned an error, so show it.
        if (guideShowLoaded.isError()) {
            final UserException userException = guideShowLoaded.getError();
            return Optional.<State>of(new ShowOptionSelectVM.State.Error(userException));
        } else if (channelListLoaded.isError()) {
            final UserException userException = channelListLoaded.getError();
            return Optional.<State>of(new ShowOptionSelectVM.State.Error(userException));
        }

        final GuideShow guideShow = guideShowLoaded.getValue();

        final ChannelListHolder channelListHolder = channelListLoaded.getValue();

        final ChannelListSource channelListSource = channelListHolder.getSource();
        final List<GuideChannel> channelList = channelListHolder.getChannelList();

        final List<ChannelOption> channelOptions = Lists.newArrayList();

        final Optional<ObjectPath> channelPathOpt = guideShow.getScheduleInfo().get().getChannelPath();

        // hasSelectedChannel is true when the show has no channel path, and that marks Any Channel
        // as the selected option.
        final boolean hasSelectedChannel = !channelPathOpt.isPresent();
        channelOptions.add(new ChannelOption.AnyChannel(hasSelectedChannel));

        for (final GuideChannel channel : channelList) {
            final boolean isChannelSelected =
                    channelPathOpt.isPresent() && channelPathOpt.get().equals(channel.getPath());

            channelOptions.add(new ChannelOption.Channel(channel, isChannelSelected));
        }

        if (channelListSource == ChannelListSource.SEARCH_RESULTS) {
            channelOptions.add(new ChannelOption.MoreChannelsAction());
        }

        // Copying into a list of the base Option type lets the ChannelOption list be passed where
        // OptionSelectViewData expects options.
        final List<OptionSelectViewData.Option> options = Lists.newArrayList();
        options.addAll(channelOptions);

        // The thumbnail stays absent when the generator yields no URL for the show's image.
        final Optional<URL> thumbnailUrl =
                imageURLGenerator.generate(guideShow.getThumbnailImage());

        final OptionSelectViewData viewData =
                new OptionSelectViewData(
                        LOCALIZABLE_TITLE,
                        LOCALIZABLE_DESCRIPTION,
                        thumbnailUrl,
                        options
                );

        final State state = new State.Ready(viewData);
        return Optional.<State>of(state);
    }

    private State.Error createErrorState(final UserException userException) {
        return new ShowOptionSelectVM.State.Error(userException);
    }

    public enum ChannelListSource {
        SEARCH_RESULTS,
        ALL_CHANNELS
    }

    /**
     * Each option kind is told apart by instanceof, so every option is exactly one of Channel,
     * AnyChannel or MoreChannelsAction.
     */
    public static abstract class ChannelOption extends OptionSelectViewData.Option {

        public ChannelOption(Localizable title, long id, final Object value, boolean isSelected) {
            super(title, id, value, isSelected);
        }

        public boolean isChannel() {
            return this instanceof Channel;
        }

        public boolean isAnyChannel() {
            return this instanceof AnyChannel;
        }

        public boolean isMoreChannelsAction() {
            return this instanceof MoreChannelsAction;
        }

        /**
         * The cast is unchecked; asking for the wrong subtype fails with ClassCastException where
         * the result is used.
         */
        public <T extends ChannelOption> T cast() {
            //noinspection unchecked
            return (T) this;
        }

        public static final class Channel extends ChannelOption {

            public Channel(final GuideChannel guideChannel, final boolean isSelected) {
                // The title is the formatted channel number, the id is the channel path's object
                // ID, and the value is the channel wrapped in Optional.
                super(OptionDisplayFormatter.formattedChannelNumber(guideChannel),
                        guideChannel.getPath().getObjectID(),
                        /* Value */Optional.of(guideChannel),
                        /* isSelected */isSelected);
                mGuideChannel = guideChannel;
            }

            public GuideChannel getGuideChannel() {
                return mGuideChannel;
            }

            private final GuideChannel mGuideChannel;
        }

        public static final class AnyChannel extends ChannelOption {
            public AnyChannel(final boolean isSelected) {
                // Uses Long.MIN_VALUE as its fixed id and an absent value, matching the absent
                // channel path sent when it is chosen.
                super(new LocalizedStringsFormatter(
                        new LocalizedString("%s (Default)"),
                        new LocalizedString(R.string.show_options_channel_limit_any)),
                        Long.MIN_VALUE,
                        /* Value */Optional.absent(),
                        isSelected);
            }
        }

        public static final class MoreChannelsAction extends ChannelOption {
            public MoreChannelsAction() {
                super(
                        new LocalizedString(R.string.show_options_channel_limit_more),
                        /* Id */Long.MAX_VALUE,
                        OBJECT,
                        /* Is Selected */false);
            }

            /**
             * A single shared object, so every MoreChannelsAction carries the same value.
             */
            private static final Object OBJECT = new Object();
        }
    }

    /**
     * Pairs a channel list with the source it came from. equals and hashCode cover both fields, so
     * the same channels from a different source count as a different holder.
     */
    public static final class ChannelListHolder {

        public ChannelListHolder(final ChannelListSource channelListSource, final List<GuideChannel> channelList) {
            mSource = channelListSource;
            mChannelList = channelList;
        }

        public ChannelListSource getSource() {
            return mSource;
        }

        public List<GuideChannel> getChannelList() {
            return mChannelList;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ChannelListHolder that = (ChannelListHolder) o;

            if (mSource != that.mSource) return false;
            return mChannelList.equals(that.mChannelList);
        }

        @Override
        public int hashCode() {
            int result = mSource.hashCode();
            result = 31 * result + mChannelList.hashCode();
            return result;
        }

        private final ChannelListSource mSource;
        private final List<GuideChannel> mChannelList;
    }

}
