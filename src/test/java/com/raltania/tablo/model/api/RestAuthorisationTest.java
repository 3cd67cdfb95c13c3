/*
 * Checks the HMAC Authorization header that RestAPIAuthenticator adds against a recorder host that
 * verifies it. A fresh RecorderHost on a loopback address starts before each test and stops after.
 * session builds a RestSession that signs with the given keys. The tests cover: signed GET and
 * PATCH being accepted; RestAuthenticator signing a request again after a 401 challenge; a wrong
 * secret being refused with 401; and a recorder that refuses the signature making Tablo.open fail
 * and leaving the Tablo closed.
 */
package com.raltania.tablo.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.client.RestURLRequestComponents;
import com.raltania.tablo.model.client.rest.RestAuthenticator;
import com.raltania.tablo.model.client.rest.RestSession;
import com.raltania.tablo.model.exceptions.api.ClientException;
import com.raltania.tablo.model.exceptions.tablo.FailedToConnectException;
import com.raltania.tablo.model.pvr.StandInTablos;
import com.raltania.tablo.model.pvr.Tablo;

import io.reactivex.rxjava3.observers.TestObserver;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The HMAC Authorization header RestAPIAuthenticator signs, as the recorder stand-in checks it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestAuthorisationTest {

    /**
     * Keeps the real access key but pairs it with another secret, so every signature it makes is
     * refused.
     */
    private static final APIKeys WRONG_SECRET = new APIKeys(APIKeys.getDefault().getAccessKey(), "not-the-secret");

    private RecorderHost mRecorder;

    @Before
    public void startRecorder() throws Exception {
        mRecorder = new RecorderHost("127.0.0.22", 0).start();
    }

    @After
    public void stopRecorder() {
        mRecorder.stop();
    }

    private RestSession session(APIKeys keys) throws Exception {
        return new RestSession(new URL(mRecorder.getBaseUrl()), new RestAPIAuthenticator(keys));
    }

    @Test
    public void signedRequestsWithAndWithoutBodyAreAccepted() throws Exception {
        RestSession session = session(APIKeys.getDefault());
        session.request(APIRequest.GET("/server/tuners")).test().await().assertComplete();
        Map<String, Object> body = new HashMap<>();
        body.put("led", "dim");
        // A PATCH with a JSON body, so the signature has to cover the body too.
        session.request(APIRequest.PATCH("/settings/info", body)).test().await().assertComplete();
        // The recorder has stored the new value, which shows it accepted the signed PATCH.
        assertEquals("dim", mRecorder.get("/settings/info").getAsJsonObject().get("led").getAsString());
    }

    @Test
    public void challengedRequestIsSignedAgainOverItsBody() throws Exception {
        Request patch = new Request.Builder().url(mRecorder.getBaseUrl() + "/settings/info")
                .patch(RequestBody.create(RestURLRequestComponents.CONTENT_TYPE_JSON, "{\"led\":\"dim\"}")).build();
        // A 401 response built by hand, carrying the PATCH as its request, stands for the server's
        // challenge.
        Response challenge = new Response.Builder().request(patch).protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build();
        // authenticate is given a null route and the challenge, and returns the request signed
        // again; the recorder accepting it with 200 shows the new signature is valid.
        Request signed = new RestAuthenticator(new RestAPIAuthenticator(APIKeys.getDefault())).authenticate(null, challenge);
        try (Response response = new OkHttpClient().newCall(signed).execute()) {
            assertEquals(200, response.code());
        }
    }

    @Test
    public void wrongSignatureIsRefused() throws Exception {
        TestObserver<String> read = session(WRONG_SECRET).request(APIRequest.GET("/server/tuners")).test();
        // The refusal surfaces as a ClientException whose status code is 401.
        read.await().assertError(e -> e instanceof ClientException && ((ClientException) e).getStatusCode() == 401);
    }

    @Test
    public void recorderRefusingTheSignatureCannotBeOpened() throws Exception {
        Tablo tablo = StandInTablos.activate(RuntimeEnvironment.getApplication(), mRecorder, WRONG_SECRET);
        // Opening emits no value and fails with FailedToConnectException, and the Tablo's state
        // must end up closed.
        tablo.open().test().await().assertNoValues().assertError(FailedToConnectException.class);
        assertTrue(tablo.getStateValue().isClosed());
    }
}
