/*
 * Tests ScanActivity and the helpers around it. Scans are simulated by launching the activity with
 * a tag-discovered intent that carries a SimulatedTag. The sound threads then get time to post,
 * and sounds() reads the resource ids of the players SoundPlayer has created. One test runs a
 * local SealServer, scans an Ultralight C seal written with TagSession, and waits until the status
 * text stops saying checking. A known UUID shows the seal's details, and a random one shows the
 * server's error. Other tests cover the device token, a bad checksum, an unsupported card, the
 * NFC-off and update dialogs, version comparison, and TagSession's page writes and key call.
 */
package com.velvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.velvira.stubs.DesfireTag;
import com.velvira.stubs.SealServer;
import com.velvira.stubs.ShadowTagDevice;
import com.velvira.stubs.SimulatedTag;
import com.velvira.stubs.Type2Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagDevice.class)
public class ScanActivityTest {

    @Before
    public void setUp() {
        // Every media source reports a 50 ms duration and no preparation delay, so players get
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // A shared static list; clearing it keeps an earlier test's players out of sounds().
        SoundPlayer.players.clear();
    }

    static ScanActivity scan(SimulatedTag sim) {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, sim.tag);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // The scan starts sound threads, so the caller needs their posts run before it checks
        // anything.
        settle();
        return activity;
    }

    /**
     * Lets the sound threads post to the main looper and runs what they posted.
     */
    static void settle() {
        // Twenty rounds of a 10 ms sleep and then draining the main looper, roughly 200 ms in all.
        // Work posted late by a thread is still picked up by a later round.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure instead of silently cutting the wait
                // short.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The sounds played, in id order: each sound is posted from a thread of its own, so the order
     * in which they start varies.
     */
    static List<Integer> sounds() {
        List<Integer> ids = new ArrayList<>();
        for (MediaPlayer player : SoundPlayer.players) {
            ids.add(shadowOf(player).getSourceResId());
        }
        // A null comparator sorts the Integers by natural order, matching sorted().
        ids.sort(null);
        return ids;
    }

    static List<Integer> sorted(Integer... ids) {
        // Sorts the given ids in place, so expected and actual lists compare regardless of play
        // order.
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }

    static String status(ScanActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    static TagCallback recorder(List<String> events) {
        return new TagCallback() {
            public void onTagDetected(Tag tag) { events.add("detected"); }
            public void onCancelled() { events.add("cancelled"); }
            // Records an error by its message, so tests can compare it as a plain string.
            public void onError(Exception error) { events.add(error.getMessage()); }
        };
    }

    /**
     * An Ultralight C seal whose primary pages hold the UUID, written with the app's TagSession.
     */
    static Type2Tag seal(String uuid) throws Exception {
        Type2Tag sim = Type2Tag.ultralightC();
        // A separate activity just to host the writer session; its callback events are thrown
        // away.
        TagSession writer = TagSession.create(Robolectric.buildActivity(ScanActivity.class).setup().get(), recorder(new ArrayList<>()));
        writer.connect(sim.tag);
        writer.writePrimaryUuid(UUID.fromString(uuid));
        return sim;
    }

    /**
     * Waits, at most 10 s, until the screen no longer says it is checking the seal.
     */
    static void awaitAnswer(ScanActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops when the status text changes or the 10 s deadline passes. A timeout is caught by
        // the caller's next assertions, not here.
        while (status(activity).equals(activity.getString(R.string.scan_checking)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Moves the fake clock on 20 ms so delayed posts, not just ready ones, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The answer's sound is posted from its own thread after the status changes, so that post
        // gets time too.
        settle();
    }

    @Test
    public void scanShowsTheServersAnswerOrItsError() throws Exception {
        SealServer server = new SealServer();
        server.start();
        // Points the app at the local server before the scan triggers a request.
        server.pointAppAt(RuntimeEnvironment.getApplication());
        ScanActivity activity = scan(seal("3f2b8c4e-91d7-4a6b-8e25-0c1d9f7a5b33"));
        awaitAnswer(activity);
        assertEquals("Blue Seal", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("BS-001", ((TextView) activity.findViewById(R.id.code)).getText().toString());
        assertEquals(activity.getString(R.string.scan_verified), ((TextView) activity.findViewById(R.id.verified)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.more_info)).getLastLoadedUrl().endsWith("/info/blue-seal"));
        assertEquals(sorted(R.raw.zeal_start, R.raw.zeal_end), sounds());

        // Cleared between the two scans, so the second check sees only the second scan's sounds.
        SoundPlayer.players.clear();
        // A random UUID the server does not know; the expected error text carries it.
        String unknown = UUID.randomUUID().toString();
        activity = scan(seal(unknown));
        awaitAnswer(activity);
        assertEquals(activity.getString(R.string.scan_error, "Unknown seal " + unknown), status(activity));
        assertEquals(sorted(R.raw.zeal_start, R.raw.zeal_error), sounds());
        // Stopped at the end because this test starts its own server.
        server.stop();
    }

    @Test
    public void startStoresOneDeviceToken() {
        VelviRa app = (VelviRa) RuntimeEnvironment.getApplication();
        String token = app.getDeviceToken();
        // Parsing and printing it again must give the same text, so the token is a UUID in
        // canonical form.
        assertEquals(token, UUID.fromString(token).toString());
        // A second call returns the same token rather than making a new one.
        assertEquals(token, app.getDeviceToken());
        String stored = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("DEVICE_TOKEN", null);
        // The preference holds a different string, which must decrypt back to the token.
        assertNotEquals(token, stored);
        assertEquals(token, SecurityUtils.decryptToUuid(stored));
    }

    @Test
    public void badChecksumEndsInErrorSoundAndMessage() {
        Type2Tag sim = Type2Tag.ultralightC();
        // Overwrites page 27 of an otherwise valid seal, which must give the bad-checksum error.
        sim.setPage(27, new byte[]{1, 2, 3, 4});
        ScanActivity activity = scan(sim);
        assertEquals(activity.getString(R.string.scan_error, activity.getString(R.string.scan_bad_checksum)), status(activity));
        assertEquals(sorted(R.raw.zeal_start, R.raw.zeal_error), sounds());
        // Besides the error sound, the failure vibrates for 50 ms.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void unsupportedCardEndsInErrorSoundAndMessage() {
        ScanActivity activity = scan(new DesfireTag(0x12));
        assertEquals(activity.getString(R.string.scan_error, "Card Is Not Supported"), status(activity));
        assertEquals(sorted(R.raw.zeal_start, R.raw.zeal_error), sounds());
    }

    @Test
    public void nfcOffDialogAndLocationPermission() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Launching with no tag asks for fine location with request code 44.
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Removes any intent started during setup, so the read below sees only the button's
        // intent.
        shadowOf(activity).getNextStartedActivity();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before checking which activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void updateDialogOpensTheStoreAndVersionsCompare() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Clears intents from setup, as in the NFC-off test.
        shadowOf(activity).getNextStartedActivity();
        SecurityUtils.showUpdateDialog(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.velvira", shadowOf(activity).getNextStartedActivity().getDataString());
        // Components are compared as numbers: 10 > 9 gives 1, where comparing the text would put
        // "1.10" before "1.9".
        assertEquals(1, (int) SecurityUtils.compareVersions("1.10.0", "1.9.3"));
        // With equal leading parts, the shorter version counts as lower.
        assertEquals(-1, (int) SecurityUtils.compareVersions("1.2", "1.2.1"));
        assertEquals(0, (int) SecurityUtils.compareVersions("2.0", "2.0"));
    }

    @Test
    public void sealPagesWrittenAndProtected() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        TagSession session = TagSession.create(activity, recorder(events));
        Type2Tag sim = Type2Tag.ultralightC();
        session.connect(sim.tag);
        // Connecting reports cancelled first, then detected.
        assertEquals(List.of("cancelled", "detected"), events);
        UUID primary = UUID.randomUUID();
        UUID secondary = UUID.randomUUID();
        session.writePrimaryUuid(primary);
        session.writeSecondaryUuid(secondary);
        assertEquals(primary, session.readPrimaryUuid());
        assertEquals(secondary, session.readSecondaryUuid());
        assertFalse(session.isPresent());
        // readVersion returns the first 4 bytes of the simulated page 3 here.
        assertEquals(Arrays.toString(Arrays.copyOf(sim.page(3), 4)), Arrays.toString(session.readVersion()));
        // The Ultralight C key call: refused with the factory key, accepted once the key is the seal's.
        assertFalse(session.writeUuid(primary.toString()));
        // Sets the card's key to the primary UUID's bytes, which the second writeUuid call relies
        // on.
        sim.key = SecurityUtils.uuidToBytes(primary);
        assertTrue(session.writeUuid(primary.toString()));
        session.reset();
        // After reset, readVersion returns 16 bytes instead of the 4 it returned before.
        assertEquals(16, session.readVersion().length);
    }
}
