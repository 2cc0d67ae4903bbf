/*
 * Stand-in for the NFC tag device: a simulated MIFARE DESFire (IsoDep) answering native frames.
 * GET_VERSION (0x60) gives hardware, software and production data in three frames chained with
 * 0xAF; WRITE_DATA (0x3D) and READ_DATA (0xBD) work on one data file, taking and giving frames of
 * at most 59 data bytes chained with 0xAF, and answer the boundary error 0xBE past its end. A frame
 * over 60 bytes gets the length error 0x7E, other commands the illegal-command status 0x1C.
 */
package com.velvira.stubs;

import android.os.Bundle;

import java.io.IOException;

public class DesfireTag extends SimulatedTag {

    private final byte majorVersion;
    private int versionFrame = -1;
    private final byte[] file = new byte[128];
    /**
     * Next offset of a chained WRITE_DATA or READ_DATA (-1 when none), and its end.
     */
    private int writeAt = -1;
    private int readAt = -1;
    private int end;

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
        if (frame.length > 60) {
            return new byte[]{0x7E};
        }
        if (frame[0] != (byte) 0xAF) {
            // A new command ends any chained one.
            writeAt = -1;
            readAt = -1;
        }
        // The file number in frame[1] is ignored, so every number reaches this one 128-byte file,
        // whereas a DESFire card keeps a separate file for each number.
        if (frame[0] == 0x3D || frame[0] == (byte) 0xBD) {
            int offset = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF) << 16;
            end = offset + ((frame[5] & 0xFF) | (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF) << 16);
            if (end > file.length) {
                return new byte[]{(byte) 0xBE};
            }
            if (frame[0] == (byte) 0xBD) {
                readAt = offset;
                return read();
            }
            writeAt = offset;
            return write(frame, 8);
        }
        if (frame[0] == (byte) 0xAF && writeAt >= 0) {
            return write(frame, 1);
        }
        if (frame[0] == (byte) 0xAF && readAt >= 0) {
            return read();
        }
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

    private byte[] write(byte[] frame, int from) {
        int length = Math.min(frame.length - from, end - writeAt);
        System.arraycopy(frame, from, file, writeAt, length);
        writeAt += length;
        byte status = writeAt < end ? (byte) 0xAF : 0x00;
        writeAt = writeAt < end ? writeAt : -1;
        return new byte[]{status};
    }

    private byte[] read() {
        int length = Math.min(59, end - readAt);
        byte[] out = new byte[length + 1];
        System.arraycopy(file, readAt, out, 1, length);
        readAt += length;
        out[0] = readAt < end ? (byte) 0xAF : 0x00;
        readAt = readAt < end ? readAt : -1;
        return out;
    }
}
