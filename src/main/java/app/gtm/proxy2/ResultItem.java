/*
 * One stored reply: its tid, sequence, and up to 2048 data bytes.
 */
package app.gtm.proxy2;

final class ResultItem
{
	int tid = -1;
	long seq = -1;
	byte	data[];
	int dataLen  = 0;

	public ResultItem(ResultTable table)
	{
		this.data = new byte[2048];
	}

}
