package app.gtm.proxy2;

import app.control.CommandProcessor;
import app.io.ByteCodec;
import app.io.PipeChannel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

// 클라이언트로부터 GTMs의 응답 메시지를 수신하는 스레드 클래스
public class ClientReceiver extends Thread
{
	/**
	 * These fields are static, so every new receiver replaces the table, pipes, active flag and
	 * log level for all running receivers.
	 */
	private static int			logLevel;
	private Socket 				socket = null;
	private short 				tid;
	private long 				threadId;
	private short 				groupId;
	private int 				cid;
	private boolean 			isProxy;
	private static SocketTable 	socketTable;
	private static PipeChannel 	primaryPipe;
	private static PipeChannel 	secondaryPipe;
	private static AtomicBoolean activeFlag;

	public ClientReceiver(Socket socket, CommandProcessor cmdProc, short groupId, SocketTable socketTable,
							PipeChannel primaryPipe, PipeChannel secondaryPipe, AtomicBoolean activeFlag, int logLevel)
	{
		this.socket = socket;
		this.groupId = groupId;
		this.socketTable = socketTable;
		this.primaryPipe = primaryPipe;
		this.secondaryPipe = secondaryPipe;
		this.activeFlag = activeFlag;
		this.logLevel = logLevel;

		// The thread starts inside the constructor, so every field it reads must be assigned
		// before this call.
		start();
	}
	
