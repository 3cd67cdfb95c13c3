/*
 * Describes one HTTP call to the API and builds it through Builder, which requires a method,
 * defaults the priority to NORMAL and raises writes to HIGH. The static factories are shorthands
 * over Builder, while subclasses can use the protected constructors to skip it. Equality and
 * hashing use path, method, parameters and body but not priority. Deduplication depends only on
 * the method and notification refresh only on the path.
 */
package com.raltania.tablo.model.api.types;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.http.HttpRequestMethod;

import java.util.Map;

import timber.log.Timber;

/**
 * A request for an API path, with its method, priority, query parameters and body.
 * <p>
 * Two APIRequest's on the same path but with different methods or parameters are distinct requests.  Namely,
 * <pre>
 *     {@code
 *     final APIRequest firstRequest = APIRequest.DELETE("/recording/event");
 *     final APIRequest secondRequest = APIRequest.GET("/recording/event");
 *     }
 * </pre>
 * are two different APIRequest objects on the same path, but are distinct logical operations.
 * <p>
 * Additionally, APIRequest objects are defined by the the equals and hashCode methods of their constituents.
 */
public class APIRequest {

    public static final class Builder {

        private Object mBody;
        private Map<String, Object> mParameters;
        private Priority mPriority;
        private HttpRequestMethod mRequestMethod;
        private String mPath;

        /**
         * Rejects null or empty paths up front, so every request built here has a path that
         * equals, hashCode and the priority check can use.
         */
        public Builder(final String path) {
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("Path must not be empty or null");
            }

            mPath = path;
        }

        public Builder highPriority() {
            mPriority = Priority.HIGH;
            return this;
        }

        public Builder normalPriority() {
            mPriority = Priority.NORMAL;
            return this;
        }

        /**
         * Passing null here leaves the default to build(), which turns it into NORMAL.
         */
        public Builder priority(final Priority priority) {
            mPriority = priority;
            return this;
        }

        public Builder get() {
            mRequestMethod = HttpRequestMethod.GET;
            return this;
        }

        public Builder post() {
            mRequestMethod = HttpRequestMethod.POST;
            return this;
        }

        public Builder patch() {
            mRequestMethod = HttpRequestMethod.PATCH;
            return this;
        }

        public Builder delete() {
            mRequestMethod = HttpRequestMethod.DELETE;
            return this;
        }

        /**
         * Null parameters are allowed; equals and hashCode treat them as absent.
         */
        public Builder parameters(final Map<String, Object> parameters) {
            mParameters = parameters;
            return this;
        }

        public Builder body(final Object body) {
            mBody = body;
            return this;
        }

        /**
         * The method must be set by get, post, patch or delete before this call; if several are
         * called, the last one wins.
         */
        public APIRequest build() {
            if (mRequestMethod == null) {
                throw new IllegalStateException("Request method not specified");
            }

            // Runs after the method check because the adjustment switches on mRequestMethod.
            adjustRequestPriorityIfNeeded();

            return new APIRequest(mPriority, mRequestMethod, mPath, mParameters, mBody);
        }

        // Requests that may have write side effects (POST, PATCH, DELETE) are forced to high priority,
        // except for batch requests

