/*
 * Batches transaction, snapshot and sequence requests from many client connections into one
 * outgoing stream per flush, and routes each reply frame back to the connection that asked for it.
 * Callers queue requests per message type with addPendingCommand or addProxyPendingCommand.
 * flushPendingCommands drains those queues under pendingLock, encodes them into the caller's
 * buffer and moves each request to a processed list. processResponses later parses the reply
 * buffer and matches each result to processed requests by batch order, oldest entry or key, then
 * writes a rebuilt reply to each request's socket. Sockets found unconnected along the way are
 * queued with addDisconnect and reported by sendBackendDisconnects. All queues, locks and settings
 * are static, so every instance shares them and each constructor resets them.
 */
package app.gtm.proxy;

import app.io.ByteCodec;
import app.io.Gate;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// 按消息类型缓存指令，批量发往GTM，并把GTM的响应分发回各连接
public class ProxyThreadInfo
{

    /**
     * Builds the shared state: one pending and one processed list for each message type 0 to 29, a
     * 1024-slot disconnect array, fresh lock objects, the signal gate, and 32 Channel objects that
     * are each given this instance. Because every field written here is static, each construction
     * replaces the queues, locks and settings seen by all callers. Requests queued before a later
     * construction stay in the old lists and are no longer reachable through this class.
     */
    public ProxyThreadInfo(boolean multi, int debug, boolean timestamp)
    {
        pendingLock = new Object();
        disconnectLock = new Object();
        // The array is never grown, and only sendBackendDisconnects resets the count, so at most
        // 1024 ids can be queued between two drains.
        disconnects = new int[1024];
        disconnectCount = 0;

        // Both arrays are indexed directly by message type, so every type passed to the add
        // methods must be below MSG_TYPE_COUNT.
        pendingCommands = new ArrayList[MSG_TYPE_COUNT];
        processedCommands = new ArrayList[MSG_TYPE_COUNT];
        for(int i = 0; i < MSG_TYPE_COUNT; i++)
        {
            pendingCommands[i] = new ArrayList();
            processedCommands[i] = new ArrayList();
        }

        // Every enqueue method and addDisconnect signal this gate once their entry is stored.
        commandSignal = new Gate(500);

        // These settings go into static fields, so the most recent constructor's values apply to
        // every instance and to the static methods.
        debugLevel = debug;
        timestampEnabled = timestamp;
        multiplex = multi;
        cmdLock = new Object();
        counter = 0;

        // Thirty-two Channel objects are created up front, each handed this instance.
        workers = new Channel[32];
        for(int i = 0; i < 32; i++)
        {
            workers[i] = new Channel(this);
        }
    }

    /**
     * Builds a non-multiplexed instance, so sendBackendDisconnects uses disconnectBackend and
     * sends no thread id.
     */
    public ProxyThreadInfo(int debug, boolean timestamp)
    {
        this(false, debug, timestamp);
    }

    /**
     * Uses no multiplexing, debug level 0 and no timestamps. At level 0 the level-5 tracing stays
     * off, but the fatal message in flushPendingCommands still prints because that check is
     * debugLevel >= 0.
     */
    public ProxyThreadInfo()
    {
        this(false, 0, false);
    }

    /**
     * Stores the pool in a static field that only sendBackendDisconnects reads. It must be set
     * before any queued disconnect is drained, because the drain calls the pool for each id.
     */
    public final void setPool(WorkerPool pool)
    {
        ProxyThreadInfo.pool = pool;
    }

    /**
     * Waits until no other thread holds cmdLock, then returns false at once. The two streams are
     * not read or written.
     */
    public static boolean lockProbe(DataInputStream in, DataOutputStream out)
    {
        synchronized(cmdLock)
        {
        }
        return false;
    }

    /**
     * Records a worker id for a later backend disconnect and signals the gate. processResponses
     * calls this whenever a reply finds a client socket unconnected. The append runs under
     * disconnectLock, so it cannot interleave with a drain in sendBackendDisconnects.
     */
    public static void addDisconnect(int workerId)
    {
        synchronized(disconnectLock)
        {
            disconnects[disconnectCount] = workerId;
            disconnectCount++;
        }
        commandSignal.signal();
    }

    /**
     * Drains every queued worker id, sending one disconnect per id over the given socket, and
     * returns how many were queued (0 when none). The whole drain holds disconnectLock, so
     * addDisconnect callers wait until the pool calls finish. Ids added by other threads therefore
     * land after the reset and are kept for the next drain.
     */
    public static int sendBackendDisconnects(Socket socket, int tid)
    {
        int c;
        synchronized(disconnectLock)
        {
            // The count is captured before the reset below, so the caller learns how many
            // disconnects went out.
            c = disconnectCount;
            if(disconnectCount > 0)
            {
                for(int i = 0; i < disconnectCount; i++)
                {
                    // In multiplex mode the thread id travels with each disconnect and the pool's
                    // reply variant is used. Otherwise only the worker id is sent.
                    if(multiplex)
                    {
                        if(5 <= debugLevel)
                        {
                            System.out.println("GTMProxy_ThreadInfo.sendMsgbackendDisconnect : multiplex == true  tid = " + tid + "  ditem_count: i = " + i + "   ditem[" + i + "] = " + disconnects[i]);
                        }
                        pool.disconnectBackendWithReply(socket, tid, disconnects[i]);
                    } else
                    {
                        if(5 <= debugLevel)
                        {
                            System.out.println("GTMProxy_ThreadInfo.sendMsgbackendDisconnect : multiplex == false  ditem_count: i = " + i + "   ditem[" + i + "] = " + disconnects[i]);
                        }
                        pool.disconnectBackend(socket, disconnects[i]);
                    }
                }

                // The count is reset only after every id has been sent. If a pool call throws, the
                // count is left unchanged and the same ids are sent again on the next drain.
                disconnectCount = 0;
            }
        }
        return c;
    }

