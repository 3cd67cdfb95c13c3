package com.raltania.tablo.ui.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.LibraryGlideModule;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.http.UserAgentInterceptor;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * LibraryGlideModule subclass which determines whether Glide loads URLs through OkHttp or not.
 */
public class TabloGlideModule extends LibraryGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Optional behavior for using OkHttp instead of HttpUrlConnection; only invoked when the
        // app config asks for it
        if (AppConfig.versionUsesOkHttpGlideModule()) {
            // The user agent interceptor goes on at the network level, so it applies to every
            // request actually sent, redirects included.
            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor())
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS);
            // Stetho is added only when the config enables it; otherwise no inspection interceptor
            // is attached.
            if (AppConfig.versionUsesStetho()) {
                okHttpBuilder.addNetworkInterceptor(new StethoInterceptor());
            }
            // The client is built once here and shared by every image load that goes through the
            // replaced loader.
            OkHttpClient okHttpClient = okHttpBuilder.build();
            // Limit simultaneous requests from the Dispatcher
            okHttpClient.dispatcher().setMaxRequests(3);
            // Replacing the GlideUrl to InputStream loader sends every URL-based image load
            // through this client; when the config flag is off, Glide's default loader stays in
            // place.
            registry.replace(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(okHttpClient));
        }
    }
}
