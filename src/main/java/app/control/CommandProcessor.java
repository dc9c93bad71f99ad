/*
 * Decodes a buffer of framed requests for a transaction and sequence service and appends framed
 * replies to a second buffer. processCommands reads a one-byte message type; each 'C' message
 * carries an int subtype that is handled inline for single-transaction begin, prepare, commit,
 * rollback and gxid requests, or handed to a private helper for batch, snapshot and sequence
 * requests. Transaction work goes to the static GtmTransactionManager and sequence work to the
 * static XidStreamHandler, while failures are recorded on the shared ErrorResponseBuilder, whose
 * writeTo result decides whether a success reply follows. Success replies are 'S', a 4-byte length
 * back-filled by finishMessage, a reply type and fields; lengths and types are big-endian while
 * most ids are little-endian, so each step switches the buffer order and then restores big-endian
 * for the next read. All parsing runs under the instance lock.
 */
package app.control;

import app.config.ErrorResponseBuilder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Callers pass input positioned at the first message and output with room for every reply; neither
 * buffer is flipped, cleared or checked for capacity here.
 */
public class CommandProcessor {
	
	/**
	 * Static: each new CommandProcessor replaces the manager and sequence handler used by all
	 * instances and by getNextXid.
	 */
	private static GtmTransactionManager gtm;
	private static XidStreamHandler sequences;
	
	/**
	 * Set only while parsing a frontend 'C' message, and kept afterwards. Case 28 passes the
	 * stored value even when isProxy is false.
	 */
	private short clientId;
	/**
	 * Thresholds used below: above 0 prints errors, 4 or more names each mtype, 5 or more traces
	 * command numbers and ids.
	 */
	private int debugLevel;
	private boolean timestampEnabled;
	/**
	 * Decides only whether MSG_BACKEND_DISCONNECT gets a reply; the same flag is also handed to
	 * the manager.
	 */
	private boolean sendReply = false;
	/**
	 * One builder per instance, reused by every command: failure paths set a payload on it, and
	 * each success reply is written only when writeTo returns false.
	 */
	private ErrorResponseBuilder responder; 
	/**
	 * Guards processCommands and releaseSession of this instance; it is a per-instance object, not
	 * a class-wide one.
	 */
	private Object lock;
	
	public CommandProcessor(int startXid, XidStreamHandler sequenceStore, boolean reply, int logLevel, boolean timestamp) {
		debugLevel = logLevel;
		timestampEnabled = timestamp;
		sendReply = reply;
		gtm = new GtmTransactionManager(startXid, 2048, reply, logLevel, timestamp);
		sequences = sequenceStore;
		responder = new ErrorResponseBuilder();
		lock = new Object();
		
		if(debugLevel >= 0)
			System.out.println("GTM instance created.");
	}
	
	/**
	 * Delegates to the manager built by the most recent constructor call, so at least one
	 * CommandProcessor must exist first or gtm is still null.
	 */
	public static int getNextXid() {
		return gtm.getNextXid(); 
	}
		