    /**
     * 添加待处理指令
     */
    public final synchronized void addPendingCommand(int workerId, Socket socket, int type, boolean flag, int value)
    {
        // Queues a request that carries only a flag and an int value. This is the shape read by
        // the begin, commit, rollback, snapshot and type-26 encoders in flushPendingCommands. The
        // instance monitor serialises callers on this object, and pendingLock also excludes a
        // running flush, so the request lands wholly before or wholly after a drain.
        Message e = new Message(workerId, socket, type, flag, value);
        synchronized(pendingLock)
        {
            // type indexes the array directly. A value of 30 or more throws
            // ArrayIndexOutOfBoundsException here, after the Message is built but before anything
            // is queued.
            pendingCommands[type].add(e);
            if(5 <= debugLevel)
            {
                System.out.println("GTMProxy_ThreadInfo.GTMProxy_CommandPending:  thr_pending_commands[" + type + "].size() = " + pendingCommands[type].size());
            }
        }
        // The gate is signalled only after the request is in the list, so a thread woken by it
        // finds the entry when it flushes.
        commandSignal.signal();
    }

    /**
     * Waits until no other thread holds pendingLock, then returns without changing state. After it
     * returns, any enqueue or flush that was running has finished.
     */
    public static void syncPending()
    {
        synchronized(pendingLock)
        {
            /* 等待锁 */
        }
    }

    /**
     * Queues a request whose encoded body is forwarded as is. This is the shape used by type 6 and
     * the sequence types 15 to 23 in flushPendingCommands. in.array() returns the full backing
     * array regardless of the buffer's position and limit. The flush later appends the message's
     * payload array in full.
     */
    public final synchronized void addProxyPendingCommand(int workerId, Socket socket, int type, int length, ByteBuffer in)
    {
        Message e = new Message(workerId, socket, type, length, in.array());
        synchronized(pendingLock)
        {
            pendingCommands[type].add(e);
            if(5 <= debugLevel)
            {
                System.out.println("GTMProxy_ThreadInfo.GTMProxy_ProxyCommandPending:  thr_pending_commands[" + type + "].size() = " + pendingCommands[type].size());
            }
        }
        commandSignal.signal();
    }

    /**
     * Writes v in the buffer's current byte order at an absolute offset, then restores the
     * position. The encoders use it to reserve a length slot, keep appending, and fill the slot
     * once the size is known.
     */
    private static void putIntAt(ByteBuffer buf, int pos, int v)
    {
        int currpos = buf.position();
        buf.position(pos);
        buf.putInt(v);
        buf.position(currpos);
    }

