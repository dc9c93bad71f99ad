package app.gtm.proxy2;

import app.io.PipeChannel;

/**
 * The table is static, and each construction wipes it for all users. Capacity is always 10.
 */
public class SocketTable
{
	private static int capacity;
	private static SocketItem [] items;
	private static int count;
	private static Object lock;
	private static int logLevel;

	public SocketTable(int capacity, int logLevel)
	{
		this.capacity = 10;
		items = new SocketItem[10];
		count = 0;
		for (int i = 0; i < 10; i++)
			items[i] = new SocketItem(this);

		lock = new Object();
		this.logLevel = logLevel;
	}

	// 새로운 접속 스레드 생성시 호출
	public static boolean addSocket(long socketId, short tid, int cid, boolean isProxy)
	{
		// All access goes through lock, so slot claims and count stay consistent across receiver
		// threads.
		synchronized (lock) {
			// A tid keeps one slot: a new connection under that tid joins it and shares its pipe.
			for (int i = 0; i < capacity; i++) {
				if(items[i].inUse == true && items[i].tid == tid) {
					items[i].sockets.add(socketId);
					items[i].isProxy = isProxy;
					return true;
				}
			}
			if(count >= capacity) { // cluster table full.
				return false;
			} else {
				// The first free slot is taken. cid is not stored.
				for (int i = 0; i < capacity; i++) {
					if(items[i].inUse == false) {
						items[i].inUse = true;
						items[i].sockets.add(socketId);
						items[i].tid = tid;
						items[i].isProxy = isProxy;

						count++;
						if(logLevel >= 3) System.out.println("     SocketTable" + ": set_socket items[" + i + "]");
						return true;
					}
				}
				return false;
			}
		}
	}

	// tid 연결 해제시 호출
	public static boolean removeSocket(long socketId)
	{
		synchronized (lock) {
			for (int i = 0; i < capacity; i++) {
				// The slot is freed when the last connection under its tid leaves; its pipe is kept
				// for reuse.
				if(items[i].sockets.remove(socketId)) {
					if(!items[i].sockets.isEmpty())
						return true;
					items[i].inUse = false;
					items[i].tid = -1;
					count--;
					return true;
				}
			}
			return false;
		}
	}

	// tid로 dedicated pipe 구조체 검색
	public static PipeChannel getPipe(short tid)
	{
		synchronized (lock) {
			// 해당 tid의 message receiving pipe return
			for (int i = 0; i < capacity; i++) {
				if(items[i].tid == tid && items[i].inUse == true) {
					if(logLevel >= 3) System.out.println("     SocketTable" + ":  get_msmPipe " + "  tid=" + tid + "<=  items[" + i + "]");
					return items[i].pipe;
				}
			}
			return null;
		}
	}

	// tid로 연결 프록시 정보 검색
	public static boolean isProxy(short tid)
	{
		synchronized (lock) {
			for (int i = 0; i < capacity; i++) {
				if(items[i].tid == tid && items[i].inUse == true) {
					return items[i].isProxy;
				}
			}
			return false;
		}
	}

}