	/**
	 * Parses size bytes of messages from input and appends replies to output. Returns how many
	 * replies were counted. Each message starts with a one-byte qtype. cid is passed to the
	 * transaction and session calls. When isProxy is set, each 'C' message carries a
	 * little-endian client id after its length, and replies echo it.
	 */
	public final int processCommands(ByteBuffer input, int size, ByteBuffer output, int cid, boolean isProxy) {
		// Bytes counted against size: 1 per type byte, plus the declared length for 'C' and 'F'
		// messages.
		int total = 0;
		int responses = 0;		
		synchronized(lock)
		{
				byte qtype;
				int commandNumber = 1;
				
				if( 5 <= debugLevel )
					System.out.println("\tcommand received");
				
				// Input must hold at least size bytes; the loop stops once total reaches or passes
				// size, even if that lands inside a message.
				while( total < size ) {
					
					if( 5 <= debugLevel )
						System.out.println("\t\tcommand num =" + commandNumber++);
					
					qtype = input.get();
					total++;
					switch (qtype) {
						case 'A': 	{									
										if (debugLevel > 0)
											System.err.println("ERROR: GTM.command() received 'A' type message");
										
										// Skips 12 bytes: a big-endian int, a little-endian int
										// and four single bytes, none of them checked.
										input.getInt();
										input.order(ByteOrder.LITTLE_ENDIAN);
										input.getInt();
										input.order(ByteOrder.BIG_ENDIAN);
										input.get();
										input.get();
										input.get();
										input.get();
										// Writes an 'R' reply whose length of 4 covers only the
										// length field; the return stops the loop, leaves later
										// messages unread and does not count this reply.
										output.put((byte)'R');
										output.putInt(4);
										return responses;
									}
						
						case 'C':	{
									// The length counts its own 4 bytes, the mtype and the
									// payload, but not the type byte: a begin is 4 + 4 + 5 = 13,
									// so total grows by 14 with the type byte.
									int length = input.getInt();
									total += length;
									if(isProxy) {
										input.order(ByteOrder.LITTLE_ENDIAN);
										clientId = input.getShort();
										input.order(ByteOrder.BIG_ENDIAN);
									}
									
									// The subtype is read big-endian, since every branch restores
									// BIG_ENDIAN after its little-endian reads.
									int mtype = input.getInt();
									switch(mtype) {
										case 1:
										case 2:
										case 3: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_TXN_BEGIN");
																		int isolationLevel = input.getInt();
																		// The timestamp is taken before the begin so it
																		// reflects when the request was handled; it is sent
																		// only if timestampEnabled.
																		long timestamp = currentTimestamp();
																		boolean readOnly = input.get() != 0;
																		gtm.dumpState("Before ProcessBeginTransactionCommand");
																		int txn = gtm.beginTransaction(0, isolationLevel, readOnly, responder);
																		// writeTo is checked after the begin and again after
																		// each later step, so any payload recorded on the
																		// way is written instead of the success reply.
																		if (!responder.writeTo(output))
																		{
																			gtm.dumpState("After ProcessBeginTransactionCommand");
																			if (!responder.writeTo(output))
																			{
																				// A handle of -1 means the begin failed: the failure
																				// payload is set and written, and no 'S' reply
																				// follows.
																				if (txn == -1)
																				{
																					responder.setPayload(1, "Failed to start a new transaction");
																					responder.writeTo(output);
																				}
																				else
																				{
																					// Payload check: 5 bytes, the 4-byte isolation level
																					// plus the read-only byte.
																					assert(5 == (length - (4+4)));
																					if (!responder.writeTo(output))
																					{
																						// Reply type 0. With no proxy and no timestamp the
																						// bytes after 'S' are length, type and txn, 12 in
																						// all; with both, 4 + 4 + 2 + 4 + 8 = 22.
																						output.put((byte)'S');
																						// Marks the position just after the 'S' byte, so the
																						// back-filled length counts itself but not the type
																						// byte.
																						int msgLen = output.position();
																						output.putInt(0);
																						output.putInt(0);
																						if(isProxy) {
																							output.order(ByteOrder.LITTLE_ENDIAN);
																							output.putShort(clientId);
																							output.order(ByteOrder.BIG_ENDIAN);
																						}
																						output.order(ByteOrder.LITTLE_ENDIAN);
																						output.putInt(txn);
																						if (timestampEnabled)
																						{
																							output.putLong(timestamp);
																						}
																						output.order(ByteOrder.BIG_ENDIAN);
																						finishMessage(output, msgLen, output.position());
																					}
																				}
																			}
																		}
																		
																		// Counted whether an error or a success reply was
																		// written.
																		responses++;
																		break;
									}
									
									case 4: {
																			if( 4 <= debugLevel)
																				System.out.println("\t\tmtype = MSG_TXN_BEGIN_GETGXID");
																			int isolationLevel = input.getInt();
																			long timestamp = currentTimestamp();
																			boolean readOnly = input.get() != 0;
																			gtm.dumpState("BEFORE ProcessBeginTransactionGetGXIDCommand");
																			// Passes cid here, where the plain begin above
																			// passes 0.
																			int handle = gtm.beginTransaction(cid, isolationLevel, readOnly, responder);
																			if (!responder.writeTo(output))
																			{
																				gtm.dumpState("AFTER ProcessBeginTransactionGetGXIDCommand");
																				// A failed begin only records a payload here;
																				// assignGxid still runs with handle -1, and the next
																				// writeTo decides which reply goes out.
																				if (handle == -1)
																					responder.setPayload(1, "Failed to start a new transaction");
																				
																				int gxid = gtm.assignGxid(cid, handle, responder);
																				if (gxid == 0)
																					responder.setPayload(1, "Failed to get a new transaction id");
																
																				if (!responder.writeTo(output))
																				{
																					// Same 5-byte payload as the plain begin.
																					assert(5 == (length-(4+4)));
																					output.put((byte)'S');
																					int msgLen = output.position();
																					output.putInt(0);
																					// Reply type 1; the gxid and optional timestamp
																					// follow in little-endian order.
																					output.putInt(1);
																					if (isProxy)
																					{
																						output.order(ByteOrder.LITTLE_ENDIAN);
																						output.putShort(clientId);
																						output.order(ByteOrder.BIG_ENDIAN);
																					}
																					output.order(ByteOrder.LITTLE_ENDIAN);
																					output.putInt(gxid);
																					
																					if (timestampEnabled)
																						output.putLong(timestamp);
																					
																					output.order(ByteOrder.BIG_ENDIAN);
																					finishMessage(output, msgLen, output.position());
																				}
																			}
																			responses++;
																			break;
												
									}
									
									case 5: {
																				if( 4 <= debugLevel)
																					System.out.println("\t\tmtype = MSG_TXN_BEGIN_GETGXID_MULTI");
													 							// The helper's boolean result is not checked, so
													 							// responses grows even when the helper returns early
													 							// without writing anything.
													 							processBeginGxidMulti(input, length, output, cid, isProxy);
													 							responses++;
													 							break;
									}
									
									case 6: {
																				int handle = 0;
																				int gxid = 0;
																				// The flag picks how the transaction is addressed: 0
																				// reads a handle directly, anything else reads a
																				// gxid and maps it to a handle via findHandleByGxid.
																				boolean isgxid = (input.get() != 0);
																				input.order(ByteOrder.LITTLE_ENDIAN);
																				if (!isgxid)
																				{
																					handle = input.getInt();
																				}
																				else
																				{
																					gxid = input.getInt();
																					handle = gtm.findHandleByGxid(gxid);
																				}
																				input.order(ByteOrder.BIG_ENDIAN);
																				// A trailing 4-byte int is read and ignored; with
																				// the flag and id the payload is 1 + 4 + 4 = 9, as
																				// the assert below expects.
																				input.getInt();
																				gtm.dumpState("BEFORE ProcessPrepareTransactionCommand");
																				// A non-zero result sets the failure payload and
																				// writes it, skipping the success reply.
																				int retval = gtm.prepareTransaction(handle, responder);
																				if (retval != 0)
																				{
																					responder.setPayload(1, "Failed to prepare the transaction");
																					responder.writeTo(output);
																				}
																				else
																				{
																					assert(9 == (length - (4+4)));
																					gtm.dumpState("AFTER ProcessPrepareTransactionCommand");
																					if (!responder.writeTo(output))
																					{
																						output.put((byte)'S');
																						int msgLen = output.position();
																						output.putInt(0);
																						// Reply type 3.
																						output.putInt(3);
																						if (isProxy)
																						{
																							output.order(ByteOrder.LITTLE_ENDIAN);
																							output.putShort(clientId);
																							output.order(ByteOrder.BIG_ENDIAN);
																						}
																						output.order(ByteOrder.LITTLE_ENDIAN);
																						// Echoes gxid, which stays 0 when the request
																						// addressed the transaction by handle.
																						output.putInt(gxid);
																						
																						output.order(ByteOrder.BIG_ENDIAN);
																						finishMessage(output, msgLen, output.position());
																					}
																				}
																				responses++;
																				break;	
									}									
									
									case 7: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_TXN_COMMIT");
																		int txn;
																		int gxid = 0;
																		// Same flag-then-id addressing as the prepare case.
																		boolean isgxid = (input.get() != 0);
																		input.order(ByteOrder.LITTLE_ENDIAN);
																		if (!isgxid)
																		{
																			txn = input.getInt();
																			if( 5 <= debugLevel)
																				System.out.println("\ttxn = " + txn);
																		}
																		else
																		{
																			gxid = input.getInt();
																			txn = gtm.findHandleByGxid(gxid);
																			if( 5 <= debugLevel)
																				System.out.println("\tgxid=" + gxid + "   txn = " + txn);
																		}
																		input.order(ByteOrder.BIG_ENDIAN);
																		gtm.dumpState("BEFORE ProcessCommitTransactionCommand");

																		// commitTransactions works on arrays, so the single
																		// handle goes in a one-element array and its outcome
																		// comes back in status[0].
																		int[] handles = new int[1]; handles[0] = txn;
																		int[] status = new int[1];
																		if( 5 <= gtm.logLevel)
																			System.out.println("GTM_CommitTransaction(" + txn + ")");
																		gtm.commitTransactions(handles, 1, status, responder);
																		int retval = status[0];
																		
																		// Payload is the flag byte plus the 4-byte id.
																		assert(5 == (length - (4+4)));
																		gtm.dumpState("AFTER ProcessCommitTransactionCommand");
																		if (!responder.writeTo(output))
																		{
																			// Reply type 4: the gxid little-endian, 0 when the
																			// request used a handle, then the commit status
																			// big-endian.
																			output.put((byte)'S');
																			int msgLen = output.position();
																			output.putInt(0);
																			output.putInt(4);
																			if (isProxy)
																			{
																				output.order(ByteOrder.LITTLE_ENDIAN);
																				output.putShort(clientId);
																				output.order(ByteOrder.LITTLE_ENDIAN);
																			}
																			output.order(ByteOrder.LITTLE_ENDIAN);
																			output.putInt(gxid);
																			
																			output.order(ByteOrder.BIG_ENDIAN);
																			// The status is sent even when it reports failure;
																			// only a payload on the responder replaces this
																			// reply.
																			output.putInt(retval);
																			finishMessage(output, msgLen, output.position());
																		}
																		responses++;
																		break;
									}
									
									case 8: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_TXN_COMMIT_MULTI");
																		processCommitMulti(input, length, output, cid, isProxy);
																		responses++;
																		break;
									}
									
									case 9: {
																			if( 4 <= debugLevel)
																				System.out.println("\t\tmtype = MSG_TXN_ROLLBACK");
																			int txn;
																			int gxid = 0;
																			// Rollback mirrors the single commit, with reply
																			// type 6.
																			boolean isgxid = (input.get() != 0);
																			input.order(ByteOrder.LITTLE_ENDIAN);
																			if( !isgxid )
																			{
																				txn = input.getInt();
																				if( 5 <= debugLevel)
																					System.out.println("\ttxn = " + txn);
																			}
																			else
																			{
																				gxid = input.getInt();
																				txn = gtm.findHandleByGxid(gxid);
																				if( 5 <= debugLevel)
																					System.out.println("\tgixd = " + gxid + "\ttxn = " + txn);
																			}
																			input.order(ByteOrder.BIG_ENDIAN);
																			gtm.dumpState("BEFORE ProcessRollbackTransactionCommand");
																			int[] handles = new int[1]; handles[0] = txn;
																			int[] status = new int[1];
																			// status[0] receives the outcome for the single
																			// handle.
																			gtm.rollbackTransactions(handles, 1, status, responder);
																			int retval = status[0];
																			
																			assert(5 == (length - (4+4)));
																			gtm.dumpState("AFTER ProcessRollbackTransactionCommand");
																			if (!responder.writeTo(output))
																			{
																				// Reply type 6: gxid little-endian, then status
																				// big-endian.
																				output.put((byte)'S');
																				int msgLen = output.position();
																				output.putInt(0);
																				output.putInt(6);
																				if (isProxy)
																				{
																					output.order(ByteOrder.LITTLE_ENDIAN);
																					output.putShort(clientId);
																					output.order(ByteOrder.LITTLE_ENDIAN);
																				}
																				output.order(ByteOrder.LITTLE_ENDIAN);
																				output.putInt(gxid);
																				
																				output.order(ByteOrder.BIG_ENDIAN);
																				output.putInt(retval);

																				finishMessage(output, msgLen, output.position());
																			}
																			responses++;
																			break;
									}
									
									case 10: {
																			if( 4 <= debugLevel)
																				System.out.println("\t\tmtype = MSG_TXN_ROLLBACK_MULTI");
																			processRollbackMulti(input, length, output, cid, isProxy);
																			responses++;
																			break;
									}
																											
									case 11: {
																			if( 4 <= debugLevel)
																				System.out.println("\t\tmtype = MSG_TXN_GET_GXID");
																			// The handle is read in the default big-endian order
																			// here, unlike the little-endian ids of the other
																			// single-transaction messages.
																			int txn = input.getInt();
																			
																			gtm.dumpState("BEFORE ProcessGetGXIDTransactionCommand");
																			int gxid = gtm.assignGxid(cid, txn, responder);
																			if (!responder.writeTo(output)) {
																	
																				// A zero gxid records the failure payload, which the
																				// second writeTo below then emits.
																				if (!GtmTransactionManager.isNonZero(gxid))
																					responder.setPayload(1, "Falied to get the transaction id");
																	
																				// The payload is only the 4-byte handle.
																				assert(4 == (length - (4+4)));
																				gtm.dumpState("AFTER ProcessGetGXIDTransactionCommand");
																				if (!responder.writeTo(output))
																				{
																					output.put((byte)'S');
																					int msgLen = output.position();
																					output.putInt(0);
																					output.putInt(8);
																					if (isProxy)
																					{
																						output.order(ByteOrder.LITTLE_ENDIAN);
																						output.putShort(clientId);
																						output.order(ByteOrder.BIG_ENDIAN);
																					}
																					// Reply type 8: the handle is echoed big-endian and
																					// the gxid little-endian.
																					output.putInt(txn);
																					output.order(ByteOrder.LITTLE_ENDIAN);
																					output.putInt(gxid);
																					
																					output.order(ByteOrder.BIG_ENDIAN);
																					finishMessage(output, msgLen, output.position());
																				}
																			}
																			responses++;
																			break;
									
									}
									
									case 12: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_SNAPSHOT_GET");
																		// With get_gxid false the reply is type 9 and echoes
																		// the gxid from the request.
																		processGetSnapshot(input, length, false, output, cid, isProxy);
																		responses++;
																		break;
									}
									
									case 13: {
																			if( 4 <= debugLevel)
																				System.out.println("\t\tmtype = MSG_SNAPSHOT_GET_MULTI");
																			processGetSnapshotMulti(input, length, output, cid, isProxy);
																			responses++;
																			break;
									}
									
									case 14: {
																			if( 4 <= debugLevel)
																				System.out.println("\t\tmtype = MSG_SNAPSHOT_GXID_GET");
																			// With get_gxid true a new gxid is assigned first
																			// and the reply is type 11.
																			processGetSnapshot(input, length, true, output, cid, isProxy);
																			responses++;
																			break;
									}

									case 15: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_SEQUENCE_INIT");
																		// The sequence helpers read their own name lengths
																		// and fields; the message length is not passed to
																		// them.
																		processSequenceOpen(input, output, isProxy);
																		responses++;
																		break;
									}
									
									case 16: {
																				if( 4 <= debugLevel)
																					System.out.println("\t\tmtype = MSG_SEQUENCE_GET_CURRENT");
																				processSequenceGetCurrent(input, output, isProxy);
																				responses++;
																				break;
									}
									
									case 17: {
																				if( 4 <= debugLevel)
																					System.out.println("\t\tmtype = MSG_SEQUENCE_GET_NEXT");
																				processSequenceGetNext(input, output, isProxy);
																				responses++;
																				break;
									}
									
									// Subtypes 18 and 19 share the set-value handler.
									case 18:
									case 19: {
																						if( 4 <= debugLevel)
																							System.out.println("\t\tmtype = MSG_SEQUENCE_SET_VAL");
																						processSequenceSetVal(input, output, isProxy);
																						responses++;
																						break;
									}
									
									case 20: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_SEQUENCE_RESET");
																		processSequenceReset(input, output, isProxy);
																		responses++;
																		break;
									}
									
