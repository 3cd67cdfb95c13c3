package com.raltania.tablo.model.client;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.types.APIRequest;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import java.net.URL;

/**
 * A session is bound to one base URL and carries requests until close releases its connection.
 */
public interface ClientSession {

    URL getBaseURL();

    /**
     * Make an API request
     *
     * @param request non-null API request
     * @return non-null Observable
     */
    Observable<String> request(final APIRequest request);

    /**
     * Make an API request
     *
     * @param request           non-null API request
     * @param timeoutOverrideMs The desired timeout value. Can be either a single positive integer value or Optional.absent() to indicate use of the default timeout value.
     * @return non-null Observable
     */
    Observable<String> request(final APIRequest request, Optional<Integer> timeoutOverrideMs);

    /**
     * Release any resources associated with the underlying connection
     *
     * @return non-null Completable
     */
    Completable close();

    /**
     * Emits the session's busy state as it changes.
     */
    Observable<Boolean> isBusy();
}
