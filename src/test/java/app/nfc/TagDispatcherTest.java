/*
 * Tests how TagDispatcher.start treats tags it cannot place in a family: for each one the listener
 * should hear only onTagDiscovered. The start helper builds the listener as a dynamic proxy that
 * records each method name in events, then returns that list as a string to compare. The second
 * case also counts the frames the simulated card is sent.
 */
package app.nfc;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.velvira.stubs.ShadowTagDevice;
import com.velvira.stubs.SimulatedTag;
import com.velvira.stubs.Type2Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagDevice.class)
public class TagDispatcherTest {

	private final List<String> events = new ArrayList<>();

	private String start(SimulatedTag sim) throws Exception {
		// Cleared on each call, so the returned string holds only this run's callbacks.
		events.clear();
		// The handler appends the called method's name and returns null whichever way add answers;
		// the ternary only lets add run inside the lambda's expression.
		TagDispatcher.getInstance().start(sim.tag, (NfcEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{NfcEventListener.class}, (proxy, method, args) -> events.add(method.getName()) ? null : null));
		return events.toString();
	}

	@Test
	public void tagsOfNoKnownFamilyGetOnlyTheDiscovery() throws Exception {
		// A GET_VERSION reply that is neither an NTAG nor an Ultralight EV1.
		byte[] uid = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
		// The expected list has discovery alone, so no family-specific callback follows this
		// reply.
		assertEquals("[onTagDiscovered]", start(new Type2Tag(uid, 45, 1, new byte[]{0, 4, 4, 9, 1, 0, 0x0f, 3}, null, -1, null)));

		// An NFC-A card that is no Ultralight (a MIFARE Classic's SAK) is sent no frame.
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
		final List<String> frames = new ArrayList<>();
		// Anonymous subclass that logs every frame it answers, so the test can check afterwards
		// that none reached it.
		SimulatedTag classic = new SimulatedTag(uid, new int[]{1}, new Bundle[]{nfcA}) {
			@Override
			protected byte[] answer(byte[] frame) {
				frames.add("frame");
				return new byte[16];
			}
		};
		assertEquals("[onTagDiscovered]", start(classic));
		// Zero frames means the dispatcher decided from the NFC-A extras alone, before talking to
		// the card.
		assertEquals(0, frames.size());
	}
}
