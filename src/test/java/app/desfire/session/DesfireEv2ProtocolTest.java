/*
 * Exercises the DESFire EV2 protocol layer on a simulated card. It goes through NfcReader to see
 * which cards come out authenticated, and through TagDispatcher to check frame chaining for plain
 * reads and writes. It also works directly on a DesfireEv2Protocol to check padding, ISO status
 * words, and the stripping of CRC, padding and MAC from enciphered replies. Private fields such as
 * secured, sessionIv and counter are set or read by reflection to reach the secured paths without
 * a real authentication.
 */
package app.desfire.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import app.desfire.session.BaseProtocol.CommMode;
import app.desfire.session.BaseProtocol.Command;
import app.desfire.session.BaseProtocol.CommandSet;
import app.desfire.session.BaseProtocol.CryptoMode;
import app.desfire.session.BaseProtocol.Response;
import app.error.WriteException;
import app.nfc.NfcEventListener;
import app.nfc.NfcSessionManager;
import app.nfc.TagDispatcher;
import lib.nfc.reader.result.DesfireResult;
import nfc.reader.NfcCallback;
import nfc.reader.NfcReader;

import com.velvira.stubs.DesfireTag;
import com.velvira.stubs.ShadowIsoDepDevice;
import com.velvira.stubs.ShadowTagDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTagDevice.class, ShadowIsoDepDevice.class})
public class DesfireEv2ProtocolTest {

