/*
 * Stand-in for Google Play services' Cast module, for the phone UI under Robolectric (the start
 * command and tests): there are no Play services there, so CastContext.getSharedInstance would throw.
 * These Robolectric shadows give a Cast context with the app's options, no cast devices around and
 * no session.
 * Use with @Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class}).
 */
package com.raltania.stubs.hosts;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.raltania.tablo.mobile.ui.player.cast.CastOptionsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class CastStandIn {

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
        protected int getCastState() { return CastState.NO_DEVICES_AVAILABLE; }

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
        protected CastSession getCurrentCastSession() { return null; }

        @Implementation
        protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) { }

        @Implementation
        protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) { }
    }
}
