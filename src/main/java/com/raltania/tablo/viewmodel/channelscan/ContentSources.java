/*
 * Turns a channel-scan source into a stream of view states. Either the committed scan named by the
 * server's channel-scan info or an active scan given by path is watched, and each emission becomes
 * Loading, Error, ScanRequired, Scanning or Ready. Scanning and Ready states combine the server's
 * model type, live tuner info and the scan's discovered-channel list into a ViewData. switchMap is
 * used at each level, so a newer scan, scan reference or model type drops the streams built for
 * the older one.
 */
package com.raltania.tablo.viewmodel.channelscan;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.rx.transformers.toOptional;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.objects.channelscan.ChannelScan;
import com.raltania.tablo.model.objects.channelscan.DiscoveredChannel;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.server.TunerInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.channelscan.ChannelScanVM.ScanSource;
import com.raltania.tablo.viewmodel.channelscan.ChannelScanVM.State;
import com.raltania.tablo.viewmodel.channelscan.ChannelScanVM.ViewData;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

final class ContentSources {
  private ContentSources() {}

  public static Observable<State> subscribeStateForScanSource(final Tablo tablo, final ScanSource scanSource) {
    // Dispatches on the ScanSource subtype. A null source fails both instanceof tests, just like
    // an unknown subtype, and reaches the IllegalArgumentException.
    if (scanSource instanceof ScanSource.CommittedScan) {
      return subscribeStateForCommittedScan(tablo);
    } else if (scanSource instanceof ScanSource.ActiveScan) {
      return subscribeStateForScan(tablo, ((ScanSource.ActiveScan) scanSource).getScanPath());
    } else {
      throw new IllegalArgumentException("Unknown ChannelScanVM.ScanSource: " + scanSource);
    }
  }

  public static Observable<State> subscribeStateForCommittedScan(final Tablo tablo) {
    // toLoaded wraps the Optional scan so that loading, error and value can be told apart. Errors
    // become UserExceptions through UserExceptions.fromException, and distinctUntilChanged drops a
    // state equal to the one just emitted.
    return subscribeCommittedScan(tablo)
      .compose(new toLoaded<>(UserExceptions::fromException))
      .switchMap(loadedCommittedScan -> {
        if (loadedCommittedScan.isLoading()) {
          return createLoadingState();
        } else if (loadedCommittedScan.isError()) {
          return createErrorState(loadedCommittedScan.getError());
        } else {
          final Optional<ChannelScan> committedScan = loadedCommittedScan.getValue();
          if (committedScan.isPresent()) {
            return createStateForChannelScan(tablo, committedScan.get());
          } else {
            return createScanRequiredState();
          }
        }
      })
      .distinctUntilChanged();
  }

  public static Observable<State> subscribeStateForScan(final Tablo tablo, final ObjectPath scanPath) {
    return subscribeActiveScan(tablo, scanPath)
      .compose(new toLoaded<>(ex -> {
        if (ex instanceof DeletedException) {
          return new UserException(
            new LocalizedString(R.string.channel_scan_failed_to_load_error),
            ex
          );
        } else {
          return UserExceptions.fromException(ex);
        }
      }))
      .switchMap(loadedScan -> {
        // Unlike the committed path, loading emits nothing here. switchMap still ends the previous
        // inner stream, so the last emitted state stays current until the scan loads or fails.
        if (loadedScan.isLoading()) {
          return Observable.empty();
        } else if (loadedScan.isError()) {
          return createErrorState(loadedScan.getError());
        } else {
          return createStateForChannelScan(tablo, loadedScan.getValue());
        }
      })
      .distinctUntilChanged();
  }

  private static Observable<State.Loading> createLoadingState() {
    return Observable.just(new State.Loading());
  }

  private static Observable<State.ScanRequired> createScanRequiredState() {
    return Observable.just(new State.ScanRequired());
  }

  private static Observable<State.Error> createErrorState(final UserException exception) {
    return Observable.just(new State.Error(exception));
  }

