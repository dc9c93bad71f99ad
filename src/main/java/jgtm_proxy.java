import app.config.ConfigLoader;
import app.gtm.proxy.Listener;
import app.gtm.proxy.ProxyThreadInfo;
import app.gtm.proxy.ProxyWorkerThread;
import app.gtm.proxy.ServerConfig;
import app.gtm.proxy.WorkerPool;
import app.io.ArgParser;

public class jgtm_proxy
{
	private static ServerConfig config;
	private static WorkerPool connections;
	private static ProxyThreadInfo cache;
	private static ProxyWorkerThread workerThread;
	private static Listener listenerThread;
	private static int port = 0;
	private static boolean timestamp = false;

	public static void main(String[] args)
	{
		config = new ServerConfig();
		// コマンドライン引数解析
		ArgParser argParser = new ArgParser(args, "h:p:s:t:D:l:v:T");
		int c;
		// -s and -t give the upstream server. The worker thread below reads them as the static
		// ServerConfig.host2 and port2.
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{
				case 's':
					String host2 = argParser.nextValue();
					config.setHost2(host2);
					break;
				case 'h':
					String host = argParser.nextValue();
					config.setHost(host);
					break;
				case 't':
					String port2 = argParser.nextValue();
					config.setPort2(port2);
					break;
				case 'p':
					String temp = argParser.nextValue();
					config.setPort(temp);
					break;
				case 'l':
					temp = argParser.nextValue();
					config.setLogDirectory(temp);
					break;
				case 'D':
					temp = argParser.nextValue();
					config.setDirectory(temp);
					break;
				case 'v':
					temp = argParser.nextValue();
					config.setVerbose(temp);
					break;
				case 'T':
					timestamp = true;
					break;
				// ヘルプ指定
				case -256:
					printUsage();
					System.exit(0);
					break;
				default:
					System.err.println(
						"Error: Invalid option '-" + c + "'");
					printUsage();
					System.exit(-1);
					break;
			}
		}
		if(!config.isReady())
		{
			printUsage();
			System.exit(-1);
		}

		port = config.logLevel;
		ConfigLoader.printWarning();

		// The ProxyThreadInfo must exist before the WorkerPool that takes it. setHandler then
		// links the pool back into it, before either thread starts.
		cache = new ProxyThreadInfo(port, timestamp);
		// スレッドを起動
		connections = new WorkerPool(cache, port, timestamp);
		cache.setHandler(connections);
		workerThread = new ProxyWorkerThread(ServerConfig.host2,
				ServerConfig.port2, connections, cache, 1, port, timestamp);
		// The upstream worker is started before the listener begins taking client connections.
		workerThread.start();

		// Listens on config.port. The log level is passed on to the listener.
		listenerThread = new Listener(config.port, connections, cache,
				port, timestamp);

		// main returns here; all further work happens in the started threads.
		listenerThread.start();
	}

	private static void printUsage()
	{
		System.err.println("Usage: jgtm_proxy [OPTION]");
		System.err.println("\nOptions:");
		System.err.println("\t-p port       GTM proxy port number");
		System.err.println("\t-D directory  GTM proxy working directory");
		System.err.println("\t-s hostname   GTM server hostname/IP");
		System.err.println("\t-t port       GTM server port number");
	}
}
