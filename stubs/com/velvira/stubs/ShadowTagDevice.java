/*
 * Stand-in for the NFC tag device: routes android.nfc.tech transceive calls to the simulated tag
 * (Robolectric shadow of BasicTagTechnology, on top of Robolectric's connect/close state).
 */
package com.velvira.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagDevice extends ShadowBasicTagTechnology {

    @RealObject
    private Object realObject;

    /**
     * The raw flag is ignored here: every frame goes unchanged to the simulated tag, whereas
     * Android passes the flag on to its NFC service.
     */
    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        SimulatedTag sim = SimulatedTag.of(((TagTechnology) realObject).getTag());
        if (!sim.present) {
            throw new TagLostException("Tag was lost.");
        }
        return sim.answer(data);
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (!SimulatedTag.of(((TagTechnology) realObject).getTag()).present) {
            throw new TagLostException("Tag was lost.");
        }
        super.connect();
    }
}
