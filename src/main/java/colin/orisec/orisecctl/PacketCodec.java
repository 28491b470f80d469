package colin.orisec.orisecctl;

// Framing helpers for the panel messages (the framing is taken apart again, rule by rule, in
// stubs/PanelStub.java's handle()).
// buildPacket and scramblePayload use readLength, writeHeader and keyTable; encryptPayload uses
// checksum and keyByte. keyByte(k) and keyTable[k & 0xff] are the same xor table.
public class PacketCodec {

    // The xor table: keyTable[i] = (i * 181 + 97) & 0xff for i = 0 .. 255.
    // 181 is odd, so every value 0 .. 255 appears exactly once.
    static final int[] keyTable;

    static {
        keyTable = new int[256];
        for (int i = 0; i < 256; i++) {
            keyTable[i] = (i * 181 + 97) & 0xff;
        }
    }

    // The xor value for key position k; positions wrap around the 256 entry table.
    static int keyByte(int k) {
        return keyTable[k & 0xff];
    }

    // CRC-16/CCITT-FALSE of the first len bytes: polynomial 0x1021, start 0xFFFF, no reflection,
    // no final xor ("123456789" gives 0x29B1).
    static int checksum(byte[] data, int len) {
        int crc = 0xffff;
        int i, bit;
        for (i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ 0x1021) & 0xffff;
                } else {
                    crc = (crc << 1) & 0xffff;
                }
            }
        }
        return crc;
    }

    // The n byte little-endian number at b[off]. A length read this way counts the whole block
    // that starts at off, the n length bytes themselves included.
    static int readLength(byte[] b, int off, int n) {
        int value = 0;
        int i;
        for (i = n - 1; i >= 0; i--) {
            value = (value << 8) | (b[off + i] & 0xff);
        }
        return value;
    }

    // Writes len as a 2 byte little-endian number at b[off]; len counts the whole block that
    // starts at off, these 2 bytes included.
    static void writeHeader(byte[] b, int off, int len) {
        b[off] = (byte) (len & 0xff);
        b[off + 1] = (byte) ((len >> 8) & 0xff);
    }
}