        private void adjustRequestPriorityIfNeeded() {

            // An unset priority becomes NORMAL, so a request built here never carries a null
            // priority.
            if (mPriority == null) {
                mPriority = Priority.NORMAL;
            }

            switch (mRequestMethod) {
                case POST:
                case PATCH:
                case DELETE:
                    // Example: new Builder("/recordings/42").delete().normalPriority() ends up
                    // HIGH with a warning, while a POST to any path containing the substring
                    // "/batch" keeps NORMAL.
                    if (!mPath.contains("/batch") && mPriority != Priority.HIGH) {
                        Timber.w("adjustRequestPriorityIfNeeded: Request is " + mRequestMethod + " but had priority " + mPriority + ", overriding with priority " + Priority.HIGH);
                        mPriority = Priority.HIGH;
                    }
                    break;
                // GET and any other method keep the priority they were given.
                default:
                    break;
            }
        }
    }

    public enum Priority {
        HIGH,
        NORMAL
    }

    /**
     * Priority is read through getPriority and shown by toString, but equals and hashCode leave it
     * out.
     */
    private final Priority mPriority;
    private final HttpRequestMethod mMethod;
    private final String mPath;
    private final Map<String, Object> mParameters;
    private final Object mBody;

    /**
     * Skips Builder, so the priority stays NORMAL even for writes, and no method or path check is
     * made.
     */
    protected APIRequest(final HttpRequestMethod method, final String path, final Map<String, Object> parameters, final Object body) {
        this(Priority.NORMAL, method, path, parameters, body);
    }

    protected APIRequest(final Priority priority, final HttpRequestMethod method, final String path, final Map<String, Object> parameters, final Object body) {
        mPriority = priority;
        mMethod = method;
        mPath = path;
        mParameters = parameters;
        mBody = body;
    }

    public HttpRequestMethod getMethod() {
        return mMethod;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Whether a change notification for the given path means this request has to be refreshed.
     */
    public boolean requiresRefreshForNotificationPath(final String notificationPath) {
        // Exact string match against the path only; query parameters and body play no part.
        return mPath.equals(notificationPath);
    }

    public Map<String, Object> getQueryParameters() {
        return mParameters;
    }

    public Object getBody() {
        return mBody;
    }

    public String getDescription() {
        return toString();
    }

    public Priority getPriority() {
        return mPriority;
    }

    public boolean shouldDeduplicate() {
        // Only GET requests report true here; APIBatchRequest overrides this method.
        return mMethod == HttpRequestMethod.GET;
    }

    @Override
    public String toString() {
        // The body is left out of the text; mMethod and mPriority must be non-null or name()
        // throws.
        return String.format("%s(Priority: %s, %s, %s)", mMethod.name(), mPriority.name(), getPath(),
                getQueryParameters());
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object object) {
        // Any object that is not an APIRequest falls back to Object identity, so the result is
        // false.
        if (!(object instanceof APIRequest)) {
            return super.equals(object);
        }

        final APIRequest request = (APIRequest) object;

        boolean flag = true;

        // Path and method are compared first and every later check is ANDed in, so one mismatch
        // makes the result false.
        flag &= mPath.equals(request.getPath());
        flag &= mMethod.equals(request.getMethod());

        // Parameters and body are compared on both sides, so a null value only equals null.
        // Priority is not compared.
        if (mParameters != null) {
            flag &= mParameters.equals(request.getQueryParameters());
        } else {
            flag &= request.getQueryParameters() == null;
        }

        if (mBody != null) {
            flag &= mBody.equals(request.getBody());
        } else {
            flag &= request.getBody() == null;
        }

        return flag;
    }

    @Override
    public int hashCode() {
        // Priority is not part of the hash, matching equals.
        int hash = HashUtil.combine(mPath.hashCode(), mMethod.name().hashCode());

        // Only each parameter's value is mixed in, not its key.
        if (mParameters != null) {
            for (Map.Entry<String, Object> parameter : mParameters.entrySet()) {
                hash = HashUtil.combine(hash, parameter.getValue().hashCode());
            }
        }

        // A null body adds nothing, in line with equals treating a null body as equal only to
        // null.
        if (mBody != null) {
            hash = HashUtil.combine(hash, mBody.hashCode());
        }

        return hash;
    }

    /**
     * Factories go through Builder, so a GET without a priority becomes NORMAL.
     */
    public static APIRequest GET(final String path) {
        return new APIRequest.Builder(path).get().build();
    }

    public static APIRequest GET(final String path, final APIRequest.Priority priority) {
        return new APIRequest.Builder(path).get().priority(priority).build();
    }

    public static APIRequest GET(final String path, final Map<String, Object> parameters) {
        return new Builder(path).get().parameters(parameters).build();
    }

    public static APIRequest GET(final String path, final APIRequest.Priority priority, final Map<String, Object> parameters) {
        return new Builder(path).get().priority(priority).parameters(parameters).build();
    }

    /**
     * Write factories (POST, PATCH, DELETE) always come out HIGH, whatever priority is passed,
     * unless the path contains "/batch".
     */
    public static APIRequest POST(final String path) {
        return new APIRequest.Builder(path).post().build();
    }

    public static APIRequest POST(final String path, final Object body, final Map<String, Object> parameters) {
        return new APIRequest.Builder(path).post().body(body).parameters(parameters).build();
    }

    public static APIRequest POST(final String path, final Object body) {
        return new APIRequest.Builder(path).post().body(body).build();
    }

    /**
     * Example: POST("/recordings", Priority.NORMAL) still yields HIGH; the priority argument only
     * changes the result for paths containing "/batch".
     */
    public static APIRequest POST(final String path, final Priority priority) {
        return new APIRequest.Builder(path).post().priority(priority).build();
    }

    public static APIRequest POST(final String path, final Priority priority, final Object body) {
        return new APIRequest.Builder(path).post().priority(priority).body(body).build();
    }

    public static APIRequest PATCH(final String path) {
        return new Builder(path).patch().build();
    }

    public static APIRequest PATCH(final String path, final Object body) {
        return new Builder(path).patch().body(body).build();
    }

    public static APIRequest PATCH(final String path, final APIRequest.Priority priority) {
        return new Builder(path).patch().priority(priority).build();
    }

    public static APIRequest PATCH(final String path, final APIRequest.Priority priority, final Object body) {
        return new Builder(path).patch().priority(priority).body(body).build();
    }

    /**
     * These parameters are stored as query parameters and, being non-null, take part in equals and
     * hashCode.
     */
    public static APIRequest DELETE(final String path, final Map<String, Object> parameters) {
        return new Builder(path).delete().parameters(parameters).build();
    }

    public static APIRequest DELETE(final String path) {
        return new Builder(path).delete().build();
    }

}
