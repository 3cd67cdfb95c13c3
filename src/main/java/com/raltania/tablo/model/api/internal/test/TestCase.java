/*
 * Scripts the responses a fake API serves. Each method-and-endpoint key maps to an ordered list of
 * responses, and the n-th request for that key gets the n-th entry. Every append helper, whether
 * it reads JSON or bytes from a file or transforms or merges the JSON first, ends in
 * appendResponseForRequest. Test cases combine by copying another case's lists onto this one or
 * into a fresh instance. Sessions only read through responseForRequest and keep the request count
 * themselves.
 */
package com.raltania.tablo.model.api.internal.test;

import androidx.arch.core.util.Function;

import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raltania.common.JsonUtil;
import com.raltania.common.utils.FileUtil;
import com.raltania.tablo.model.api.APIParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestCase {
    /**
     * Keyed on method plus endpoint by value equality; list order is replay order.
     */
    private Map<TestRequest, List<APIResponse>> mResponses;

    public TestCase() {
        mResponses = new HashMap<>();
    }

    public TestCase(TestCase testCase) {
        this();
        // Copies entries through appendTestCase, so the new object owns its own lists, though the
        // APIResponse objects in them are shared.
        appendTestCase(testCase);
    }

    public Map<TestRequest, List<APIResponse>> getResponses() {
        return mResponses;
    }

    /**
     * TestCase addition
     *
     * @return A new modified TestCase
     */
    public TestCase plus(TestCase testCase) {
        // Appends this case first and the argument second. For a shared key, two responses here
        // and one there give a list of three with the argument's response served last.
        TestCase newTestCase = new TestCase();
        newTestCase.appendTestCase(this);
        newTestCase.appendTestCase(testCase);
        return newTestCase;
    }

    /**
     * Modifies this test case object
     */
    public void appendTestCase(TestCase testCase) {
        // Responses for a key that is already present go after the existing ones rather than
        // replacing them.
        for (Map.Entry<TestRequest, List<APIResponse>> entry : testCase.getResponses().entrySet()) {
            for (APIResponse response : entry.getValue()) {
                appendResponseForRequest(entry.getKey(), response);
            }
        }
    }

    public void removeAllResponsesForMethod(TestAPIMethod method, String endpoint) {
        TestRequest request = new TestRequest(method, endpoint);
        // Drops the whole queue for that key; the endpoint must match exactly, including any query
        // string.
        mResponses.remove(request);
    }

    public void appendJSONResponse(TestAPIMethod method, String endpoint, int statusCode) {
        TestRequest request = new TestRequest(method, endpoint);
        // The content has no value, for responses that carry only a status code.
        APIResponse response = new APIResponse(statusCode, new APIResponseContent(APIResponseContent.Type.JSON));
        appendResponseForRequest(request, response);
    }

    public void appendJSONResponse(TestAPIMethod method, String endpoint, int statusCode, String json) {
        appendJSONResponse(method, endpoint, statusCode, json, null);
    }

    public void appendJSONResponse(TestAPIMethod method, String endpoint, int statusCode, String json, Function<JsonElement, JsonElement> transform) {
        String transformedJson = json;
        // With a transform, the JSON is parsed using the API's Gson setup, transformed and
        // serialised back; without one, the string is stored verbatim and unparsed.
        if (transform != null) {
            transformedJson = transform.apply(APIParser.createGson().fromJson(json, JsonElement.class)).toString();
        }

        TestRequest request = new TestRequest(method, endpoint);
        APIResponse response = new APIResponse(statusCode, new APIResponseContent(
                APIResponseContent.Type.JSON, transformedJson));
        appendResponseForRequest(request, response);
    }

    public void appendJSONResponse(TestAPIMethod method, String endpoint, int statusCode, File file) throws IOException {
        appendJSONResponse(method, endpoint, statusCode, file, null);
    }

    public void appendJSONResponse(TestAPIMethod method, String endpoint, int statusCode, File file, Function<JsonElement, JsonElement> transform) throws IOException {
        appendJSONResponse(method, endpoint, statusCode, FileUtil.readString(file), transform);
    }

    public void appendAndModifyJSONResponse(TestAPIMethod method, String endpoint, int statusCode, File file, String modificationJson) throws IOException {
        JsonParser parser = new JsonParser();

        // Both the file contents and the modification string must parse as JSON objects, or
        // getAsJsonObject throws; the stored response is the result of JsonUtil.appendJSONObject
        // on the two.
        appendJSONResponse(method, endpoint, statusCode,
                JsonUtil.appendJSONObject(
                        parser.parse(FileUtil.readString(file)).getAsJsonObject(),
                        parser.parse(modificationJson).getAsJsonObject()
                ).toString());
    }

    public void appendDataResponse(TestAPIMethod method, String endpoint, int statusCode, File file) throws IOException {
        // The file is read now, so later edits to it do not change this response.
        byte[] bytes = FileUtil.readBytes(file);
        TestRequest request = new TestRequest(method, endpoint);
        APIResponse response = new APIResponse(statusCode, new APIResponseContent(APIResponseContent.Type.DATA, bytes));
        appendResponseForRequest(request, response);
    }

    private void appendResponseForRequest(TestRequest request, APIResponse response) {
        List<APIResponse> responses = mResponses.get(request);
        // The list is created on the first use of a key, so later appends for the same key extend
        // it.
        if (responses == null) {
            responses = new ArrayList<APIResponse>();
            mResponses.put(request, responses);
        }
        responses.add(response);
    }

    public Optional<APIResponse> responseForRequest(TestRequest request, int requestCount) {
        List<APIResponse> responses = mResponses.get(request);
        // requestCount is zero-based. With two responses queued, counts 0 and 1 return them, and 2
        // or more return absent rather than repeating the last one.
        if (responses != null && requestCount < responses.size()) {
            return Optional.of(responses.get(requestCount));
        } else {
            return Optional.absent();
        }
    }

    public static TestCase makeWithJSON(TestAPIMethod method, String endpoint) {
        // Defaults to an empty JSON object with status 200.
        return makeWithJSON(method, endpoint, "{}");
    }

    public static TestCase makeWithJSON(TestAPIMethod method, String endpoint, String json) {
        TestCase testCase = new TestCase();
        testCase.appendJSONResponse(method, endpoint, 200, json);
        return testCase;
    }

    @Override
    public String toString() {
        String description = mResponses.toString();
        description = "TestCase(" + description + ")";
        return description;
    }
}
