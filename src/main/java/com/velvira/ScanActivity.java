/*
 * Runs the scan screen. Each intent carrying a tag resets and reconnects the shared TagSession.
 * Once the session reports the tag through onTagDetected, its primary UUID and the hex of its
 * version bytes are sent with the device token and last location to TagApi. The JSON reply is
 * wrapped in ApiResponse and shown, or its error text is routed to onError. Every failure path
 * stops the loading indicator, writes the message into the status line and plays the error sound.
 */
package com.velvira;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velvira.auth.ApiResponse;
import com.velvira.controls.LoadingIndicatorView;
import com.velvira.controls.TWebView;

import org.json.JSONObject;

import app.error.ReadException;

/**
 * The start screen: a tag held to the phone is read through TagSession, its primary UUID is
 * checked with the seal server and the answer is shown.
 */
public class ScanActivity extends Activity implements TagCallback {

    /**
     * Created once in onCreate with this activity as its callback, then reused for every tag
     * through reset and connect.
     */
    private TagSession session;
    private TextView status;
    private TextView name;
    private TextView code;
    private TextView verified;
    private LoadingIndicatorView loading;
    private TWebView moreInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        status = findViewById(R.id.status);
        name = findViewById(R.id.name);
        code = findViewById(R.id.code);
        verified = findViewById(R.id.verified);
        loading = findViewById(R.id.loading);
        moreInfo = findViewById(R.id.more_info);
        session = TagSession.create(this, this);
        SecurityUtils.requestLocationPermission(this);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null || !adapter.isEnabled()) {
            SecurityUtils.showNfcDialog(this);
        }
        // The launching intent is handled too, so a tag that started the activity is read at once;
        // onNewIntent returns early when the intent carries no tag.
        onNewIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LocationHelper.getInstance().startUpdates();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        SoundPlayer.playStartSound();
        loading.start();
        status.setText(R.string.scan_checking);
        // The session is reset before each connect, and a ReadException from connect goes to
        // onError instead of waiting for onTagDetected.
        session.reset();
        try {
            session.connect(tag);
        } catch (ReadException e) {
            onError(e);
        }
    }

    @Override
    public void onTagDetected(Tag tag) {
        try {
            // The hex of the version bytes is what goes to the server as the signature argument.
            String serialNumber = session.readPrimaryUuid().toString();
            String signature = SecurityUtils.bytesToHex(session.readVersion());
            TagApi.getInstance().authenticateTag(serialNumber, VelviRa.getInstance().getDeviceToken(), signature,
                    LocationHelper.getInstance().getLastLocation(), new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            show(new ApiResponse(response));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onError(error);
                        }
                    });
        } catch (ChecksumException e) {
            // A checksum failure is shown with the localized bad-checksum text rather than the
            // exception's own message.
            onError(new Exception(getString(R.string.scan_bad_checksum)));
        } catch (NfcException e) {
            onError(e);
        }
    }

    @Override
    public void onCancelled() {
        loading.stop();
        status.setText(R.string.scan_not_read);
    }

    @Override
    public void onError(Exception error) {
        loading.stop();
        // Falls back to toString when the exception has no message, so an exception without a
        // message still shows its class name.
        status.setText(getString(R.string.scan_error, error.getMessage() != null ? error.getMessage() : error.toString()));
        SoundPlayer.playErrorSound();
    }

    private void show(ApiResponse response) {
        // An error field in the reply takes the error path and returns early, leaving the name,
        // code and verified views as the last good scan left them.
        if (response.getError() != null) {
            onError(new Exception(response.getError()));
            return;
        }
        loading.stop();
        status.setText(R.string.scan_prompt);
        name.setText(response.getName());
        code.setText(response.getCode());
        verified.setText(response.isVerified() ? R.string.scan_verified : R.string.scan_not_verified);
        verified.setTextColor(getResources().getColor(response.isVerified() ? R.color.verified : R.color.not_verified));
        // The web view loads only when the reply carries a link; otherwise it keeps whatever page
        // it showed before.
        if (response.getMoreInfoUrl() != null) {
            moreInfo.loadUrl(response.getMoreInfoUrl());
        }
        SoundPlayer.playEndSound();
    }
}
