/*
 * Drives the Ultralight drivers on simulated Type 2 tags, taking each driver as TagDispatcher
 * hands it out. Each variant must map to its own class, read and write pages from 4 up to its last
 * page, report the lock bits set in page 2, and refuse out-of-range pages with
 * IllegalArgumentException. The Ultralight C case checks that authentication succeeds only with
 * the key the simulated card holds.
 */
package app.crypto.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.error.CodedException;
import app.nfc.NfcEventListener;
import app.nfc.TagDispatcher;

import com.velvira.stubs.ShadowTagDevice;
import com.velvira.stubs.Type2Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagDevice.class)
public class UltralightTest {

	/**
	 * The card object the dispatcher hands on for the simulated tag.
	 */
	private static <T> T card(Type2Tag sim, Class<T> type) throws Exception {
		// A one-element array lets the lambda store the card, since a captured local must be
		// effectively final; if no UltralightApi arrives, type.cast returns null.
		Object[] card = new Object[1];
		TagDispatcher.getInstance().start(sim.tag, (NfcEventListener) Proxy.newProxyInstance(UltralightTest.class.getClassLoader(),
				new Class<?>[]{NfcEventListener.class}, (proxy, method, args) -> card[0] = args[0] instanceof UltralightApi ? args[0] : card[0]));
		return type.cast(card[0]);
	}

	@Test
	public void pagesWithinBoundsWorkAndOthersAreRefused() throws Exception {
		Type2Tag[] sims = {Type2Tag.ultralight(), Type2Tag.ultralightC(), Type2Tag.ultralightEv1()};
		Class<?>[] classes = {DefaultUltralight.class, UltralightC.class, UltralightEv1.class};
		// Last valid page index per variant, in the same order as sims and classes.
		int[] lastPages = {15, 47, 19};
		byte[] data = {1, 2, 3, 4};
		for (int i = 0; i < sims.length; i++) {
			Type2Tag sim = sims[i];
			int last = lastPages[i];
			// Lock bits of page 2: page 3 (byte 2, bit 3) and page 8 (byte 3, bit 0).
			sim.setPage(2, new byte[]{0, 0, 0x08, 0x01});
			UltralightApi card = card(sim, UltralightApi.class);
			assertEquals(classes[i], card.getClass());

			card.writePage(4, data);
			// readPage may return more than four bytes, so only the first page is compared.
			assertArrayEquals(data, Arrays.copyOf(card.readPage(4), 4));
			card.writePage(last, data);
			assertArrayEquals(data, sim.page(last));
			card.readPage(last); // accepted
			assertTrue(card.isLocked(3) && card.isLocked(8));
			assertFalse(card.isLocked(4) || card.isLocked(last - 1));

			for (int page : new int[]{last + 1, -1}) {
				try {
					card.readPage(page);
					fail("read " + page);
				} catch (IllegalArgumentException expected) {
				}
				try {
					card.writePage(page, data);
					fail("write " + page);
				} catch (IllegalArgumentException expected) {
				}
			}
			// isLocked refuses page 1 as well as the page after the last one, while page 3 above
			// was accepted.
			for (int page : new int[]{last + 1, 1}) {
				try {
					card.isLocked(page);
					fail("lock " + page);
				} catch (IllegalArgumentException expected) {
				}
			}
		}
	}

	@Test
	public void ultralightCAuthenticatesWithItsKeyOnly() throws Exception {
		Type2Tag sim = Type2Tag.ultralightC();
		UltralightAuth card = card(sim, UltralightAuth.class);
		card.authenticate(Type2Tag.DEFAULT_KEY);
		byte[] wrong = Type2Tag.DEFAULT_KEY.clone();
		// Flipping one bit of the last byte is enough for the card to reject the key.
		wrong[15] ^= 0x02;
		try {
			card.authenticate(wrong);
			fail();
		} catch (CodedException expected) {
		}
		// The card's key is the one that counts.
		sim.key = wrong;
		card.authenticate(wrong);
	}
}
