/*
 * Stand-in for the NFC tag device: a simulated tag answers raw frames from its own memory. It is
 * plugged in beneath android.nfc.tech by ShadowTagDevice (Robolectric); a simulated tag carries no
 * chip maker's originality signature.
 */
package com.velvira.stubs;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class SimulatedTag {

    static final int NFC_A = 1;
    static final int ISO_DEP = 3;
    static final int MIFARE_ULTRALIGHT = 9;

    private static final Map<Tag, SimulatedTag> tags = new HashMap<>();

    public final Tag tag;
    /**
     * Cleared to take the tag away from the field: every exchange then fails.
     */
    public boolean present = true;

    protected SimulatedTag(byte[] uid, int[] techs, Bundle[] extras) {
        tag = Tag.createMockTag(uid, techs, extras, 0);
        tags.put(tag, this);
    }

    static SimulatedTag of(Tag tag) {
        return tags.get(tag);
    }

    /**
     * The tag's answer to one frame; no answer at all is an IOException, as a timeout is.
     */
    protected abstract byte[] answer(byte[] frame) throws IOException;

    static Bundle nfcA(int sak, byte[] atqa) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", atqa);
        return extras;
    }
}
