package com.bradalin.utils;

/**
 * CRC16 of local messages: CRC-16/CCITT (polynomial 0x1021, initial value 0, no reflection, no
 * final xor), so an empty payload gives 0, the CRC LocalMessage writes for a message without one.
 */
public class Crc16Util {

    /**
     * CRC16 of the first len bytes of data.
     *
     * @return the CRC in 0..0xFFFF
     */
    public static int GetCrc16(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // Each byte enters at the top of the 16-bit register, so the eight shifts below feed
            // it through the polynomial most significant bit first.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            // A shift can carry past bit 15. Masking once per byte keeps the result in 0..0xFFFF.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
