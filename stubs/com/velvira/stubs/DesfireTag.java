/*
 * Stand-in for the NFC tag device: a simulated MIFARE DESFire (IsoDep) answering native frames.
 * GET_VERSION (0x60) gives hardware, software and production data in three frames chained with
 * 0xAF; other commands get the illegal-command status 0x1C.
 */
package com.velvira.stubs;

import android.os.Bundle;

import java.io.IOException;

public class DesfireTag extends SimulatedTag {

    private final byte majorVersion;
    private int versionFrame = -1;

    /**
     * Major version 0x12 is an EV2, 0x01 an EV1.
     */
    public DesfireTag(int majorVersion) {
        super(new byte[]{0x04, 0x51, 0x62, 0x73, (byte) 0x84, (byte) 0x95, (byte) majorVersion},
                new int[]{NFC_A, ISO_DEP}, new Bundle[]{nfcA(0x20, new byte[]{0x44, 0x03}), isoDep()});
        this.majorVersion = (byte) majorVersion;
    }

    private static Bundle isoDep() {
        Bundle extras = new Bundle();
        extras.putByteArray("histbytes", new byte[]{(byte) 0x80});
        return extras;
    }

    @Override
    protected byte[] answer(byte[] frame) throws IOException {
        if (frame[0] == 0x60) {
            versionFrame = 0;
            return new byte[]{(byte) 0xAF, 0x04, 0x01, 0x01, majorVersion, 0x00, 0x1A, 0x05};
        }
        if (frame[0] == (byte) 0xAF && versionFrame == 0) {
            versionFrame = 1;
            return new byte[]{(byte) 0xAF, 0x04, 0x01, 0x01, majorVersion, 0x00, 0x1A, 0x05};
        }
        if (frame[0] == (byte) 0xAF && versionFrame == 1) {
            versionFrame = -1;
            byte[] out = new byte[15];
            System.arraycopy(tag.getId(), 0, out, 1, 7);
            out[13] = 0x21;
            out[14] = 0x26;
            return out;
        }
        versionFrame = -1;
        return new byte[]{0x1C};
    }
}
