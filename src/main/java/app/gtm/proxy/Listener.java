package app.gtm.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class Listener extends Thread
{
    private WorkerPool pool;
    private ProxyThreadInfo handler;
    private int port;
    private int logLevel;
    private boolean verbose;

    public Listener(int port, WorkerPool pool, ProxyThreadInfo handler,
                    int logLevel, boolean verbose)
    {
        this.port = port;
        this.pool = pool;
        this.handler = handler;
        this.logLevel = logLevel;
        this.verbose = verbose;
    }

    @Override
    public final void run()
    {
        try
        {
            ServerSocket serverSocket = new ServerSocket(this.port);
            // Keeps accepting connections even after a failed accept
            while (true)
            {
                try
                {
                    while (true)
                    {
                        Socket socket = serverSocket.accept();

                        ClientWorker worker = new ClientWorker(socket, this.pool, this.handler,
                                this.logLevel, this.verbose);
                        worker.start();
                    }
                }
                catch (Exception exception)
                {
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
