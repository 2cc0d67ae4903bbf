/*
 * Tests NfcReader and its CallbackForwarder under Robolectric, recording each callback instead of
 * asserting on return values. record builds dynamic proxies that append every call's name to the
 * shared events list, and read clears that list, reads one simulated tag and returns the log as
 * text such as "[onTagDiscovered, onTagAccess]". The reading tests call startSession with a set-up
 * activity before the first read. The forwarder tests pass recorders whose boolean answers make
 * each check pass or fail, then compare the order of the logged calls.
 */
package nfc.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import app.error.ReadException;
import app.flags.NtagFactory;
import app.nfc.TagDispatcher;
import app.nfc.status.NfcStatus;
import app.state.Verifier;
import lib.nfc.app.secure.SecureCard;
import lib.nfc.app.secure.SecureCardHandle;
import lib.nfc.app.secure.SecureCardVariant;

import com.velvira.stubs.DesfireTag;
import com.velvira.stubs.ShadowTagDevice;
import com.velvira.stubs.SimulatedTag;
import com.velvira.stubs.Type2Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * ShadowTagDevice sends the tag technologies' transceive calls to the SimulatedTag behind each
 * Tag, so every read here is answered from the stub's memory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagDevice.class)
public class NfcReaderTest {

	/**
	 * Shared by every proxy from record and by read; each test clears it before the calls it
	 * checks, since the assertions compare the whole ordered log.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * An implementation of the interface that logs its calls and answers boolean queries with
	 * answer; a getter of an interface gives a logging implementation of it.
	 */
	@SuppressWarnings("unchecked")
	private <T> T record(Class<T> type, final String name, final boolean answer) {
		// One handler serves every method of the interface, so any interface can be recorded
		// without writing a class for it.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				// Object methods are not logged: equals compares identity, hashCode is 0 and
				// toString gives the proxy's name, e.g. "processor.".
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : name;
			}
			if (method.getReturnType().isInterface()) {
				// A method that returns an interface gives a nested recorder named after the
				// method minus its first three letters, lowercased, plus a dot; a connection
				// getter's close then logs as "connection.close".
				return record(method.getReturnType(), method.getName().substring(3).toLowerCase() + ".", answer);
			}
			events.add(name + method.getName());
			// Boolean queries such as isOriginal or verify get the chosen answer; any other return
			// type, void included, gets null.
			return method.getReturnType() == boolean.class ? answer : null;
		});
	}

	/**
	 * The callback's own boolean queries answer false, and the events from an earlier read are
	 * dropped first.
	 */
	private String read(SimulatedTag sim) throws Exception {
		events.clear();
		NfcReader.getInstance().readTag(sim.tag, record(NfcCallback.class, "", false));
		return events.toString();
	}

	@Test
	public void eachFamilyGetsItsTypedCallback() throws Exception {
		NfcReader.getInstance().startSession(Robolectric.buildActivity(Activity.class).setup().get());
		// Each factory tag should give onTagDiscovered followed by exactly one typed callback for
		// its family.
		assertEquals("[onTagDiscovered, onUltralightAuth]", read(Type2Tag.ultralightC()));
		assertEquals("[onTagDiscovered, onUltralightCard]", read(Type2Tag.ultralight()));
		assertEquals("[onTagDiscovered, onUltralightReader]", read(Type2Tag.ultralightEv1()));
		assertEquals("[onTagDiscovered, onBasicTagCommands]", read(Type2Tag.ntag203()));
		assertEquals("[onTagDiscovered, onTagAccess]", read(Type2Tag.ntagI2c1k()));
		assertEquals("[onTagDiscovered, onTagDriver]", read(Type2Tag.ntagI2cPlus2k()));
		assertEquals("[onTagDiscovered, onDesfireResult]", read(new DesfireTag(0x12)));
		// The password family stops at the originality check.
		assertEquals("[onTagDiscovered]", read(Type2Tag.ntag210()));
		assertEquals("[onTagDiscovered]", read(Type2Tag.ntag213()));
		assertEquals("[onTagDiscovered]", read(Type2Tag.ntag216F()));
	}

	@Test
	public void aCheckThatThrowsReachesTheCaller() throws Exception {
		NfcReader.getInstance().startSession(Robolectric.buildActivity(Activity.class).setup().get());
		// An NTAG213 and an NTAG216F that answer READ_SIG with a NAK.
		for (Type2Tag sim : new Type2Tag[]{
				new Type2Tag(new byte[]{4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x13}, 45, 1, new byte[]{0, 4, 4, 2, 1, 0, 0x0f, 3}, null, 43, null),
				new Type2Tag(new byte[]{4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x6F}, 231, 1, new byte[]{0, 4, 4, 4, 1, 0, 0x13, 3}, null, 229, null)}) {
			try {
				read(sim);
				// The log goes in the failure message to show which callbacks ran when no
				// exception came.
				fail(events.toString());
			} catch (ReadException expected) {
				// The exception still leaves onTagDiscovered in the log, so discovery is reported
				// before the check fails.
				assertEquals("[onTagDiscovered]", events.toString());
			}
		}
		NfcReader.CallbackForwarder forwarder = new NfcReader.CallbackForwarder(record(NfcCallback.class, "", true));
		// verify throws, while any other method, such as the processor getter, gives a recording
		// processor.
		forwarder.onVerifier((Verifier) Proxy.newProxyInstance(Verifier.class.getClassLoader(), new Class<?>[]{Verifier.class}, (proxy, method, args) -> {
			if (method.getName().equals("verify")) throw new IOException("Transceive failed");
			return record(Verifier.Processor.class, "processor.", true);
		}));
		// onVerifier itself must return normally, since the test declares throws Exception; the
		// IOException is expected to be kept in failure instead.
		assertTrue(forwarder.failure instanceof IOException);
	}

	@Test
	public void nfcStatusFollowsDispatcherReadiness() throws Exception {
		// Clearing the dispatcher's private activity by reflection makes the check start without
		// an activity, whatever session an earlier test started.
		Field activity = TagDispatcher.class.getDeclaredField("activity");
		activity.setAccessible(true);
		activity.set(TagDispatcher.getInstance(), null);
		assertFalse(NfcStatus.isTagEnabled() || NfcStatus.isTagPresent() || NfcStatus.isNtagReady());
		// Without an activity, getting the factory is expected to throw a RuntimeException.
		try {
			NtagFactory.getInstance();
			fail();
		} catch (RuntimeException expected) {
		}
		NfcReader.getInstance().startSession(Robolectric.buildActivity(Activity.class).setup().get());
		assertTrue(TagDispatcher.getInstance().isReady());
		assertTrue(NfcStatus.isTagEnabled() && NfcStatus.isTagPresent() && NfcStatus.isTagWritable());
		// After startSession the same call must return without throwing.
		NtagFactory.getInstance();
	}

	@Test
	public void checkedResultsAreForwardedOnlyWhenTheCheckPasses() {
		// Runs once with every check passing and once with every check failing, from a fresh log
		// each time.
		for (boolean passes : new boolean[]{true, false}) {
			events.clear();
			NfcReader.CallbackForwarder forwarder = new NfcReader.CallbackForwarder(record(NfcCallback.class, "", false));
			forwarder.onSecureCard(record(SecureCard.class, "", passes));
			forwarder.onSecureCardHandle(record(SecureCardHandle.class, "", passes));
			forwarder.onSecureCardVariant(record(SecureCardVariant.class, "", passes));
			forwarder.onVerifier(record(Verifier.class, "", passes));
			// Each card checks isOriginal and closes its connection either way, and onResultCard
			// follows only on a pass; the verifier always processes, verifies and closes its
			// processor, and only on a pass adds onVerifier and a second processor.close.
			assertEquals(passes
					? "[isOriginal, connection.close, onResultCard, isOriginal, connection.close, onResultCard, isOriginal,"
					+ " connection.close, onResultCard, processor.process, verify, processor.close, onVerifier, processor.close]"
					: "[isOriginal, connection.close, isOriginal, connection.close, isOriginal, connection.close, processor.process,"
					+ " verify, processor.close]", events.toString());
		}
	}
}
