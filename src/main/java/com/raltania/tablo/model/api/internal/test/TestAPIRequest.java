/*
 * Wraps a generic API request so a test session can recognise batch calls. A POST to /batch whose
 * body is a List yields that list as the batch's endpoints.
 */
package com.raltania.tablo.model.api.internal.test;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.http.HttpRequestMethod;
import com.raltania.tablo.model.api.types.APIRequest;

import java.util.List;
import java.util.Map;

public class TestAPIRequest extends APIRequest {
    private TestAPIRequest(HttpRequestMethod method, String path, Map<String, Object> queryParameters,
                           Object body) {
        super(method, path, queryParameters, body);
    }

    public TestAPIRequest(APIRequest request) {
        // Copies the method, path, query parameters and body from the given request so batch
        // detection can read them.
        this(request.getMethod(), request.getPath(), request.getQueryParameters(), request.getBody());
    }

    /**
     * @return List of endpoints if this is a batch request, and endpoints are present. Otherwise, returns Optional.absent().
     */
    public Optional<List<String>> getBatch() {
        // Any other method, path or body type falls through to absent, and the caller answers the
        // request as an ordinary single request.
        switch (getMethod()) {
            case POST:
                if (getPath().equals("/batch")) {
                    Object body = getBody();
                    if (body instanceof List) {
                        List endpoints = (List) body;
                        return Optional.of(endpoints);
                    }
                }
                break;
        }
        return Optional.absent();
    }
}
