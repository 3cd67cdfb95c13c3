package com.raltania.player.legacy.amazon;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.amazon.audio.AudioCapabilities;
import com.google.android.exoplayer2.amazon.text.Cue;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.raltania.player.exoplayer.ExoPlayerState;
import com.raltania.player.legacy.ExoPlayerDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Drives an ExoPlayer 2.19.1 instance: HLS and MPEG-2 TS media loaded through OkHttp, rendered
 * into the given surface, with surround sound passed through only when asked for.
 */
@SuppressWarnings("deprecation")
public final class DefaultExoPlayerDelegate extends ExoPlayerDelegate<AudioCapabilities> {

    private final ExoPlayer mPlayer;
    private final DataSource.Factory mDataSourceFactory;

    public DefaultExoPlayerDelegate(
            Context context,
            SurfaceHolder surfaceHolder,
            DisplayMetrics displayMetrics,
            AudioCapabilities audioCapabilities,
            boolean surroundSoundPassthrough) {
        super(context, surfaceHolder, displayMetrics, audioCapabilities, surroundSoundPassthrough);

        // Without passthrough the sink is told the output takes PCM only, so surround streams are
        // decoded instead of passed on.
        final com.google.android.exoplayer2.audio.AudioCapabilities capabilities = surroundSoundPassthrough
                ? audioCapabilities.getCapabilities()
                : com.google.android.exoplayer2.audio.AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES;
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                               boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                return new DefaultAudioSink.Builder().setAudioCapabilities(capabilities).build();
            }
        };

        final OkHttpClient client = createOkHttpClient();
        mDataSourceFactory = () -> new OkHttpDataSource(client);

        mPlayer = new ExoPlayer.Builder(context, renderersFactory).build();
        mPlayer.addListener(new PlayerListener());
        mPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                                    MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                if (getListener() != null) {
                    getListener().onLoadError(error);
                }
            }
        });
        mPlayer.setVideoSurfaceHolder(surfaceHolder);
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void openHLSMedia(Uri mediaPath) {
        mPlayer.setMediaSource(new HlsMediaSource.Factory(mDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(mediaPath)));
        mPlayer.prepare();
    }

    @Override
    public void openMPEG2Media(Uri mediaPath) {
        mPlayer.setMediaSource(new ProgressiveMediaSource.Factory(mDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(mediaPath)));
        mPlayer.prepare();
    }

    @Override
    public void play() {
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void togglePlayback() {
        mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
    }

    @Override
    public void seekToPosition(long positionMillis) {
        mPlayer.seekTo(positionMillis);
    }

    @Override
    public long getCurrentPositionMillis() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPositionMillis() {
        return mPlayer.getBufferedPosition();
    }

    @Override
    public long getDurationMillis() {
        final long duration = mPlayer.getDuration();
        return duration == C.TIME_UNSET ? LENGTH_UNSET : duration;
    }

    /**
     * @return whether the media has a captions track.
     */
    @Override
    public boolean setCaptionsTrackEnabled(boolean enabled) {
        mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
                .setSelectUndeterminedTextLanguage(enabled)
                .build());
        return mPlayer.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT);
    }

    private final class PlayerListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // ExoPlayer's STATE_ values are the ones ExoPlayerDelegate declares.
            setExoPlayerState(new ExoPlayerState(playbackState, mPlayer.getPlayWhenReady()));
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            setExoPlayerState(new ExoPlayerState(mPlayer.getPlaybackState(), playWhenReady));
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (getListener() != null) {
                getListener().onPlaybackError(error);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (getListener() != null) {
                getListener().onVideoSizeChanged(videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (getListener() != null) {
                getListener().onRenderedFirstFrame();
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            if (getListener() == null) {
                return;
            }
            final List<CueHolder> cues = new ArrayList<>();
            for (com.google.android.exoplayer2.text.Cue cue : cueGroup.cues) {
                cues.add(new CueHolder(new Cue(cue)));
            }
            getListener().onCues(cues);
        }
    }

    /**
     * Loads media over the app's OkHttpClient, so requests carry its user agent.
     */
    private static final class OkHttpDataSource extends BaseDataSource {
        private final OkHttpClient mClient;
        private Response mResponse;
        private InputStream mStream;
        private long mBytesRemaining;

        OkHttpDataSource(OkHttpClient client) {
            super(/* isNetwork= */ true);
            mClient = client;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            final Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                final String end = dataSpec.length != C.LENGTH_UNSET
                        ? Long.toString(dataSpec.position + dataSpec.length - 1) : "";
                request.header("Range", "bytes=" + dataSpec.position + "-" + end);
            }

            final Response response = mClient.newCall(request.build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new HttpDataSource.InvalidResponseCodeException(response.code(), response.message(),
                        null, response.headers().toMultimap(), dataSpec, new byte[0]);
            }
            mResponse = response;
            mStream = response.body().byteStream();

            // A server that ignores the range sends the whole resource.
            final long skip = response.code() == 200 ? dataSpec.position : 0;
            for (long skipped = 0; skipped < skip; ) {
                final long n = mStream.skip(skip - skipped);
                if (n <= 0) {
                    throw new IOException("Unable to skip to position " + dataSpec.position);
                }
                skipped += n;
            }
            final long contentLength = response.body().contentLength();
            mBytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                    : contentLength != -1 ? contentLength - skip : C.LENGTH_UNSET;

            transferStarted(dataSpec);
            return mBytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (mBytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            final int toRead = mBytesRemaining == C.LENGTH_UNSET
                    ? length : (int) Math.min(length, mBytesRemaining);
            final int read = mStream.read(buffer, offset, toRead);
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            if (mBytesRemaining != C.LENGTH_UNSET) {
                mBytesRemaining -= read;
            }
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return mResponse == null ? null : Uri.parse(mResponse.request().url().toString());
        }

        @Override
        public void close() {
            if (mResponse != null) {
                mResponse.close();
                mResponse = null;
                mStream = null;
                transferEnded();
            }
        }
    }
}
