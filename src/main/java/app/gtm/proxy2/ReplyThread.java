/*
 * Listens on the node's client port and starts one ClientReceiver for each accepted connection.
 * Every receiver gets the same command processor, socket table, both queues and running flag, so
 * all clients of this node feed one pair of queues. The loop never ends on its own; failing to
 * open the port or to accept ends the process with status -1.
 */
package app.gtm.proxy2;

import app.control.CommandProcessor;
import app.io.PipeChannel;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

// 노드의 포트에서 클라이언트 접속을 받아 접속마다 ClientReceiver를 생성하는 스레드
public final class ReplyThread extends Thread
{
	private final CommandProcessor server;
	private final short gid;
	private final int port;
	private final SocketTable socketTable;
	private final PipeChannel requestQueue;
	private final PipeChannel responseQueue;
	private final AtomicBoolean running;
	private final int logLevel;

	public ReplyThread(CommandProcessor server, short gid, int port, SocketTable socketTable,
			PipeChannel requestQueue, PipeChannel responseQueue, AtomicBoolean running, int logLevel)
	{
		this.server = server;
		this.gid = gid;
		this.port = port;
		this.socketTable = socketTable;
		this.requestQueue = requestQueue;
		this.responseQueue = responseQueue;
		this.running = running;
		this.logLevel = logLevel;
	}

	@Override
	public void run()
	{
		try {
			// Opened once for the life of the thread; a port already in use fails here.
			ServerSocket serverSocket = new ServerSocket(port);
			while (true) {
				Socket socket = serverSocket.accept();
				if(logLevel > 0) System.out.println("ReplyThread: connection from " + socket.getRemoteSocketAddress());
				// Every frame goes to responseQueue, and to requestQueue while running is set.
				new ClientReceiver(socket, server, gid, socketTable, responseQueue, requestQueue, running, logLevel);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("FATAL: can not accept clients on port " + port);
			System.exit(-1);
		}
	}
}
