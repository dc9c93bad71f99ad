/*
 * Holds replies in a fixed grid of 2000 items, ten rows of 200, where a tid's candidates sit one
 * stride apart; getResult scans those rows for a matching tid and sequence and copies the stored
 * data out.
 */
package app.gtm.proxy2;

public final class ResultTable
{
	private int slotCount;
	private int capacity;
	private int logLevel = 0;
	int stride;
	ResultItem[] items;

	public ResultTable(int slotCount, int stride, int logLevel)
	{
		this.slotCount = 10;
		this.stride = 200;
		this.capacity = 2000;
		items = new ResultItem[this.capacity];

		for (int i = 0; i < this.capacity; i++)
			items[i] = new ResultItem(this);

		this.logLevel = logLevel;
	}

	// result queue에서 response 메시지를 tid, gtm sequence를 확인해서 클라이언트에게 반환
	public final int getResult(int tid, long seq, byte[] msg_buffer)
	{
		if(logLevel >= 3) System.out.println("    getResult"
				+ "    tid = " + tid + "  seq = " + seq);
		// Only tids 0..199 have slots; no reply is kept for any other.
		if (tid < 0 || tid >= stride)
			return 0;
		for(int i = 0; i < slotCount; i++) {
			// For tid 5 the slots checked are 5, 205, up to 1805.
			int slot = i * stride + tid;
			if(logLevel >= 3) System.out.println("    ResultTable" + " key = " + slot
					+ "  items[" + slot + "].tid = " + items[slot].tid
					+ "    items[" + slot + "].seq = " + items[slot].seq);
			if ((items[slot].tid == tid) & (items[slot].seq == seq) )	{
				if(logLevel >= 3) System.out.println("     DATA" + "(" + items[slot].dataLen + ")");
				// The data lands at offset 6 of the buffer, and the returned length counts only
				// the data.
				System.arraycopy(items[slot].data, 0, msg_buffer, 6, items[slot].dataLen);
				return items[slot].dataLen;
			}
		}
		return 0;
	}

}
