/*
 * Turns the Tablo API into a stream of live TV screen states: Loading, GuideNotSeeded, Schedule or
 * Error. The nested API class declares every request the screen and its airing details need, and
 * createFromTablo implements each one by calling the opened Tablo's API through usingOpenTablo.
 * The constructor builds a pipeline over Sources: it unloads the previous Sources and loads the
 * next one, waits until it is loaded, then shows schedule or guide-required data depending on
 * whether the guide is satisfied, and turns any error into an Error state. That pipeline starts
 * only after the API has opened, runs inside a ContentSource, and is relayed into a
 * BehaviorSubject that starts at Loading. load() must be called to start it, and unload() or
 * onCleared stops it; mDisposable is shared between load() and the Sources-loading step.
 */
package com.raltania.tablo.viewmodel.leanback.livetv;

import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.api.types.APIStatus;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideMovieAiring;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.guide.GuideSport;
import com.raltania.tablo.model.objects.guide.GuideSportEvent;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.TunerInfo;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.objects.types.ObjectType;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.APIProvider;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.guide.GuideRequired;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.AiringDetailsViewModel;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData;
import com.raltania.tablo.viewmodel.types.ContentSource;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public final class LiveTVViewModel extends ViewModel {
	/**
	 * The abstract request surface is kept separate from the Tablo-backed implementation, so the
	 * view model can be built from any API subclass through the second constructor.
	 */
	public static abstract class API extends APIProvider {
		/**
		 * Each override hands usingOpenTablo a Function that calls the matching method on
		 * tablo.getAPI() with the arguments passed unchanged. The parameters are final so the
		 * anonymous classes can capture them.
		 */
		public static API createFromTablo(final TabloProvider tabloProvider) {
			return new API(tabloProvider) {
				@Override
				public Observable<ServerInfo> subscribeServerInfo() {
					// The subscribe-prefixed name maps onto the Tablo API's get-prefixed getter;
					// the same applies to account info, guide state, tuner info and server
					// capabilities below.
					return usingOpenTablo(new Function<Tablo, Observable<ServerInfo>>() {
						@Override
						public Observable<ServerInfo> apply(
								Tablo tablo
						) {
							return tablo.getAPI().getServerInfo();
						}
					});
				}

				@Override
				public Observable<AccountInfo> subscribeAccountInfo() {
					return usingOpenTablo(new Function<Tablo, Observable<AccountInfo>>() {
						@Override
						public Observable<AccountInfo> apply(
								Tablo tablo
						) {
							return tablo.getAPI().getAccountInfo();
						}
					});
				}

				@Override
				public Observable<GuideState> subscribeGuideState() {
					return usingOpenTablo(new Function<Tablo, Observable<GuideState>>() {
						@Override
						public Observable<GuideState> apply(
								Tablo tablo
						) {
							return tablo.getAPI().getGuideState();
						}
					});
				}

				@Override
				public Observable<TunerInfo> subscribeTunerInfo() {
					return usingOpenTablo(new Function<Tablo, Observable<TunerInfo>>() {
						@Override
						public Observable<TunerInfo> apply(
								Tablo tablo
						) {
							return tablo.getAPI().getTunerInfo();
						}
					});
				}

				@Override
				public Observable<GuideEpisode> subscribeGuideEpisode(
						final ObjectPath airingPath
				) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideEpisode>>() {
						@Override
						public Observable<GuideEpisode> apply(
								Tablo tablo
						) {
							// The path is forwarded as given, so the caller must pass the airing
							// path the Tablo API expects for an episode.
							return tablo.getAPI().subscribeGuideEpisode(airingPath);
						}
					});
				}

				@Override
				public Observable<GuideChannel> subscribeGuideChannel(
						final ObjectPath channelPath
				) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideChannel>>() {
						@Override
						public Observable<GuideChannel> apply(
								Tablo tablo
						) {
							return tablo.getAPI().subscribeGuideChannel(channelPath);
						}
					});
				}

				@Override
				public Observable<GuideSeason> subscribeGuideSeason(
						final ObjectPath seasonPath
				) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideSeason>>() {
						@Override
						public Observable<GuideSeason> apply(
								Tablo tablo
						) {
							return tablo.getAPI().subscribeGuideSeason(seasonPath);
						}
					});
				}

				@Override
				public Observable<GuideMovieAiring> subscribeGuideMovieAiring(
						final ObjectPath airingPath
				) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideMovieAiring>>() {
						@Override
						public Observable<GuideMovieAiring> apply(
								Tablo tablo
						) {
							return tablo.getAPI().subscribeGuideMovieAiring(airingPath);
						}
					});
				}

				@Override
				public Observable<GuideSportEvent> subscribeGuideSportEvent(
						final ObjectPath eventPath
				) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideSportEvent>>() {
						@Override
						public Observable<GuideSportEvent> apply(
								Tablo tablo
						) {
							return tablo.getAPI().subscribeGuideSportEvent(eventPath);
						}
					});
				}

				@Override
				public Observable<GuideSeries> updateGuideSeries(final ObjectPath seriesPath,
																 final GuideSeries.ScheduleRule rule) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideSeries>>() {
						@Override
						public Observable<GuideSeries> apply(
								Tablo tablo
						) {
							// The rule is handed to the Tablo API untouched, and the Observable
							// emits whatever GuideSeries that call returns.
							return tablo.getAPI().updateGuideSeries(seriesPath, rule);
						}
					});
				}

				@Override
				public Observable<GuideSport> updateGuideSport(final ObjectPath sportPath,
															   final GuideSport.ScheduleRule rule) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideSport>>() {
						@Override
						public Observable<GuideSport> apply(
								Tablo tablo
						) {
							return tablo.getAPI().updateGuideSport(sportPath, rule);
						}
					});
				}

				@Override
				public <T extends GuideShowType> Observable<T> subscribeShowForGuideAiring(
						final ObjectPath airingPath,
						final Class<T> showType
				) {
					// The Class token carries the generic type through to the Tablo API, so the
					// result is typed as T without a cast here.
					return usingOpenTablo(new Function<Tablo, Observable<T>>() {
						@Override
						public Observable<T> apply(
								Tablo tablo
						) {
							return tablo.getAPI().subscribeShowForGuideAiring(airingPath,
																			  showType
							);
						}
					});
				}

				@Override
				public Observable<ServerCapabilities> subscribeServerCapabilities() {
					return usingOpenTablo(
							new Function<Tablo, Observable<ServerCapabilities>>() {
								@Override
								public Observable<ServerCapabilities> apply(
										Tablo tablo
								) {
									return tablo.getAPI().getServerCapabilities();
								}
							});
				}

				@Override
				public Observable<GuideAiring> subscribeGuideAiring(
						final ObjectPath airingPath
				) {
					return usingOpenTablo(new Function<Tablo, Observable<GuideAiring>>() {
						@Override
						public Observable<GuideAiring> apply(
								Tablo tablo
						) {
							return tablo.getAPI().subscribeGuideAiring(airingPath);
						}
					});
				}

				@Override
				public Observable<GuideAiring> updateGuideAiring(
						final ObjectPath airingPath,
						final boolean scheduled
				) {
					// The scheduled flag is forwarded as given; whether it adds or removes a
					// recording is decided by the Tablo API.
					return usingOpenTablo(new Function<Tablo, Observable<GuideAiring>>() {
						@Override
						public Observable<GuideAiring> apply(
								Tablo tablo
						) {
							return tablo.getAPI().updateGuideAiring(airingPath, scheduled);
						}
					});
				}


				@Override
				public Observable<Boolean> isSubscribed() {
					return usingOpenTablo(new Function<Tablo, Observable<Boolean>>() {
						@Override
						public Observable<Boolean> apply(
								Tablo tablo
						) {
							return tablo.getAPI().isSubscribed();
						}
					});
				}

				@Override
				public Observable<GuideAiring> observeGuideAiring(
						final ObjectPath airingPath
				) {
					// Forwards to observeGuideAiring, which is a separate Tablo API call from
					// subscribeGuideAiring and readGuideAiring.
					return usingOpenTablo(new Function<Tablo, Observable<GuideAiring>>() {
						@Override
						public Observable<GuideAiring> apply(
								Tablo tablo
						) {
							return tablo.getAPI().observeGuideAiring(airingPath);
						}
					});
				}

				@Override
				public Observable<GuideSeries> subscribeGuideSeries(ObjectPath path) {
					// Lambda form of the same pattern; it behaves like the anonymous Function
					// classes above.
					return usingOpenTablo(tablo -> tablo.getAPI().subscribeGuideSeries(path));
				}

				@Override
				public Observable<GuideEpisode> readGuideEpisode(ObjectPath path) {
					return usingOpenTablo(tablo -> tablo.getAPI().readGuideEpisode(path));
				}

				@Override
				public Observable<GuideMovieAiring> readGuideMovieAiring(ObjectPath path) {
					return usingOpenTablo(tablo -> tablo.getAPI().readGuideMovieAiring(path));
				}

				@Override
				public Observable<GuideSportEvent> readGuideSportEvent(ObjectPath path) {
					return usingOpenTablo(tablo -> tablo.getAPI().readGuideSportEvent(path));
				}

				@Override
				public Observable<GuideAiring> readGuideAiring(ObjectPath path) {
					return usingOpenTablo(tablo -> tablo.getAPI().readGuideAiring(path));
				}

				@Override
				public <T extends ObjectType> Observable<T> subscribeObject(
						final ObjectPath path,
						final Class<T> clazz,
						final Optional<Integer> timeoutMs
				) {
					return usingOpenTablo(new Function<Tablo, Observable<T>>() {
						@Override
						public Observable<T> apply(
								Tablo tablo
						) {
							// timeoutMs is passed through as an Optional, so an absent timeout is
							// left to the Tablo API to interpret.
							return tablo.getAPI().subscribeObject(path, clazz, timeoutMs);
						}
					});
				}

				@Override
				public Observable<FulfilledList<GuideChannel>> subscribeGuideChannels() {
					return usingOpenTablo(
							new Function<Tablo, Observable<FulfilledList<GuideChannel>>>() {
								@Override
								public Observable<FulfilledList<GuideChannel>> apply(
										Tablo tablo
								) {
									return tablo.getAPI().subscribeGuideChannels();
								}
							});
				}

				@Override
				public Observable<FulfilledSectionedList<GuideChannel,
														 GuideAiring
								  >> loadGuideAiringsForDateRange(
						final DateRange range,
						final List<ObjectPath> channels,
						final APIStatus accepts
				) {
					return usingOpenTablo(new Function<Tablo, Observable<FulfilledSectionedList<GuideChannel, GuideAiring>>>() {
						@Override
						public Observable<FulfilledSectionedList<GuideChannel,
																 GuideAiring
										  >> apply(
								Tablo tablo
						) {
							// range, channels and the accepted APIStatus are forwarded together in
							// one call, and the result is grouped by channel.
							return tablo.getAPI().loadGuideAiringsForDateRange(range,
																			   channels,
																			   accepts
							);
						}
					});
				}

				@Override
				public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(
						final C source,
						final Class<T> objectClass,
						final APIStatus accepts
				) {
					return usingOpenTablo(new Function<Tablo, Observable<C>>() {
						@Override
						public Observable<C> apply(
								Tablo tablo
						) {
							// source and accepts are forwarded unchanged, and the result has the
							// same collection type C as the source.
							return tablo.getAPI().loadFulfilledCollection(source,
																		  objectClass,
																		  accepts
							);
						}
					});
				}

				@Override
				public Observable<FulfilledSectionedList<GuideChannel,
														 GuideAiring
								  >> readGuideAiringsForDateRange(
						final DateRange range,
						final List<ObjectPath> channels
				) {
					return usingOpenTablo(new Function<Tablo, Observable<FulfilledSectionedList<GuideChannel, GuideAiring>>>() {
						@Override
						public Observable<FulfilledSectionedList<GuideChannel,
																 GuideAiring
										  >> apply(
								Tablo tablo
						) {
							return tablo.getAPI().readGuideAiringsForDateRange(range,
																			   channels
							);
						}
					});
				}

				@Override
				public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(
						final C source,
						final Class<T> objectClass
				) {
					return usingOpenTablo(new Function<Tablo, Observable<C>>() {
						@Override
						public Observable<C> apply(
								Tablo tablo
						) {
							return tablo.getAPI().readFulfilledCollection(source,
																		  objectClass
							);
						}
					});
				}

				@Override
				public <T extends ObjectType> Observable<Map<ObjectPath, T>> observeBatchObjects(
						final List<ObjectPath> paths,
						final Class<T> objectClass,
						final boolean errorOnDelete
				) {
					return usingOpenTablo(new Function<Tablo, Observable<Map<ObjectPath, T>>>() {
						@Override
						public Observable<Map<ObjectPath, T>> apply(
								Tablo tablo
						) {
							// errorOnDelete is forwarded unchanged, and the result maps each
							// requested path to its object of type T.
							return tablo.getAPI().observeBatchObjects(paths,
																	  objectClass,
																	  errorOnDelete
							);
						}
					});
				}
			};
		}

		/**
		 * The provider is stored by APIProvider, whose usingOpenTablo and waitUntilOpened the view
		 * model relies on.
		 */
		public API(final TabloProvider tabloProvider) { super(tabloProvider); }

		/**
		 * Each abstract method below returns an Observable, so nothing runs until a caller
		 * subscribes.
		 */
		public abstract Observable<ServerInfo> subscribeServerInfo();

		public abstract Observable<AccountInfo> subscribeAccountInfo();

		public abstract Observable<GuideState> subscribeGuideState();

		public abstract Observable<TunerInfo> subscribeTunerInfo();

		public abstract Observable<GuideEpisode> subscribeGuideEpisode(
				final ObjectPath airingPath
		);

		public abstract Observable<GuideSeries> subscribeGuideSeries(
				final ObjectPath seriesPath
		);

		public abstract Observable<GuideChannel> subscribeGuideChannel(
				final ObjectPath channelPath
		);

		public abstract Observable<GuideSeason> subscribeGuideSeason(
				final ObjectPath seasonPath
		);

		public abstract Observable<GuideMovieAiring> subscribeGuideMovieAiring(
				final ObjectPath airingPath
		);

		public abstract Observable<GuideSportEvent> subscribeGuideSportEvent(
				final ObjectPath eventPath
		);

		public abstract Observable<GuideSeries> updateGuideSeries(final ObjectPath seriesPath,
																  final GuideSeries.ScheduleRule scheduleRule);

		public abstract Observable<GuideSport> updateGuideSport(final ObjectPath sportPath,
																final GuideSport.ScheduleRule scheduleRule);

		public abstract <T extends GuideShowType> Observable<T> subscribeShowForGuideAiring(
				final ObjectPath airingPath, final Class<T> showType
		);

		public abstract Observable<ServerCapabilities> subscribeServerCapabilities();

		public abstract Observable<GuideAiring> subscribeGuideAiring(
				final ObjectPath airingPath
		);

		public abstract Observable<GuideAiring> updateGuideAiring(
				final ObjectPath airingPath, final boolean scheduled
		);

		public abstract Observable<Boolean> isSubscribed();

		public abstract Observable<GuideAiring> observeGuideAiring(
				final ObjectPath airingPath
		);

		public abstract Observable<GuideEpisode> readGuideEpisode(
				final ObjectPath path
		);

		public abstract Observable<GuideMovieAiring> readGuideMovieAiring(
				final ObjectPath path
		);

		public abstract Observable<GuideSportEvent> readGuideSportEvent(
				final ObjectPath path
		);

		public abstract Observable<GuideAiring> readGuideAiring(
				final ObjectPath path
		);

		public abstract <T extends ObjectType> Observable<T> subscribeObject(
				final ObjectPath path,
				final Class<T> clazz,
				final Optional<Integer> timeoutMs
		);

		public abstract Observable<FulfilledList<GuideChannel>> subscribeGuideChannels();

		public abstract Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> loadGuideAiringsForDateRange(
				final DateRange dateRange, List<ObjectPath> channels, APIStatus accepts
		);

		public abstract <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(
				final C source, final Class<T> objectClass, APIStatus accepts
		);

		public abstract Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> readGuideAiringsForDateRange(
				final DateRange dateRange, List<ObjectPath> channels
		);

		public abstract <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(
				final C source, final Class<T> objectClass
		);

		public abstract <T extends ObjectType> Observable<Map<ObjectPath, T>> observeBatchObjects(
				List<ObjectPath> paths, Class<T> objectClass, boolean errorOnDelete
		);
	}

	/**
	 * The constructor is private, so only the four nested classes can extend State. The is-methods
	 * and cast() let callers branch on the variant without writing instanceof themselves.
	 */
	public static abstract class State {
		/**
		 * Loading carries no data, so any two Loading instances are equal. hashCode comes from the
		 * class, which keeps equal instances hashing alike.
		 */
		public static final class Loading extends State {
			@Override
			public boolean equals(final Object obj) {
				return obj instanceof Loading;

			}

			@Override
			public int hashCode() { return this.getClass().hashCode(); }

			@Override
			public String toString() { return "State.Loading"; }
		}

		/**
		 * Equality and hashCode delegate to the view data, so the view data must be non-null for
		 * either to work.
		 */
		public static final class GuideNotSeeded extends State {
			private final GuideRequiredViewData mViewData;

			public GuideNotSeeded(final GuideRequiredViewData viewData) {
				this.mViewData = viewData;
			}

			public GuideRequiredViewData getViewData() { return this.mViewData; }

			@Override
			public String toString() { return "GuideNotSeeded(viewData: " + this.mViewData + ")"; }

			@Override
			public boolean equals(final Object obj) {
				if(!(obj instanceof GuideNotSeeded)) return false;

				final GuideNotSeeded guideNotSeeded = (GuideNotSeeded) obj;
				return this.mViewData.equals(guideNotSeeded.mViewData);

			}

			@Override
			public int hashCode() { return this.mViewData.hashCode(); }
		}

		/**
		 * Schedule does not override equals or hashCode, so two Schedule states are equal only
		 * when they are the same instance, even if their view data are equal.
		 */
		public static final class Schedule extends State {
			private final ScheduleViewData mViewData;

			public Schedule(final ScheduleViewData viewData) {
				this.mViewData = viewData;
			}

			public ScheduleViewData getViewData() { return this.mViewData; }

			@Override
			public String toString() { return "Schedule(viewData: " + this.mViewData + ")"; }

		}

		/**
		 * Equality delegates to the UserException, which must be non-null for equals and hashCode
		 * to work.
		 */
		public static final class Error extends State {
			private final UserException mUserException;

			public Error(final UserException userException) {
				this.mUserException = userException;
			}

			public UserException getUserException() { return this.mUserException; }

			@Override
			public String toString() {
				return "Error(userException: " + this.mUserException + ")";
			}

			@Override
			public boolean equals(final Object obj) {
				if(!(obj instanceof Error)) return false;

				final Error error = (Error) obj;
				return this.mUserException.equals(error.mUserException);

			}

			@Override
			public int hashCode() { return this.mUserException.hashCode(); }
		}

		/**
		 * The cast is unchecked: asking for the wrong subclass fails with ClassCastException where
		 * the result is assigned, not inside this method.
		 */
		@SuppressWarnings("unchecked")
		public <T extends State> T cast() { return (T) this; }

		private State() { }

		public boolean isLoading() { return this instanceof Loading; }

		public boolean isGuideNotSeeded() { return this instanceof GuideNotSeeded; }

		public boolean isSchedule() { return this instanceof Schedule; }

		public boolean isError() { return this instanceof Error; }
	}

	/**
	 * Wraps a stream of GuideRequired results rather than a single value. An RxJava Observable
	 * keeps identity equality, so two instances are equal only when they hold the same Observable.
	 */
	public static final class GuideRequiredViewData {
		private final Observable<GuideRequired.Result> mState;

		public GuideRequiredViewData(final Observable<GuideRequired.Result> state) {
			this.mState = state;
		}

		public Observable<GuideRequired.Result> getState() { return this.mState; }

		@Override
		public String toString() {
			return "GuideRequiredViewData(state: " + this.mState + ")";
		}

		@Override
		public boolean equals(final Object obj) {
			if(!(obj instanceof GuideRequiredViewData)) {
				return false;
			}
			final GuideRequiredViewData guideRequiredViewData = (GuideRequiredViewData) obj;

			return this.mState.equals(guideRequiredViewData.mState);
		}

		@Override
		public int hashCode() { return this.mState.hashCode(); }
	}

	/**
	 * Bundles what the schedule view needs: the schedule, a live stream of tuned channel sets, the
	 * guide limit date and the guide subscription state. All four must be non-null for equals and
	 * hashCode.
	 */
	public static final class ScheduleViewData {
		private final com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule mSchedule;
		private final Observable<Set<ChannelID>>                   mTunedChannels;
		private final Date                                         mGuideLimitDate;
		private final AccountInfo.Subscription.State mGuideSubscriptionState;

		public ScheduleViewData(
				final com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule schedule,
				final Observable<Set<ChannelID>> tunedChannels,
				final Date guideLimitDate,
				final AccountInfo.Subscription.State guideSubscriptionState
		) {
			this.mSchedule = schedule;
			this.mTunedChannels = tunedChannels;
			this.mGuideLimitDate = guideLimitDate;
			this.mGuideSubscriptionState = guideSubscriptionState;
		}

		public com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule getSchedule() { return this.mSchedule; }

		public Observable<Set<ChannelID>> getTunedChannels() {
			return this.mTunedChannels;
		}

		public Date getGuideLimitDate() { return this.mGuideLimitDate; }

		public AccountInfo.Subscription.State getGuideSubscriptionState() {
			return this.mGuideSubscriptionState;
		}

		@Override
		public String toString() {
			// The subscription state is left out of this text, although equals and hashCode do use
			// it.
			return "ScheduleViewData(schedule: " + this.mSchedule + ", tunedChannels: " + this.mTunedChannels + ", limit: " + this.mGuideLimitDate + ")";
		}

		@Override
		public boolean equals(final Object obj) {
			if(this == obj) return true;
			// Compares exact classes rather than using instanceof; because the class is final, the
			// two checks give the same result.
			if(obj == null || this.getClass() != obj.getClass()) return false;

			final ScheduleViewData scheduleViewData = (ScheduleViewData) obj;
			if(!this.mSchedule.equals(scheduleViewData.mSchedule)) return false;
			// mTunedChannels is an Observable, so this comparison succeeds only when both hold the
			// same stream instance.
			if(!this.mTunedChannels.equals(scheduleViewData.mTunedChannels)) return false;
			if(!this.mGuideLimitDate.equals(scheduleViewData.mGuideLimitDate)) return false;
			return this.mGuideSubscriptionState.equals(scheduleViewData.mGuideSubscriptionState);

		}

		@Override
		public int hashCode() {
			// Uses the usual 31-multiplier fold over the same four fields that equals compares,
			// which keeps the hash consistent with equality.
			int result = this.mSchedule.hashCode();
			result = 31 * result + this.mTunedChannels.hashCode();
			result = 31 * result + this.mGuideLimitDate.hashCode();
			result = 31 * result + this.mGuideSubscriptionState.hashCode();
			return result;
		}
	}

	/**
	 * Produces the states and supports reloading; its values are relayed into mState while the
	 * view model is loaded.
	 */
	private final          ContentSource<State>                                 mStateContentSource;
	/**
	 * Starts at Loading and replays the latest state to each new subscriber.
	 */
	private final          BehaviorSubject<State>                               mState;
	private final          VMAction0<Void>                                      mReloadAction;
	private final          VMAction1<ObjectPath, Void> mPlayChannelAction;
	private final          API                                                  mAPI;
	/**
	 * Not final: load() creates it and unload() disposes it and sets it to null. The Sources step
	 * in the constructor reads it to decide whether a new Sources may load.
	 */
	private                CompositeDisposable                                  mDisposable;

	/**
	 * Convenience constructor that builds the Tablo-backed API and then runs the full constructor.
	 */
	public LiveTVViewModel(final TabloProvider tabloProvider) {
		this(API.createFromTablo(tabloProvider));
	}

	public LiveTVViewModel(final API api) {
		this.mAPI = api;

		// Builds the internal pipeline only; nothing runs until the ContentSource built from it is
		// loaded.
		final Observable<State> internalStateObservable = Sources
				.loadLiveTVSources(api)
				.map(Optional::fromNullable)
				// Unload the previous sources and load the new ones while this view model is loaded.
				.scan(
						Optional.<Sources>absent(), (acc, nextOptSources) -> {
							if(acc.isPresent()) {
								acc.get().unload();
							}
							if(nextOptSources.isPresent()) {
								// A new Sources is loaded only while mDisposable exists; after
								// unload() sets it to null, arriving Sources are passed downstream
								// without being loaded. Its load Disposable is added to
								// mDisposable, so unload() disposes it too.
								if(mDisposable != null) {
									mDisposable.add(nextOptSources.get().load());
								}
							}
							return nextOptSources;
						}
				)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.switchMap(sources -> sources.waitUntilLoaded().andThen(Observable.just(sources)))
				.switchMap(sources -> sources.guideIsSatisfied().switchMap(isSatisfied -> {
					if(isSatisfied) {
						return sources
								.scheduleViewData()
								.map(State.Schedule::new);
					} else {
						return sources
								.guideRequiredViewData()
								.map(State.GuideNotSeeded::new);
					}
				}))
				.onErrorResumeNext((e) -> {
					e.printStackTrace();
					// Converts the raw throwable into the UserException form that State.Error
					// carries for the UI.
					final UserException userException = UserExceptions.fromException(e);
					return Observable.just(new State.Error(userException));
				})
				.compose(new com.raltania.rx.transformers.log<>("LiveTVViewModel.internal"));

		// Delays the whole internal pipeline until the API reports it has opened, so Sources are
		// never requested before that.
		final Observable<State> stateObservable = api
				.waitUntilOpened()
				.andThen(internalStateObservable)
				.compose(new com.raltania.rx.transformers.log<>("LiveTVViewModel.contentSource"));
		// The ContentSource receives both the state stream and the API's didOpen signal; its load,
		// unload and reload drive this stream.
		this.mStateContentSource = new ContentSource<>(stateObservable, api.didOpen());
		// Gives subscribers a Loading state straight away, before load() is called or any Sources
		// exist.
		this.mState = BehaviorSubject.createDefault(new State.Loading());
		this.mReloadAction = this.mStateContentSource.createReloadVMAction();
		// Completes without playing anything; it only logs the requested channel path.
		this.mPlayChannelAction = VMAction1.createFromCompletable(
				objectPath -> Completable.fromRunnable(
						() -> Timber.d("mPlayChannelAction(" + objectPath + "): Not yet implemented")
				)
		);
	}

	/**
	 * Calling load() again while a live disposable exists returns that same disposable instead of
	 * starting a second relay and load.
	 */
	public Disposable load() {
		if(this.mDisposable != null && !this.mDisposable.isDisposed()) {
			Timber.w("Already loaded. Ignoring load request.");
			return this.mDisposable;
		}

		final CompositeDisposable newDisposable = new CompositeDisposable();
		// Assigned before the content source is loaded, so the Sources step sees a non-null
		// mDisposable and loads the Sources that arrive.
		this.mDisposable = newDisposable;

		newDisposable.add(
				ObservableExtensionsKt.relayValues(this.mStateContentSource.getValues(), this.mState)
		);

		newDisposable.add(this.mStateContentSource.load());

		return this.mDisposable;
	}

	/**
	 * Can be called more than once: the null check and isLoaded() guard make a repeated call a
	 * no-op. Disposing mDisposable also disposes every Sources load that was added to it.
	 */
	public void unload() {
		if(this.mDisposable != null) {
			this.mDisposable.dispose();
			// Setting this to null stops the constructor's Sources step from loading any Sources
			// that arrive after unload.
			this.mDisposable = null;
		}
		if(this.mStateContentSource.isLoaded()) {
			this.mStateContentSource.unload();
		}
	}

	/**
	 * Ties teardown to the ViewModel lifecycle, so the streams stop when the owner is cleared even
	 * if unload() was never called.
	 */
	@Override
	protected void onCleared() {
		super.onCleared();
		this.unload();
	}

	/**
	 * take(1) uses only the first generator the API emits and then completes. The Optional,
	 * including an absent one, is handed straight to generate.
	 */
	public Observable<Optional<URL>> generateImageURL(final Optional<ImageInfo> imageInfo) {
		return this.mAPI
				.getImageURLGenerator()
				.take(1)
				.map(imageURLGenerator -> imageURLGenerator.generate(imageInfo));
	}

	/**
	 * Because mState is a BehaviorSubject, each new subscriber first receives the current state,
	 * which is Loading before any other state arrives.
	 */
	public Observable<State> getState() {
		return this.mState.compose(new com.raltania.rx.transformers.log<>("LiveTVViewModel.state"));
	}

	public VMAction0<Void> getReloadAction() {
		return this.mReloadAction;
	}

	public VMAction1<ObjectPath, Void> getPlayChannelAction() {
		return this.mPlayChannelAction;
	}

	/**
	 * The details view model shares this view model's API, so it uses the same Tablo provider, and
	 * is keyed by the selected airing's path.
	 */
	public AiringDetailsViewModel createAiringDetailsViewModel(final AiringData selectedAiring) {
		return new AiringDetailsViewModel(
				this.mAPI,
				selectedAiring.getAiringPath()
		);
	}
}
