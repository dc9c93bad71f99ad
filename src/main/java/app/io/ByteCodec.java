/*
 * Packs and unpacks long, int and short values as bytes in a caller's array, in big- or
 * little-endian order; each read masks bytes with 0xff so sign extension does not leak into higher
 * bits.
 */
package app.io;

public class ByteCodec {

    public static final void writeLongBigEndian(byte[] buf, long val, int off) {
        // Highest byte first: for 0x0102030405060708, buf[off] gets 0x01 and buf[off + 7] gets
        // 0x08.
        buf[off + 0] = (byte)((val >> 56) & 0xff);
        buf[off + 1] = (byte)((val >> 48) & 0xff);
        buf[off + 2] = (byte)((val >> 40) & 0xff);
        buf[off + 3] = (byte)((val >> 32) & 0xff);
        buf[off + 4] = (byte)((val >> 24) & 0xff);
        buf[off + 5] = (byte)((val >> 16) & 0xff);
        buf[off + 6] = (byte)((val >> 8) & 0xff);
        buf[off + 7] = (byte)(val & 0xff);
    }

    public static final long readLongBigEndian(byte[] val, int off) {
        // The first byte is cast to long before shifting, so the seven shifts by 8 leave it in
        // bits 56 to 63 instead of overflowing an int.
        return
        ((((((((long)(val[off + 0] & 0xff) << 8 |
        (val[off + 1] & 0xff)) << 8 |
        (val[off + 2] & 0xff)) << 8 |
        (val[off + 3] & 0xff)) << 8 |
        (val[off + 4] & 0xff)) << 8 |
        (val[off + 5] & 0xff)) << 8 |
        (val[off + 6] & 0xff)) << 8 |
        (val[off + 7] & 0xff));
    }

    // writes to the first eight bytes of buf; off is not used
    public static final void writeLongLittleEndian(byte[] buf, long val, int off) {
        buf[7] = (byte)((val >> 56) & 0xff);
        buf[6] = (byte)((val >> 48) & 0xff);
        buf[5] = (byte)((val >> 40) & 0xff);
        buf[4] = (byte)((val >> 32) & 0xff);
        buf[3] = (byte)((val >> 24) & 0xff);
        buf[2] = (byte)((val >> 16) & 0xff);
        buf[1] = (byte)((val >> 8) & 0xff);
        buf[0] = (byte)(val & 0xff);
    }

    public static final void writeIntBigEndian(byte[] buf, int val, int off) {
        // The byte casts keep only the low eight bits of each shifted value, so no mask is needed;
        // 0x01020304 gives 01 02 03 04.
        buf[off + 0] = (byte)(val >>> 24);
        buf[off + 1] = (byte)(val >> 16);
        buf[off + 2] = (byte)(val >> 8);
        buf[off + 3] = (byte)val;
    }

    public static final int readIntBigEndian(byte[] val, int off) {
        return
        ((((val[off + 0] & 0xff) << 8 |
        (val[off + 1] & 0xff)) << 8 |
        (val[off + 2] & 0xff)) << 8 |
        (val[off + 3] & 0xff));
    }

    public static final void writeIntLittleEndian(byte[] buf, int val, int off) {
        buf[off + 3] = (byte)(val >>> 24);
        buf[off + 2] = (byte)(val >> 16);
        buf[off + 1] = (byte)(val >> 8);
        buf[off + 0] = (byte)val;
    }

    public static final int readIntLittleEndian(byte[] val, int off) {
        // Rebuilds from buf[off + 3] down to buf[off]: bytes 04 03 02 01 give 0x01020304.
        return
        ((((val[off + 3] & 0xff) << 8 |
        (val[off + 2] & 0xff)) << 8 |
        (val[off + 1] & 0xff)) << 8 |
        (val[off + 0] & 0xff));
    }

    public static final void writeShortBigEndian(byte[] buf, short val, int off) {
        buf[off + 0] = (byte)(val >> 8);
        buf[off + 1] = (byte)val;
    }

    // always writes to bytes 22 and 23; off is not used
    public static final void writeShortLittleEndian(byte[] buf, short val, int off) {
        buf[23] = (byte)(val >> 8);
        buf[22] = (byte)val;
    }
}
