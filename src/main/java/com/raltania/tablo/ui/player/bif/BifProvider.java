/*
 * Loads BIF data either from a local file or by downloading it from a URL into an on-disk cache
 * file. It then parses the file with BifParser on the computation scheduler and delivers the
 * result on the Android main thread. The URI entry point picks a path by scheme, and remote URLs
 * go through readBifFile. readBifFile cancels the download held in mActiveHttpCall before
 * enqueueing a new one, so a provider keeps one live request at a time. Downloaded bodies are
 * written to a file named from the URL string's hash inside a "snapshots.bif" directory, which
 * also backs OkHttp's response cache. The cache root is chosen on each call: external cache first,
 * then internal, each needing read and write access and at least 2 MiB free.
 */
package com.raltania.tablo.ui.player.bif;

import android.content.Context;
import android.os.StatFs;

import com.raltania.tablo.model.http.UserAgentInterceptor;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public final class BifProvider {

    /**
     * 31457280 is 30 × 1024 × 1024 bytes, the most OkHttp's Cache may keep in the BIF directory.
     */
    private static final int HTTP_CACHE_SIZE = 31457280; // 30mb

    /**
     * A cache root with fewer free bytes than this (2097152) is rejected by
     * directoryMeetsBifRequirements.
     */
    private static final long MIN_REQUIRED_CACHE_SPACE_BYTES = 2 * 1024 * 1024; // 2mb

    private static final String BIF_CACHE_DIR = "snapshots.bif";

    // ==========================================================

    private OkHttpClient mHttpClient;

    private Cache mHttpCache;

    /**
     * Holds the most recent download so readBifFile can cancel it before starting another from the
     * same provider.
     */
    private Call mActiveHttpCall;

    private Context mContext;

    // ==========================================================

    public BifProvider(Context context) throws IOException {
        mContext = context;
        // Throws FileNotFoundException, an IOException, when neither cache root is usable, because
        // the OkHttp cache is placed in the BIF directory here at construction.
        mHttpCache = new Cache(getBifCacheDirectory(), HTTP_CACHE_SIZE);
        mHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new UserAgentInterceptor())
                .cache(mHttpCache)
                .build();
    }

    // ==========================================================

    public Observable<Bif> get(URI uri) {
        // Any scheme containing "file" is read from disk by its path. Every other scheme is
        // converted to a URL, and a string that URL rejects comes back as an error Observable
        // rather than a thrown exception.
        if (uri.getScheme().contains("file")) {
            return get(new File(uri.getPath()));
        } else {
            try {
                return this.get(new URL(uri.toString()));
            } catch (MalformedURLException exception) {
                return Observable.error(exception);
            }
        }
    }

    public Observable<Bif> get(URL url) {
        // readBifFile emits at most one file, so concatMap yields at most one parsed Bif per
        // download.
        return getBifFile(url)
                .concatMap(this::parseBifFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Bif> get(File file) {
        // The filter and take(1) mean a missing file completes empty with no error, while an
        // existing one is parsed once.
        return Observable.just(file)
                .subscribeOn(Schedulers.io())
                .filter(File::exists)
                .take(1L)
                .flatMap(this::parseBifFile)
                .observeOn(AndroidSchedulers.mainThread());
    }

    // ==========================================================

    private Observable<File> getBifFile(URL url) {
        return readBifFile(url);
    }

    /**
     * Download BIF from server into a cache file
     */
    private Observable<File> readBifFile(final URL url) {
        return Observable.<File>create(emitter -> {

            // Cancelling an enqueued OkHttp call reports an IOException to that call's onFailure,
            // so the earlier subscriber, if still subscribed, ends with an error.
            if (mActiveHttpCall != null) {
                mActiveHttpCall.cancel();
                mActiveHttpCall = null;
            }

            Request request = new Request.Builder().url(url).build();

            mActiveHttpCall = mHttpClient.newCall(request);
            // enqueue runs the callbacks on OkHttp's own dispatcher threads, not the io scheduler;
            // the observeOn below moves emissions back to the main thread.
            mActiveHttpCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The error is skipped once the subscriber has disposed, since onError after
                    // disposal would go to RxJava's global error handler instead.
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // The name is the decimal hashCode of the URL string; a URL hashing to -1234
                    // becomes file "-1234". Each later download of the same URL overwrites that
                    // file.
                    File cacheFile = new File(getBifCacheDirectory(), bifCacheFileNameForUrl(url));

                    try {
                        // The whole body is written and the sink closed before anything is
                        // emitted, so subscribers only receive a fully written file.
                        BufferedSink sink = Okio.buffer(Okio.sink(cacheFile));
                        sink.writeAll(response.body().source());
                        sink.close();
                    } catch (IOException exception) {
                        emitter.tryOnError(exception);
                        return;
                    }

                    emitter.onNext(cacheFile);
                    emitter.onComplete();
                }
            });
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Parse BIF File
     */
    private Observable<Bif> parseBifFile(File file) {
        return Observable.<Bif>create(emitter -> {
            try {
                // Any exception from parsing becomes onError on this stream rather than escaping
                // the subscription.
                Bif bif = BifParser.parse(file);
                emitter.onNext(bif);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        })
        .subscribeOn(Schedulers.computation());
    }

    // ==========================================================
    // Bif Cache Directory
    // ==========================================================

    private File getBifCacheDirectory() throws FileNotFoundException {
        // Creates snapshots.bif under the chosen root if it is absent, so the returned path
        // normally names an existing directory.
        ensureBifCacheDirectoryExists();

        File cacheDirectory = findAcceptableCacheDirectory();
        return new File(cacheDirectory, BIF_CACHE_DIR);
    }

    private void ensureBifCacheDirectoryExists() throws FileNotFoundException {
        File rootCacheDir = findAcceptableCacheDirectory();
        if (rootCacheDir == null) {
            throw new FileNotFoundException("Cache dir does not exist. " + "Have you removed the internal storage volume?");
        }
        // Only a directory named exactly snapshots.bif counts; a plain file of that name does not.
        // listFiles returns null when the root cannot be listed, which also leads to a create
        // attempt.
        File[] bifCacheDirs = rootCacheDir.listFiles(new BifCacheDirFilter());
        if (bifCacheDirs == null || bifCacheDirs.length < 1) {
            createBifCacheDirectory(rootCacheDir);
        }
    }

    private void createBifCacheDirectory(File rootCacheDir) {
        File bifCacheDir = new File(rootCacheDir, BIF_CACHE_DIR);
        //noinspection ResultOfMethodCallIgnored
        bifCacheDir.mkdir();
    }

    private File findAcceptableCacheDirectory() throws FileNotFoundException {
        // getExternalCacheDir may return null when shared storage is unavailable, and
        // directoryMeetsBifRequirements rejects null.
        File externalCacheDir = mContext.getExternalCacheDir();
        if (directoryMeetsBifRequirements(externalCacheDir)) {
            Timber.i("Using external cache directory for BIF: " + externalCacheDir);
            return externalCacheDir;
        }
        File internalCacheDir = mContext.getCacheDir();
        if (directoryMeetsBifRequirements(internalCacheDir)) {
            Timber.i("Using internal cache directory for BIF: " + internalCacheDir);
            return internalCacheDir;
        }
        // Reached when both roots are null, unreadable, unwritable or have less than 2 MiB free.
        throw new FileNotFoundException(
        "Could not find acceptable location for BIF cache. " +
        "This may be due to a removed internal storage volume, or lack of " +
        "available disk space."
        );
    }

    private boolean directoryMeetsBifRequirements(File dir) {
        // The null check comes first so StatFs is never built on a null directory.
        return dir != null && dir.canWrite() && dir.canRead() &&
               availableBytesInDirectory(dir) >= MIN_REQUIRED_CACHE_SPACE_BYTES;
    }

    private long availableBytesInDirectory(File dir) {
        StatFs statFs = new StatFs(dir.getAbsolutePath());
        // Both factors are widened to long before multiplying, so 4096-byte blocks × 1,000,000
        // available blocks gives 4,096,000,000 without int overflow.
        return ((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks());
    }

    private String bifCacheFileNameForUrl(URL url) {
        return String.valueOf(url.toString().hashCode());
    }

    private static final class BifCacheDirFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Matches only the BIF subdirectory when listing the cache root.
            return file.isDirectory() && file.getName().equals(BIF_CACHE_DIR);
        }
    }
}