  private static Observable<? extends State> createStateForChannelScan(final Tablo tablo, final ChannelScan scan) {
    // Completed scans become Ready, whose ViewData carries no progress; unfinished scans become
    // Scanning with progress.
    if (scan.isCompleted()) {
      return createReadyState(tablo, scan);
    } else {
      return createScanningState(tablo, scan);
    }
  }

  private static Observable<State.Scanning> createScanningState(final Tablo tablo, final ChannelScan scan) {
    // The model type is fetched first. combineLatest then emits only after both tuner info and a
    // fulfilled channel list have arrived, and again on each later change of either one.
    return tablo.getAPI().getServerInfo()
      .map(serverInfo -> serverInfo.getModel().getType())
      .switchMap(tabloType -> {
        return Observable.<TunerInfo, List<ChannelViewData>, State.Scanning>combineLatest(
          tablo.getAPI().subscribeTunerInfo(),
          subscribeDiscoveredChannelsForScan(tablo, scan.getPath()),
          (tunerInfo, channels) -> {
            // Progress is read from the scan captured by this closure. It changes only when the
            // scan stream emits a new ChannelScan and the outer switchMap rebuilds this stream.
            final float progress = scan.getProgress();
            final ViewData scanViewData = new ViewData(tabloType, tunerInfo.getActiveTunerCount(), scan.getPath(), progress, channels);
            return new State.Scanning(scanViewData);
          }
        ).distinctUntilChanged();
      });
  }

  private static Observable<State.Ready> createReadyState(final Tablo tablo, final ChannelScan scan) {
    return tablo.getAPI().getServerInfo()
      .map(serverInfo -> serverInfo.getModel().getType())
      .switchMap(tabloType -> {
        return Observable.<TunerInfo, List<ChannelViewData>, State.Ready>combineLatest(
          tablo.getAPI().subscribeTunerInfo(),
          subscribeDiscoveredChannelsForScan(tablo, scan.getPath()),
          (tunerInfo, channels) -> {
            final ViewData scanViewData = new ViewData(tabloType, tunerInfo.getActiveTunerCount(), scan.getPath(), channels);
            return new State.Ready(scanViewData);
          }
        ).distinctUntilChanged();
      });
  }

  private static Observable<List<ChannelViewData>> subscribeDiscoveredChannelsForScan(final Tablo tablo, final ObjectPath scanPath) {
    return tablo.getAPI().subscribeDiscoveredChannelsList(scanPath)
      .filter(FulfilledList::isFulfilled)
      .map(discoveredChannels -> {
        // A fresh list is built on each emission, so an earlier emitted list is never changed by a
        // later one.
        final List<ChannelViewData> channels = Lists.newArrayList();
        for (final Fulfilled<DiscoveredChannel> channel : discoveredChannels) {
          final DiscoveredChannel discoveredChannel = channel.getObject();
          channels.add(ChannelViewData.fromDiscoveredChannel(discoveredChannel));
        }

        return channels;
      });
  }

  private static Observable<Optional<ChannelScan>> subscribeCommittedScan(final Tablo tablo) {
    return tablo.getAPI().subscribeChannelScanInfo()
      .switchMap(channelScanInfo -> {
        // Without a committed scan reference, absent is emitted directly instead of subscribing to
        // a scan.
        if (!channelScanInfo.getCommittedScan().isPresent()) {
          return Observable.just(Optional.<ChannelScan>absent());
        }

        final ObjectPath committedScanReference = channelScanInfo.getCommittedScan().get();
        // When the reference changes, switchMap drops the subscription to the previously committed
        // scan.
        return tablo.getAPI().subscribeChannelScan(committedScanReference)
          .compose(new toOptional<>());
      })
      .distinctUntilChanged();
  }

  private static Observable<ChannelScan> subscribeActiveScan(final Tablo tablo, final ObjectPath scanPath) {
    return tablo.getAPI().subscribeChannelScan(scanPath);
  }

  public static Observable<ChannelScan> startChannelScan(final Tablo tablo) {
    return tablo.getAPI().createChannelScan();
  }
}
