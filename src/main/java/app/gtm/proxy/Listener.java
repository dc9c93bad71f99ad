/*
 * Accepts coordinator connections on the configured port and starts a separate ClientWorker thread
 * for each one, giving every worker the same pool, ProxyThreadInfo and logging settings.
 */
package app.gtm.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class Listener extends Thread
{
    private WorkerPool pool;
    private ProxyThreadInfo info;
    private int port;
    private int logLevel;
    private boolean timestamp;

    public Listener(int port, WorkerPool pool, ProxyThreadInfo info,
                    int logLevel, boolean timestamp)
    {
        this.port = port;
        this.pool = pool;
        this.info = info;
        this.logLevel = logLevel;
        this.timestamp = timestamp;
    }

    @Override
    public final void run()
    {
        try
        {
            // If the port can't be bound, the outer catch prints the error and the listener thread
            // ends; nothing retries.
            ServerSocket serverSocket = new ServerSocket(this.port);
            // Keeps accepting connections even after a failed accept
            while (true)
            {
                try
                {
                    while (true)
                    {
                        Socket socket = serverSocket.accept();

                        // No limit is applied here; a worker that can't get a pool slot stops the
                        // process itself.
                        ClientWorker worker = new ClientWorker(socket, this.pool, this.info,
                                this.logLevel, this.timestamp);
                        worker.start();
                    }
                }
                catch (Exception exception)
                {
                    // The error is printed and the outer loop calls accept again on the same
                    // server socket.
                    exception.printStackTrace();
                }
            }
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
        }
    }
}
