/*
 * Holds the pieces of one HTTP call to the REST API (method, path, optional query, optional JSON
 * body, base URL and authenticator) and assembles them into an OkHttp Request. Instances come only
 * from the createFromResource factories. These dispatch on the request's method to a per-verb
 * builder that decides whether a query string and a JSON body are encoded. createRequest or
 * createRequestWithTag then joins base URL, path and query, attaches the body for non-GET verbs
 * and lets the authenticator sign the builder. All encoding happens at creation time, and the
 * fields are never changed afterwards.
 */
package com.raltania.tablo.model.client;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.raltania.tablo.model.api.APIAuthenticator;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.RestAPIAuthenticator;
import com.raltania.tablo.model.api.http.HttpRequestMethod;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.exceptions.api.InvalidRequestException;

import java.net.URI;
import java.net.URL;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RestURLRequestComponents {

    /**
     * Every request body is labelled as UTF-8 JSON, including the empty one sent with a DELETE.
     */
    public static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private final HttpRequestMethod mMethod;
    private final String mPath;
    private final Optional<String> mQuery;
    private final Optional<String> mBody;
    private final URL mBaseUrl;
    private final APIAuthenticator mAuthenticator;
    private final Optional<Integer> mTimeoutOverrideMs;

    /**
     * Private constructor
     *
     * @param authenticator Client authentication handler
     * @param method        Associated HttpRequestMethod
     * @param baseUrl       Base-URL of client
     * @param path          Relative path of the subcomponent being fetched
     * @param query         Query-string of request
     * @param body          JSON body of request to create
     */
    private RestURLRequestComponents(final APIAuthenticator authenticator,
                                     final HttpRequestMethod method,
                                     final URL baseUrl,
                                     final String path,
                                     final Optional<String> query,
                                     final Optional<String> body,
                                     final Optional<Integer> timeoutOverrideMs) {
        mAuthenticator = authenticator;
        mMethod = method;
        mBaseUrl = baseUrl;
        mPath = path;
        mQuery = query;
        mBody = body;
        mTimeoutOverrideMs = timeoutOverrideMs;
    }

    public Request createRequest() throws InvalidRequestException {
        // Same as createRequestWithTag with no name, so the built request carries no tag.
        return createRequestWithTag(Optional.<String>absent());
    }

    /**
     * A fresh builder is used on each call and no field is modified, so the same components can be
     * turned into a request more than once.
     */
    public Request createRequestWithTag(Optional<String> name) throws InvalidRequestException {
        try {
            // Specify the URL to fetch
            final URI uri = getAbsoluteUrl();

            // Specify the HTTP action to perform
            final String url = uri.toString();
            final String verb = mMethod.name();
            // An absent body becomes the empty string. This same string is what the authenticator
            // receives below, even for GET, where no body is sent.
            final String body = mBody.or("");
            // This body is built for every verb but only attached in the POST, PATCH and DELETE
            // branch, so a DELETE carries an empty JSON body rather than none.
            RequestBody requestBody = RequestBody.create(CONTENT_TYPE_JSON, body);

            // Construct the request
            final Request.Builder requestBuilder = new Request.Builder();

            switch (mMethod) {
                case GET: {
                    requestBuilder.url(url).get();
                    break;
                }
                case POST:
                case PATCH:
                case DELETE: {
                    requestBuilder.url(url).method(verb, requestBody);
                    break;
                }
                // Any other enum value falls back to GET, although the factories reject such
                // methods before an instance can exist.
                default: {
                    requestBuilder.url(url).get();
                    break;
                }
            }

            // Authenticate the request
            mAuthenticator.authorizeRequest(requestBuilder, verb, uri, body);

            // Ask the server to close the connection after responding
            requestBuilder.addHeader("Connection", "Close");
            // Tag the request with the given name
            if(name.isPresent()) {
                // The tag object stored is the Optional itself, so Request.tag() hands back an
                // Optional<String>, not the bare name.
                requestBuilder.tag(name);
            }
            return requestBuilder.build();
        } catch (Exception e) {
            // Any failure is wrapped here together with the base URL and relative path, which
            // shows which request failed. Examples are URI.create rejecting a malformed address or
            // the authenticator throwing.
            throw new InvalidRequestException("Invalid URL: " + mBaseUrl + " / " + getRelativeUrlString(), e);
        }
    }


    /**
     * Returns the absolute URI of the specified resource on this particular client
     *
     * @return non-null URI
     */
    public URI getAbsoluteUrl() {
        return URI.create(mBaseUrl.toString() + getRelativeUrlString());
    }

    /**
     * Returns the relative path of the specified resource on this particular client
     *
     * @return non-null string
     */
    public String getRelativeUrlString() {
        final String path = mPath;
        // A path of /shows with query limit=5 gives /shows?limit=5; without a query the path is
        // returned unchanged.
        return mQuery.isPresent() ? path + "?" + mQuery.get() : path;
    }

    /**
     * Returns the encoded JSON body as stored. It is absent for GET and DELETE, and for a request
     * whose body is null.
     */
    public Optional<String> getBody() {
        return mBody;
    }

    public static RestURLRequestComponents createFromResource(final APIAuthenticator authenticator,
                                                              final APIRequest request,
                                                              final URL clientUrl)
            throws InvalidRequestException {
        // Uses no timeout override; the caller supplies the authenticator.
        return createFromResource(authenticator, request, clientUrl, Optional.<Integer>absent());
    }

    public static RestURLRequestComponents createFromResource(final APIAuthenticator authenticator,
                                                              final APIRequest request,
                                                              final URL clientUrl,
                                                              final int timeoutOverrideMs)
            throws InvalidRequestException {
        // Wraps the int as a present timeout override; no range check is made.
        return createFromResource(authenticator, request, clientUrl, Optional.of(timeoutOverrideMs));
    }

    /**
     * This is the central dispatcher: it picks the per-verb builder from the request's method, so
     * each builder's own method check always passes when reached from here. Methods other than the
     * four handled throw.
     */
    public static RestURLRequestComponents createFromResource(final APIAuthenticator authenticator,
                                                              final APIRequest request,
                                                              final URL clientUrl,
                                                              final Optional<Integer> timeoutOverrideMs)
            throws InvalidRequestException {
        final HttpRequestMethod method = request.getMethod();
        switch (method) {
            case POST:
                return createFromPOSTResource(authenticator, request, clientUrl, timeoutOverrideMs);
            case PATCH:
                return createFromPATCHResource(authenticator, request, clientUrl, timeoutOverrideMs);
            case DELETE:
                return createFromDELETEResource(authenticator, request, clientUrl, timeoutOverrideMs);
            case GET:
                return createFromGETResource(authenticator, request, clientUrl, timeoutOverrideMs);
            default: {
                throw new InvalidRequestException("Cannot create request for: " + request);
            }
        }
    }

    /**
     * A GET carries its parameters only in the query string; a null or empty parameter map yields
     * absent, leaving the bare path.
     */
    private static RestURLRequestComponents createFromGETResource(final APIAuthenticator authenticator,
                                                                  final APIRequest request,
                                                                  final URL clientUrl,
                                                                  final Optional<Integer> timeoutOverrideMs)
            throws InvalidRequestException {
        // Make sure that the resource that was provided can be used to build a GET request
        if (request.getMethod() != HttpRequestMethod.GET) {
            throw new InvalidRequestException("Cannot create GET request from: " + request);
        }

        // Create and return a resource for this
        final Optional<String> query = encodeQueryParameters(request.getQueryParameters());
        final Optional<String> body = Optional.<String>absent(); // A GET request has no body
        return new RestURLRequestComponents(authenticator,
                request.getMethod(),
                clientUrl,
                request.getPath(),
                query,
                body,
                timeoutOverrideMs);
    }

    /**
     * A POST sends both an encoded query string and the JSON form of the request body, and either
     * one may be absent.
     */
    private static RestURLRequestComponents createFromPOSTResource(final APIAuthenticator authenticator,
                                                                   final APIRequest request,
                                                                   final URL clientUrl,
                                                                   final Optional<Integer> timeoutOverrideMs)
            throws InvalidRequestException {
        // Make sure that the resource that was provided can be used to build a POST request
        if (request.getMethod() != HttpRequestMethod.POST) {
            throw new InvalidRequestException("Cannot create POST request from: " + request);
        }

        // Create and return a resource for this
        final Optional<String> query = encodeQueryParameters(request.getQueryParameters());
        // A null request body stays absent here and later becomes an empty JSON body in
        // createRequestWithTag.
        final Optional<String> body = encodeJsonBody(request.getBody());
        return new RestURLRequestComponents(authenticator,
                request.getMethod(),
                clientUrl,
                request.getPath(),
                query,
                body,
                timeoutOverrideMs);
    }

    /**
     * A PATCH keeps only the JSON body: any query parameters on the request are neither encoded
     * nor sent.
     */
    private static RestURLRequestComponents createFromPATCHResource(final APIAuthenticator authenticator,
                                                                    final APIRequest request,
                                                                    final URL clientUrl,
                                                                    final Optional<Integer> timeoutOverrideMs)
            throws InvalidRequestException {
        // Make sure that the resource that was provided can be used to build a PATCH request
        if (request.getMethod() != HttpRequestMethod.PATCH) {
            throw new InvalidRequestException("Cannot create PATCH request from: " + request);
        }

        // Create and return a resource for this
        final Optional<String> query = Optional.<String>absent();
        final Optional<String> body = encodeJsonBody(request.getBody());
        return new RestURLRequestComponents(authenticator,
                request.getMethod(),
                clientUrl,
                request.getPath(),
                query,
                body,
                timeoutOverrideMs);
    }

    /**
     * A DELETE encodes neither a query nor a body, so it addresses the resource by path alone
     * while still carrying the empty body noted in createRequestWithTag.
     */
    private static RestURLRequestComponents createFromDELETEResource(final APIAuthenticator authenticator,
                                                                     final APIRequest request,
                                                                     final URL clientUrl,
                                                                     final Optional<Integer> timeoutOverrideMs)
            throws InvalidRequestException {
        // Make sure that the resource that was provided can be used to build a DELETE request
        if (request.getMethod() != HttpRequestMethod.DELETE) {
            throw new InvalidRequestException("Cannot create DELETE request from: " + request);
        }

        // Create and return a resource for this
        final Optional<String> query = Optional.<String>absent();
        final Optional<String> body = Optional.<String>absent();
        return new RestURLRequestComponents(authenticator,
                request.getMethod(),
                clientUrl,
                request.getPath(),
                query,
                body,
                timeoutOverrideMs);
    }

    /**
     * These convenience overloads build a new RestAPIAuthenticator from the default API keys on
     * every call, for callers that have no authenticator of their own.
     */
    protected static RestURLRequestComponents createFromResource(final APIRequest request, final URL clientUrl)
            throws InvalidRequestException {
        final APIAuthenticator authenticator = new RestAPIAuthenticator(APIKeys.getDefault());
        return createFromResource(authenticator, request, clientUrl, Optional.<Integer>absent());
    }

    protected static RestURLRequestComponents createFromResource(final APIRequest request,
                                                                 final URL clientUrl,
                                                                 final int timeOutMs)
            throws InvalidRequestException {
        final APIAuthenticator authenticator = new RestAPIAuthenticator(APIKeys.getDefault());
        return createFromResource(authenticator, request, clientUrl, Optional.of(timeOutMs));
    }

    /**
     * Repeats the dispatch of the public Optional overload, using the default-key authenticator;
     * any change to verb handling has to be made in both switches.
     */
    protected static RestURLRequestComponents createFromResource(final APIRequest request,
                                                                 final URL clientUrl,
                                                                 final Optional<Integer> timeOutMs)
            throws InvalidRequestException {
        final APIAuthenticator authenticator = new RestAPIAuthenticator(APIKeys.getDefault());
        final HttpRequestMethod method = request.getMethod();
        switch (method) {
            case POST:
                return createFromPOSTResource(authenticator, request, clientUrl, timeOutMs);
            case PATCH:
                return createFromPATCHResource(authenticator, request, clientUrl, timeOutMs);
            case DELETE:
                return createFromDELETEResource(authenticator, request, clientUrl, timeOutMs);
            case GET:
                return createFromGETResource(authenticator, request, clientUrl, timeOutMs);
            default: {
                throw new InvalidRequestException("Cannot create request for: " + request);
            }
        }
    }

    /**
     * Encode the specified body into JSON
     *
     * @param body Free-form object to encode
     * @return Optional -- empty if object is null
     */
    public static final Optional<String> encodeJsonBody(/*@Nullable*/ final Object body) {
        // A null body maps to absent instead of being serialized, so no body text is produced.
        if (body == null) {
            return Optional.<String>absent();
        } else {
            final Gson gson = APIParser.createGson();
            String json = gson.toJson(body);
            return Optional.of(json);
        }
    }

    /**
     * Encode the specified Map as an HTTP query-string
     *
     * @param parameters Map to encode
     * @return Optional string
     */
    public static final Optional<String> encodeQueryParameters(/*@Nullable*/ Map<String, Object> parameters) {
        // Every failure collapses to absent, including the InvalidRequestException that encode
        // throws for a null or empty map. Such requests get no "?" at all, and encoding errors are
        // not reported to the caller.
        try {
            String result = QueryParameterEncoder.encode(parameters);
            return Optional.of(result);
        } catch (Exception e) {
            return Optional.<String>absent();
        }
    }
}
