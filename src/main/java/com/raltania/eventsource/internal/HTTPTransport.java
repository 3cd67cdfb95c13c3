/*
 * Streams server-sent events over HTTP with OkHttp: open enqueues a GET with the stream headers,
 * reports the status and content type as a response event, then reads the body and forwards it as
 * UTF-8 data events. Reading runs on one single-thread executor and every event passes through a
 * second one, so the callback gets events one at a time in queue order. setCallback must come
 * before open, since each event task calls whatever callback is stored when it runs.
 */
package com.raltania.eventsource.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import timber.log.Timber;

public class HTTPTransport implements SSETransport {

    private static final int DEFAULT_RECONNECTION_TIME_MILLIS = 1000;
    /**
     * close matches on this tag; each instance builds its own client, so only this instance's
     * calls are seen.
     */
    private static final String REQUEST_TAG = "/http/sse";

    private final URI mUri;
    private final AtomicReference<TransportCallback> mCallback;
    /**
     * Runs processStreamInternal; being single-threaded, a stream from a later open is only read
     * after the earlier one ends.
     */
    private final ExecutorService mTransportExecutor;
    /**
     * One thread delivers every event, keeping them in submission order.
     */
    private final ExecutorService mCallbackExecutor;
    private final OkHttpClient mHttpClient;
    private final HeaderGenerator mHeaderGenerator;

    public HTTPTransport(URI uri) {
        this(uri, null);
    }

