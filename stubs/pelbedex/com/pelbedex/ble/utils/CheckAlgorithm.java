// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.utils;

import java.util.zip.CRC32;

/** The packet check value: CRC-32 from protocol 0x12 on, a byte sum before it. */
public final class CheckAlgorithm {
    private CheckAlgorithm() {
    }

    public static long checkData(boolean crc32, byte[] data) {
        if (crc32) {
            CRC32 crc = new CRC32();
            crc.update(data);
            return crc.getValue();
        }
        long sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
