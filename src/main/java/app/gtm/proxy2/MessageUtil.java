/*
 * Static helpers reading and patching header fields: length at byte 1, group at 5, tid at 7-8.
 */
package app.gtm.proxy2;

import app.io.ByteCodec;

public final class MessageUtil extends ByteCodec
{
	// 17바이트 헤더를 제외한 메시지 길이
	public static final int getMsgLength(byte[] buffer)
	{
		// A length field of 36 gives 20.
		return readIntBigEndian(buffer, 1) - 17 + 1;
	}

	public static final short getTid(byte[] buffer)
	{
		return (short)((buffer[7] << 8) | (buffer[8] & 0xFF));
	}

	public static final void setGroupId(byte[] buffer, short group_id)
	{
		buffer[5] = (byte)group_id;
	}

}
