/*
 * Converts JSON from the server API into model objects, and model objects back into JSON, through
 * one Gson configuration shared by the whole program. A static GsonBuilder registers a custom
 * serializer or deserializer for each model type. Every parse helper gets a fresh Gson from that
 * builder and wraps any failure in APIParserException, which carries the input JSON and the target
 * type. The deserializeV1 and deserializeOptional helpers take the JsonDeserializationContext that
 * Gson passes to a custom deserializer, so nested fields go back through the registered adapters.
 * The two ObservableTransformer factories move parsing onto the computation scheduler, turning an
 * RxJava stream of strings or trees into a stream of parsed objects.
 */
package com.raltania.tablo.model.api;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltania.tablo.model.accountlink.AccountServices;
import com.raltania.tablo.model.accountlink.CloudServer;
import com.raltania.tablo.model.accountlink.CloudService;
import com.raltania.tablo.model.accountlink.ISPInfo;
import com.raltania.tablo.model.accountlink.LinkInfo;
import com.raltania.tablo.model.accountlink.ResolvedISP;
import com.raltania.tablo.model.api.data.sectioned.APIObjectListSection;
import com.raltania.tablo.model.api.data.sectioned.DateAPISectionKey;
import com.raltania.tablo.model.api.data.sectioned.IntegerAPISectionKey;
import com.raltania.tablo.model.api.data.sectioned.ObjectPathAPISectionKey;
import com.raltania.tablo.model.api.data.sectioned.StringAPISectionKey;
import com.raltania.tablo.model.api.wamp.WampMessage;
import com.raltania.tablo.model.api.wamp.requests.WampConnectRequest;
import com.raltania.tablo.model.api.wamp.requests.WampFinishSeedRequest;
import com.raltania.tablo.model.api.wamp.requests.WampFinishSyncRequest;
import com.raltania.tablo.model.api.wamp.requests.WampRegistrationRequest;
import com.raltania.tablo.model.api.wamp.requests.WampStartSeedRequest;
import com.raltania.tablo.model.api.wamp.requests.WampStartSyncRequest;
import com.raltania.tablo.model.api.wamp.requests.WampWatchLiveRequest;
import com.raltania.tablo.model.api.wamp.requests.WampWatchRecordingRequest;
import com.raltania.tablo.model.api.wamp.responses.WampRegistrationInfo;
import com.raltania.tablo.model.api.wamp.responses.WampSequenceNumberResponse;
import com.raltania.tablo.model.api.wamp.responses.WampSessionInfo;
import com.raltania.tablo.model.api.wamp.responses.WampStartSeedResponse;
import com.raltania.tablo.model.api.wamp.responses.WampWatchLiveResponse;
import com.raltania.tablo.model.api.wamp.responses.WampWatchRecordingResponse;
import com.raltania.tablo.model.association.ASDevice;
import com.raltania.tablo.model.association.ASNetworkInfo;
import com.raltania.tablo.model.association.CloudInfo;
import com.raltania.tablo.model.association.DebugLogFlagProvider;
import com.raltania.tablo.model.association.IPInfo;
import com.raltania.tablo.model.association.IPToken;
import com.raltania.tablo.model.association.IPTokenResponse;
import com.raltania.tablo.model.association.SIDInfoRequest;
import com.raltania.tablo.model.association.SIDInfoResponse;
import com.raltania.tablo.model.association.TimeZoneRequest;
import com.raltania.tablo.model.association.TimeZoneResponse;
import com.raltania.tablo.model.client.dates.RestDate;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.exceptions.api.ClientException;
import com.raltania.tablo.model.exceptions.api.NetworkFailureServerException;
import com.raltania.tablo.model.exceptions.api.ServerException;
import com.raltania.tablo.model.exceptions.api.UnavailableServerException;
import com.raltania.tablo.model.notifier.events.OfflineEvent;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.account.AccountServiceInfo;
import com.raltania.tablo.model.objects.account.RegistrationInfo;
import com.raltania.tablo.model.objects.account.locast.LocastInfo;
import com.raltania.tablo.model.objects.account.services.CloudDVRServiceInfo;
import com.raltania.tablo.model.objects.account.services.GuideDataServiceInfo;
import com.raltania.tablo.model.objects.channelscan.ChannelScan;
import com.raltania.tablo.model.objects.channelscan.ChannelScanInfo;
import com.raltania.tablo.model.objects.channelscan.DiscoveredChannel;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.common.KeepRule;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideAiringCounts;
import com.raltania.tablo.model.objects.guide.GuideAiringInfo;
import com.raltania.tablo.model.objects.guide.GuideAiringQualifiers;
import com.raltania.tablo.model.objects.guide.GuideAiringScheduleInfo;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideGenre;
import com.raltania.tablo.model.objects.guide.GuideManualProgram;
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring;
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig;
import com.raltania.tablo.model.objects.guide.GuideMovie;
import com.raltania.tablo.model.objects.guide.GuideMovieAiring;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.GuideSport;
import com.raltania.tablo.model.objects.guide.GuideSportEvent;
import com.raltania.tablo.model.objects.guide.ManualProgramDay;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.livetv.LiveTvAiringPrefab;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.physical_channel.PhysicalChannel;
import com.raltania.tablo.model.objects.player.CutInfo;
import com.raltania.tablo.model.objects.player.PlaybackSession;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.recorded.RecordedAiringCounts;
import com.raltania.tablo.model.objects.recorded.RecordedAiringInfo;
import com.raltania.tablo.model.objects.recorded.RecordedAiringUserInfo;
import com.raltania.tablo.model.objects.recorded.RecordedAiringVideoState;
import com.raltania.tablo.model.objects.recorded.RecordedChannel;
import com.raltania.tablo.model.objects.recorded.RecordedEpisode;
import com.raltania.tablo.model.objects.recorded.RecordedManualProgram;
import com.raltania.tablo.model.objects.recorded.RecordedManualProgramAiring;
import com.raltania.tablo.model.objects.recorded.RecordedMovie;
import com.raltania.tablo.model.objects.recorded.RecordedMovieAiring;
import com.raltania.tablo.model.objects.recorded.RecordedSeason;
import com.raltania.tablo.model.objects.recorded.RecordedSeries;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.recorded.RecordedShowUserInfo;
import com.raltania.tablo.model.objects.recorded.RecordedSport;
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent;
import com.raltania.tablo.model.objects.recorded.RecordingFailedError;
import com.raltania.tablo.model.objects.recorded.VideoInfo;
import com.raltania.tablo.model.objects.recorded.warnings.RecordedAiringWarning;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.HardDriveInfo;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.model.objects.server.ResolvedLocationInfo;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfoOld;
import com.raltania.tablo.model.objects.server.ServerUpdateProgress;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.objects.server.TunerInfo;
import com.raltania.tablo.model.objects.server.TunerState;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapability;
import com.raltania.tablo.model.objects.shared.Channel;
import com.raltania.tablo.model.objects.shared.ChannelNumber;
import com.raltania.tablo.model.objects.shared.DisplayFormat;
import com.raltania.tablo.model.objects.shared.FilmRating;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.shared.SportTeam;
import com.raltania.tablo.model.objects.shared.StarRating;
import com.raltania.tablo.model.objects.shared.YearDate;
import com.raltania.tablo.model.objects.tunerdevice.TunerDevice;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.model.towers.Tower;
import com.raltania.tablo.model.towers.TowerProvider;

