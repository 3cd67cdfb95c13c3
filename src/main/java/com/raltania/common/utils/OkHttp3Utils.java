/*
 * Cancels each queued and running call on an OkHttp client whose request tag equals the given tag,
 * and reports whether any call matched.
 */
package com.raltania.common.utils;

import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class OkHttp3Utils {

    private OkHttp3Utils() {}

    public static boolean cancelCallsWithTag(final OkHttpClient client, final Object tag) {
        final List<Call> queuedCalls = client.dispatcher().queuedCalls();
        final List<Call> runningCalls = client.dispatcher().runningCalls();
        // Both lists are scanned before the results are combined, so running calls are still
        // cancelled when a queued call already matched.
        final boolean queuedFound = cancelCallsWithTag(queuedCalls, tag);
        final boolean runningFound = cancelCallsWithTag(runningCalls, tag);
        return queuedFound || runningFound;
    }

    public static boolean cancelCallsWithTag(final List<Call> calls, final Object tag) {
        boolean found = false;
        for (final Call call : calls) {
            // Calling equals on the given tag means a null tag throws NullPointerException, while
            // untagged calls simply don't match.
            if (tag.equals(call.request().tag())) {
                found = true;
                call.cancel();
            }
        }
        return found;
    }

}
