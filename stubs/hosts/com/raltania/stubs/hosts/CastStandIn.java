/*
 * Stand-in for Google Play services' Cast module, for the phone UI under Robolectric (the start
 * command and tests): there are no Play services there, so CastContext.getSharedInstance would throw.
 * These Robolectric shadows give a Cast context with the app's options, no cast devices around and
 * no session.
 * Use with @Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class}).
 * With CastStandIn.MediaClient added too, connect() gives one connected session on a cast device;
 * its media client records what it is sent (loadedMedia(), loadOptions()) and reports the progress
 * a test gives (progress()).
 */
package com.raltania.stubs.hosts;

import android.preference.PreferenceManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.raltania.tablo.mobile.ui.player.cast.CastOptionsProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class CastStandIn {

    /** The name the cast device goes by. */
    public static final String DEVICE_NAME = "Living room TV";

    private static CastSession sSession;
    private static RemoteMediaClient sClient;
    private static final List<MediaLoadOptions> sLoads = new ArrayList<>();
    private static final List<MediaInfo> sMedia = new ArrayList<>();
    private static final List<RemoteMediaClient.ProgressListener> sListeners = new ArrayList<>();

    private CastStandIn() {
    }

    /**
     * A cast device is connected, with one session (before the app looks). Robolectric can't
     * instrument CastSession (its constructor fails verification), so the session and the device
     * are made without constructors and given the fields their getters read (Play services 21.2.0).
     */
    public static void connect() throws ReflectiveOperationException {
        // The cast button's introduction counts as seen: its highlight pulses without end, which
        // keeps Robolectric's main looper from ever going idle.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("googlecast-introOverlayShown", true).commit();
        sClient = Shadow.newInstanceOf(RemoteMediaClient.class);
        CastDevice device = allocate(CastDevice.class);
        set(CastDevice.class, device, "zzd", DEVICE_NAME);
        CastSession session = allocate(CastSession.class);
        set(CastSession.class, session, "zzj", sClient);
        set(CastSession.class, session, "zzk", device);
        Class<?> proxy = Class.forName("com.google.android.gms.cast.framework.zzak");
        set(Session.class, session, "zzb", Proxy.newProxyInstance(proxy.getClassLoader(), new Class<?>[] {proxy},
                (self, method, args) -> method.getName().equals("zzp")));
        sSession = session;
    }

    private static <T> T allocate(Class<T> type) throws ReflectiveOperationException {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object instance = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), type);
        return type.cast(instance);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** No cast device again, and nothing recorded. */
    public static void disconnect() {
        sSession = null;
        sClient = null;
        sLoads.clear();
        sMedia.clear();
        sListeners.clear();
    }

    /** The media the session's client was asked to load, in order. */
    public static List<MediaInfo> loadedMedia() { return new ArrayList<>(sMedia); }

    /** The load options sent with each of loadedMedia(). */
    public static List<MediaLoadOptions> loadOptions() { return new ArrayList<>(sLoads); }

    /** The cast device reports its playback position to the client's progress listeners. */
    public static void progress(long positionMs, long durationMs) {
        for (RemoteMediaClient.ProgressListener listener : new ArrayList<>(sListeners)) listener.onProgressUpdated(positionMs, durationMs);
    }

    @Implements(CastContext.class)
    public static class Context {
        private static CastContext sInstance;
        private static SessionManager sSessions;
        private static CastOptions sOptions;

        @Implementation
        protected static synchronized CastContext getSharedInstance(android.content.Context context) {
            if (sInstance == null) {
                sInstance = Shadow.newInstanceOf(CastContext.class);
                sSessions = Shadow.newInstanceOf(SessionManager.class);
                sOptions = new CastOptionsProvider().getCastOptions(context);
            }
            return sInstance;
        }

        @Implementation
        protected CastOptions getCastOptions() { return sOptions; }

        @Implementation
        protected int getCastState() { return sSession == null ? CastState.NO_DEVICES_AVAILABLE : CastState.CONNECTED; }

        /**
         * Listeners are dropped here, unlike Cast, which calls them on each state change;
         * connect() and disconnect() notify nobody.
         */
        @Implementation
        protected void addCastStateListener(CastStateListener listener) { }

        @Implementation
        protected void removeCastStateListener(CastStateListener listener) { }

        @Implementation
        protected SessionManager getSessionManager() { return sSessions; }

        @Implementation
        protected MediaRouteSelector getMergedSelector() { return MediaRouteSelector.EMPTY; }
    }

    @Implements(SessionManager.class)
    public static class Sessions {
        @Implementation
        protected CastSession getCurrentCastSession() { return sSession; }

        /**
         * Listeners are dropped here, unlike Cast, which tells them when sessions start and end.
         */
        @Implementation
        protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) { }

        @Implementation
        protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) { }
    }

    @Implements(RemoteMediaClient.class)
    public static class MediaClient {
        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaInfo media, MediaLoadOptions options) {
            sMedia.add(media);
            sLoads.add(options);
            return null;
        }

        @Implementation
        protected MediaInfo getMediaInfo() { return sMedia.isEmpty() ? null : sMedia.get(sMedia.size() - 1); }

        @Implementation
        protected MediaQueueItem getCurrentItem() { return null; }

        /**
         * periodMs is ignored: listeners hear only what progress() reports, not periodic updates
         * as in Cast.
         */
        @Implementation
        protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) { return sListeners.add(listener); }

        @Implementation
        protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) { sListeners.remove(listener); }

        /**
         * This is true once anything is loaded; pause() and seek() change nothing here, unlike
         * Cast.
         */
        @Implementation
        protected boolean isPlaying() { return !sMedia.isEmpty(); }

        @Implementation
        protected boolean isBuffering() { return false; }

        @Implementation
        protected boolean isPaused() { return false; }

        @Implementation
        protected int getIdleReason() { return 0; }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) { return null; }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> play() { return null; }

        @Implementation
        protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() { return null; }
    }
}
