/*
 * Tests TagApi against a local SealServer started before each test and stopped after it. Requests
 * run asynchronously: a Listener captures the JSON reply and its response headers, and await polls
 * the reply while moving the main looper's fake clock forward. FAIL fails the test on any error
 * reply. The tests cover four things: authenticateTag answers for a verified, a mismatched and an
 * unknown seal; confirmTag is recorded by the server; loadImage sets a loaded bitmap; and a
 * missing image shows the empty icon.
 */
package com.velvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Response;
import com.velvira.auth.ApiResponse;
import com.velvira.stubs.SealServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TagApiTest {

    /**
     * Throws where the error is delivered, so a failed request fails the test instead of waiting
     * out the timeout.
     */
    private static final Response.ErrorListener FAIL = error -> {
        throw new AssertionError(error);
    };

    /**
     * A field, so each test instance gets its own server.
     */
    private final SealServer server = new SealServer();
    private String baseUrl;

    private static class Listener extends JsonResponseListener {
        JSONObject response;
        Map<String, String> headers;

        @Override
        public void onResponse(JSONObject response) {
            // Set before response, because await stops once response is non-null and the headers
            // must already be there.
            headers = getRequest().getResponseHeaders();
            this.response = response;
        }
    }

    @Before
    public void startServer() throws Exception {
        baseUrl = server.start();
        // Points the app at this server so TagApi requests go to it.
        server.pointAppAt(VelviRa.getAppContext());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls for up to 10 s, sleeping 20 ms and moving the looper's clock 20 ms each round.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // idleFor, not idle: ImageLoader hands its answers over after a 100 ms delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checks once more after the loop, so a timeout fails the test with a message.
        assertTrue("no answer in time", done.getAsBoolean());
    }

    private Listener authenticate(String serial) throws InterruptedException {
        final Listener listener = new Listener();
        // FAIL as the error listener means only a successful reply ends the wait.
        TagApi.getInstance().authenticateTag(serial, "token-1", "a1b2c3d4e5f6", null, listener, FAIL);
        await(() -> listener.response != null);
        return listener;
    }

    @Test
    public void authenticateTagTellsVerifiedMismatchedAndUnknownSeals() throws Exception {
        Listener matching = authenticate("3f2b8c4e-91d7-4a6b-8e25-0c1d9f7a5b33");
        ApiResponse verified = new ApiResponse(matching.response);
        assertNull(verified.getError());
        assertTrue(verified.isVerified());
        // The subject comes back encrypted and decrypts to the serial that was sent.
        assertEquals("3f2b8c4e-91d7-4a6b-8e25-0c1d9f7a5b33", SecurityUtils.decryptToUuid(verified.getSubject()));
        assertEquals("BS-001", verified.getCode());
        assertEquals("Blue Seal", verified.getName());
        // The more-info URL is built on this run's server address.
        assertEquals(baseUrl + "/info/blue-seal", verified.getMoreInfoUrl());
        assertEquals("application/json; charset=utf-8", matching.headers.get("Content-Type"));

        ApiResponse mismatched = new ApiResponse(authenticate("a7c41e09-5d3f-4b82-9c6e-2f18b0d4e771").response);
        assertNull(mismatched.getError());
        // A seal the server knows but does not verify has no error, isVerified false, and still a
        // name.
        assertFalse(mismatched.isVerified());
        assertEquals("Red Seal", mismatched.getName());

        ApiResponse unknown = new ApiResponse(authenticate("04FFFFFFFFFFFF").response);
        // An unknown serial gets an error that includes the serial, and no subject.
        assertEquals("Unknown seal 04FFFFFFFFFFFF", unknown.getError());
        assertFalse(unknown.isVerified());
        assertNull(unknown.getSubject());
    }

    @Test
    public void confirmTagIsRecordedByServer() throws Exception {
        final Listener listener = new Listener();
        TagApi.getInstance().confirmTag("3f2b8c4e-91d7-4a6b-8e25-0c1d9f7a5b33", "d-1", true, "BS-001", "a1b2c3d4", "token-1", null, listener, FAIL);
        await(() -> listener.response != null);

        // Exactly one recording shows confirmTag sent a single request.
        assertEquals(1, server.confirmations.size());
        JSONObject recorded = server.confirmations.get(0);
        assertEquals("3f2b8c4e-91d7-4a6b-8e25-0c1d9f7a5b33", recorded.getString("serialNumber"));
        assertEquals("d-1", recorded.getString("D"));
        assertTrue(recorded.getBoolean("isAuthentic"));
        assertEquals("token-1", recorded.getString("token"));
        // The reply carries the code back under key "C" along with isAuthentic.
        assertEquals("BS-001", listener.response.getString("C"));
        assertTrue(listener.response.getBoolean("isAuthentic"));
    }

    @Test
    public void loadImageSetsBitmapOrEmptyIconOnMissingImage() throws Exception {
        final ImageView imageView = new ImageView(VelviRa.getAppContext());
        final List<Bitmap> bitmaps = new ArrayList<>();
        TagApi.getInstance().loadImage("/seal.png", imageView, bitmaps::add);
        await(() -> !bitmaps.isEmpty());
        // The server's image is 8 pixels wide.
        assertEquals(8, bitmaps.get(0).getWidth());
        // The same bitmap object passed to the callback is shown in the view.
        assertSame(bitmaps.get(0), ((BitmapDrawable) imageView.getDrawable()).getBitmap());

        final ImageView missingView = new ImageView(VelviRa.getAppContext());
        TagApi.getInstance().loadImage("/missing.png", missingView, bitmaps::add);
        // Waits for a drawable, not a callback, because a missing image does not reach the
        // callback.
        await(() -> missingView.getDrawable() != null);
        assertEquals(R.drawable.empty_icon, shadowOf(missingView.getDrawable()).getCreatedFromResId());
        // Still one bitmap, so the callback did not run for the missing image.
        assertEquals(1, bitmaps.size());
    }
}
