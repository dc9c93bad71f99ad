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
	private static WorkerPool xidSequence;
	private static ProxyThreadInfo cache;
	private static ProxyWorkerThread server;
	private static Listener listenerThread;
	private static int port = 0;
	private static boolean timestamp = false;
	private static String workingDir = null;
	private static ClusterConfig processSet;
	private static int pid;

	public static void main(String[] args)
	{
		config = new ProxyOptions();
		// These two objects are replaced below once port and timestamp are known. The replacement
		// happens before any thread is given them.
		cache = new ProxyThreadInfo();
		xidSequence = new WorkerPool(cache);
		cache.setHandler(xidSequence);
		processSet = new ClusterConfig();
		// コマンドライン引数解析
		ArgParser argParser = new ArgParser(args, "h:p:Ms:t:D:l:f:v:Tg:");
		int c;
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{
				// -s and -t have their values consumed and discarded, and -M does nothing, so
				// single-proxy command lines still parse.
				case 's':
					argParser.nextValue();
					break;
				case 'h':
					String host = argParser.nextValue();
					config.setHost(host);
					break;
				case 't':
					argParser.nextValue();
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
				case 'f':
					temp = argParser.nextValue();
					config.setFileName(temp);
					break;
				case 'T':
					timestamp = true;
					break;
				case 'g':
					temp = argParser.nextValue();
					config.setNodeId(temp);
					break;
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
		workingDir = config.getDirectory();
		ConfigLoader.loadConfig(workingDir);
		processSet.printConfig();

		port = config.logLevel;
		short proxyId = (short) config.nodeId;

		// pidの存在チェック
		if(!processSet.hasProxyNode(proxyId))
		{
			System.err.println("FATAL:Invalid pid=" + proxyId);
			System.err.println("Shutdown...");
			System.exit(-1);
		}
		// The listener below uses this looked-up value rather than config.port.
		pid = processSet.proxyPortById(proxyId);

		ConfigLoader.printWarning();

		// Unlike the placeholder above, this one is built with true, the port and the timestamp
		// flag.
		cache = new ProxyThreadInfo(true, port, timestamp);
		// スレッドを起動
		xidSequence = new WorkerPool(cache, port, timestamp);
		cache.setHandler(xidSequence);
		server = new ProxyWorkerThread(processSet, xidSequence, cache, proxyId,
				port, timestamp);
		// The worker is started before the listener, as in jgtm_proxy.
		server.start();

		listenerThread = new Listener(pid, xidSequence, cache, port, timestamp);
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
