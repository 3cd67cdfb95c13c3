/*
 * Models a streaming session parsed from server JSON. The deserializer reads the token, playlist
 * URL and expiry, plus an optional BIF URL and optional cut list. It also converts the keep-alive
 * interval from seconds to milliseconds, trying "keepalive" before "keepalive_interval". The
 * resource path is built from the token, so sessions with the same token share a path. Instances
 * are immutable: mutatePlaylistURL returns a copy, and equals, hashCode and toString cover every
 * field.
 */
package com.raltania.tablo.model.objects.player;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.Date;

/**
 * A session used to stream video.
 * <p>
 * Video can be streamed with PlaybackSession#getPlaylistURL.
 * PlaybackSession#getKeepAliveIntervalMs gives the interval in milliseconds
 * at which the session is to be kept alive.
 */
public final class PlaybackSession implements ResourceType {

    /**
     * Not read from JSON; the constructor derives it from the token.
     */
    private final ResourcePath mPath;
    private final String       mToken;
    private final URI          mPlaylistURL;
    /**
     * Filled from "bif_url_hd" through APIParser.deserializeOptional.
     */
    private final Optional<URL> mBifURL;
    private final Date         mExpiration;
    private final Optional<CutInfo> mCommercialCutInfo;
    /**
     * Zero when neither keep-alive key yields a value.
     */
    private final long mKeepAliveIntervalMs;

    private PlaybackSession(final String token,
                            final URI playlistURL,
                            final Optional<URL> bIfURL,
                            final Date expiration,
                            final Optional<CutInfo> commercialCutInfo,
                            final long keepAliveIntervalMs) {
        // Example: token "abc" gives the path "/player/sessions/abc".
        mPath = new ResourcePath("/player/sessions/" + token);
        mToken = token;
        mPlaylistURL = playlistURL;
        mBifURL = bIfURL;
        mExpiration = expiration;
        mCommercialCutInfo = commercialCutInfo;
        mKeepAliveIntervalMs = keepAliveIntervalMs;
    }

    @SuppressWarnings("unused")
    public String getToken() {
        return mToken;
    }

    public URI getPlaylistURL() {
        return mPlaylistURL;
    }

    public Optional<URL> getBifURL() {
        return mBifURL;
    }

    @SuppressWarnings("unused")
    public Date getExpiration() {
        return mExpiration;
    }

    public Optional<CutInfo> getCommercialCutInfo() {
        return mCommercialCutInfo;
    }

    public long getKeepAliveIntervalMs() {
        return mKeepAliveIntervalMs;
    }

    /**
     * Goes through the constructor with the same token, so the copy gets an equal path and differs
     * only in the playlist URL. The receiver is left unchanged.
     */
    public PlaybackSession mutatePlaylistURL(final URI playlistURL) {
        return new PlaybackSession(mToken, playlistURL, mBifURL, mExpiration, mCommercialCutInfo, mKeepAliveIntervalMs);
    }

    @Override
    public ResourcePath getPath() {
        return mPath;
    }

    @SuppressWarnings("NullableProblems")
    public static final class Deserializer implements JsonDeserializer<PlaybackSession> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public PlaybackSession deserialize(final JsonElement json,
                                           final Type type,
                                           final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();

            final String token = APIParser.deserializeV1(context, object.get("token"), String.class);
            // URI.create throws IllegalArgumentException when the string is not a valid URI.
            final URI playlistURL = URI.create(APIParser.deserializeV1(context, object.get("playlist_url"), String.class));
            final Date expiration = APIParser.deserializeV1(context, object.get("expires"), RestDateTime.class).getDate();
            final Optional<URL> bifURL = APIParser.deserializeOptional(context, object.get("bif_url_hd"), URL.class);
            final Optional<CutInfo> commercialCutInfo = APIParser.deserializeOptional(context, object.get("cutlist"), CutInfo.class);

            // "keepalive" wins. "keepalive_interval" is read only when the first key yields
            // nothing.
            Optional<Double> keepaliveSeconds = APIParser.deserializeOptional(context, object.get("keepalive"), Double.class);
            if (!keepaliveSeconds.isPresent()) {
                keepaliveSeconds = APIParser.deserializeOptional(context, object.get("keepalive_interval"), Double.class);
            }
            final double keepAliveIntervalSeconds = keepaliveSeconds.or(0.0);
            // The cast truncates toward zero. Example: 2.5 seconds gives 2500 ms, while 0.0004
            // seconds gives 0.4 and so 0 ms.
            final long keepAliveIntervalMs = (long) (keepAliveIntervalSeconds * 1000);

            return new PlaybackSession(token, playlistURL, bifURL, expiration, commercialCutInfo, keepAliveIntervalMs);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Compares exact classes; the class is final, so this matches an instanceof test.
        if (o == null || getClass() != o.getClass()) return false;

        final PlaybackSession that = (PlaybackSession) o;

        if (mKeepAliveIntervalMs != that.mKeepAliveIntervalMs) return false;
        if (!mPath.equals(that.mPath)) return false;
        if (!mToken.equals(that.mToken)) return false;
        if (!mPlaylistURL.equals(that.mPlaylistURL)) return false;
        if (!mBifURL.equals(that.mBifURL)) return false;
        if (!mExpiration.equals(that.mExpiration)) return false;
        return mCommercialCutInfo.equals(that.mCommercialCutInfo);

    }

    @Override
    public int hashCode() {
        int result = mPath.hashCode();
        result = 31 * result + mToken.hashCode();
        result = 31 * result + mPlaylistURL.hashCode();
        result = 31 * result + mBifURL.hashCode();
        result = 31 * result + mExpiration.hashCode();
        result = 31 * result + mCommercialCutInfo.hashCode();
        // Folds the 64-bit interval into 32 bits by XOR of its high half into its low half, the
        // same formula Long.hashCode uses.
        result = 31 * result + (int) (mKeepAliveIntervalMs ^ (mKeepAliveIntervalMs >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "PlaybackSession{" +
               "mPath=" + mPath +
               ", mToken='" + mToken + '\'' +
               ", mPlaylistURL=" + mPlaylistURL +
               ", mBifURL=" + mBifURL +
               ", mExpiration=" + mExpiration +
               ", mCommercialCutInfo=" + mCommercialCutInfo +
               ", mKeepAliveIntervalMs=" + mKeepAliveIntervalMs +
               '}';
    }
}