import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members, and they are initialized once when the class loads, in declaration
 * order. The TypeToken fields and section deserializer fields must therefore stay declared above
 * sGsonBuilder, because its initializer reads them and would otherwise see null.
 */
public final class APIParser {

	/**
	 * Anonymous TypeToken subclasses keep the full parameterized type, for example
	 * APIObjectListSection keyed by StringAPISectionKey, which erasure would otherwise reduce to
	 * the raw APIObjectListSection. Gson matches an adapter registered under a parameterized Type
	 * only against that exact parameterization. Each key type therefore needs its own token here
	 * and its own registration in the builder.
	 */
	private static final TypeToken<APIObjectListSection<StringAPISectionKey>> apiObjectListStringSectionKeyType = new TypeToken <>() {
	};
	private static final TypeToken<APIObjectListSection<ObjectPathAPISectionKey>> apiObjectListObjectPathSectionKeyType = new TypeToken <>() {
	};
	private static final TypeToken<APIObjectListSection<IntegerAPISectionKey>> apiObjectListIntegerSectionKeyType = new TypeToken <>() {
	};
	private static final TypeToken<APIObjectListSection<DateAPISectionKey>> apiObjectListDateSectionKeyType = new TypeToken <>() {
	};

	/**
	 * There is one deserializer instance per section key class, each built with that key class.
	 * The builder registers each one against the Type of the token with the same key class, so
	 * these four lines pair one for one with the four tokens above.
	 */
	private static final APIObjectListSection.Deserializer<StringAPISectionKey> apiObjectListStringSectionKeyDeserializer = new APIObjectListSection.Deserializer <>(StringAPISectionKey.class);
	private static final APIObjectListSection.Deserializer<ObjectPathAPISectionKey> apiObjectListObjectPathSectionKeyDeserializer = new APIObjectListSection.Deserializer <>(ObjectPathAPISectionKey.class);
	private static final APIObjectListSection.Deserializer<IntegerAPISectionKey> apiObjectListIntegerSectionKeyDeserializer = new APIObjectListSection.Deserializer <>(IntegerAPISectionKey.class);
	private static final APIObjectListSection.Deserializer<DateAPISectionKey> apiObjectListDateSectionKeyDeserializer = new APIObjectListSection.Deserializer <>(DateAPISectionKey.class);


