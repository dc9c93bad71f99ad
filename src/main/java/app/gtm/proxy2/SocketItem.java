package app.gtm.proxy2;

import app.io.PipeChannel;

/**
 * Each slot's pipe is created once and survives removal and reuse of the slot.
 */
final class SocketItem
{
	long		socketId = -1;
	short 		tid = -1;
	boolean 	isProxy;
	PipeChannel	pipe;
	boolean		inUse = false;

	public SocketItem(SocketTable table)
	{
		pipe = new PipeChannel();
	}

}
