package app.gtm.proxy;

import app.io.ByteCodec;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The one connection of the proxy to the GTM. It sends the disconnects of backends that left,
 * then the requests that ProxyThreadInfo queued, in one batch, and hands the batch's replies back
 * to ProxyThreadInfo, which answers each backend.
 */
public class ProxyWorkerThread extends Thread
{
    // 等待新指令的最长时间(毫秒)
    private static final int WAIT_MILLIS = 20;

    private final String host;
    private final int port;
    protected final ProxyThreadInfo info;
    protected final short proxyId;
    protected final int logLevel;
    protected Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public ProxyWorkerThread(String host, int port, WorkerPool pool, ProxyThreadInfo info,
                             int proxyId, int logLevel, boolean timestamp)
    {
        this.host = host;
        this.port = port;
        this.info = info;
        this.proxyId = (short) proxyId;
        this.logLevel = logLevel;
    }

    /**
     * Connects to the GTM; the startup carries this proxy's id and the proxy flag.
     */
    protected void connect() throws IOException
    {
        byte[] startup = new byte[13];
        startup[0] = 'A';
        ByteCodec.writeIntBigEndian(startup, 12, 1);
        ByteCodec.writeIntLittleEndian(startup, proxyId, 5);
        startup[9] = 1;
        if (!open(host, port, startup))
        {
            throw new IOException("GTM " + host + ":" + port + " refused the proxy");
        }
    }

    /**
     * Opens a connection and sends the startup message; true when the GTM answers 'R'.
     */
    protected final boolean open(String gtmHost, int gtmPort, byte[] startup) throws IOException
    {
        close();
        socket = new Socket(gtmHost, gtmPort);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        send(startup, startup.length);
        byte[] reply = new byte[5];
        in.readFully(reply);
        return reply[0] == 'R';
    }

    protected final void close()
    {
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    protected final void send(byte[] data, int length) throws IOException
    {
        out.write(data, 0, length);
        out.flush();
    }

    /**
     * Reads count replies, each a type byte and a length that counts itself.
     */
    protected final byte[] readReplies(int count) throws IOException
    {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        byte[] header = new byte[5];
        for (int i = 0; i < count; i++)
        {
            in.readFully(header);
            byte[] body = new byte[ByteCodec.readIntBigEndian(header, 1) - 4];
            in.readFully(body);
            replies.write(header);
            replies.write(body);
        }
        return replies.toByteArray();
    }

    /**
     * Sends one batch and answers its replies: the GTM answers each 'C' message once.
     */
    protected byte[] exchange(byte[] batch, int length) throws IOException
    {
        send(batch, length);
        return readReplies(countRequests(batch, length));
    }

    protected static int countRequests(byte[] batch, int length)
    {
        int count = 0;
        for (int i = 0; i < length; i += 1 + ByteCodec.readIntBigEndian(batch, i + 1))
        {
            if (batch[i] == 'C')
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public void run()
    {
        byte[] batch = new byte[2048];
        ByteBuffer buffer = ByteBuffer.wrap(batch);
        try
        {
            connect();
            while (true)
            {
                ProxyThreadInfo.sendBackendDisconnects(socket, proxyId);
                if (info.flushPendingCommands(buffer) == 0)
                {
                    ProxyThreadInfo.commandSignal.waitFor(WAIT_MILLIS);
                    continue;
                }
                if (5 <= logLevel)
                {
                    System.out.println("GTMProxy_Worker: send " + buffer.position() + " bytes to GTM");
                }
                byte[] replies = exchange(batch, buffer.position());
                info.processResponses(ByteBuffer.wrap(replies), replies.length);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            System.err.println("FATAL: GTMProxy_Worker lost the GTM connection.");
            System.exit(-1);
        }
    }
}