    /**
     * The single argument of every call named name on a proxy of type, made while run runs.
     */
    private static <T> List<Object> calls(Class<T> type, String name, Action<T> run) throws Exception {
        // Every proxied call returns null, and only calls whose method name matches are recorded;
        // the list holds whatever was recorded by the time run returns.
        List<Object> args = new ArrayList<>();
        run.on(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, a) -> {
                    if (method.getName().equals(name)) {
                        args.add(a[0]);
                    }
                    return null;
                })));
        return args;
    }

    interface Action<T> {
        void on(T listener) throws Exception;
    }

    private static DesfireResult readTag(DesfireTag sim) throws Exception {
        // An activity that is set up is needed before startSession, and the read must produce
        // exactly one onDesfireResult for the tag.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NfcReader.getInstance().startSession(activity);
        List<Object> results = calls(NfcCallback.class, "onDesfireResult",
                callback -> NfcReader.getInstance().readTag(sim.tag, callback));
        assertEquals(1, results.size());
        return (DesfireResult) results.get(0);
    }

    @Test
    public void ev2ReachesOnDesfireResultAuthenticated() throws Exception {
        // The card built with 0x12 reaches the callback authenticated, while the one built with
        // 0x01 below does not.
        assertTrue(readTag(new DesfireTag(0x12)).isAuthenticated());
    }

    @Test
    public void notAuthenticatedForEv1OrRemovedTag() throws Exception {
        assertFalse(readTag(new DesfireTag(0x01)).isAuthenticated());

        DesfireTag sim = new DesfireTag(0x12);
        DesfireResult result = readTag(sim);
        // Taking the tag away after the read turns isAuthenticated false, because ResultAdapter
        // asks the live session on every call instead of keeping a snapshot.
        sim.present = false;
        assertFalse(result.isAuthenticated());
    }

    @Test
    public void plainFramesChainBothWays() throws Exception {
        DesfireTag sim = new DesfireTag(0x12);
        // The session is taken straight from the dispatcher's onDesfireSession, so processFrame
        // can be called on it without going through the reader.
        DesfireEv2Protocol session = (DesfireEv2Protocol) calls(NfcEventListener.class, "onDesfireSession",
                listener -> TagDispatcher.getInstance().start(sim.tag, listener)).get(0);
        // Values 1 to 100, so a dropped, repeated or reordered frame shows up in the comparison.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }

        // WRITE_DATA file 0, offset 0, 100 bytes: more than one 60-byte frame holds.
        session.processFrame(new Command(CommandSet.Native, CommMode.Plain,
                new byte[]{0x3D, 0, 0, 0, 0, 100, 0, 0}, data), new Response(CommandSet.Native, CommMode.Plain, -1));
        // The read repeats the file, offset and length header with 0xBD, and the reply must gather
        // every chained frame back into the same 100 bytes.
        Response reply = new Response(CommandSet.Native, CommMode.Plain, -1);
        session.processFrame(new Command(CommandSet.Native, CommMode.Plain,
                new byte[]{(byte) 0xBD, 0, 0, 0, 0, 100, 0, 0}, null), reply);
        assertArrayEquals(data, reply.data);

        // Reading past the file's end: the card's boundary error is the code.
        try {
            // Offset 100 with length 100 runs past the 100 bytes written; the error arrives as a
            // WriteException even though this is a read.
            session.processFrame(new Command(CommandSet.Native, CommMode.Plain,
                    new byte[]{(byte) 0xBD, 0, 100, 0, 0, 100, 0, 0}, null),
                    new Response(CommandSet.Native, CommMode.Plain, -1));
            fail();
        } catch (WriteException e) {
            assertEquals(0xBE, e.getCode());
        }
    }

    @Test
    public void isoRepliesEndIn91xxOr9000() throws Exception {
        // An ISO 7816 command (class 0x00) ends with 90 00 on success.
        Response reply = new Response(CommandSet.ISO, CommMode.Plain, -1);
        // The two status bytes are removed, leaving only the payload in data.
        reply.addFrame(new byte[]{1, 2, (byte) 0x90, 0});
        assertArrayEquals(new byte[]{1, 2}, reply.data);

        try {
            // A reply of 91 AE is an error, and its code is the second status byte.
            new Response(CommandSet.ISO, CommMode.Plain, -1).addFrame(new byte[]{(byte) 0x91, (byte) 0xAE});
            fail();
        } catch (WriteException e) {
            assertEquals(0xAE, e.getCode());
        }
    }

    @Test
    public void padDataUnsecuredZeroFills() {
        // No tag is involved: padData is checked on a bare session, whose default crypto mode pads
        // to 8-byte blocks.
        DesfireEv2Protocol session = new DesfireEv2Protocol(new NfcSessionManager(), null);
        byte[] five = {1, 2, 3, 4, 5};
        byte[] empty = {};
        byte[] eight = new byte[8];

        // Unsecured padding returns null for null and hands back an empty or already aligned array
        // as the same instance; otherwise it zero-fills, so 5 bytes become 8.
        assertNull(session.padData(null, 0));
        assertSame(empty, session.padData(empty, 0));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 0, 0, 0}, session.padData(five, 0));
        assertSame(eight, session.padData(eight, 0));

        // Under AES the block is 16 bytes, so five bytes are zero-filled to 16, and an eight-byte
        // array with second argument 8 comes back as the same instance.
        session.cryptoMode = CryptoMode.AES;
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, session.padData(five, 0));
        assertEquals(16, session.padData(five, 3).length);
        assertSame(eight, session.padData(eight, 8));
    }

    @Test
    public void padDataSecuredMarksWith0x80() throws Exception {
        DesfireEv2Protocol session = new DesfireEv2Protocol(new NfcSessionManager(), null);
        // secured is private, so reflection sets it; once it is true, padData switches to the
        // marker form.
        Field secured = DesfireEv2Protocol.class.getDeclaredField("secured");
        secured.setAccessible(true);
        secured.setBoolean(session, true);
        byte[] five = {1, 2, 3, 4, 5};

        // A 0x80 marker follows the data, then zeros up to the block, so 5 bytes become 8; null
        // still yields null.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, (byte) 0x80, 0, 0}, session.padData(five, 0));
        assertNull(session.padData(null, 0));

        session.cryptoMode = CryptoMode.AES;
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, session.padData(five, 0));
        // An exact multiple gets a whole block more.
        byte[] padded = session.padData(new byte[10], 6);
        // 32 bytes, with the marker at index 10, right after the ten data bytes.
        assertEquals(32, padded.length);
        assertEquals((byte) 0x80, padded[10]);
    }

    @Test
    public void nativeEncipheredReplyLosesItsCrcAndPadding() throws Exception {
        DesfireEv2Protocol session = new DesfireEv2Protocol(new NfcSessionManager(), null);
        // A 16-byte session key is all isoTransform needs to give the reply its enciphered form,
        // which processFrame must undo.
        session.sessionKey = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        Command command = new Command(CommandSet.Native, CommMode.Plain, new byte[]{(byte) 0xBD}, null);
        command.hasMore = false;
        Response reply = new Response(CommandSet.Native, CommMode.Enciphered, -1);
        // Five data bytes, a 2-byte CRC and one zero of padding.
        reply.data = session.isoTransform(new byte[]{1, 2, 3, 4, 5, 0x11, 0x22, 0});
        reply.complete = true;

        // processFrame deciphers the eight bytes and drops the 2-byte CRC and the trailing zero: 8
        // - 2 - 1 leaves 5.
        session.processFrame(command, reply);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, reply.data);
    }

    @Test
    public void securedEncipheredReplyIsDecipheredWholeOnceItsMacIsStripped() throws Exception {
        DesfireEv2Protocol session = new DesfireEv2Protocol(new NfcSessionManager(), null);
        // secured is set true and sessionIv gets a fresh 4-byte array, both through reflection
        // because they are private.
        for (String name : new String[]{"secured", "sessionIv"}) {
            Field field = DesfireEv2Protocol.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(session, name.equals("secured") ? (Object) true : new byte[4]);
        }
        session.cryptoMode = CryptoMode.ISO;
        session.sessionKey = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        Command command = new Command(CommandSet.Native, CommMode.Plain, new byte[]{(byte) 0xBD}, null);
        command.hasMore = false;
        Response reply = new Response(CommandSet.Native, CommMode.Enciphered, -1);
        // Eight enciphered bytes: six data bytes, then the 0x80 marker and one zero of padding.
        byte[] data = session.isoTransform(new byte[]{1, 2, 3, 4, 5, 6, (byte) 0x80, 0});
        byte[] mac = session.isoTransform(session.padData(NfcSessionManager.getByteUtils().concatAll(data, new byte[1]), 0));
        // The reply is 8 enciphered bytes plus bytes 8 to 15 of the transformed, padded MAC input;
        // processFrame must drop those trailing 8, decipher the rest and cut from the marker on,
        // leaving 6.
        reply.data = NfcSessionManager.getByteUtils().concatAll(data, Arrays.copyOfRange(mac, 8, 16));
        reply.complete = true;

        session.processFrame(command, reply);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, reply.data);

        // A complete secured reply with no data still advances the counter.
        Response empty = new Response(CommandSet.Native, CommMode.Enciphered, -1);
        empty.complete = true;
        session.processFrame(command, empty);
        Field counter = DesfireEv2Protocol.class.getDeclaredField("counter");
        counter.setAccessible(true);
        // Two complete replies have now gone through this session, and counter reads 2 after them.
        assertEquals(2, counter.get(session));
    }
}