    public HTTPTransport(URI uri, HeaderGenerator headerGenerator) {
        mUri = uri;
        mCallback = new AtomicReference<TransportCallback>(null);
        mTransportExecutor = Executors.newSingleThreadExecutor();
        mCallbackExecutor = Executors.newSingleThreadExecutor();
        mHeaderGenerator = headerGenerator;

        // The one-day read timeout lets a quiet stream stay open; only connecting is limited to a
        // minute.
        mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.DAYS)
            .build();
    }

    public void open() {
        open("");
    }

    @Override
    public void open(String lastEventID) {
        Request.Builder finalRequest = new Request.Builder()
            .url(mUri.toString())
            .tag(REQUEST_TAG)
            .header("Accepts", "text/event-stream")
            .header("Cache-Control", "no-cache");

        // lastEventID must not be null, as isEmpty is called on it.
        if (!lastEventID.isEmpty()) {
            finalRequest = finalRequest.header("Last-Event-ID", lastEventID);
        }

        if (mHeaderGenerator != null) {
            final Map<String, String> headerMap = mHeaderGenerator.call(mUri);
            for (final Map.Entry<String, String> entry : headerMap.entrySet()) {
                // Matching is exact and case-sensitive; keys equal to the three names set above
                // are dropped.
                switch (entry.getKey()) {
                    case "Accepts":
                        // fallthrough
                    case "Cache-Control":
                        // fallthrough
                    case "Last-Event-ID":
                        // Reserved headers set above are not overridden.
                        break;
                    default:
                        finalRequest.header(entry.getKey(), entry.getValue());
                        break;
                }
            }
        }

        final Request request = finalRequest.build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors and cancellation before a response arrive here and become a
                // failure response; no connection-closed event follows.
                Timber.e(e, "HTTPTransport: failure: " + e);
                final SSEResponse response = SSEResponse.newFailureResponse(e.toString());
                notifyTransportEvent(SSETransportEvent.newResponseEvent(response));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Taken from the call's request, so it is the URL that was asked for, not one
                // reached through redirects.
                final HttpUrl resolvedUrl = call.request().url();
                final int statusCode = response.code();
                // May be null when the server sends no Content-Type; createForResponse turns that
                // into a failure.
                final MediaType contentType = response.body().contentType();

                SSEResponse sseResponse;
                try {
                    sseResponse = SSEResponse.createForResponse(resolvedUrl.url(), statusCode, contentType);
                } catch (URISyntaxException e) {
                    sseResponse = SSEResponse.newFailureResponse(e.toString());
                }

                notifyTransportEvent(SSETransportEvent.newResponseEvent(sseResponse));

                // The body is read whatever the response state was, so data events can follow a
                // failure or retry response.
                processStream(response);
            }
        });
    }

    @Override
    public void close() {
        cancelCallsWithTag(mHttpClient, REQUEST_TAG);
    }

    private static boolean cancelCallsWithTag(OkHttpClient client, Object tag) {
        final List<Call> queuedCalls = client.dispatcher().queuedCalls();
        final List<Call> runningCalls = client.dispatcher().runningCalls();

        // Returns true if any matching call was cancelled; because of the short-circuit, running
        // calls are only scanned when no queued call matched.
        return (cancelCallsWithTag(queuedCalls, tag) || cancelCallsWithTag(runningCalls, tag));
    }

    public static boolean cancelCallsWithTag(List<Call> list, Object tag) {
        boolean cancelled = false;
        for (final Call call : list) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                cancelled = true;
            }
        }
        return cancelled;
    }

    @Override
    public TransportCallback getCallback() {
        return mCallback.get();
    }

    @Override
    public void setCallback(TransportCallback callback) {
        // Events already queued but not yet run go to the new callback, since the reference is
        // read when each task runs.
        mCallback.getAndSet(callback);
    }

    private void notifyTransportEvent(final SSETransportEvent event) {
        mCallbackExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mCallback.get().call(event);
            }
        });
    }

    private void processStream(final Response response) {
        mTransportExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    processStreamInternal(response);
                } catch (Exception e) {
                    // Only failures outside the read loop reach here, such as getting the body
                    // source; the calls are then cancelled.
                    e.printStackTrace();
                    close();
                }
            }
        });
    }

    /**
     * Forwards the body in chunks of up to 8192 bytes, each decoded as UTF-8. Bytes of a
     * multi-byte character split across two reads are held back until the character is complete.
     */
    private void processStreamInternal(Response response) throws IOException {
        final BufferedSource source = response.body().source();
        final Buffer buffer = new Buffer();

        final long maxPacketSize = 8192;

        while(true) {
            try {
                if (source.exhausted()) {
                    break;
                }
                source.read(buffer, maxPacketSize);
                final long readBytes = completeUtf8Length(buffer);
                // Zero means the buffer holds only part of a character; the loop reads again and
                // the new bytes are appended after it.
                if (readBytes == 0) {
                    continue;
                }
                final String dataString = buffer.readUtf8(readBytes);
                notifyTransportEvent(SSETransportEvent.newDataEvent(dataString));
            }
            catch (Exception e) {
                final SSEResponse sseResponse = SSEResponse.newFailureResponse(e.toString());
                notifyTransportEvent(SSETransportEvent.newResponseEvent(sseResponse));
                return;
            }
        }
        // Reached only on a clean end of stream; incomplete bytes left in the buffer are not
        // forwarded.
        notifyTransportEvent(SSETransportEvent.newConnectionClosedEvent());
    }

    /**
     * Returns how many leading bytes of the buffer end on a complete UTF-8 character.
     */
    private static long completeUtf8Length(Buffer buffer) {
        final long size = buffer.size();
        long i = size - 1;
        while (i >= 0 && i > size - 4 && (buffer.getByte(i) & 0xC0) == 0x80) {
            i--;
        }
        if (i < 0) {
            return size;
        }
        final int lead = buffer.getByte(i) & 0xFF;
        // The loop steps back over at most three continuation bytes (10xxxxxx). Example: the
        // buffer ends with lead 0xE2 then one continuation byte; the loop stops at 0xE2, needed is
        // 3 but size - i is 2, so i is returned and both bytes wait for the next read.
        final int needed = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
        return (size - i) < needed ? i : size;
    }

    @Override
    public long getDefaultReconnectionTimeMillis() {
        return DEFAULT_RECONNECTION_TIME_MILLIS;
    }

    /**
     * Asked on every open for extra headers for the URI; when none is given, only the fixed
     * headers are sent.
     */
    public interface HeaderGenerator {
        Map<String, String> call(URI uri);
    }
}
