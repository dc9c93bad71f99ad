package app.gtm.proxy2;

import app.control.CommandProcessor;
import app.io.PipeChannel;
import java.nio.ByteBuffer;

// responseQueue의 프레임을 하나씩 GTM에 적용하는 유일한 스레드
public final class RequestDispatcher extends Thread
{
	private final CommandProcessor server;
	private final ResultTable resultTable;
	private final short gid;
	private final PipeChannel responseQueue;
	private final int logLevel;

	public RequestDispatcher(CommandProcessor server, ResultTable resultTable, short gid,
			PipeChannel responseQueue, SocketTable socketTable, int logLevel)
	{
		this.server = server;
		this.resultTable = resultTable;
		this.gid = gid;
		this.responseQueue = responseQueue;
		this.logLevel = logLevel;
	}

	/**
	 * A frame from a client of this node is answered on its tid's pipe. A frame from another node
	 * is applied as that node applied it, and its reply is kept for a proxy that sends it again.
	 */
	@Override
	public void run()
	{
		byte[] frame = new byte[2048];
		byte[] reply = new byte[2048];
		byte[] kept = new byte[2048 + 6];
		ByteBuffer output = ByteBuffer.wrap(reply);
		try {
			while (true) {
				responseQueue.readFrame(frame);
				short tid = MessageUtil.getTid(frame);
				long seq = MessageUtil.readLongBigEndian(frame, 9);
				int size = MessageUtil.getMsgLength(frame);
				boolean remote = frame[5] != (byte)gid;
				boolean isProxy = remote ? frame[6] != 0 : SocketTable.isProxy(tid);
				if(logLevel >= 4) System.out.println("RequestDispatcher: tid=" + tid + " seq=" + seq
						+ " size=" + size + (remote ? " from group " + frame[5] : "") + " proxy=" + isProxy);

				// A proxy's frame that this node already applied from another node
				int length = (!remote && isProxy && seq >= 0) ? resultTable.getResult(tid, seq, kept) : 0;
				if (length > 0) {
					System.arraycopy(kept, 6, reply, 0, length);
				} else {
					output.clear();
					server.processCommands(ByteBuffer.wrap(frame, 17, size), size, output, tid, isProxy);
					length = output.position();
					if (remote)
						keep(tid, seq, reply, length);
				}

				if (!remote) {
					PipeChannel pipe = SocketTable.getPipe(tid);
					if (pipe != null)
						pipe.writeFrame(reply, length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("FATAL: RequestDispatcher stopped");
			System.exit(-1);
		}
	}

	// getResult가 찾는 슬롯(i * stride + tid) 중 seq로 정한 슬롯에 저장
	private void keep(short tid, long seq, byte[] data, int length)
	{
		int slots = resultTable.items.length / resultTable.stride;
		if (seq < 0 || tid < 0 || tid >= resultTable.stride)
			return;
		ResultItem item = resultTable.items[(int)(seq % slots) * resultTable.stride + tid];
		item.tid = tid;
		item.seq = seq;
		System.arraycopy(data, 0, item.data, 0, length);
		item.dataLen = length;
	}
}
