/*
 * Each case builds a driver from TagDispatcher on a simulated Type 2 tag, then checks type
 * detection, page bounds, lock bits, I2C sector switching, a read with no reply and the password
 * pages. Failures are compared by CodedException code. Code 2 is the driver's own refusal, as the
 * locked-page case shows by leaving the simulated page zero. Code 0 is a refusal by the tag.
 */
package app.flags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.error.CodedException;
import app.flags.TagCommands.TagType;
import app.nfc.NfcEventListener;
import app.nfc.TagDispatcher;

import com.velvira.stubs.ShadowTagDevice;
import com.velvira.stubs.Type2Tag;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The NTAG drivers on simulated tags, reached the way TagDispatcher hands them out (before the
 * reader's originality check).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagDevice.class)
public class NtagDriverTest {

    private static final byte[] DATA = {1, 2, 3, 4};

    private static AbstractNtag driver(Type2Tag sim) throws Exception {
        // The dispatcher is initialized with a new activity before each start; the proxy keeps the
        // last AbstractNtag argument and returns null for every call.
        TagDispatcher.getInstance().initialize(Robolectric.buildActivity(Activity.class).setup().get(), "key");
        final AbstractNtag[] out = new AbstractNtag[1];
        TagDispatcher.getInstance().start(sim.tag, (NfcEventListener) Proxy.newProxyInstance(
                NfcEventListener.class.getClassLoader(), new Class<?>[]{NfcEventListener.class},
                (proxy, method, args) -> {
                    if (args != null && args[0] instanceof AbstractNtag) out[0] = (AbstractNtag) args[0];
                    return null;
                }));
        return out[0];
    }

    private static int code(ThrowingRunnable call) {
        // Gives the code of the CodedException the call must throw; any other outcome fails the
        // test.
        return assertThrows(CodedException.class, call).getCode();
    }

    @Test
    public void eachTypeIsDetectedAndReadsWritesItsPages() throws Exception {
        // Each row holds a simulated tag, its expected type and the last page index the driver
        // accepts; max + 1 must be refused.
        Object[][] cases = {
                {Type2Tag.ntag203(), TagType.NTAG203, 41}, {Type2Tag.ntag210(), TagType.NTAG210, 19},
                {Type2Tag.ntag212(), TagType.NTAG212, 40}, {Type2Tag.ntag213(), TagType.NTAG213, 44},
                {Type2Tag.ntag215(), TagType.NTAG215, 134}, {Type2Tag.ntag216(), TagType.NTAG216, 230},
                {Type2Tag.ntag213F(), TagType.NTAG213F, 44}, {Type2Tag.ntag216F(), TagType.NTAG216F, 230},
                {Type2Tag.ntagI2c1k(), TagType.NTAGI2C1K, 233}, {Type2Tag.ntagI2c2k(), TagType.NTAGI2C2K, 255},
                {Type2Tag.ntagI2cPlus1k(), TagType.NTAGI2CPLUS_1K, 237},
                {Type2Tag.ntagI2cPlus2k(), TagType.NTAGI2CPLUS_2K, 237}};
        for (Object[] c : cases) {
            Type2Tag sim = (Type2Tag) c[0];
            int max = (Integer) c[2];
            AbstractNtag d = driver(sim);
            // detectTagType is run again on the driver's own transceiver, and it must agree with
            // the type chosen at dispatch.
            assertEquals(c[1], NtagFactory.detectTagType(d.transceiver, null));
            assertEquals(c[1], d.getType());
            d.writePage(4, DATA);
            assertArrayEquals(DATA, sim.page(4));
            assertArrayEquals(DATA, Arrays.copyOf(d.readPage(4), 4));
            assertArrayEquals(sim.page(max), Arrays.copyOf(d.readPage(max), 4));
            assertEquals(2, code(() -> d.readPage(max + 1)));
            assertEquals(2, code(() -> d.writePage(max + 1, DATA)));
            // Page 1 and a 3-byte write are refused with code 2, the same as pages out of range.
            assertEquals(2, code(() -> d.writePage(1, DATA)));
            assertEquals(2, code(() -> d.writePage(5, new byte[3])));
            if (d.getType() != TagType.NTAGI2C2K && d.getType() != TagType.NTAGI2CPLUS_2K) {
                assertArrayEquals(sim.tag.getId(), d.getUid());
            }
        }
    }

    @Test
    public void staticLockBitsRefusePagesAndTheTagRefusesLaterLocks() throws Exception {
        Type2Tag sim = Type2Tag.ntag213();
        // Page 2 sits at memory offsets 8 to 11. Byte 10 bit 5 (0x20) locks page 5 and byte 11 bit
        // 2 (0x04) locks page 10, since byte 11 covers pages 8 to 15.
        sim.memory[0][10] = 0x20; // page 5
        sim.memory[0][11] = 0x04; // page 10
        AbstractNtag d = driver(sim);
        assertTrue(d.isPageLocked(5));
        assertTrue(d.isPageLocked(10));
        assertFalse(d.isPageLocked(6));
        assertEquals(2, code(() -> d.writePage(5, DATA)));
        // The refused write leaves the simulated page all zero, so the driver stopped it before
        // any frame reached the tag.
        assertArrayEquals(new byte[4], sim.page(5));
        // Page 2 is cached: a lock set afterwards is refused by the tag itself (NAK, code 0).
        sim.memory[0][11] |= 0x01;
        // Page 8 still reads as unlocked because the driver's copy of page 2 predates the new bit.
        assertFalse(d.isPageLocked(8));
        assertEquals(0, code(() -> d.writePage(8, DATA)));
    }

    @Test
    public void i2cTagsSwitchModeAndReadTheLockMap() throws Exception {
        for (Type2Tag sim : new Type2Tag[]{Type2Tag.ntagI2c1k(), Type2Tag.ntagI2cPlus1k()}) {
            // Memory offset 226 * 4 is byte 0 of page 226, and its bit 2 covers 16 + 2 * 16 = 48
            // to 63.
            sim.memory[0][226 * 4] = 0x04; // pages 48 to 63
            NtagI2cTag d = (NtagI2cTag) driver(sim);
            assertTrue(d.isLockBitSet(50));
            assertFalse(d.isLockBitSet(20));
            // Page 226 itself lies outside the range that isLockBitSet accepts.
            assertEquals(2, code(() -> d.isLockBitSet(226)));
            assertEquals(2, code(() -> d.writePage(50, DATA)));
            // Mode 1 is refused on these 1K tags, but mode 3 selects sector 3, where page 248
            // reads and page 4 is refused.
            assertEquals(2, code(() -> d.setConfigMode((byte) 1)));
            d.setConfigMode((byte) 3);
            assertEquals(3, sim.sector);
            assertArrayEquals(sim.page(248), Arrays.copyOf(d.readPage(248), 4));
            assertEquals(2, code(() -> d.readPage(4)));
        }
        // I2C 2K: the map is on page 224 of sector 1, one bit per 16 pages from sector 0 page 16.
        Type2Tag i2c2k = Type2Tag.ntagI2c2k();
        // Byte 0 bit 0 covers pages 16 to 31, which makes page 20 locked in sector 0.
        i2c2k.memory[1][224 * 4] = 0x01;
        // Byte 1 bit 7 is bit 15 overall, covering 16 + 15 * 16 = 256 to 271, which is page 0 of
        // sector 1.
        i2c2k.memory[1][224 * 4 + 1] = (byte) 0x80;
        NtagI2cTag d = (NtagI2cTag) driver(i2c2k);
        assertTrue(d.isLockBitSet(20));
        assertEquals(0, i2c2k.sector);
        d.setConfigMode((byte) 1);
        assertEquals(1, i2c2k.sector);
        // In sector 1, page 0 is absolute page 256 (bit 15, set) and page 16 is 272 (bit 16,
        // clear).
        assertTrue(d.isLockBitSet(0));
        assertFalse(d.isLockBitSet(16));
        // I2C plus 2K: the map is on page 226 of sector 0, one bit per 32 pages.
        Type2Tag plus2k = Type2Tag.ntagI2cPlus2k();
        // Counting from page 16 as on the 2K, 0x82 sets bits 1 and 7. Sector 1 page 10 is absolute
        // 266, and (266 - 16) / 32 = 7. Sector 0 page 70 gives (70 - 16) / 32 = 1. Pages 276 and
        // 20 fall in the clear bits 8 and 0.
        plus2k.memory[0][226 * 4] = (byte) 0x82;
        NtagI2cTag p = (NtagI2cTag) driver(plus2k);
        p.setConfigMode((byte) 1);
        assertTrue(p.isLockBitSet(10));
        assertEquals(1, plus2k.sector);
        assertFalse(p.isLockBitSet(20));
        p.setConfigMode((byte) 0);
        assertTrue(p.isLockBitSet(70));
        assertFalse(p.isLockBitSet(20));
    }

    @Test
    public void aMissingReplyIsAnIOExceptionAndANakedModeFrameKeepsTheMode() throws Exception {
        // I2C 2K and I2C plus 2K that give no reply to a READ of page 4 and NAK the second
        // SECTOR_SELECT frame.
        for (byte[] version : new byte[][]{{0, 4, 4, 5, 2, 0, 0x15, 3}, {0, 4, 4, 5, 2, 2, 0x15, 3}}) {
            Type2Tag sim = new Type2Tag(new byte[]{4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 256, 4, version, new byte[32], -1, null) {
                // After the first frame starting with 0xC2, every later frame gets a single zero
                // byte in reply.
                boolean selected;

                @Override
                protected byte[] answer(byte[] frame) throws IOException {
                    if (selected) {
                        return new byte[]{0};
                    }
                    selected = frame[0] == (byte) 0xC2;
                    // A frame 0x30, 4 gets null, that is no reply at all, which the driver must
                    // raise as IOException.
                    return frame[0] == 0x30 && frame[1] == 4 ? null : super.answer(frame);
                }
            };
            NtagI2cTag d = (NtagI2cTag) driver(sim);
            assertThrows(IOException.class, () -> d.readPage(4));
            assertThrows(CodedException.class, () -> d.setConfigMode((byte) 1));
            // configMode stays 0 after the refused switch, so the driver does not record a sector
            // the tag never entered.
            assertEquals(0, d.configMode);
        }
    }

    @Test
    public void passwordFamilyFailsTheOriginalityCheckAndWritesPwdPack() throws Exception {
        // Each password page is one below the last page accepted in the first test: 18 against 19,
        // 43 against 44, 229 against 230.
        Object[][] cases = {{Type2Tag.ntag210(), 18}, {Type2Tag.ntag212(), 39}, {Type2Tag.ntag213(), 43},
                {Type2Tag.ntag215(), 133}, {Type2Tag.ntag216(), 229}, {Type2Tag.ntag213F(), 43},
                {Type2Tag.ntag216F(), 229}};
        for (Object[] c : cases) {
            Type2Tag sim = (Type2Tag) c[0];
            int pwd = (Integer) c[1];
            AuthTagCommands d = (AuthTagCommands) driver(sim);
            // authenticate returns false on these simulated tags rather than throwing.
            assertFalse(d.authenticate());
            d.setPassword(new byte[]{9, 8, 7, 6}, new byte[]{5, 4});
            assertArrayEquals(new byte[]{9, 8, 7, 6}, sim.page(pwd));
            // The 2-byte second argument is zero-padded to fill the next 4-byte page.
            assertArrayEquals(new byte[]{5, 4, 0, 0}, sim.page(pwd + 1));
        }
    }
}
