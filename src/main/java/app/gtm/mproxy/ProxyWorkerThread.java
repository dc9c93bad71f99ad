package app.gtm.mproxy;

import app.config.ClusterConfig;
import app.gtm.proxy.ProxyThreadInfo;
import app.gtm.proxy.WorkerPool;
import app.io.ByteCodec;
import java.io.IOException;

/**
 * jgtm_proxy's worker thread for a cluster of mgtm nodes: it keeps to the first node, in gid
 * order, that accepts the proxy, sends each batch in one 'M' frame and, when that node goes
 * away, sends the unanswered frame again, with the same seq, to the node that serves next.
 */
public final class ProxyWorkerThread extends app.gtm.proxy.ProxyWorkerThread
{
    // 没有节点接受时, 再次尝试前的等待(毫秒)
    private static final int RETRY_MILLIS = 200;

    private final String[] hosts;
    private final int[] ports;
    // 帧序号: 从启动时刻开始递增, 重启后的代理不会重复之前的序号
    private long seq = System.currentTimeMillis() * 1000;

    public ProxyWorkerThread(ClusterConfig config, WorkerPool pool, ProxyThreadInfo info,
                             short proxyId, int logLevel, boolean timestamp)
    {
        super(null, -1, pool, info, proxyId, logLevel, timestamp);
        this.hosts = config.gtmHosts();
        this.ports = config.gtmPorts();
    }

    /**
     * Tries the nodes in gid order, and again after a pause, until one answers 'R'. The startup
     * is wrapped: 'J', the proxy flag at 6 and the proxy id as tid at 7-8, then the 'A' startup.
     */
    @Override
    protected void connect()
    {
        byte[] startup = new byte[22];
        startup[0] = 'J';
        ByteCodec.writeIntBigEndian(startup, 21, 1);
        startup[6] = 1;
        ByteCodec.writeShortBigEndian(startup, proxyId, 7);
        startup[9] = 'A';
        ByteCodec.writeIntBigEndian(startup, 12, 10);
        ByteCodec.writeIntLittleEndian(startup, proxyId, 14);
        startup[18] = 1;
        while (true)
        {
            for (int i = 0; i < hosts.length; i++)
            {
                try
                {
                    if (open(hosts[i], ports[i], startup))
                    {
                        System.out.println("GTMProxy_Worker: connected to GTM " + hosts[i] + ":" + ports[i]);
                        return;
                    }
                }
                catch (IOException ex)
                {
                    if (logLevel > 0)
                    {
                        System.err.println("GTMProxy_Worker: GTM " + hosts[i] + ":" + ports[i] + " " + ex);
                    }
                }
                close();
            }
            try
            {
                Thread.sleep(RETRY_MILLIS);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The 17-byte header: 'M', the length less its code byte, group, dest, tid and seq.
     */
    @Override
    protected byte[] exchange(byte[] batch, int length)
    {
        byte[] frame = new byte[17 + length];
        frame[0] = 'M';
        ByteCodec.writeIntBigEndian(frame, 16 + length, 1);
        frame[6] = 1;
        ByteCodec.writeShortBigEndian(frame, proxyId, 7);
        ByteCodec.writeLongBigEndian(frame, seq++, 9);
        System.arraycopy(batch, 0, frame, 17, length);
        while (true)
        {
            try
            {
                send(frame, frame.length);
                return readReplies(countRequests(batch, length));
            }
            catch (IOException ex)
            {
                System.err.println("GTMProxy_Worker: GTM connection lost (" + ex + "), moving on.");
                connect();
            }
        }
    }
}
