/*
 * Value-type key that pairs a method with an endpoint string, such as a path plus any query
 * string, used to look up scripted responses and count requests. equals and hashCode both use both
 * parts, so two separately built keys for the same call match in a HashMap.
 */
package com.raltania.tablo.model.api.internal.test;

import com.raltania.common.utils.HashUtil;

/**
 * A test request for a given endpoint
 */
final class TestRequest {
    private final TestAPIMethod mMethod;
    private final String mEndpoint;

    public TestRequest(TestAPIMethod method, String endpoint) {
        mMethod = method;
        mEndpoint = endpoint;
    }

    public TestAPIMethod getMethod() {
        return mMethod;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    @Override
    public String toString() {
        return mMethod.name() + " " + mEndpoint;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null, or hashing throws.
        return HashUtil.combine(mMethod.hashCode(), mEndpoint.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TestRequest)) return false;

        TestRequest request = (TestRequest) obj;
        if (!(request.getMethod().equals(getMethod()) && request.getEndpoint().equals(getEndpoint()))) {
            return false;
        }
        return true;
    }
}