    /**
     * Encodes every pending request into buf and returns how many requests were encoded. A return
     * of 0 means nothing was written, not even the trailer. Types are visited in ascending order;
     * each encoded request gets its position in its batch as batchIndex and moves to
     * processedCommands to await its reply. Every frame is 'C', an int length that counts itself
     * but not the tag, a short of -1, then type-specific fields. Headers use whatever order buf
     * has, and buf must be large enough for all frames, or put throws BufferOverflowException.
     */
    public final int flushPendingCommands(ByteBuffer buf)
    {
        int count = 0;
        Iterator iter;
        synchronized(pendingLock)
        {
            // clear() rewinds the position to 0 and restores the full limit but keeps the byte
            // order, so each flush overwrites the previous one from the start.
            buf.clear();
            for(int i = 0; i < MSG_TYPE_COUNT; i++)
            {
                int p;
                int j = 0;
                // Empty types are skipped, so none of the encoders below ever sees an empty list,
                // which the asserts in each branch restate.
                if(pendingCommands[i].size() == 0)
                {
                    continue;
                }
                // The size is counted before the switch, and the discard branch subtracts the same
                // amount again.
                count += pendingCommands[i].size();
                switch(i)
                {
                    // These types are dropped: their entries are neither encoded nor moved to
                    // processedCommands, so processResponses never answers them.
                    case 1:
                    case 2:
                    case 3:
                    case 11:
                    case 14:
                    case 24:
                    case 25: // 不发送的类型: 不计数, 也不保留
                        count -= pendingCommands[i].size();
                        pendingCommands[i].clear();
                        break;
                    // Any other non-empty type (0, 5, 8, 10, 13 and 27 to 29) ends the whole
                    // process with exit status -1. The message goes to stderr whenever debugLevel
                    // is at least 0.
                    default:
                        if(debugLevel >= 0)
                        {
                            System.err.println("FATAL: GTMProxy_ThreadInfo.GTMProxy_ProcessPendingCommands:  Unsupported Message(" + i + ")[" + pendingCommands[i].size() + "] received.");
                        }
                        System.err.println("\tGoing down .....");
                        System.exit(-1);
                        break;
                    // Begin requests go out as one frame of type 5 holding a count, then seven
                    // bytes per request: the value as a big-endian int, a flag byte, and the low
                    // 16 bits of workerId in little-endian order. The length slot becomes s * 7 +
                    // 14, where 14 covers the length int, the short, the type int and the count
                    // int; for s = 3 that is 35.
                    case 4:
                    {
                        if(5 <= debugLevel)
                        {
                            System.out.println("    MSG_TXN_BEGIN_GETGXID_MULTI -> (" + pendingCommands[i].size() + ")");
                        }
                        assert pendingCommands[i].size()!= 0;
                        buf.put((byte) 'C');
                        p = buf.position();
                        buf.putInt(0); // 第1~4字节为长度
                        buf.putShort((short) -1); // 分类ID
                        buf.putInt(5); // 第7~10字节为Message类型
                        int s = pendingCommands[i].size();
                        buf.putInt(s);
                        putIntAt(buf, p, s * 7 + 14);

                        for(iter = pendingCommands[i].iterator(); iter.hasNext();)
                        {
                            Message e = (Message) iter.next();
                            // processResponses adds this index to the base id from the begin
                            // result to derive each requester's own id, so the list order must
                            // stay unchanged until the reply arrives.
                            e.batchIndex = j++;
                            buf.putInt(e.value);
                            buf.put(e.flag ? (byte) 1 : (byte) 0);
                            buf.order(ByteOrder.LITTLE_ENDIAN);
                            // Only the low 16 bits of workerId are sent; for example, 70000 &
                            // 0xffff gives 4464.
                            buf.putShort((short) (0xffff&e.workerId));
                            // The order is restored right away, so the next entry's value and all
                            // later frame headers stay big-endian.
                            buf.order(ByteOrder.BIG_ENDIAN);
                            if(5 <= debugLevel)
                            {
                                System.out.println("        *con_id=" + (0xffff&e.workerId));
                            }
                            processedCommands[i].add(e);
                        }

                        pendingCommands[i].clear();
                        break;
                    }
                    // Commit (type 7) and rollback (type 9) share one encoder and differ only in
                    // the outgoing type, 8 or 10. Each entry is a flag byte followed by the value
                    // as a little-endian int, five bytes in all. The length is therefore s * 5 +
                    // 14; two commits give 24.
                    case 7:
                    case 9: // 回滚与提交同样按批发送
                    {
                        if(5 <= debugLevel)
                        {
                            System.out.println("    " + (i == 7 ? "MSG_TXN_COMMIT_MULTI" : "MSG_TXN_ROLLBACK_MULTI") + "  -> (" + pendingCommands[i].size() + ")");
                        }
                        assert pendingCommands[i].size() != 0;
                        buf.put((byte) 'C');
                        p = buf.position();
                        buf.putInt(0); // 第1~4字节为长度
                        buf.putShort((short) -1); // 分类ID
                        buf.putInt(i == 7 ? 8 : 10);  // 第7~10字节为Message类型
                        int s = pendingCommands[i].size();
                        buf.putInt(s);
                        putIntAt(buf, p, s * 5 + 14);

                        for(iter = pendingCommands[i].iterator(); iter.hasNext();)
                        {
                            Message e = (Message) iter.next();
                            e.batchIndex  = j++;
                            buf.put(e.flag ? (byte) 1 : (byte) 0);
                            buf.order(ByteOrder.LITTLE_ENDIAN);
                            if(5 <= debugLevel)
                            {
                                System.out.println("            MSG_TXN_COMMIT_MULTI  gxid = " + e.value);
                            }

                            buf.putInt(e.value);
                            buf.order(ByteOrder.BIG_ENDIAN);
                            processedCommands[i].add(e);
                        }

                        pendingCommands[i].clear();
                        break;
                    }
                    // Snapshot requests go out as one frame of type 13 with the same five-byte
                    // entries as commit. processResponses later answers all of them from a single
                    // result.
                    case 12:
                    {
                        if(5 <= debugLevel)
                        {
                            System.out.println("    MSG_SNAPSHOT_GET_MULTI  -> (" + pendingCommands[i].size() + ")");
                        }
                        assert pendingCommands[i].size() != 0;
                        buf.put((byte) 'C');
                        p = buf.position();
                        buf.putInt(0); // 第1~4字节为长度
                        buf.putShort((short) -1); // 分类ID
                        buf.putInt(13); // 第7~10字节为Message类型
                        int s = pendingCommands[i].size();
                        buf.putInt(s);
                        putIntAt(buf, p, s * 5 + 14);

                        for(iter = pendingCommands[i].iterator(); iter.hasNext();)
                        {
                            Message e = (Message) iter.next();
                            e.batchIndex = j++;
                            buf.put(e.flag ? (byte) 1 : (byte) 0);
                            buf.order(ByteOrder.LITTLE_ENDIAN);
                            if(5 <= debugLevel)
                            {
                                System.out.println("             MSG_SNAPSHOT_GET_MULTI        gxid = " + e.value);
                            }
                            buf.putInt(e.value);
                            buf.order(ByteOrder.BIG_ENDIAN);
                            processedCommands[i].add(e);
                        }

                        pendingCommands[i].clear();
                        break;
                    }
                    // These types are not batched: each request becomes its own 'C' frame whose
                    // body is the stored payload, so three queued requests produce three frames.
                    case 6:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    {
                        if(5 <= debugLevel)
                        {
                            // Type 6 has no label here, so only the count line is printed for it.
                            switch(i)
                            {
                            case 15:
                                System.out.println("    MSG_SEQUENCE_INIT  -> (");
                                break;

                            case 16:
                                System.out.println("    MSG_SEQUENCE_GET_CURRENT  -> (");
                                break;

                            case 17:
                                System.out.println("    MSG_SEQUENCE_GET_NEXT  -> (");
                                break;

                            case 18:
                                System.out.println("    MSG_SEQUENCE_GET_LAST  -> (");
                                break;

                            case 19:
                                System.out.println("    MSG_SEQUENCE_SET_VAL  -> (");
                                break;

                            case 20:
                                System.out.println("    MSG_SEQUENCE_RESET  -> (");
                                break;

                            case 21:
                                System.out.println("    MSG_SEQUENCE_CLOSE  -> (");
                                break;

                            case 22:
                                System.out.println("    MSG_SEQUENCE_RENAME  -> (");
                                break;

                            case 23:
                                System.out.println("    MSG_SEQUENCE_ALTER  -> (");
                                break;
                            }
                            System.out.println(pendingCommands[i].size() + ")");
                        }

                        assert pendingCommands[i].size()!= 0;
                        for(iter = pendingCommands[i].iterator(); iter.hasNext();)
                        {
                            buf.put((byte) 'C');
                            p = buf.position();
                            buf.putInt(0); // 第1~4字节为长度
                            buf.putShort((short) -1); // 分类ID
                            Message e = (Message) iter.next();
                            e.batchIndex  = j++;
                            // The length is e.length plus 2 for the short. No type int is written
                            // here, unlike the batched encoders. processResponses later reads the
                            // key length from payload bytes 4 to 7 and the key from byte 8.
                            putIntAt(buf, p, e.length + 2);
                            buf.put(e.payload);
                            processedCommands[i].add(e);
                        }

                        pendingCommands[i].clear();
                        break;
                    }
                    // Type-26 requests go out one per frame with a fixed length of 15: 4 for the
                    // length, 2 for the short, 4 for the type, 4 for the value and 1 for the flag.
                    // Replies to them arrive as result type 23.
                    case 26:
                    {
                        assert pendingCommands[26].size() != 0;
                        for(iter = pendingCommands[26].iterator(); iter.hasNext();)
                        {
                            buf.put((byte) 'C');
                            p = buf.position();
                            buf.putInt(0); // 第1~4字节为长度
                            buf.putShort((short) -1); // 分类ID
                            buf.putInt(26);  // 第7~10字节为Message类型
                            Message e = (Message) iter.next();
                            e.batchIndex = j++;
                            putIntAt(buf, p, 15);
                            buf.putInt(e.value);
                            buf.put(e.flag ? (byte) 1 : (byte) 0);
                            processedCommands[26].add(e);
                        }
                        pendingCommands[26].clear();
                        break;
                    }
                }
            }

            // The trailer is written only when at least one request was encoded: tag 'F', length 8
            // (the length int plus the type int) and type 27.
            if(count != 0)
            {
                buf.put((byte) 'F');
                buf.putInt(8);
                buf.putInt(27);
            }
        }

        return count;
    }

