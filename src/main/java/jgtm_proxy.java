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
	private static WorkerPool pool;
	private static ProxyThreadInfo threadInfo;
	private static ProxyWorkerThread workerThread;
	private static Listener listenerThread;
	private static int logLevel = 0;
	private static boolean timestamp = false;

	public static void main(String[] args)
	{
		config = new ServerConfig();
		// コマンドライン引数解析
		ArgParser argParser = new ArgParser(args, "h:p:s:t:D:l:v:T");
		int c;
		// -s and -t give the upstream server. The worker thread below reads them as the static
		// ServerConfig.gtmHost and gtmPort.
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{
				case 's':
					config.setGtmHost(argParser.nextValue());
					break;
				case 'h':
					config.setHost(argParser.nextValue());
					break;
				case 't':
					config.setGtmPort(argParser.nextValue());
					break;
				case 'p':
					config.setPort(argParser.nextValue());
					break;
				case 'l':
					config.setLogDirectory(argParser.nextValue());
					break;
				case 'D':
					config.setDirectory(argParser.nextValue());
					break;
				case 'v':
					config.setVerbose(argParser.nextValue());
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

		logLevel = config.logLevel;
		ConfigLoader.printWarning();

		// The ProxyThreadInfo must exist before the WorkerPool that takes it. setPool then
		// links the pool back into it, before either thread starts.
		threadInfo = new ProxyThreadInfo(logLevel, timestamp);
		// スレッドを起動
		pool = new WorkerPool(threadInfo, logLevel, timestamp);
		threadInfo.setPool(pool);
		workerThread = new ProxyWorkerThread(ServerConfig.gtmHost,
				ServerConfig.gtmPort, pool, threadInfo, 1, logLevel, timestamp);
		// The upstream worker is started before the listener begins taking client connections.
		workerThread.start();

		// Listens on config.port. The log level is passed on to the listener.
		listenerThread = new Listener(config.port, pool, threadInfo,
				logLevel, timestamp);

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
