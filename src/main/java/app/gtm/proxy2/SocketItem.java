package app.gtm.proxy2;

import app.io.PipeChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * Each slot's pipe is created once and survives removal and reuse of the slot.
 */
final class SocketItem
{
	// The connections under this tid that have not left yet
	final Set<Long>	sockets = new HashSet<Long>();
	short 		tid = -1;
	boolean 	isProxy;
	PipeChannel	pipe;
	boolean		inUse = false;

	public SocketItem(SocketTable table)
	{
		pipe = new PipeChannel();
	}

}
