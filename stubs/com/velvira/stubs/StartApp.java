/*
 * Starts the app under Robolectric with the stand-ins: the seal server (SealServer) on 127.0.0.1
 * and a simulated tag held to the phone. The tag is an Ultralight C seal whose primary pages hold
 * the seal UUID given as -Dseal=<uuid> (written with the app's own TagSession), or a DESFire card
 * with -Dtag=desfire. Prints what the start screen shows. Not part of the test suite: see README.
 */
package com.velvira.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.TextView;

import com.velvira.R;
import com.velvira.ScanActivity;
import com.velvira.TagCallback;
import com.velvira.TagSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTagDevice.class, ShadowIsoDepDevice.class})
public class StartApp {

    @Test
    public void run() throws Exception {
        SealServer server = new SealServer();
        System.out.println("seal server: " + server.start());
        server.pointAppAt(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));

        SimulatedTag sim = "desfire".equals(System.getProperty("tag")) ? new DesfireTag(0x12) : Type2Tag.ultralightC();
        if (sim instanceof Type2Tag) {
            TagSession writer = TagSession.create(Robolectric.buildActivity(Activity.class).setup().get(), new TagCallback() {
                public void onTagDetected(Tag tag) { }
                public void onCancelled() { }
                public void onError(Exception error) { }
            });
            writer.connect(sim.tag);
            writer.writePrimaryUuid(UUID.fromString(System.getProperty("seal", "3f2b8c4e-91d7-4a6b-8e25-0c1d9f7a5b33")));
        }

        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, sim.tag);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        String checking = activity.getString(R.string.scan_checking);
        long end = System.currentTimeMillis() + 10000;
        while (checking.equals(text(activity, R.id.status)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println("status:    " + text(activity, R.id.status));
        System.out.println("name:      " + text(activity, R.id.name));
        System.out.println("code:      " + text(activity, R.id.code));
        System.out.println("verified:  " + text(activity, R.id.verified));
        System.out.println("more info: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.more_info)).getLastLoadedUrl());
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