    /**
     * Parses msgLen bytes of reply frames from recvBuffer's current position and writes a rebuilt
     * reply to each waiting client socket. msglen_read counts bytes consumed since the call began,
     * so every read must add its size; the 'S' branch relies on it to skip bytes it did not read.
     * Batched results are matched by count and list order, single results go to the oldest entry,
     * and sequence results are matched by key. A count mismatch leaves the processed list
     * untouched, while a bad length or an unknown tag abandons the rest of the buffer.
     */
    public final void processResponses(ByteBuffer recvBuffer, int msgLen)
    {
        // One 2048-byte scratch buffer is reused for every outgoing reply, and the length checks
        // below keep each reply within it.
        ByteBuffer proxy_buf = ByteBuffer.wrap(new byte[2048]);
        byte severity[] = new byte[5];
        // Error text longer than this 1024-byte buffer stops parsing instead of being forwarded.
        byte buf_msg[] = new byte[1024];
        DataOutputStream con_oos = null;
        Iterator iter;
        int msglen_read = 0;
        int mtype;
        int count_debug = 0;
        int tag;

        responseLoop:
        while
            (
            msglen_read < msgLen
            )
        {
            if(5 <= debugLevel)
            {
                System.out.println("GTMProxy_ThreadInfo.ProcessResponse(" + count_debug++ + ")     buffer.position()=" + recvBuffer.position() + "   buffer.limit()=" + recvBuffer.limit());
            }

            // Each frame begins with a one-byte tag, and only 'S' results and 'E' errors are
            // understood.
            tag = recvBuffer.get();
            msglen_read++;
            switch((char) tag)
            {
                case 'S':
                {
                    int length = recvBuffer.getInt();
                    msglen_read += 4;
                    // When the tag sits at the start of the buffer, msglen_read is 5 after the
                    // length has been read, so end = 1 + length. A length of 18 gives end = 19,
                    // the offset just past the frame.
                    int end = msglen_read - 4 + length; // 长度不含'S'但含自身
                    mtype = recvBuffer.getInt();
                    msglen_read += 4;
                    // Frame headers are big-endian but most result fields are little-endian, so
                    // each little-endian read switches the order and switches it back.
                    recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The two-byte field after the type is read only to move past it.
                    recvBuffer.getShort();
                    msglen_read += 2;
                    recvBuffer.order(ByteOrder.BIG_ENDIAN);
                    if(5 <= debugLevel)
                    {
                        System.out.println("GTMProxy_ThreadInfo.ProcessResponse: get response 'S'  length = " + length + "    mtype = " + mtype);
                    }

                    // Result types without a case fall through to the skip after this switch, so
                    // their bodies are passed over whole.
                    switch(mtype)
                    {
                        default:
                            break;
                        case 9: // SNAPSHOT_GET_RESULT
                        {
                            if(5 <= debugLevel)
                            {
                                System.out.println("        get response SNAPSHOT_GET_RESULT");
                            }
                            // 继续按SNAPSHOT_GET_MULTI_RESULT处理
                        }
                        // Single snapshot results fall into this case with no break, so both
                        // result types are handled the same way.
                        case 10: // SNAPSHOT_GET_MULTI_RESULT
                        {
                            int k;
                            if(5 <= debugLevel)
                            {
                                System.out.println("        get response SNAPSHOT_GET_MULTI_RESULT");
                            }

                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            int s = recvBuffer.getInt();
                            msglen_read += 4;
                            recvBuffer.order(ByteOrder.BIG_ENDIAN);
                            // The result is applied only when its count matches the number of
                            // snapshot requests sent. Otherwise the list is kept and the body is
                            // skipped. The per-request ints are read only to move past them, and
                            // every requester receives the same remaining bytes.
                            if(s == processedCommands[12].size())
                            {
                                for(k = 0; k < s; k++)
                                {
                                    recvBuffer.getInt();
                                    msglen_read += 4;
                                }

                                //原始消息内容
                                int remainsLen = length - (14 + (4 * s));
                                // remainsLen is the data after the per-request ints: length minus
                                // 14 (length int, type int, short and count int) minus 4 per
                                // request. For example, length 30 with s = 2 leaves 8. The cap of
                                // capacity minus 21 reserves room for each reply's 21-byte header:
                                // 'S', the length, the type, the value and two ints.
                                if(remainsLen < 0 || remainsLen > recvBuffer.remaining() || remainsLen > proxy_buf.capacity() - 21)
                                {
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("ERROR:   GTMProxy_ThreadInfo.ProcessResponse  BAD length" + length);
                                    }
                                    // Breaking out of the outer loop drops the rest of the buffer,
                                    // because a length that fails these checks leaves no reliable
                                    // frame boundary.
                                    break responseLoop;
                                }
                                byte[] remains = new byte[remainsLen];
                                for(k = 0; k < remainsLen; k++)
                                {
                                    remains[k] = recvBuffer.get();
                                    msglen_read++;
                                }
                                /*每个Message封装为独立消息发送*/
                                k = 0;
                                // Every snapshot requester gets its own type-9 reply that carries
                                // its own value followed by the shared remaining bytes.
                                for(iter = processedCommands[12].iterator(); iter.hasNext();)
                                {
                                    k++;
                                    Message e = (Message) iter.next();
                                    proxy_buf.clear();
                                    proxy_buf.put((byte) 'S'); /* 结果集 */
                                    // The reply length counts itself, the type, the value, the two
                                    // ints and the remaining bytes. With length 30 and s = 2 it is
                                    // 28, which is 4 * 5 + 8.
                                    proxy_buf.putInt(length + 6 - (4 * s));
                                    proxy_buf.putInt(9);
                                    proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        gxid[" + k + "] = " + e.value);
                                    }

                                    proxy_buf.putInt(e.value);
                                    proxy_buf.putInt(1);
                                    proxy_buf.putInt(0);
                                    proxy_buf.order(ByteOrder.BIG_ENDIAN);
                                    proxy_buf.put(remains, 0, remains.length);

                                    try
                                    {
                                        // A socket that reports not connected is treated as gone:
                                        // its worker is removed from the pool, queued for a
                                        // backend disconnect and closed. An exception from the
                                        // write or the close is printed, and the loop moves on to
                                        // the next request.
                                        if(e.socket.isConnected())
                                        {
                                            /* 返回给App */
                                            con_oos = new DataOutputStream(e.socket.getOutputStream());
                                            con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                            con_oos.flush();
                                        } else
                                        {
                                            WorkerPool.removeThread(e.workerId);
                                            addDisconnect(e.workerId);
                                            e.socket.close();
                                            e.socket = null;
                                        }
                                    }catch(Exception ex){
					ex.printStackTrace();
                                    } 
                                }

                                // The list is cleared only after every requester has been handled,
                                // so the next snapshot flush starts a fresh batch.
                                processedCommands[12].clear();
                            }

                            break;
                        }
                        // Begin results carry a count, a base id and, when timestamps are enabled,
                        // one eight-byte timestamp shared by the whole batch. Each requester's id
                        // is the base plus its batchIndex.
                        case 2: // TXN_BEGIN_GETGXID_MULTI_RESULT
                        {
                            if(5 <= debugLevel)
                            {
                                System.out.println("        get response TXN_BEGIN_GETGXID_MULTI_RESULT");
                            }
                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            int tcount = recvBuffer.getInt();
                            msglen_read += 4;
                            recvBuffer.order(ByteOrder.BIG_ENDIAN);

                            if(tcount == processedCommands[4].size())
                            {
                                if(5 <= debugLevel)
                                {
                                    System.out.println("     txn_count=" + tcount + "   thr_processed_commands[GTM_MessageType.MSG_TXN_BEGIN_GETGXID].size()=" + processedCommands[4].size());
                                }

                                /* Baseline Begin GXID */
                                recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                // The base id and the timestamp are both little-endian, and the
                                // order is restored only after both have been read.
                                int s = recvBuffer.getInt();
                                msglen_read += 4;
                                /* All the timestamp are same */
                                long timestamp = 0;
                                if(timestampEnabled)
                                {
                                    timestamp = recvBuffer.getLong();
                                    msglen_read += 8;
                                }
                                recvBuffer.order(ByteOrder.BIG_ENDIAN);

                                int i = 0;
                                for(iter = processedCommands[4].iterator(); iter.hasNext();)
                                {
                                    i++;
                                    Message e = (Message) iter.next();
                                    proxy_buf.clear();
                                    proxy_buf.put((byte) 'S');
                                    // The reply length is 4 for itself, 4 for the type and 4 for
                                    // the id, plus 8 when a timestamp follows, giving 20 or 12.
                                    if(timestampEnabled)
                                    {
                                        proxy_buf.putInt(20);
                                    } else
                                    {
                                        proxy_buf.putInt(12);
                                    }
                                    proxy_buf.putInt(1);
                                    proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                                    // With base 100 and batchIndex 2, the requester receives id
                                    // 102.
                                    int gxid = s + e.batchIndex;
                                    // This detects int wraparound. With base Integer.MAX_VALUE and
                                    // batchIndex 1, the sum wraps to Integer.MIN_VALUE, which is
                                    // below the base, so 3 is added and Integer.MIN_VALUE + 3 is
                                    // sent.
                                    if(gxid < s)
                                    {
                                        gxid += 3;
                                    }

                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("       gxid[" + i + "] = " + gxid);
                                    }

                                    proxy_buf.putInt(gxid);
                                    if(timestampEnabled)
                                    {
                                        proxy_buf.putLong(timestamp);
                                    }
                                    proxy_buf.order(ByteOrder.BIG_ENDIAN);
                                    try
                                    {
                                        if(e.socket.isConnected())
                                        {
                                            /* 返回给App */
                                            con_oos = new DataOutputStream(e.socket.getOutputStream());
                                            con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                            con_oos.flush();
                                        } else
                                        {
                                            WorkerPool.removeThread(e.workerId);
                                            addDisconnect(e.workerId);
                                            e.socket.close();
                                        }
                                    }catch(Exception ex){
					  ex.printStackTrace();
                                    }    
                                }

                                // The list is cleared only when the count matched. On a mismatch
                                // the list stays, and the assert below reports it only when
                                // assertions are enabled.
                                processedCommands[4].clear();
                            } else
                            {
                                assert tcount == processedCommands[4].size();
                            }

                            break;
                        }
                        // A type-3 result answers the oldest outstanding type-6 request: one
                        // little-endian int is relayed in a 12-byte type-3 reply. The list must be
                        // non-empty here, because iter.next() on an empty list throws
                        // NoSuchElementException, which is not caught and ends this call.
                        case 3:
                        {
                            assert processedCommands[6].size() > 0;
                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            int result = recvBuffer.getInt();
                            msglen_read += 4;
                            recvBuffer.order(ByteOrder.BIG_ENDIAN);
                            iter = processedCommands[6].iterator();
                            Message e = (Message) iter.next();
                            proxy_buf.clear();
                            proxy_buf.put((byte) 'S');
                            proxy_buf.putInt(12);
                            proxy_buf.putInt(3);
                            proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                            proxy_buf.putInt(result);
                            proxy_buf.order(ByteOrder.BIG_ENDIAN);

                            try
                            {
                                if(e.socket.isConnected())
                                {
                                    /* 返回给App */
                                    con_oos = new DataOutputStream(e.socket.getOutputStream());
                                    con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                    con_oos.flush();
                                } else
                                {
                                    WorkerPool.removeThread(e.workerId);
                                    addDisconnect(e.workerId);
                                    e.socket.close();
                                }
                            }catch(Exception ex){
					  ex.printStackTrace();
                            }
                            assert processedCommands[6].size() > 0;
                            // Removing index 0 keeps the list in send order, so the next type-3
                            // result pairs with the next request.
                            if(processedCommands[6].size() > 0)
                            {
                                processedCommands[6].remove(0);
                            }

                            break;
                        }
                        // Commit results bring a count and one status int per request. The
                        // statuses are read to move past them, and each requester gets a type-4
                        // reply that echoes its own value.
                        case 5: // TXN_COMMIT_MULTI_RESULT
                        {
                            int k;
                            int s;
                            if(5 <= debugLevel)
                            {
                                System.out.println("        get response TXN_COMMIT_MULTI_RESULT");
                            }

                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            s = recvBuffer.getInt();
                            msglen_read += 4;
                            recvBuffer.order(ByteOrder.BIG_ENDIAN);
                            // On a count mismatch nothing is sent and the list stays intact; the
                            // shared skip after the switch passes over the frame body.
                            if(s == processedCommands[7].size())
                            {
                                int status[] = new int[s];

                                recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                for(k = 0; k < s; k++)
                                {
                                    status[k] = recvBuffer.getInt();
                                    msglen_read += 4;
                                }
                                recvBuffer.order(ByteOrder.BIG_ENDIAN);

                                k = 0;
                                for(iter = processedCommands[7].iterator(); iter.hasNext();)
                                {
                                    k++;
                                    Message e = (Message) iter.next();
                                    proxy_buf.clear();
                                    proxy_buf.put((byte) 'S');
                                    proxy_buf.putInt(12);
                                    proxy_buf.putInt(4);
                                    proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        gxid[" + k + "] = " + e.value);
                                    }
                                    proxy_buf.putInt(e.value);
                                    proxy_buf.order(ByteOrder.BIG_ENDIAN);
                                    try
                                    {
                                        if(e.socket.isConnected())
                                        {
                                            /* 返回给App */
                                            con_oos = new DataOutputStream(e.socket.getOutputStream());
                                            con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                            con_oos.flush();
                                        } else
                                        {
                                            WorkerPool.removeThread(e.workerId);
                                            addDisconnect(e.workerId);
                                            e.socket.close();
                                        }
                                    }catch(Exception ex){
					  ex.printStackTrace();
                                    } 
                                }

                                processedCommands[7].clear();
                            }

                            break;
                        }
                        // A type-23 result answers the oldest type-26 request by relaying the
                        // frame's little-endian int in a 12-byte reply. Like the type-3 case, it
                        // expects the list to be non-empty.
                        case 23:
                        {
                            assert processedCommands[26].size() > 0;
                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            int gxid = recvBuffer.getInt();
                            msglen_read += 4;
                            recvBuffer.order(ByteOrder.BIG_ENDIAN);
                            iter = processedCommands[26].iterator();
                            Message e = (Message) iter.next();
                            proxy_buf.clear();
                            proxy_buf.put((byte) 'S');
                            proxy_buf.putInt(12);
                            proxy_buf.putInt(23);
                            proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                            proxy_buf.putInt(gxid);
                            proxy_buf.order(ByteOrder.BIG_ENDIAN);

                            try
                            {
                                if(e.socket.isConnected())
                                {
                                    /* 返回给App */
                                    con_oos = new DataOutputStream(e.socket.getOutputStream());
                                    con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                    con_oos.flush();
                                } else
                                {
                                    WorkerPool.removeThread(e.workerId);
                                    addDisconnect(e.workerId);
                                    e.socket.close();
                                }
                            }catch(Exception ex){
					  ex.printStackTrace();
                            }
                            assert processedCommands[26].size() > 0;
                            if(processedCommands[26].size() > 0)
                            {
                                processedCommands[26].remove(0);
                            }

                        }
                        break;
                        // This has the same shape as the commit result. It answers the rollback
                        // list (type 9) and sends type-6 replies.
                        case 7: // TXN_ROLLBACK_MULTI_RESULT
                        {
                            int k;
                            int s;
                            if(5 <= debugLevel)
                            {
                                System.out.println("        get response TXN_ROLLBACK_MULTI_RESULT");
                            }

                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            s = recvBuffer.getInt();
                            msglen_read += 4;
                            recvBuffer.order(ByteOrder.BIG_ENDIAN);
                            if(s == processedCommands[9].size())
                            {
                                int status[] = new int[s];

                                recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                for(k = 0; k < s; k++)
                                {
                                    status[k] = recvBuffer.getInt();
                                    msglen_read += 4;
                                }
                                recvBuffer.order(ByteOrder.BIG_ENDIAN);

                                k = 0;
                                for(iter = processedCommands[9].iterator(); iter.hasNext();)
                                {
                                    k++;
                                    Message e = (Message) iter.next();
                                    proxy_buf.clear();
                                    proxy_buf.put((byte) 'S');
                                    proxy_buf.putInt(12);
                                    proxy_buf.putInt(6);
                                    proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        gxid[" + k + "] = " + e.value);
                                    }
                                    proxy_buf.putInt(e.value);
                                    proxy_buf.order(ByteOrder.BIG_ENDIAN);
                                    try
                                    {
                                        if(e.socket.isConnected())
                                        {
                                            /* 返回给App */
                                            con_oos = new DataOutputStream(e.socket.getOutputStream());
                                            con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                            con_oos.flush();
                                        } else
                                        {
                                            WorkerPool.removeThread(e.workerId);
                                            addDisconnect(e.workerId);
                                            e.socket.close();
                                        }
                                    }catch(Exception ex){
					  ex.printStackTrace();
                                    }  
                                }

                                processedCommands[9].clear();
                            }

                            break;
                        }
                        // Sequence results are matched by key: the first waiting request of the
                        // mapped type whose key equals the result's key gets the reply and is
                        // removed.
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        {
                            // Maps each result type to the request type it answers. Types 12 to 20
                            // map in order to 15 to 23, except 16, which can answer either 18 or
                            // 19.
                            int sequence_type = -1;
                            switch(mtype)
                            {
                                case 12:
                                    sequence_type = 15;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_INIT_RESULT");
                                    }
                                    break;

                                case 13:
                                    sequence_type = 16;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_GET_CURRENT_RESULT");
                                    }
                                    break;

