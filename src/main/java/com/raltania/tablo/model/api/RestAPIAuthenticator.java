/*
 * Builds signed Authorization and Date headers for REST requests and copies them onto an OkHttp
 * request builder. The signature is an HMAC-MD5 over the HTTP method, the URI path, the hex MD5 of
 * the body and the current GMT date, keyed with the secret key. The result is rendered as
 * upper-case hex after the access key. The authorizeRequest overloads simply call
 * createAuthorizationHeaders and then applyHeadersToRequest, so every request is signed at the
 * moment it is built.
 */
package com.raltania.tablo.model.api;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class RestAPIAuthenticator implements APIAuthenticator {

    /**
     * Supplies both the access key placed in the header and the secret key used as the HMAC key.
     */
    private final APIKeys mApiKeys;

    public RestAPIAuthenticator() {
        // The no-argument constructor signs with the keys in DefaultKeys.
        this(new APIKeys(DefaultKeys.ACCESS, DefaultKeys.SECRET));
    }

    public RestAPIAuthenticator(APIKeys apiKeys) {
        mApiKeys = apiKeys;
    }

    @Override
    public Map<String, String> createAuthorizationHeaders(String method, URI uri) {
        // Requests without a body pass an empty string, which leaves the digest line of the
        // signature empty.
        return createAuthorizationHeaders(method, uri, "");
    }

    @Override
    public Map<String, String> createAuthorizationHeaders(String method, URI uri, String body) {
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps day and month names in English whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String nowRFC_822 = dateFormat.format(cal.getTime());
        // If the zone is rendered with an offset, as in "GMT+00:00", the first "+00:00" is
        // stripped so the value ends in "GMT". The same string goes into both the signature and
        // the Date header, so the two always match.
        nowRFC_822 = nowRFC_822.replaceFirst("\\+00:00", "");
        // Get MD5 digest of body. An empty body is used as-is instead of being hashed.
        String byteArrayString;
        if (!"".equals(body)) {
            byteArrayString = new String(Hex.encodeHex(DigestUtils.md5(body)));
        } else {
            byteArrayString = body;
        }
        // Combine everything into a signature body.
        String signatureBody =
                method + "\n" +
                uri.getPath() + "\n" +
                byteArrayString + "\n" +
                nowRFC_822;
        // Compute the signature.
        String signature = null;
        try {
            byte[] byteArray = signatureBody.getBytes("UTF-8");
            // The secret is turned into bytes with the platform default charset, while the
            // signature body uses UTF-8.
            SecretKeySpec signingKey = new SecretKeySpec(mApiKeys.getSecretKey().getBytes(), "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(signingKey);
            char[] charArray = Hex.encodeHex(mac.doFinal(byteArray));
            // The MAC bytes become lower-case hex, which is then upper-cased.
            signature = new String(charArray).toUpperCase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Authorization header value.
        String authorization = "tablo" + ":" + mApiKeys.getAccessKey() + ":" + signature;

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);
        headers.put("Date", nowRFC_822);

        return headers;
    }

    @Override
    public void authorizeRequest(Request.Builder requestBuilder, String method, URI uri) {
        Map<String, String> authorizationHeaders = createAuthorizationHeaders(method, uri);
        applyHeadersToRequest(authorizationHeaders, requestBuilder);
    }

    @Override
    public void authorizeRequest(Request.Builder requestBuilder, String method, URI uri, String body) {
        Map<String, String> authorizationHeaders = createAuthorizationHeaders(method, uri, body);
        applyHeadersToRequest(authorizationHeaders, requestBuilder);
    }

    private void applyHeadersToRequest(Map<String, String> authorizationHeaders, Request.Builder requestBuilder) {
        for (Map.Entry<String, String> entry : authorizationHeaders.entrySet()) {
            // Request.Builder.header replaces any earlier value with the same name, so signing
            // twice leaves one set of headers.
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
    }

    /**
     * These are the keys used by the no-argument constructor.
     */
    private static final class DefaultKeys {
        private static final String ACCESS  = "YOUR_ACCESS_KEY";
        private static final String SECRET = "YOUR_SECRET_KEY";
    }
}