	/**
	 * This builder is shared by every parse in the program. serializeNulls writes null fields as
	 * JSON null instead of leaving them out. When a type gets a serializer and a deserializer in
	 * separate calls, Gson keeps both, and the adapter missing a direction defers to the other. A
	 * Class registration matches only that exact class, not subclasses, so each weekday type and
	 * the Once and Recurring config types need their own entry for the shared serializer to apply.
	 * The date format covers only plain Date fields with no adapter of their own, and its quoted Z
	 * is literal text, so no zone offset is read.
	 */
	private static final GsonBuilder sGsonBuilder = new GsonBuilder()
			.serializeNulls()
			.registerTypeAdapter(ObjectPath.class, ObjectPath.Deserializer.INSTANCE)
			.registerTypeAdapter(ObjectPath.class, ObjectPath.Serializer.INSTANCE)

			.registerTypeAdapter(StringAPISectionKey.class, StringAPISectionKey.Deserializer.INSTANCE)
			.registerTypeAdapter(StringAPISectionKey.class, StringAPISectionKey.Serializer.INSTANCE)
			.registerTypeAdapter(ObjectPathAPISectionKey.class, ObjectPathAPISectionKey.Deserializer.INSTANCE)
			.registerTypeAdapter(DateAPISectionKey.class, new DateAPISectionKey.Deserializer())

			.registerTypeAdapter(apiObjectListStringSectionKeyType.getType(), apiObjectListStringSectionKeyDeserializer)
			.registerTypeAdapter(apiObjectListObjectPathSectionKeyType.getType(), apiObjectListObjectPathSectionKeyDeserializer)
			.registerTypeAdapter(apiObjectListIntegerSectionKeyType.getType(), apiObjectListIntegerSectionKeyDeserializer)
			.registerTypeAdapter(apiObjectListDateSectionKeyType.getType(), apiObjectListDateSectionKeyDeserializer)

