/*
 * Runs a proxy in front of the multi-mode GTM group. It parses options into ProxyOptions, loads
 * the cluster file named by -f, and checks that the -g id is listed as a proxy node. It then takes
 * the listening port for that id from the file. A ProxyThreadInfo and WorkerPool are linked to
 * each other. One ProxyWorkerThread is started, given the cluster list and proxy id, and a
 * Listener is started that accepts clients into the same pool.
 */
import app.config.ClusterConfig;
import app.config.ConfigLoader;
import app.gtm.proxy.Listener;
import app.gtm.proxy.ProxyThreadInfo;
import app.gtm.proxy.WorkerPool;
import app.io.ArgParser;
import app.gtm.mproxy.ProxyOptions;
import app.gtm.mproxy.ProxyWorkerThread;

public class mgtm_proxy
{
	private static ProxyOptions config;
	private static WorkerPool pool;
	private static ProxyThreadInfo threadInfo;
	private static ProxyWorkerThread workerThread;
	private static Listener listenerThread;
	private static int logLevel = 0;
	private static boolean timestamp = false;
	private static String clusterFile = null;
	private static ClusterConfig processSet;
	/**
	 * This is filled from the cluster file by proxy id, so the -p value stored in config does not
	 * choose it.
	 */
	private static int listenPort;

	public static void main(String[] args)
	{
		config = new ProxyOptions();
		// These two objects are replaced below once the log level and timestamp are known. The replacement
		// happens before any thread is given them.
		threadInfo = new ProxyThreadInfo();
		pool = new WorkerPool(threadInfo);
		threadInfo.setPool(pool);
		processSet = new ClusterConfig();
		// コマンドライン引数解析
		ArgParser argParser = new ArgParser(args, "h:p:Ms:t:D:l:f:v:Tg:");
		int c;
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{
				// The -s and -t values are read and dropped. The upstream servers come from the
				// cluster file instead.
				case 's':
					argParser.nextValue();
					break;
				case 'h':
					config.setHost(argParser.nextValue());
					break;
				case 't':
					argParser.nextValue();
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
				case 'f':
					config.setFileName(argParser.nextValue());
					break;
				case 'T':
					timestamp = true;
					break;
				case 'g':
					config.setNodeId(argParser.nextValue());
					break;
				// -M is accepted with no effect.
				case 'M':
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
		// 設定ファイルリスト
		new ConfigLoader(processSet);
		clusterFile = config.getFileName();
		ConfigLoader.loadConfig(clusterFile);
		// The list is printed at every log level, unlike mgtm, which skips it when the level is
		// negative.
		processSet.printConfig();

		logLevel = config.logLevel;
		// The narrowing cast wraps ids outside the short range. For example, 32768 becomes -32768
		// before the lookup.
		short proxyId = (short) config.nodeId;

		// pidの存在チェック
		if(!processSet.hasProxyNode(proxyId))
		{
			System.err.println("FATAL:Invalid pid=" + proxyId);
			System.err.println("Shutdown...");
			System.exit(-1);
		}
		listenPort = processSet.proxyPortById(proxyId);

		ConfigLoader.printWarning();

		// Unlike the placeholder above, this one is built with true, the log level and the timestamp
		// flag.
		threadInfo = new ProxyThreadInfo(true, logLevel, timestamp);
		// スレッドを起動
		pool = new WorkerPool(threadInfo, logLevel, timestamp);
		// Links the final pool into the final thread info. The worker and listener below receive
		// only these replacements.
		threadInfo.setPool(pool);
		// The worker is given the whole cluster list and this proxy's id, not a single host and
		// port.
		workerThread = new ProxyWorkerThread(processSet, pool, threadInfo, proxyId,
				logLevel, timestamp);
		workerThread.start();

		// Listens on the port from the cluster file.
		listenerThread = new Listener(listenPort, pool, threadInfo, logLevel, timestamp);
		// スレッドを起動
		listenerThread.start();
	}

	private static void printUsage()
	{
		System.err.println("Usage: mgtm_proxy [OPTION]");
		System.err.println("\nOptions:");
		System.err.println(
				"\t-p port                     MGTM proxy port number");
		System.err.println(
				"\t-g proxy_id                 MGTM proxy id (set unique number for each MGTM proxy)");

		System.err.println(
				"\t-D directory                MGTM proxy working directory");
	}
}