                                case 14:
                                    sequence_type = 17;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_GET_NEXT_RESULT");
                                    }
                                    break;

                                case 15:
                                    sequence_type = 18;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_GET_LAST_RESULT");
                                    }
                                    break;

                                case 16: // 18与19的应答相同, 18先发送
                                    // While any type-18 request is still waiting, it takes the
                                    // reply; only when that list is empty does the type-19 list
                                    // receive it.
                                    sequence_type = processedCommands[18].isEmpty() ? 19 : 18;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_SET_VAL_RESULT");
                                    }
                                    break;

                                case 17:
                                    sequence_type = 20;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_RESET_RESULT");
                                    }
                                    break;

                                case 18:
                                    sequence_type = 21;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_CLOSE_RESULT");
                                    }
                                    break;

                                case 19:
                                    sequence_type = 22;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_RENAME_RESULT");
                                    }
                                    break;

                                case 20:
                                    sequence_type = 23;
                                    if(5 <= debugLevel)
                                    {
                                        System.out.println("        get response SEQUENCE_ALTER_RESULT");
                                    }
                                    break;
                            }
                            assert sequence_type != -1;
                            assert processedCommands[sequence_type].size() > 0;

                            int i;
                            // The key length stays in big-endian order, unlike most fields in
                            // result frames.
                            int keylen = recvBuffer.getInt();
                            msglen_read += 4;
                            // The cap of capacity minus 21 leaves room for the reply's 'S',
                            // length, type and key-length fields plus an optional eight-byte
                            // value.
                            if(keylen < 0 || keylen > recvBuffer.remaining() || keylen > proxy_buf.capacity() - 21)
                            {
                                if(5 <= debugLevel)
                                {
                                    System.out.println("ERROR:   GTMProxy_ThreadInfo.ProcessResponse  BAD keylen" + keylen);
                                }
                                break responseLoop;
                            }
                            byte key[] = new byte[keylen];
                            for(i = 0; i < keylen; i++)
                            {
                                key[i] = recvBuffer.get();
                                msglen_read++;
                            }

                            long value = 0;
                            // Only result types 13 and 14 carry an eight-byte little-endian value
                            // after the key.
                            if(mtype == 13 || mtype == 14)
                            {
                                recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                value = recvBuffer.getLong();
                                msglen_read += 8;
                                recvBuffer.order(ByteOrder.BIG_ENDIAN);
                            }

                            i = -1;
                            int idx = -1;
                            for(iter = processedCommands[sequence_type].iterator(); iter.hasNext();)
                            {
                                i++;
                                Message e = (Message) iter.next();

                                if(sequence_type == 22) /* 重命名请求带两个key，用第二个匹配 */
                                {
                                    // The payload holds the old key length at bytes 4 to 7, then
                                    // the old key, then the new key length. With a 3-byte old key,
                                    // the new length sits at offset 11 and the new key starts at
                                    // 15.
                                    int oldkeylen = ByteCodec.readIntBigEndian(e.payload, 4);
                                    int newkeylenpos = oldkeylen + 4 + 4;
                                    int newkeylen = ByteCodec.readIntBigEndian(e.payload, newkeylenpos);

                                    byte m_key[] = new byte[newkeylen];
                                    for(int k = 0; k < newkeylen; k++)
                                    {
                                        m_key[k] = e.payload[newkeylenpos + 4 + k];
                                    }
                                    if(!Arrays.equals(key, m_key))
                                    {
                                        continue;
                                    }
                                } else
                                {
                                    // For every other type, the key length is at bytes 4 to 7 and
                                    // the key starts at byte 8.
                                    int m_keylen = ByteCodec.readIntBigEndian(e.payload, 4);
                                    byte m_key[] = new byte[m_keylen];
                                    for(int k = 0; k < m_keylen; k++)
                                    {
                                        m_key[k] = e.payload[(4 + 4 + k)];
                                    }
                                    if(!Arrays.equals(key, m_key))
                                    {
                                        continue;
                                    }
                                }
                                // Only the first matching request is answered and removed; a
                                // second request with the same key waits for a later result.
                                idx = i;

                                /* 返回给App */
                                proxy_buf.clear();
                                proxy_buf.put((byte) 'S');
                                if(mtype == 13 || mtype == 14)
                                {
                                    // The length counts itself, the type, the key-length int and
                                    // the key, plus 8 when a value follows. A 5-byte key with a
                                    // value gives 25.
                                    proxy_buf.putInt(keylen + 12 + 8);
                                } else
                                {
                                    proxy_buf.putInt(keylen + 12);
                                }

                                // The reply carries the result type rather than the request type.
                                proxy_buf.putInt(mtype);
                                proxy_buf.putInt(keylen);
                                proxy_buf.put(key, 0, keylen);

                                if(mtype == 13 || mtype == 14)
                                {
                                    proxy_buf.order(ByteOrder.LITTLE_ENDIAN);
                                    proxy_buf.putLong(value);
                                    proxy_buf.order(ByteOrder.BIG_ENDIAN);
                                }

                                try
                                {
                                    if(e.socket.isConnected())
                                    {
                                        con_oos = new DataOutputStream(e.socket.getOutputStream());
                                        con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                        con_oos.flush();
                                    } else
                                    {
                                        WorkerPool.removeThread(e.workerId);
                                        addDisconnect(e.workerId);
                                        e.socket.close();
                                    }
                                }catch(Exception ex){
					  ex.printStackTrace();
                                }   
                                break;
                            }
                            // When no request matched, idx stays -1 and nothing is removed, so the
                            // result is dropped.
                            assert idx != -1 && idx < processedCommands[sequence_type].size();
                            if(idx != -1 && idx < processedCommands[sequence_type].size())
                            {
                                processedCommands[sequence_type].remove(idx);
                            }

                        }
                        break;

                    }

                    /* 跳过未读的消息体 */
                    recvBuffer.position(recvBuffer.position() + end - msglen_read);
                    // The skip just above moves the buffer to end, passing over both unread
                    // trailing fields and whole unhandled bodies. Setting msglen_read to end keeps
                    // the two counters aligned for the next frame.
                    msglen_read = end;
                    break;
                }
                // An error frame is read field by field and has no skip to end, so its layout must
                // be exactly: length, 'S', five severity bytes, one byte, 'M', the text, then two
                // trailing bytes.
                case 'E':
                {
                    int k;
                    int length;
                    length = recvBuffer.getInt();
                    msglen_read += 4;
                    int e_tag = recvBuffer.get(); //E_TAG
                    msglen_read++;
                    assert e_tag == 'S';
                    severity[0] = recvBuffer.get();
                    severity[1] = recvBuffer.get();
                    severity[2] = recvBuffer.get();
                    severity[3] = recvBuffer.get();
                    severity[4] = recvBuffer.get();
                    msglen_read += 5;
                    String str = new String(severity);
                    assert str.equals("ERROR") || str.equals("FATAL");
                    recvBuffer.get();
                    msglen_read++;
                    e_tag = recvBuffer.get(); //E_TAG
                    msglen_read++;
                    assert e_tag == 'M';
                    // The text length removes the 14 bytes that are not text: 4 for the length, 1
                    // for 'S', 5 for severity, 1 separator, 1 for 'M' and 2 trailing bytes. A
                    // length of 40 leaves 26.
                    int messagelen = length - 4 - 1 - 5 - 1 - 1 - 2;
                    /* 0结尾 */
                    System.out.println("ERROR**** messagelen = " + messagelen);
                    // The remaining check holds back the 2 trailing bytes that are read after the
                    // text.
                    if(messagelen < 0 || messagelen > buf_msg.length || messagelen > recvBuffer.remaining() - 2)
                    {
                        if(5 <= debugLevel)
                        {
                            System.out.println("ERROR:   GTMProxy_ThreadInfo.ProcessResponse  BAD length" + length);
                        }
                        break responseLoop;
                    }
                    for(k = 0; k < messagelen; k++)
                    {
                        buf_msg[k] = recvBuffer.get();
                        msglen_read++;
                    }

                    recvBuffer.get();
                    recvBuffer.get();
                    msglen_read += 2;

                    /* 只把错误转发给第一个有已处理指令的类型 */
                    for(k = 0; k < MSG_TYPE_COUNT; k++)
                    {
                        // Types are scanned upward from 0, and the error goes to the first type
                        // that has outstanding requests. Every branch of the switch below then
                        // continues with the next frame, so later types get nothing from this
                        // error.
                        int c = processedCommands[k].size();
                        if(c > 0)
                        {
                            // The forwarded frame rebuilds the received one with the same length,
                            // severity and text, and writes zero bytes in the separator and
                            // trailer positions.
                            proxy_buf.clear();
                            proxy_buf.put((byte) 'E');
                            proxy_buf.putInt(length);
                            proxy_buf.put((byte) 'S');
                            proxy_buf.put(severity, 0, 5);
                            proxy_buf.put((byte) 0);
                            proxy_buf.put((byte) 'M');
                            proxy_buf.put(buf_msg, 0, messagelen);
                            proxy_buf.put((byte) 0);
                            proxy_buf.put((byte) 0);
                            switch(k)
                            {
                                // A non-empty type outside both lists below keeps its requests,
                                // yet it still consumes the error.
                                default:
                                    /* Nothing to do */
                                    continue responseLoop;

                                // For batched types, every request in the list receives the error
                                // and the whole list is cleared.
                                case 2:
                                case 4:
                                case 5:
                                case 7:
                                case 9:
                                case 10:
                                case 12:
                                {
                                    for(iter = processedCommands[k].iterator(); iter.hasNext();)
                                    {
                                        Message e = (Message) iter.next();
                                        try
                                        {
                                            if(e.socket.isConnected())
                                            {
                                                /* 返回给App */
                                                con_oos = new DataOutputStream(e.socket.getOutputStream());
                                                con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                                con_oos.flush();
                                            } else
                                            {
                                                WorkerPool.removeThread(e.workerId);
                                                addDisconnect(e.workerId);
                                                e.socket.close();
                                            }
                                        }catch(Exception ex){
					  ex.printStackTrace();
                                        }
                                    }

                                    processedCommands[k].clear();
                                    continue responseLoop;
                                }
                                // For one-at-a-time types, only the oldest request receives the
                                // error and is removed.
                                case 3:
                                case 6:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 26:
                                {
                                    iter = processedCommands[k].iterator();
                                    Message e = (Message) iter.next();
                                    try
                                    {
                                        if(e.socket.isConnected())
                                        {
                                            /* 返回给App */
                                            con_oos = new DataOutputStream(e.socket.getOutputStream());
                                            con_oos.write(proxy_buf.array(), 0, proxy_buf.position());
                                            con_oos.flush();
                                        } else
                                        {
                                            WorkerPool.removeThread(e.workerId);
                                            addDisconnect(e.workerId);
                                            e.socket.close();
                                        }
                                    }catch(Exception ex){
					  ex.printStackTrace();
                                    }   

                                    processedCommands[k].remove(0);
                                    continue responseLoop;
                                }
                            }
                        }

                    }

                    // This is reached only when no type had outstanding requests, and the error is
                    // then discarded.
                    break;
                }
                // An unknown tag ends parsing of the buffer, because later frame boundaries can no
                // longer be found.
                default:
                    if(5 <= debugLevel)
                    {
                        System.out.println("ERROR:   GTMProxy_ThreadInfo.ProcessResponse  BAD qtype" + tag);
                    }
                    break responseLoop;
            }
        }

        if(5 <= debugLevel)
        {
            System.out.println("GTMProxy_ThreadInfo.ProcessResponse: loop end");
        }

    }

    /**
     * 未处理请求
     */
    private static ArrayList pendingCommands[];
    /**
     * 已处理请求
     */
    private static ArrayList processedCommands[];
    /**
     * Set through setPool and read only by sendBackendDisconnects.
     */
    private static WorkerPool pool;
    /**
     * Message types run from 0 to 29; both list arrays and the flush loop are sized by this bound.
     */
    private static final int MSG_TYPE_COUNT = 30;

    /**
     * Signalled after every enqueue and after every queued disconnect.
     */
    public static Gate commandSignal;
    /**
     * Guards pendingCommands in both enqueue methods and for the whole of flushPendingCommands.
     */
    private static Object pendingLock;
    /**
     * Guards the disconnects array and disconnectCount for both addDisconnect and the drain.
     */
    private static Object disconnectLock;
    private static int disconnects[];
    private static int disconnectCount;
    /**
     * Most tracing appears only at level 5 or above.
     */
    private static int debugLevel;
    /**
     * When true, begin results are read and relayed with an eight-byte timestamp after the id.
     */
    private static boolean timestampEnabled;
    /**
     * Chooses which pool call sendBackendDisconnects makes; every constructor overwrites it.
     */
    private static boolean multiplex = false;
    /**
     * Only lockProbe uses this lock.
     */
    private static Object cmdLock;
    private static int counter;
    private static Channel workers[];

}