			.registerTypeAdapter(ServerInfo.class, ServerInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(ServerVersion.class, ServerVersion.Deserializer.INSTANCE)
			.registerTypeAdapter(ServerVersion.class, ServerVersion.Serializer.INSTANCE)
			.registerTypeAdapter(ServerInfo.Model.class, ServerInfo.Model.Deserializer.INSTANCE)
			.registerTypeAdapter(ServerInfo.Product.class, ServerInfo.Product.Deserializer.INSTANCE)
			.registerTypeAdapter(TabloType.class, TabloType.Deserializer.INSTANCE)
			.registerTypeAdapter(HardDriveInfo.class, HardDriveInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(Drive.class, Drive.Deserializer.INSTANCE)
			.registerTypeAdapter(TunerState.class, TunerState.Deserializer.INSTANCE)
			.registerTypeAdapter(TunerInfo.class, TunerInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideState.class, GuideState.Deserializer.INSTANCE)
			.registerTypeAdapter(ServerUpdateInfoOld.class, ServerUpdateInfoOld.Deserializer.INSTANCE)
			.registerTypeAdapter(LocationInfo.class, LocationInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(LocationInfo.Location.class, LocationInfo.Location.Deserializer.INSTANCE)
			.registerTypeAdapter(LocationInfo.TimeZone.class, LocationInfo.TimeZone.Deserializer.INSTANCE)

			.registerTypeAdapter(ServerCapabilities.class, ServerCapabilities.Deserializer.INSTANCE)
			.registerTypeAdapter(ServerCapability.class, ServerCapability.Deserializer.INSTANCE)

			.registerTypeAdapter(ChannelNumber.class, ChannelNumber.Deserializer.INSTANCE)
			.registerTypeAdapter(Channel.class, Channel.Deserializer.INSTANCE)
			.registerTypeAdapter(DisplayFormat.class, DisplayFormat.Deserializer.INSTANCE)

			.registerTypeAdapter(RecordedChannel.class, RecordedChannel.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedAiringInfo.class, RecordedAiringInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordingQuality.class, RecordingQuality.Deserializer.INSTANCE)
			.registerTypeAdapter(VideoInfo.class, VideoInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedAiringVideoState.class, RecordedAiringVideoState.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedAiringUserInfo.class, RecordedAiringUserInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordingFailedError.class, RecordingFailedError.Deserializer.INSTANCE)

			.registerTypeAdapter(RecordedEpisode.class, RecordedEpisode.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedAiringCounts.class, RecordedAiringCounts.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedAiringWarning.class, RecordedAiringWarning.Deserializer.INSTANCE)
			.registerTypeAdapter(ImageInfo.class, ImageInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedShow.class, RecordedShow.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedSeries.class, RecordedSeries.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedSeason.class, RecordedSeason.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedSport.class, RecordedSport.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedSportEvent.class, RecordedSportEvent.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedManualProgram.class, RecordedManualProgram.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedManualProgramAiring.class, RecordedManualProgramAiring.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedAiring.class, RecordedAiring.Deserializer.INSTANCE)

			.registerTypeAdapter(GuideChannel.class, GuideChannel.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideAiringInfo.class, GuideAiringInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideAiringScheduleInfo.class, GuideAiringScheduleInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideAiringQualifiers.class, GuideAiringQualifiers.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideEpisode.class, GuideEpisode.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideAiring.class, GuideAiring.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideAiringCounts.class, GuideAiringCounts.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideShow.class, GuideShow.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideSeries.class, GuideSeries.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideSeason.class, GuideSeason.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideMovie.class, GuideMovie.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideMovieAiring.class, GuideMovieAiring.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideSport.class, GuideSport.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideSportEvent.class, GuideSportEvent.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideManualProgram.class, GuideManualProgram.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideManualProgramAiring.class, GuideManualProgramAiring.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideGenre.class, GuideGenre.getDeserializer())

			.registerTypeAdapter(ScheduleOffsets.class, ScheduleOffsets.Deserializer.INSTANCE)
			.registerTypeAdapter(ShowScheduleInfo.class, ShowScheduleInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(ShowScheduleInfo.ScheduleRule.class, ShowScheduleInfo.ScheduleRule.Deserializer.INSTANCE)
			.registerTypeAdapter(ScheduleOffsets.OffsetSource.class, ScheduleOffsets.OffsetSource.Deserializer.INSTANCE)

			.registerTypeAdapter(RecordedShowUserInfo.class, RecordedShowUserInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedMovie.class, RecordedMovie.Deserializer.INSTANCE)
			.registerTypeAdapter(RecordedMovieAiring.class, RecordedMovieAiring.Deserializer.INSTANCE)
			.registerTypeAdapter(SportTeam.class, SportTeam.Deserializer.INSTANCE)

			.registerTypeAdapter(LiveTvAiringPrefab.class, LiveTvAiringPrefab.Deserializer.INSTANCE)
			.registerTypeAdapter(StarRating.class, StarRating.Deserializer.INSTANCE)
			.registerTypeAdapter(FilmRating.class, FilmRating.Deserializer.INSTANCE)

			.registerTypeAdapter(VideoInfo.Dimensions.class, VideoInfo.Dimensions.Deserializer.INSTANCE)
			.registerTypeAdapter(PlaybackSession.class, PlaybackSession.Deserializer.INSTANCE)

			.registerTypeAdapter(RestDateTime.class, RestDateTime.Deserializer.INSTANCE)
			.registerTypeAdapter(RestDate.class, RestDate.Deserializer.INSTANCE)

			.registerTypeAdapter(ASDevice.class, ASDevice.Deserializer.INSTANCE)
			.registerTypeAdapter(IPInfo.class, IPInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(ASNetworkInfo.class, ASNetworkInfo.getDeserializer())
			.registerTypeAdapter(ASNetworkInfo.Device.class, ASNetworkInfo.Device.getDeserializer())
			.registerTypeAdapter(ASNetworkInfo.Device.Model.class, ASNetworkInfo.Device.getModelDeserializer())
			.registerTypeAdapter(SIDInfoRequest.class, SIDInfoRequest.getSerializer())
			.registerTypeAdapter(SIDInfoRequest.Server.class, SIDInfoRequest.Server.getSerializer())
			.registerTypeAdapter(SIDInfoResponse.class, SIDInfoResponse.getDeserializer())
			.registerTypeAdapter(SIDInfoResponse.Server.class, SIDInfoResponse.getServerDeserializer())
			.registerTypeAdapter(SIDInfoResponse.Server.Details.class, SIDInfoResponse.getServerDetailsDeserializer())
			.registerTypeAdapter(SIDInfoResponse.Server.RemoteConnectState.class, SIDInfoResponse.getRemoteConnectStateDeserializer())
			.registerTypeAdapter(TimeZoneRequest.class, TimeZoneRequest.getSerializer())
			.registerTypeAdapter(TimeZoneResponse.class, TimeZoneResponse.getDeserializer())

			.registerTypeAdapter(CloudInfo.class, CloudInfo.Deserializer.INSTANCE)

			.registerTypeAdapter(ChannelScanInfo.class, ChannelScanInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(ChannelScan.class, ChannelScan.Deserializer.INSTANCE)
			.registerTypeAdapter(DiscoveredChannel.class, DiscoveredChannel.Deserializer.INSTANCE)

			.registerTypeAdapter(PhysicalChannel.class, PhysicalChannel.Deserializer.INSTANCE)

			.registerTypeAdapter(TunerDevice.class, TunerDevice.Deserializer.INSTANCE)

			.registerTypeAdapter(TowerProvider.TowersResponse.class, TowerProvider.TowersResponse.Deserializer.INSTANCE)
			.registerTypeAdapter(Tower.class, Tower.Deserializer.INSTANCE)

			.registerTypeAdapter(DebugLogFlagProvider.DebugLogResponse.class, DebugLogFlagProvider.Deserializer.INSTANCE)

			.registerTypeAdapter(KeepConfig.class, KeepConfig.Deserializer.INSTANCE)
			.registerTypeAdapter(KeepConfig.class, KeepConfig.Serializer.INSTANCE)
			.registerTypeAdapter(KeepRule.class, KeepRule.Deserializer.INSTANCE)

			.registerTypeAdapter(VideoInfo.RecordedOffsets.class, VideoInfo.RecordedOffsets.Deserializer.INSTANCE)

			.registerTypeAdapter(AccountServiceInfo.class, AccountServiceInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(GuideDataServiceInfo.class, GuideDataServiceInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(CloudDVRServiceInfo.class, CloudDVRServiceInfo.Deserializer.INSTANCE)
			.registerTypeAdapter(RegistrationInfo.class, RegistrationInfo.Deserializer.INSTANCE)


			.registerTypeAdapter(ClientException.ErrorDetails.class, ClientException.ErrorDetails.Deserializer.INSTANCE)
			.registerTypeAdapter(ServerException.ErrorInfo.class, ServerException.ErrorInfo.Deserializer.INSTANCE)

			.registerTypeAdapter(ResolvedISP.class, ResolvedISP.getDeserializer())
			.registerTypeAdapter(ISPInfo.class, ISPInfo.getDeserializer())
			.registerTypeAdapter(LinkInfo.class, LinkInfo.getDeserializer())
			.registerTypeAdapter(AccountServices.class, AccountServices.getDeserializer())
			.registerTypeAdapter(CloudService.class, CloudService.getDeserializer())
			.registerTypeAdapter(CloudServer.class, CloudServer.getDeserializer())
			.registerTypeAdapter(APIKeys.class, APIKeys.getDeserializer())
			.registerTypeAdapter(CutInfo.class, CutInfo.getDeserializer())
			.registerTypeAdapter(CutInfo.class, CutInfo.getSerializer())
			.registerTypeAdapter(CutInfo.Cut.class, CutInfo.Cut.getDeserializer())
			.registerTypeAdapter(CutInfo.Cut.class, CutInfo.Cut.getSerializer())
			.registerTypeAdapter(AccountInfo.class, AccountInfo.getDeserializer())
			.registerTypeAdapter(AccountInfo.Subscription.Guide.class, AccountInfo.Subscription.Guide.getDeserializer())
			.registerTypeAdapter(AccountInfo.Subscription.CloudDVR.class, AccountInfo.Subscription.CloudDVR.getDeserializer())
			.registerTypeAdapter(AccountInfo.Subscription.PremiumServices.class, AccountInfo.Subscription.PremiumServices.getDeserializer())
			.registerTypeAdapter(AccountInfo.Subscription.GenericService.class, AccountInfo.Subscription.GenericService.getDeserializer())
			.registerTypeAdapter(AccountInfo.Subscription.State.class, AccountInfo.Subscription.State.getDeserializer())
			.registerTypeAdapter(AccountInfo.RegistrationInfo.class, AccountInfo.RegistrationInfo.getDeserializer())
			.registerTypeAdapter(VideoInfo.CommercialSkipState.class, VideoInfo.CommercialSkipState.Deserializer.INSTANCE)
			.registerTypeAdapter(WampMessage.class, WampMessage.getDeserializer())
			.registerTypeAdapter(WampMessage.Welcome.class, WampMessage.Welcome.getDeserializer())
			.registerTypeAdapter(WampMessage.Prefix.class, WampMessage.Prefix.getDeserializer())
			.registerTypeAdapter(WampMessage.Call.class, WampMessage.Call.getDeserializer())
			.registerTypeAdapter(WampMessage.CallResult.class, WampMessage.CallResult.getDeserializer())
			.registerTypeAdapter(WampMessage.CallError.class, WampMessage.CallError.getDeserializer())
			.registerTypeAdapter(WampMessage.Subscribe.class, WampMessage.Subscribe.getDeserializer())
			.registerTypeAdapter(WampMessage.Unsubscribe.class, WampMessage.Unsubscribe.getDeserializer())
			.registerTypeAdapter(WampMessage.Publish.class, WampMessage.Publish.getDeserializer())
			.registerTypeAdapter(WampMessage.Event.class, WampMessage.Event.getDeserializer())
			.registerTypeAdapter(WampMessage.Call.class, WampMessage.Call.getSerializer())
			.registerTypeAdapter(WampConnectRequest.Guest.class, WampConnectRequest.Guest.getSerializer())
			.registerTypeAdapter(WampConnectRequest.Local.class, WampConnectRequest.Local.getSerializer())
			.registerTypeAdapter(WampConnectRequest.Remote.class, WampConnectRequest.Remote.getSerializer())
			.registerTypeAdapter(WampRegistrationRequest.class, WampRegistrationRequest.getSerializer())
			.registerTypeAdapter(WampSessionInfo.class, WampSessionInfo.getDeserializer())
			.registerTypeAdapter(IPTokenResponse.class, IPTokenResponse.getDeserializer())
			.registerTypeAdapter(IPToken.class, IPToken.getDeserializer())
			.registerTypeAdapter(WampRegistrationInfo.class, WampRegistrationInfo.getDeserializer())
			.registerTypeAdapter(WampWatchLiveRequest.class, WampWatchLiveRequest.getSerializer())
			.registerTypeAdapter(WampWatchLiveResponse.class, WampWatchLiveResponse.getDeserializer())
			.registerTypeAdapter(WampWatchRecordingRequest.class, WampWatchRecordingRequest.getSerializer())
			.registerTypeAdapter(WampWatchRecordingResponse.class, WampWatchRecordingResponse.getDeserializer())
			.registerTypeAdapter(WampStartSeedRequest.class, WampStartSeedRequest.getSerializer())
			.registerTypeAdapter(WampStartSeedResponse.class, WampStartSeedResponse.getDeserializer())
			.registerTypeAdapter(WampFinishSeedRequest.class, WampFinishSeedRequest.getSerializer())
			.registerTypeAdapter(WampSequenceNumberResponse.class, WampSequenceNumberResponse.getDeserializer())
			.registerTypeAdapter(WampStartSyncRequest.class, WampStartSyncRequest.getSerializer())
			.registerTypeAdapter(WampFinishSyncRequest.class, WampFinishSyncRequest.getSerializer())
			.registerTypeAdapter(ManualProgramDay.class, ManualProgramDay.getDeserializer())
			.registerTypeAdapter(ManualProgramDay.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Monday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Tuesday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Wednesday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Thursday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Friday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Saturday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(ManualProgramDay.Sunday.class, ManualProgramDay.getSerializer())
			.registerTypeAdapter(GuideManualProgramConfig.class, GuideManualProgramConfig.getDeserializer())
			.registerTypeAdapter(GuideManualProgramConfig.Once.class, GuideManualProgramConfig.getSerializer())
			.registerTypeAdapter(GuideManualProgramConfig.Recurring.class, GuideManualProgramConfig.getSerializer())

			.registerTypeAdapter(OfflineEvent.class, OfflineEvent.getDeserializer())
			.registerTypeAdapter(ServerUpdateInfo.class, ServerUpdateInfo.getDeserializer())
			.registerTypeAdapter(ServerUpdateInfo.LastUpdateInfo.class, ServerUpdateInfo.getLastUpdateInfoDeserializer())
			.registerTypeAdapter(ServerUpdateInfo.AvailableReleaseInfo.class, ServerUpdateInfo.getAvailableReleaseInfoDeserializer())
			.registerTypeAdapter(ServerUpdateInfo.LastReleaseInfo.class, ServerUpdateInfo.getLastReleaseInfoDeserializer())
			.registerTypeAdapter(ServerUpdateInfo.UpdateStep.class, ServerUpdateInfo.getUpdateStepDeserializer())
			.registerTypeAdapter(ServerUpdateProgress.class, ServerUpdateProgress.getDeserializer())


			.registerTypeAdapter(LocastInfo.class, LocastInfo.getDeserializer())

			.registerTypeAdapter(ResolvedLocationInfo.class, ResolvedLocationInfo.getDeserializer())
			.registerTypeAdapter(ResolvedLocationInfo.Location.class, ResolvedLocationInfo.getLocationDeserializer())
			.registerTypeAdapter(ResolvedLocationInfo.Timezone.class, ResolvedLocationInfo.getTimezoneDeserializer())

			.registerTypeAdapter(UnavailableServerException.class, UnavailableServerException.getDeserializer())
			.registerTypeAdapter(NetworkFailureServerException.class, NetworkFailureServerException.getDeserializer())

			.registerTypeAdapter(YearDate.class, YearDate.Deserializer.INSTANCE)

			.setDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

	/**
	 * This is RxJava's computation pool, bounded by the processor count. The transformers below
	 * run the JSON-to-object mapping on it, so parsing leaves whichever thread emitted the input.
	 */
	public static final Scheduler sParserScheduler = Schedulers.computation();
	/**
	 * Trampoline runs queued work on the current thread in FIFO order. After observeOn with it,
	 * downstream operators keep running on the computation worker that just did the parse instead
	 * of moving to another pool.
	 */
	public static final Scheduler sPostParserScheduler = Schedulers.trampoline();


	/**
	 * No Gson is cached: each call runs create() on the shared builder. Adapters added to the
	 * builder after an earlier call therefore still apply to every later Gson.
	 */
	public static Gson createGson() {
		return APIParser.createGsonBuilder().create();
	}

	/**
	 * Returns the shared static builder itself, not a copy. Any adapter or setting a caller adds
	 * to it changes what every later createGson call produces, everywhere in the program.
	 */
	public static GsonBuilder createGsonBuilder() {
		return sGsonBuilder;
	}

	/**
	 * Reads a required value inside a custom deserializer. A Java null element, as JsonObject.get
	 * returns for a missing member, fails with IllegalArgumentException. A null result fails with
	 * NullPointerException naming the class and the JSON. Because an explicit JSON null normally
	 * deserializes to null, data = JsonNull with classType Channel also throws here, while the
	 * Type overload below returns null for the same input.
	 */
	public static <R> R deserializeV1(JsonDeserializationContext context, JsonElement data, Class<R> classType) {
		// The missing element is checked before delegating, so it gets its own exception type,
		// distinct from the NullPointerException raised for a null result.
		if (data == null) throw new IllegalArgumentException("Cannot deserialize null as " + classType);
		R result = context.deserialize(data, classType);
		if (result == null) throw new NullPointerException("Deserialized " + classType + " is null" + " for json: " + data);
		return result;
	}

	/**
	 * Type variant for parameterized targets captured with a TypeToken. Like the Class version it
	 * rejects a missing element. It lets an explicit JSON null through as a null result and throws
	 * only when non-null JSON produced null.
	 */
	public static <R> R deserializeV1(JsonDeserializationContext context, JsonElement data, Type type) {
		if (data == null) throw new IllegalArgumentException("Cannot deserialize null as " + type);
		R result = context.deserialize(data, type);
		if (result == null && data.isJsonNull() == false) throw new NullPointerException("Deserialized " + type + " is null" + " for json: " + data);
		return result;
	}

	/**
	 * Reads an optional value. Returns absent when the element is missing or is JSON null, and
	 * also when the deserializer returns null, since fromNullable maps null to absent instead of
	 * throwing. Exceptions thrown by the nested deserializer still propagate to the caller.
	 */
	public static <R> Optional<R> deserializeOptional(JsonDeserializationContext context, JsonElement data, Class<R> classType) {
		Optional<R> result = Optional.absent();
		// The null and JsonNull checks come first, so the nested deserializer is never called for
		// a missing or null value.
		if (data != null && data.isJsonNull() == false) result = Optional.fromNullable(context.deserialize(data, classType));
		return result;
	}

	/**
	 * Same rules as the Class overload above, for parameterized target types.
	 */
	public static <R> Optional<R> deserializeOptional(JsonDeserializationContext context, JsonElement data, Type type) {
		Optional<R> result = Optional.absent();
		if (data != null && data.isJsonNull() == false) result = Optional.fromNullable(context.deserialize(data, type));
		return result;
	}

	/**
	 * Parses an existing tree into the given Type. Any Throwable, including Errors and Gson's
	 * JsonParseException, is rethrown as APIParserException with the tree's JSON text and the
	 * target type, so callers handle a single unchecked type. R is inferred at the call site and
	 * is not checked against what Gson returns.
	 */
	public static <R> R fromJson(JsonElement json, Type type) {
		try {
			return createGson().fromJson(json, type);
		} catch (Throwable throwable) {
			// toString() re-serializes the tree, so the stored text is compact JSON and may not
			// match the server's bytes exactly.
			throw new APIParserException(json.toString(), TypeToken.get(type), throwable);
		}
	}

	/**
	 * A Class argument binds to this overload rather than the Type one, because Class is the more
	 * specific parameter type. Failure handling is the same.
	 */
	public static <R> R fromJson(JsonElement json, Class<? extends R> type) {
		try {
			return createGson().fromJson(json, type);
		} catch (Throwable throwable) {
			throw new APIParserException(json.toString(), TypeToken.get(type), throwable);
		}
	}

	/**
	 * Decodes a JSON array one element at a time with the adapter for classType, so the caller
	 * supplies only the element class. Returns a new ArrayList in array order; an empty array
	 * gives an empty list. One bad element aborts the whole call, and no partial list is returned.
	 */
	public static <R> List<R> fromJsonArray(JsonElement json, Class<R> classType) {
		// R is a type variable with no runtime binding, so this Type describes an ArrayList of R
		// rather than of the concrete class. It is used only to label a failure in the exception.
		final Type type = new TypeToken<ArrayList<R>>() {
		}.getType();
		try {
			Gson gson = APIParser.createGson();
			List<R> result = new ArrayList<>();
			// Throws IllegalStateException when the element is an object, a primitive or JSON null
			// rather than an array; the catch below wraps that into APIParserException.
			JsonArray jsonArray = json.getAsJsonArray();
			// Each element goes through the same Gson instance, so adapters are looked up once and
			// reused for the rest of the loop.
			for (JsonElement jsonElement : jsonArray) result.add(gson.fromJson(jsonElement, classType));
			return result;
		} catch (Throwable throwable) {
			throw new APIParserException(json.toString(), TypeToken.get(type), throwable);
		}
	}

	/**
	 * Parses the string into a generic JsonElement tree first, then reuses the element-wise
	 * overload above.
	 */
	public static <R> List<R> fromJsonArray(String json, Class<R> classType) {
		try {
			// JsonElement uses Gson's built-in tree adapter, so this step only builds the tree; no
			// model adapters run until the call below.
			JsonElement jsonElement = createGson().fromJson(json, JsonElement.class);
			return fromJsonArray(jsonElement, classType);
		} catch (Throwable throwable) {
			// An APIParserException from the delegate is caught here as well and wrapped again.
			// The outer exception then carries the raw string and the element class, with the
			// inner one, holding the list type, as its cause.
			throw new APIParserException(json, TypeToken.get(classType), throwable);
		}
	}

	/**
	 * Parses raw JSON text directly into the target Type in one pass, with no intermediate tree.
	 * Gson returns null for a null or empty string rather than throwing. On failure the exception
	 * keeps the original string, not a re-serialized copy.
	 */
	public static <R> R fromJson(String data, final Type type) {
		try {
			return createGson().fromJson(data, type);
		} catch (Throwable throwable) {
			throw new APIParserException(data, TypeToken.get(type), throwable);
		}
	}

	/**
	 * Class overload of the string parser, with the same null handling and failure wrapping as
	 * above.
	 */
	public static <R> R fromJson(String data, Class<? extends R> type) {
		try {
			return createGson().fromJson(data, type);
		} catch (Throwable throwable) {
			throw new APIParserException(data, TypeToken.get(type), throwable);
		}
	}

	/**
	 * Parses each JSON string emitted upstream on sParserScheduler and emits the result downstream
	 * on sPostParserScheduler. Without the first observeOn, parsing would run on whichever thread
	 * emitted the string. A parse failure arrives as APIParserException through onError and ends
	 * the stream, because map does not recover from it.
	 */
	public static <R> ObservableTransformer<String, R> deserialize(Class<R> classType) {
		return jsonStringSource -> jsonStringSource
				.observeOn(sParserScheduler)
				.map(json -> APIParser.fromJson(json, classType))
				.observeOn(sPostParserScheduler);
	}

	/**
	 * Same pipeline for streams that already carry JsonElement trees. It uses the tree overload of
	 * fromJson, so no text is parsed at this step.
	 */
	public static <R> ObservableTransformer<JsonElement, R> deserializeElement(Class<R> classType) {
		return jsonElementSource -> jsonElementSource
				.observeOn(sParserScheduler)
				.map(jsonElement -> APIParser.fromJson(jsonElement, classType))
				.observeOn(sPostParserScheduler);
	}


	/**
	 * Unchecked wrapper for every failure in the parse helpers. Its message comes from the cause,
	 * because the constructor passes only the throwable to super. The offending JSON and the
	 * target type are kept separately and exposed through the getters.
	 */
	public final static class APIParserException extends RuntimeException {

		/**
		 * Type the failed parse was aiming for. fromJsonArray(String) stores the element class
		 * here, while the element overload stores the list type.
		 */
		private final TypeToken<?> typeToken;
		/**
		 * Input that failed to parse: either the caller's original string or the tree's
		 * toString(). It holds the whole payload, not just the part that failed.
		 */
		private final String json;

		public APIParserException(String json, TypeToken<?> typeToken, Throwable throwable) {
			super(throwable);
			this.typeToken = typeToken;
			this.json = json;
		}

		public TypeToken<?> getTypeToken() {
			return typeToken;
		}

		public String getJson() {
			return json;
		}
	}
}