									case 21: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_SEQUENCE_CLOSE");
																		processSequenceClose(input, output, isProxy);
																		responses++;
																		break;
									}
									
									case 22: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_SEQUENCE_RENAME");
																		processSequenceRename(input, output, isProxy);
																		responses++;
																		break;
									}
									
									case 23: {
																		if( 4 <= debugLevel)
																			System.out.println("\t\tmtype = MSG_SEQUENCE_ALTER");
																		processSequenceAlter(input, output, isProxy);
																		responses++;
																		break;
									}
									
									// These subtypes send no reply and add nothing to responses.
									case 24:
									case 25: 
										break;
										
									case 26: {
										if( 4 <= debugLevel)
											System.out.println("\t\tmtype = MSG_TXN_BEGIN_GETGXID_AUTOVACUUM");
											// Unlike the other begin paths, no timestamp is taken,
											// since this reply carries none.
											int isolationLevel = input.getInt();
											boolean readOnly = input.get() != 0;
											gtm.dumpState("BEFORE ProcessBeginTransactionGetGXIDAutovacuumCommand");
											int handle = gtm.beginTransaction(cid, isolationLevel, readOnly, responder);
											gtm.dumpState("AFTER ProcessBeginTransactionGetGXIDAutovacuumCommand");
											
											// As in subtype 4, a failed begin records a payload
											// but gxid assignment is still attempted.
											if (handle == -1)
												responder.setPayload(1, "Failed to start a new transaction");
											
											int gxid = gtm.assignGxid(cid, handle, responder);
											if (gxid == 0)
												responder.setPayload(1, "Failed to get a new transaction id");
											
											if (!responder.writeTo(output))
											{
												assert(5 == (length-(4+4)));
												// Calls excludeFromSnapshots on the new handle before
												// replying. This reply carries only the gxid, with
												// no timestamp.
												gtm.excludeFromSnapshots(handle, responder);
												if (!responder.writeTo(output))
												{
													output.put((byte)'S');
													int msgLen = output.position();
													output.putInt(0);
													// Reply type 23.
													output.putInt(23);
													if (isProxy)
													{
														output.order(ByteOrder.LITTLE_ENDIAN);
														output.putShort(clientId);
														output.order(ByteOrder.BIG_ENDIAN);
													}
													output.order(ByteOrder.LITTLE_ENDIAN);
													output.putInt(gxid);
													output.order(ByteOrder.BIG_ENDIAN);
													finishMessage(output, msgLen, output.position());
												}
											}
											responses++;
											break;
									}

									case 28: {
																				if( 4 <= debugLevel)
																					System.out.println("\t\tmtype = MSG_BACKEND_DISCONNECT");
																				// Uses the client id stored by the most recent 'C'
																				// message.
																				gtm.releaseSession(cid, clientId);
																				if (sendReply)
																				{
																					responses++;
																					// Fixed length 8 covers the length field and reply
																					// type; no client id is written, so finishMessage is
																					// not needed.
																					output.put((byte)'S');
																					output.putInt(8);
																					output.putInt(24);
																				}
																				break;
									}
									
										// Unknown subtypes are only logged: no reply, and
										// responses is unchanged.
										default: {
													if (debugLevel > 0)
														System.err.println("ERROR: GTM.command received Invalid mtype = "+mtype);
													break;
									}
									}
									// Leaves the outer switch after any subtype so the next
									// message type is read.
									break;
									
						}
						case 'F': {
										// The declared length is added to total, but only one
										// further int is consumed.
										total += input.getInt(); /* length of the message */
										input.getInt();
										if( 4 <= debugLevel )
											System.out.println("\t'F'message received");											
										break;
						}
						// An unknown type byte releases the session for cid with client -1; only
						// that byte is consumed and the loop goes on with the next byte.
						default: if(debugLevel > 0)
									System.err.println("ERROR: GTM.command received Invalid qtype = "+qtype);
									gtm.releaseSession(cid, -1);
									break;
					}
				}				
		}
		
		return responses;
	}
	
	public final void releaseSession(int connectionId, int clientId) {
		// Takes the same lock as processCommands, so a release never interleaves with a parse on
		// this instance.
		synchronized(lock) {
			gtm.releaseSession(connectionId, -1);
		}
	}

	/**
	 * Back-fills the 4-byte length placeholder. messageBeginMarker must be the position just after
	 * the type byte, holding the placeholder; the length uses the buffer's current order, so
	 * callers restore big-endian first. Begin 10, end 22 writes 12 at 10 and returns to 22.
	 */
	private static void finishMessage(ByteBuffer buffer, int messageBeginMarker, int messageEndMarker) {
		buffer.position(messageBeginMarker);
		buffer.putInt(messageEndMarker - messageBeginMarker);
		buffer.position(messageEndMarker);
	}

	/* microseconds since 2000-01-01 00:00 UTC */
	private static long currentTimestamp() {
		// Millisecond clock scaled to microseconds, so every result is a multiple of 1000.
		return (System.currentTimeMillis() * 1000) - 946684800000000L;
	}

	/* true if count entries of entrySize bytes can still be read from the buffer */
	private static boolean isReadable(ByteBuffer input, int count, int entrySize) {
		// Dividing remaining by entrySize avoids the int overflow that count * entrySize could
		// hit. With 20 bytes left and 7-byte entries, 20 / 7 = 2, so a count of 3 fails; a count
		// of 0 passes, so an empty sequence name is accepted.
		return count >= 0 && count <= input.remaining() / entrySize;
	}
	
	/**
	 * Batch begin. The payload is a count followed by 7-byte entries: a 4-byte isolation level, a
	 * read-only flag byte and a 2-byte backend id. Returns false with no reply when the count is not positive or
	 * claims more entries than remain. Three entries give total = 4 + 21 = 25, so len is 33. The
	 * reply carries the count and the single value returned by assignGxids, where 0 means failure.
	 */
	private boolean processBeginGxidMulti(ByteBuffer input, int len, ByteBuffer output, int cid, boolean isProxy) {
		// Taken before the begin, as in the single-transaction path.
		long timestamp = currentTimestamp(); 
		int total = 0;
		
		// The count is read big-endian, while the reply writes it little-endian.
		int txn_count = input.getInt();
		total += 4;
		// Rejected counts return false without a reply or a responder payload.
		if (txn_count <= 0 || !isReadable(input, txn_count, 4 + 1 + 2))
			return false;
		
		// Parallel arrays indexed by entry; txn receives the handles from beginTransactions.
		int[] isolationLevel = new int[txn_count];
		boolean[] readOnly = new boolean[txn_count];
		short[] backendId = new short[txn_count];
		int[] txn = new int[txn_count];
		
		int k = 0;
		while (k < txn_count) {
			// The isolation level is read big-endian, unlike the little-endian ids of the single-transaction
			// messages; the backend id is little-endian, as MSG_BACKEND_DISCONNECT carries it.
			isolationLevel[k] = input.getInt();
			readOnly[k] = input.get() != 0;
			backendId[k] = Short.reverseBytes(input.getShort());
			total += 4 + 1 + 2;
			k++;
		}
		gtm.dumpState("BEFORE ProcessBeginTransactionGetGXIDCommandMulti");

		// The return value is compared with txn_count to detect a partial begin.
		int retval = gtm.beginTransactions(cid, isolationLevel, readOnly, 
				backendId, txn_count, txn, responder);
		gtm.dumpState("AFTER ProcessBeginTransactionGetGXIDCommandMulti");
		// A short count only records a payload; gxid assignment still runs over all txn_count
		// slots.
		if (retval != txn_count)
			responder.setPayload(1, "Failed to star new transactions");
		
		// One value is returned for the whole batch and echoed as is.
		int gxid0 = gtm.assignGxids(txn, txn_count, responder);
		if (gxid0 == 0)
			responder.setPayload(1, "Failed to get a new transaction id");
		if (!responder.writeTo(output))
		{
			// The payload is the count plus 7 bytes per entry: 4 + 7n.
			assert(total == (len - (4+4)));
			if (!responder.writeTo(output))
			{
				output.put((byte)'S');
				int msglen = output.position();
				output.putInt(0);
				// Reply type 2: count, gxid0 and optional timestamp, all little-endian.
				output.putInt(2);
				if (isProxy)
				{
					output.order(ByteOrder.LITTLE_ENDIAN);
					output.putShort(clientId);
					output.order(ByteOrder.BIG_ENDIAN);
				}
				output.order(ByteOrder.LITTLE_ENDIAN);
				output.putInt(txn_count);
				output.putInt(gxid0);
				if (timestampEnabled)
				{
					output.putLong(timestamp);
				}
				output.order(ByteOrder.BIG_ENDIAN);
				finishMessage(output, msglen, output.position());
				return true;
			}	
		}
		// Reached when the responder wrote the reply, so false means an error went out.
		return false;
	}
	
	private boolean processCommitMulti(ByteBuffer input, int len, ByteBuffer output, 
			int cid, boolean isProxy) {
		int total = 0;
		int txn_count = input.getInt();
		total += 4;
		// Each entry is 5 bytes, the flag and a 4-byte id, so the check uses 5.
		if (txn_count <= 0 || !isReadable(input, txn_count, 5))
			return false;
		byte[] isgxid_array = new byte[txn_count];
		int[] txn = new int[txn_count];
		int[] gxid = new int[txn_count];
		int[] status_array = new int[txn_count];
		// Two entries give total = 4 + 10 = 14, so len is 22.
		for (int i = 0; i < txn_count; i++)
		{
			isgxid_array[i] = input.get();
			input.order(ByteOrder.LITTLE_ENDIAN);
			if (isgxid_array[i] == 0)
			{
				txn[i] = input.getInt();
				if( 5 <= debugLevel)
					System.out.println("\ttxn[" + i +"] =" + txn[i]);
			}
			else
			{
				gxid[i] = input.getInt();
				// The gxid array only feeds the trace output; the reply carries statuses, not
				// gxids.
				txn[i] = gtm.findHandleByGxid(gxid[i]);
				if( 5 <= debugLevel)
					System.out.println("\ttxn[" + i +"] =" + txn[i] + "\tgxid[" + i +"] = " + gxid[i]);
			}
			input.order(ByteOrder.BIG_ENDIAN);
			total += 5;
		}
		gtm.dumpState("BEFORE ProcessCommitTransactionCommandMulti");
		
		// status_array is filled per entry, in the same order as the request.
		gtm.commitTransactions(txn, txn_count, status_array, responder);
		assert(total == (len - (4+4)));
		gtm.dumpState("AFTER ProcessCommitTransactionCommandMulti");
		if (!responder.writeTo(output))
		{
			output.put((byte)'S');
			int msglen = output.position();
			output.putInt(0);
			// Reply type 5: the count and every status are little-endian.
			output.putInt(5);
			if (isProxy)
			{
				output.order(ByteOrder.LITTLE_ENDIAN);
				output.putShort(clientId);
				output.order(ByteOrder.BIG_ENDIAN);
			}
			
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putInt(txn_count);
			int k = 0;
			while(k < txn_count)
			{
				output.putInt(status_array[k]);
				k++;
			}
			output.order(ByteOrder.BIG_ENDIAN);
			finishMessage(output, msglen, output.position());
			return true;
		}
			
		return false;
	}
	
	private boolean processRollbackMulti(ByteBuffer input, int len, ByteBuffer output, int cid, 
			boolean isProxy) {
		int total = 0;
		int txn_count = input.getInt();
		total += 4;
		// Same 5-byte entry format and validation as the batch commit.
		if (txn_count <= 0 || !isReadable(input, txn_count, 5))
			return false;
		byte[] isgxid_array = new byte[txn_count];
		int[] txn = new int[txn_count];
		int[] gxid = new int[txn_count];
		int[] status_array = new int[txn_count];
		for (int i = 0; i < txn_count; i++)
		{
			isgxid_array[i] = input.get();
			input.order(ByteOrder.LITTLE_ENDIAN);
			if (isgxid_array[i] == 0)
			{
				txn[i] = input.getInt();
				if( 5 <= debugLevel)
					System.out.println("\ttxn[" + i +"] =" + txn[i]);
			}
			else
			{
				gxid[i] = input.getInt();
				txn[i] = gtm.findHandleByGxid(gxid[i]);
				if( 5 <= debugLevel)
					System.out.println("\ttxn[" + i +"] =" + txn[i] + "\tgxid[" + i +"] = " + gxid[i]);
			}
			input.order(ByteOrder.BIG_ENDIAN);
			total += 5;
		}
		gtm.dumpState("BEFORE ProcessRollbackTransactionCommandMulti");
		
		// status_array is filled per entry, in request order.
		gtm.rollbackTransactions(txn, txn_count, status_array, responder);
		assert(total == (len - (4+4)));
		gtm.dumpState("AFTER ProcessRollbackTransactionCommandMulti");
		if (!responder.writeTo(output))
		{
			output.put((byte)'S');
			int msglen = output.position();
			output.putInt(0);
			// Reply type 7: the count and the statuses are little-endian.
			output.putInt(7);
			if (isProxy)
			{
				output.order(ByteOrder.LITTLE_ENDIAN);
				output.putShort(clientId);
				output.order(ByteOrder.BIG_ENDIAN);
			}
			
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putInt(txn_count);
			int k = 0;
			while(k < txn_count)
			{
				output.putInt(status_array[k]);
				k++;
			}
			
			output.order(ByteOrder.BIG_ENDIAN);
			finishMessage(output, msglen, output.position());
			return true;
		}
		
		return false;
	}
	
	private boolean processGetSnapshot(ByteBuffer input, int len, boolean get_gxid, 
			ByteBuffer output, int cid, boolean isProxy) {
		// Stays 0 when the request uses a handle and no new gxid is asked for.
		int gxid = 0;
		int[] txn = new int[1];
		int[] status = new int[1];
		
		// The first payload byte is skipped unread; with the flag and id the payload is 1 + 1 + 4
		// = 6, as the assert expects.
		input.get();
		boolean isgxid = input.get() != 0;
		input.order(ByteOrder.LITTLE_ENDIAN);
		
		if (!isgxid)
		{
			txn[0] = input.getInt();
		}
		else
		{
			gxid = input.getInt();
			if (2 <= debugLevel && gxid == 0)
				System.out.println("Warning: GTM.ProcessGetSnapshotCommand: gxid == 0");
			txn[0] = gtm.findHandleByGxid(gxid);
		}
		
		input.order(ByteOrder.BIG_ENDIAN);
		// The assigned gxid replaces the requested one, so the reply echoes the new value.
		if (get_gxid) {
			
			gxid = gtm.assignGxid(cid, txn[0], responder);
			if (gxid == 0)
				responder.setPayload(1, "Failed to get a new transaction id");
		}	
		if (!responder.writeTo(output))
		{
			gtm.dumpState("BEFORE ProcessGetSnapshotCommand");
			
			// One handle in, one status out in status[0].
			GtmSnapshot snapshot = gtm.getSnapshot(txn, 1, status, responder);
			// A null snapshot writes the failure payload and returns without a success reply.
			if (snapshot == null) {
				responder.setPayload(1, "Failed to get a snapshot");
				responder.writeTo(output);
				return false;
			}
			
			gtm.dumpState("AFTER ProcessGetSnapshotCommand");
			if (!responder.writeTo(output))
			{
				assert(6 == (len-(4+4)));
				output.put((byte)'S');
				int msgstart = output.position();
				output.putInt(0);
				if (get_gxid)
					output.putInt(11);
				else
					output.putInt(9);
				if (isProxy)
				{
					output.order(ByteOrder.LITTLE_ENDIAN);
					output.putShort(clientId);
					output.order(ByteOrder.BIG_ENDIAN);
				}
				output.order(ByteOrder.LITTLE_ENDIAN);
				// The gxid and the count of 1 are little-endian; the status that follows is
				// big-endian.
				output.putInt(gxid);
				output.putInt(1);
				output.order(ByteOrder.BIG_ENDIAN);
				
				int i = 0;
				// Runs once, writing status[0] to match the count of 1 above.
				while(i <= 0)
				{
					output.putInt(status[i]);
					i++;
				}
				// xmin, xmax and xcnt are little-endian, the xip count is big-endian, and each xip
				// entry is little-endian again. Exactly snapshot.xcnt entries follow.
				output.order(ByteOrder.LITTLE_ENDIAN);
				output.putInt(snapshot.xmin);
				output.putInt(snapshot.xmax);
				output.putInt(snapshot.xcnt);
				output.order(ByteOrder.BIG_ENDIAN);
				output.putInt(snapshot.xcnt);
				output.order(ByteOrder.LITTLE_ENDIAN);
				// xipList must hold at least xcnt entries.
				for(i = 0; i < snapshot.xcnt; i++)
					output.putInt(snapshot.xipList.get(i));
				output.order(ByteOrder.BIG_ENDIAN); 
				finishMessage(output, msgstart, output.position());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * One 5-byte entry per transaction, as in processCommitMulti. The reply lists one big-endian
	 * status value per transaction, before the shared snapshot fields.
	 */
	private boolean processGetSnapshotMulti(ByteBuffer input, int len, ByteBuffer output, int cid, 
			boolean isProxy) {
		int total = 0;
		int txn_count = input.getInt();
		total += 4;
		// Same 5-byte entry validation as the batch commit.
		if (txn_count <= 0 || !isReadable(input, txn_count, 5))
			return false;
		byte[] isgxid_arr = new byte[txn_count];
		int[] txn = new int[txn_count];
		int[] gxid = new int[txn_count];
		int[] status = new int[txn_count];
		
		for (int i = 0; i < txn_count; i++)
		{
			isgxid_arr[i] = input.get();
			if (5 <= debugLevel)
				System.out.println("\ttxn_count=" + i + "\tisgxid="	+ ((isgxid_arr[i] == 0) ? "false" : "true"));
			input.order(ByteOrder.LITTLE_ENDIAN);
			if (isgxid_arr[i] == 0)
			{
				txn[i] = input.getInt();
				if( 5 <= debugLevel) 
					System.out.println("\t\ttxn["+i+"]="+txn[i]);
			}
			else
			{
				
				gxid[i] = input.getInt();
				txn[i] = gtm.findHandleByGxid(gxid[i]);
				if( 5 <= debugLevel)
					System.out.println("\t\tgxig["+i+"]="+gxid[i]+"\ttxn["+i+"]="+txn[i]);
			}
			input.order(ByteOrder.BIG_ENDIAN);
			total += 5;
		}
		// The payload is 4 + 5n bytes.
		assert(total == (len - (4+4)));
		gtm.dumpState("BEFORE ProcessGetSnapshotCommandMulti");
		// status is filled per entry; one snapshot covers the whole batch.
		GtmSnapshot snapshot = gtm.getSnapshot(txn, txn_count, status, responder);
		if (snapshot == null) {
			responder.setPayload(1, "Failed to get a snapshot");
			responder.writeTo(output);
			return false;
		}
		gtm.dumpState("AFTER ProcessGetSnapshotCommandMulti");
		if (!responder.writeTo(output))
		{
			output.put((byte)'S');
			int msgstart = output.position();
			output.putInt(0);
			output.putInt(10);
			if (isProxy)
			{
				output.order(ByteOrder.LITTLE_ENDIAN);
				output.putShort(clientId);
				output.order(ByteOrder.BIG_ENDIAN);
			}
			output.order(ByteOrder.LITTLE_ENDIAN);
			// The count is little-endian, unlike the big-endian statuses after it.
			output.putInt(txn_count);
			output.order(ByteOrder.BIG_ENDIAN);
			int i = 0;
			while(i <= txn_count - 1)
			{
				output.putInt(status[i]);
				i++;
			}
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putInt(snapshot.xmin);
			output.putInt(snapshot.xmax);
			output.putInt(snapshot.xcnt);
			output.order(ByteOrder.BIG_ENDIAN);
			output.putInt(snapshot.xcnt);
			output.order(ByteOrder.LITTLE_ENDIAN);
			for(i = 0; i < snapshot.xcnt; i++)
			{
				output.putInt(snapshot.xipList.get(i));
			}
			
			output.order(ByteOrder.BIG_ENDIAN);
			finishMessage(output, msgstart, output.position());
			return true;
		}
		
		return false;
	}

	/**
	 * Payload: big-endian name length, name bytes, four little-endian longs (min, max, start,
	 * increment) and a cycle byte. A 5-byte name makes 4 + 5 + 32 + 1 = 42 bytes.
	 */
	private boolean processSequenceOpen(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
		long minval, maxval, startval;
		long increment;
		boolean cycle;
		
		int rc = -1;
		int nameLength = input.getInt();	
		// A negative length, or one longer than what remains, returns false with no reply.
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
		input.order(ByteOrder.LITTLE_ENDIAN);
		minval = input.getLong();
		maxval = input.getLong();

		startval = input.getLong();
		increment = input.getLong();
		input.order(ByteOrder.BIG_ENDIAN);
		cycle = (input.get() != 0);
		sequences.trace("Before GTM_SeqOpen");
		rc = sequences.openSequence(nameLength, seq_name, minval, maxval, startval,	increment, cycle, responder);
		
		if(debugLevel > 0 && rc != 0)
			System.out.println("Failed to open a new sequence.");
		
		// The responder writes the failure reply and the helper returns false.
		if(rc != 0) {
			responder.writeTo(output);
			return false;
		}
		
		sequences.trace("After GTM_SeqOpen");

		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 12 echoes the name with a big-endian length prefix.
		output.putInt(12);
		
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
		
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
		
		finishMessage(output, startPosition, output.position());
		
		return true;
	}

	/**
	 * Payload: name as in open, five little-endian longs (min, max, start, current, increment),
	 * then cycle and restart bytes, so 4 + n + 40 + 2 bytes.
	 */
	private boolean processSequenceAlter(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
		long minval, maxval, startval, currentval;
		long increment;
		boolean cycle;
		boolean is_restart;
		
		int rc = -1;
		int nameLength = input.getInt();	
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
		input.order(ByteOrder.LITTLE_ENDIAN);
		minval = input.getLong();
		maxval = input.getLong();
		startval = input.getLong();
		currentval = input.getLong();
		increment = input.getLong();
		input.order(ByteOrder.BIG_ENDIAN);
		cycle = (input.get() != 0);
		is_restart = (input.get() != 0);
		
		sequences.trace("Before GTM_Alter");
		
		rc = sequences.alterSequence(nameLength, seq_name, minval, maxval, startval,
						 currentval, increment, cycle, is_restart, responder);
		
		if(debugLevel > 0 && rc != 0)
			System.out.println("Failed to open a new sequence.");
			
		// Non-zero rc writes the responder's reply and returns false.
		if(rc != 0) {
			responder.writeTo(output);
			return false;
		}
		
		sequences.trace("After GTM_Alter");
		
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 20 echoes the name.
		output.putInt(20);
			
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
		
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
		
		finishMessage(output, startPosition, output.position());
		
		return true;
	}

	/**
	 * The payload is only the length-prefixed name.
	 */
	private boolean processSequenceGetCurrent(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
		
		int nameLength = input.getInt();	
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
		sequences.trace("Before GTM_GetCurrent");
		
		long sequenceValue = sequences.getCurrentValue(nameLength, seq_name, responder);
		
		// Long.MAX_VALUE is treated as failure, so a current value equal to it takes the error
		// path.
		if(sequenceValue == Long.MAX_VALUE) {
			if(debugLevel > 0)
				System.out.println("Can not get current value of the sequence.");
			responder.writeTo(output);
			return false;
		}
		
		sequences.trace("After GTM_GetCurrent");
		
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 13: name, then the value as a little-endian long.
		output.putInt(13);
	
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
	
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
		output.order(ByteOrder.LITTLE_ENDIAN);
		output.putLong(sequenceValue);
		output.order(ByteOrder.BIG_ENDIAN);
	
		finishMessage(output, startPosition, output.position());
	
		return true;
	}

	/**
	 * Same name-only payload as get-current.
	 */
	private boolean processSequenceGetNext(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
	
		int nameLength = input.getInt();	
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
		sequences.trace("Before GTM_GetNext");
		
		long nextval = sequences.getNextValue(nameLength, seq_name, responder);
		
		// Long.MAX_VALUE is the failure value here too.
		if(nextval == Long.MAX_VALUE) {
			if(debugLevel > 0)
				System.out.println("Failed to set values of sequece.");
			responder.writeTo(output);
			return false;
		}
		
		sequences.trace("After GTM_GetNext");
		
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 14: name, then the next value little-endian.
		output.putInt(14);
			
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
			
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
		output.order(ByteOrder.LITTLE_ENDIAN);
		output.putLong(nextval);
		output.order(ByteOrder.BIG_ENDIAN);
			
		finishMessage(output, startPosition, output.position());
			
		return true;
	}

	/**
	 * Payload: the name, a little-endian long value, then the is-called byte.
	 */
	private boolean processSequenceSetVal(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
		long value;
		boolean iscalled;
		int rc = -1;
		
		int nameLength = input.getInt();	
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
		input.order(ByteOrder.LITTLE_ENDIAN);
		value = input.getLong();
		input.order(ByteOrder.BIG_ENDIAN);
		iscalled = (input.get() != 0);
		
		sequences.trace("Before GTM_SetVal");
		
		rc = sequences.setValue(nameLength, seq_name, value, iscalled, responder);
		
		// Non-zero rc writes the responder's reply and returns false.
		if(rc != 0) {
			if(debugLevel > 0)
				System.out.println("Failed to set values of sequence");
			responder.writeTo(output);
			return false;
		}
	
		sequences.trace("After GTM_SetVal");
	
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 16 echoes the name only, not the value.
		output.putInt(16);
	
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
	
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
	
		finishMessage(output, startPosition, output.position());
		
		return true;
	}

	/**
	 * The payload is only the name.
	 */
	private boolean processSequenceReset(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
		int rc = -1;
		
		int nameLength = input.getInt();	
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
		sequences.trace("Before GTM_Reset");
		rc = sequences.resetSequence(nameLength, seq_name, responder);
		
		if(rc != 0) {
			if(debugLevel > 0)
				System.out.println("Can not reset the sequence.");
			responder.writeTo(output);
			return false;
		}
	
		
		sequences.trace("After GTM_Reset");
	
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 17.
		output.putInt(17);
	
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
	
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
	
		finishMessage(output, startPosition, output.position());
	
		return true;
	}

	/**
	 * The payload is only the name.
	 */
	private boolean processSequenceClose(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] seq_name;
		int rc = -1;
		
		int nameLength = input.getInt();	
		if (!isReadable(input, nameLength, 1))
			return false;
		seq_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			seq_name[i] = input.get();
		
	
		sequences.trace("Before GTM_Close");
		
		// closeSequence is not handed the responder, yet on failure writeTo is still called to
		// produce the reply.
		rc = sequences.closeSequence(nameLength, seq_name);
		
		if(rc != 0) {
			if(debugLevel > 0)
				System.out.println("Can not close the sequence.");
			responder.writeTo(output);
			return false;
		}
	
		
		sequences.trace("After GTM_Close");
		
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 18.
		output.putInt(18);
		
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
		
		output.putInt(nameLength);
		output.put(seq_name, 0, nameLength);
	
		finishMessage(output, startPosition, output.position());
	
		return true;
	}

	/**
	 * Two length-prefixed names, each checked separately; if the second check fails, the old name
	 * has already been consumed and nothing is written.
	 */
	private boolean processSequenceRename(ByteBuffer input, ByteBuffer output, boolean isProxy) {
		
		byte[] old_name;
		byte[] new_name;
		int rc = -1;
		
		int oldNameLength = input.getInt();	
		if (!isReadable(input, oldNameLength, 1))
			return false;
		old_name = new byte[oldNameLength];
		for( int i = 0; i < oldNameLength; i++ )
			old_name[i] = input.get();
		
		int nameLength = input.getInt();
		if (!isReadable(input, nameLength, 1))
			return false;
		new_name = new byte[nameLength];
		for( int i = 0; i < nameLength; i++ )
			new_name[i] = input.get();	
	
		sequences.trace("Before GTM_Rename");
		
		// Both lengths are passed with their names.
		rc = sequences.renameSequence(oldNameLength, old_name, nameLength, new_name, responder);
		
		if(rc != 0) {
			if(debugLevel > 0)
				System.out.println("Can not rename the sequence.");
			responder.writeTo(output);
			return false;
		}
		
		sequences.trace("After GTM_Rename");
	
		output.put((byte)'S');
		int startPosition = output.position();
		output.putInt(0);
		// Reply type 19 echoes only the new name.
		output.putInt(19);
	
		if (isProxy) {
			output.order(ByteOrder.LITTLE_ENDIAN);
			output.putShort(clientId);
			output.order(ByteOrder.BIG_ENDIAN);
		}
	
		output.putInt(nameLength);
		output.put(new_name, 0, nameLength);
	
		finishMessage(output, startPosition, output.position());
	
		return true;
	}

}
