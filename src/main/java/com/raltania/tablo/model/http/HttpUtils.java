/*
 * Static helpers that turn a status code or a Content-Type into an HttpValidationResult instead of
 * throwing, wrapping failures as HttpError values. validateStatusCode classifies by numeric range.
 * validateBody checks the Content-Type header against accepted prefixes.
 */
package com.raltania.tablo.model.http;

import com.raltania.common.collections.ListUtil;

import java.util.Arrays;
import java.util.List;

public final class HttpUtils {

    /**
     * Ranges are half-open: 200 through 299 give Valid with the code and body, 404 becomes
     * ClientError, 503 becomes ServerError, and 302, 101 or 600 fall through to UnexpectedStatus.
     */
    public static HttpValidationResult validateStatusCode(int code, String data) {
        // 2xx Success Class
        if (code >= 200 && code < 300) {
            return new HttpValidationResult.Valid(code, data);
        }
        // 4xx Client Error
        else if (code >= 400 && code < 500) {
            HttpError.StatusError error = new HttpError.StatusError(
                    new HttpStatusError.ClientError(code, data)
            );

            return new HttpValidationResult.Error(error);
        }
        // 5xx Server Error
        else if (code >= 500 && code < 600) {
            HttpError.StatusError error = new HttpError.StatusError(
                    new HttpStatusError.ServerError(code, data)
            );
            return new HttpValidationResult.Error(error);
        }

        // Any other status (1xx, 3xx, out of range)
        HttpError.StatusError error = new HttpError.StatusError(
                new HttpStatusError.UnexpectedStatus(code, data)
        );
        return new HttpValidationResult.Error(error);
    }

    /**
     * Varargs form. Arrays.asList gives a fixed-size list view of the array, and calling it with
     * no types gives an empty list, which the list overload accepts.
     */
    public static HttpValidationResult validateBody(
            String contentType,
            int code,
            String event,
            String... desired
    ) {
        return validateBody(
                contentType,
                code,
                event,
                Arrays.asList(desired)
        );
    }

    public static HttpValidationResult validateBody(
            String contentType,
            int code,
            String event,
            List<String> desired
    ) {
        // An empty accepted list turns the check off, so even a missing Content-Type is Valid. The
        // event string fills the Valid data slot in place of a body.
        if (desired.size() < 1) {
            return new HttpValidationResult.Valid(code, event);
        }

        if (contentType == null || contentType.isEmpty()) {
            HttpError.InvalidResponse invalid = new HttpError.InvalidResponse(
                    "Missing Content-Type"
            );
            return new HttpValidationResult.Error(invalid);
        }

        // Each accepted entry is tested as a case-sensitive prefix of the header. So
        // application/json; charset=utf-8 passes for an accepted application/json, but
        // Application/JSON does not.
        if (ListUtil.contains(desired, contentType::startsWith)) {
            return new HttpValidationResult.Valid(code, event);
        }

        HttpError.InvalidResponse invalid = new HttpError.InvalidResponse(
                "Unexpected Content-Type: " + contentType
        );
        return new HttpValidationResult.Error(invalid);
    }

}