	// tid에 속한 모든 트랜잭션의 삭제 요청 메시지를 생성하여 전달
	private boolean sendRemoveAllTransInfo(short tid, int transId) 
	{
		// Layout is a 17-byte header (code, 4-byte big-endian length at 1, group at 5, proxy flag at 6,
		// tid at 7-8, seq at 9-16) followed by the inner message at 17. Only 37 bytes are sent,
		// and the length field excludes the code byte: 36 + 1 = 37.
		byte[]				sndbuf = new byte[38];
		// write msg_code
		sndbuf[0] = 'M';
		// write msg len
		ByteCodec.writeIntBigEndian(sndbuf, 36, 1);
		// write group_id, proxy flag
		sndbuf[5] = (byte)this.groupId;
		sndbuf[6] = (byte)(this.isProxy ? 1 : 0);
		// write tid
		ByteCodec.writeShortBigEndian(sndbuf, tid, 7);
		// write dummy seq
		ByteCodec.writeLongBigEndian(sndbuf, -1L, 9);
		// write msg_code
		sndbuf[17 + 0] = 'C';
		// write msg len
		ByteCodec.writeIntBigEndian(sndbuf, 10, 17 + 1);
		// write group_id
		ByteCodec.writeShortLittleEndian(sndbuf, (short)-1, 17 + 5);
		// write data
		ByteCodec.writeIntBigEndian(sndbuf, 28, 17 + 7);
		sndbuf[17 + 11] = 'F';
		ByteCodec.writeIntBigEndian(sndbuf, 8, 17 + 12);
		ByteCodec.writeIntBigEndian(sndbuf, 27, 17 + 16);

		// Send Message
		try {
			if(logLevel >= 5) System.err.println("\tGTMProxy_Receiver(" + threadId + "): before throwMessage");
			PipeChannel resp_pipe = SocketTable.getPipe(tid);
			// The reply is taken here, so that no later connection under this tid is handed it.
			synchronized (resp_pipe != null ? resp_pipe : this) {
				dispatch(sndbuf, 37);
				if(resp_pipe != null)
					resp_pipe.readFrame(new byte[2048]);
			}
			if(logLevel >= 5) System.err.println("\tGTMProxy_Receiver(" + threadId + "): after throwMessage");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Always true; a failed write is only printed.
		return true;
	}
	
	// GTMs의 응답 메시지가 왔을때 처리
	// 메시지를 pipe에 write
	private boolean handleBackendMessage(byte[] inBuf, int msg_len) 
	{
		// ----------- group_id & dest id 처리
		MessageUtil.setGroupId(inBuf, groupId);
		// Group and byte 6 are overwritten before forwarding, so the client's values never reach
		// the pipes. Byte 6 carries the proxy flag to the other nodes.
		inBuf[6] = (byte)(isProxy ? 1 : 0);
		// SocketTable에 저장된 tid와 일치하는지 체크
		int msg_tid = MessageUtil.getTid(inBuf);
		// Checked only when assertions are enabled.
		assert(this.tid == msg_tid);
		// Byte 17 is the inner message code. Only 'C' and 'R' are forwarded; any other frame is
		// dropped but still reports success.
		int msg_type = inBuf[17];
		if(msg_type != 'C'
				&& msg_type != 'R') {
			if(logLevel >= 3) System.out.println("XXXX2 " + msg_type + " XXXX");
			return true;
		}
		
		// This check only logs; the frame is forwarded either way.
		if(inBuf[27] == 28) {
			if(logLevel >= 5) System.out.println("******** MSG_BACKEND_DISCONNECT   --> throw GTMs  len=" +msg_len);

		}
		
		try {
			dispatch(inBuf, msg_len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	// 번역한 메시지를 GTMs에게 전달함
	// res pipe 필요하지 않음.
	private boolean forwardMessage(byte[] inBuf, int msg_len) 
	{
		if(inBuf[5 + 5] == 28) {
			if(logLevel >= 5) System.out.println("******** MSG_BACKEND_DISCONNECT   --> throw GTMs  len=" +msg_len);

		}
		
		// The length field excludes the code byte, so a full message is body_len + 1 bytes.
		int body_len = ByteCodec.readIntBigEndian(inBuf, 1);
		assert(body_len + 1 == msg_len);
		
		// message header 다시 생성
		byte[] sndbuf = new byte[2048];
		// msg code write
		sndbuf[0] = 'M';
		// msg len write
		ByteCodec.writeIntBigEndian(sndbuf, msg_len + 16, 1);
		// group id writing
		sndbuf[5] = (byte)groupId;
		// proxy flag writing
		sndbuf[6] = (byte)(isProxy ? 1 : 0);
		// tid writing
		ByteCodec.writeShortBigEndian(sndbuf, (short)1, 7);
		// sequence writing
		ByteCodec.writeLongBigEndian(sndbuf, 777L, 9);
		// The client message follows the header unchanged. Tid 1 and seq 777 are fixed values.
		System.arraycopy(inBuf, 0, sndbuf, 17, msg_len);
		
		// Finally, forward messages
		try {
			dispatch(sndbuf, 17 + msg_len);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return true;
	}
	
	/**
	 * The primary pipe always gets the frame, and the secondary only while activeFlag is true. If
	 * the primary write throws, the secondary is skipped.
	 */
	private void dispatch(byte []buf, int msgLen) throws IOException {
		primaryPipe.writeFrame(buf, msgLen);
		if (activeFlag.get()) {
		  secondaryPipe.writeFrame(buf, msgLen);
		}
	}

	@Override
	public void run() {
		boolean		canReceive = true;
		int 		msgLen = 0;
		byte[] 		inBuf = new byte[2048];
		byte[] 		outBuf = new byte[2048];

		threadId = Thread.currentThread().getId();
		
		DataOutputStream out;
	    DataInputStream is;
		try {
			out = new DataOutputStream(socket.getOutputStream());
			is = new DataInputStream(socket.getInputStream());

			// The handshake is read whole: its code byte, its length, then the rest that the length
			// gives.
			if (is.read(inBuf, 0, 1) > 0) {
				is.readFully(inBuf, 1, 4);
				is.readFully(inBuf, 5, MessageUtil.readIntBigEndian(inBuf, 1) - 4);
			}
			boolean served = activeFlag.get();
			switch (inBuf[0]) {
			case 'A':
				// A direct handshake always uses tid 1. The cid is little-endian at 5, and the
				// proxy flag is at 9.
				tid = 1;
				assert (MessageUtil.readIntBigEndian(inBuf, 1) == 12);
				cid = MessageUtil.readIntLittleEndian(inBuf, 5);
				isProxy = (inBuf[9] != 0);
				SocketTable.addSocket(threadId, tid, cid, isProxy);
				// Reply is a code byte followed by a big-endian length of 4. It reports success
				// only while activeFlag is set.
				byte[] comp_init_success = {'R', 0, 0, 0, 4};
				byte[] comp_init_failed = {'E', 0, 0, 0, 4};
				try {
					if(served == true)
						out.write(comp_init_success);
					else
						out.write(comp_init_failed);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			case 'J':
				// A wrapped handshake has the inner handshake at offset 9. Its cid is at 14, and
				// the proxy flag comes from byte 6.
				assert (MessageUtil.readIntBigEndian(inBuf, 1) == 21);
				MessageUtil.setGroupId(inBuf, groupId);
				tid = MessageUtil.getTid(inBuf);
				assert(inBuf[9] == 'A');
				assert(MessageUtil.readIntBigEndian(inBuf, 10) == 12);
				cid = MessageUtil.readIntLittleEndian(inBuf, 14);
				isProxy = (inBuf[6] != 0);
				SocketTable.addSocket(threadId, tid, cid, isProxy);
				byte[] init_success = {'R', 0, 0, 0, 4};
				byte[] init_failed = {'E', 0, 0, 0, 4};
				try {
					if(served == true) 
						out.write(init_success);
					else
						out.write(init_failed);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				// Unknown handshakes register nothing and leave tid at 0.
				break;
			}

			if(logLevel >= 5) System.err.println("GTM_Receiver(" + threadId + ")  cid=" + cid);
			if(logLevel >= 5) System.out.println("  Connect: IS_PROXY = " + (isProxy ? "TRUE" : "FALSE") + "cid = " + cid + "  tid = " + tid);
			if(logLevel >= 0) System.err.println("GTM_Receiver(" + threadId + "): mgtm_proxy(" + cid + ")");

			// tid에 해당하는 응답 pipe 조회
			PipeChannel resp_pipe = SocketTable.getPipe(tid);
			
			while (true) {
				if(logLevel >= 5) System.err.println("GTMProxy_Receiver(" + threadId + "): mainLoop"); 
				try {
					if(logLevel >= 5) System.err.println("GTMProxy_Receiver(" + threadId + "): before in.read()");
					// A message is read whole: its code byte, then, but for 'X', its length and the
					// rest that the length gives.
					msgLen = is.read(inBuf, 0, 1);
					if (msgLen > 0 && inBuf[0] != 'X') {
						is.readFully(inBuf, 1, 4);
						msgLen = 1 + MessageUtil.readIntBigEndian(inBuf, 1);
						is.readFully(inBuf, 5, msgLen - 5);
					}
					if(logLevel >= 5) System.err.println("GTMProxy_Receiver(" + threadId + "): after in.read()");
					if( msgLen < 0) {
						if(logLevel > 0) System.err.println("GTMProxy_Receiver(" + threadId + "): in.read() < 0  --> BREAK LOOP");
						// A client that leaves without 'X' has its transactions removed too, unless
						// it never had a slot or was refused by a node that does not serve.
						if(resp_pipe != null && served)
							sendRemoveAllTransInfo(tid, -1);
						break;
					} else if (msgLen == 0) {
						if(logLevel > 0) System.err.println("GTMProxy_Receiver(" + threadId + "): in.read() == 0  --> CONTINURE LOOP");
						continue;
					}
				} catch (IOException e) {
					if(logLevel > 0) System.err.println("ERROR: GTM_Receiver(" + threadId + "): read < 0");
					if(logLevel >= 5) System.err.println("************* sendRemoveAllTransInfo(" + tid + ",-1) ************* ");
					// On a read error, the backend is asked to drop every transaction of this tid
					// before the loop ends.
					sendRemoveAllTransInfo(tid, -1);
					break;
				}

				// Every connection under this tid shares its pipe, so a message and the read of its
				// reply are one step on the pipe: no other connection is handed the reply.
				int resp_msg_len = 0;
				synchronized (resp_pipe != null ? resp_pipe : this) {
					switch(inBuf[0]) {
						case 'C':
						case 'R':
							forwardMessage(inBuf, msgLen);
							break;
						case 'M':
							handleBackendMessage(inBuf, msgLen);
							break;
						// After the removal request and its reply, the loop stops.
						case 'X':
							if(logLevel >= 4) System.err.println("************* 'X' sendRemoveAllTransInfo(" + tid + ",-1) ************* ");
							if(logLevel >= 4) System.err.println("GTMProxy_Receiver(" + threadId + "): before sendRemoveAllTransInfo(" + tid + ",-1)"); 
							sendRemoveAllTransInfo(tid, -1);
							if(logLevel >= 4) System.err.println("GTMProxy_Receiver(" + threadId + "): after sendRemoveAllTransInfo(" + tid + ",-1)"); 
							canReceive = false;
							break;
						default:
							if(logLevel > 0) System.err.println("ERROR! GTMProxy_Receiver(" + threadId + "): getInvalid Message(" + tid + ",-1)");
							assert(inBuf[0] == 'M' || inBuf[0] == 'C' || inBuf[0] == 'R');
							break;
					}

					if (!canReceive) {
						break;
					}
				
					// Blocking read from res_pipe(pipe from backend) - response message 기다림
					if(logLevel >= 4)	System.out.println("   GTMProxy_Receiver(" + threadId + "):  Wait Reponse");
					// One response frame is awaited per client message. A failed read or zero length
					// writes nothing back.
					if(resp_pipe != null) {
						try {
							resp_msg_len = resp_pipe.readFrame(outBuf);
							if(logLevel >= 5)	System.out.println("   GTMProxy_Receiver:  Get Reponse  msg_len = " + resp_msg_len);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// GTM에게 바로 응답 메시지전달
				if(resp_msg_len > 0) {
					try {
						if(logLevel >= 5) System.out.println("   GTMProxy_Receiver(" + threadId + "):  BEFORE Write Msg  msg_len=" + resp_msg_len);
						out.write(outBuf, 0, resp_msg_len);
						if(logLevel >= 5) System.out.println("   GTMProxy_Receiver(" + threadId + "):  AFTER Write Msg"); 
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if(logLevel >= 4) System.err.println("GTM_Receiver(" + threadId + "): while loop exit");
			socketTable.removeSocket(threadId);
			is.close();
			out.close();
			socket.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			// connection error시 GTM에 현재 쓰레드 소속의 트랜잭션 삭제 요청해야 함.
			// tid 트랜잭션 전부 삭제
			if(logLevel >= 5) System.out.println("************* Exception sendRemoveAllTransInfo(" + tid + ",-1) ************* ");
			if(logLevel >= 5) System.err.println("GTMProxy_Receiver(" + threadId + "): before sendRemoveAllTransInfo(" + tid + ",-1)"); 
			// The removal request goes out before the slot is released.
			sendRemoveAllTransInfo(tid, -1);
			socketTable.removeSocket(threadId);
			if(logLevel >= 5) System.err.println("GTMProxy_Receiver(" + threadId + "): after sendRemoveAllTransInfo(" + tid + ",-1)"); 
		} // end try

		// Reached only through the exception path; normal exit returns earlier.
		if(logLevel > 0) System.err.println("ERROR: GTM_Receiver(" + threadId + ") catch exception");
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // end run
	
}
