/*
 * Runs one member of a multi-mode GTM group. It parses options into a GxidStore, loads the cluster
 * file named by -f into a ClusterConfig, and checks that the -g id is listed as a GTM node. It
 * then takes this member's port from that file. It builds a SocketTable, two PipeChannels, a
 * ResultTable and a CommandProcessor, then starts RequestDispatcher, ResponseDispatcher and
 * ReplyThread, which share them. main returns as soon as the three threads are started.
 */
import app.config.ClusterConfig;
import app.config.ConfigLoader;
import app.control.CommandProcessor;
import app.control.XidStreamHandler;
import app.gtm.proxy2.GxidStore;
import app.gtm.proxy2.ReplyThread;
import app.gtm.proxy2.RequestDispatcher;
import app.gtm.proxy2.ResponseDispatcher;
import app.gtm.proxy2.ResultTable;
import app.gtm.proxy2.SocketTable;
import app.io.ArgParser;
import app.io.PipeChannel;

import java.util.concurrent.atomic.AtomicBoolean;

//
// マルチモードGTMプロセス本体
//
public class mgtm
{
	/**
	 * The port does not come from any option. It is looked up in the cluster file by gid.
	 */
	private static int port;
	private static int startGxid;
	private static short gid;
	private static String clusterFile = null;
	// GTM
	private static CommandProcessor server;
	private static XidStreamHandler sequences;
	// ソケットキュー
	private static SocketTable socketTable;
	// リクエストパイプ
	private static PipeChannel requestQueue;
	// レスポンスパイプ
	private static PipeChannel responseQueue;
	// 結果テーブル
	private static ResultTable resultTable;
	// GTM設定
	private static GxidStore config;
	// ログレベル
	private static int logLevel = 0;
	// タイムスタンプ付きプロトコル
	private static boolean timestamp = false;
	// -M 指定の有無（スレッド間で共有）
	private static AtomicBoolean running;
	// 設定ファイルオプション
	private static ClusterConfig processSet; // 接続先プロセスリスト
	// 設定ファイル
	private static ConfigLoader loader;
	// -M オプション
	private static boolean multiplexed = false;

	public static void main(String[] args)
	{
		processSet = new ClusterConfig();
		// コマンドライン引数解析
		config = new GxidStore();
		int c;
		// M and T are plain flags. Every other letter takes a value.
		ArgParser argParser = new ArgParser(args, "h:p:x:D:l:f:g:v:Ms:Tq:");
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{

				case 'x':
					config.setGxid(argParser.nextValue());
					break;
				case 'D':
					config.setDirectory(argParser.nextValue());
					break;
				case 'v':
					config.setVerbose(argParser.nextValue());
					break;
				case 'g':
					config.setGid(argParser.nextValue());
					break;
				case 'M':
					multiplexed = true;
					break;
				case 'f':
					config.setClusterFile(argParser.nextValue());
					break;
				case 'T':
					timestamp = true;
					break;
				// 受け付けるが無視するオプション
				case 'h':
				case 'l':
				case 'p':
				case 's':
				case 'q':
					argParser.nextValue();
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
			System.exit(-1); // 設定がない場合オプションをヘルプ表示
		}

		// Created while logLevel is still its initial 0. The configured log level is read a few
		// lines below.
		sequences = new XidStreamHandler(logLevel);
		ConfigLoader.printWarning();

		// The flag is true only when -M was given. The same AtomicBoolean object is passed to
		// ResponseDispatcher and ReplyThread, so either one can read it or change it.
		if(!multiplexed)
			running = new AtomicBoolean(false);
		else
			running = new AtomicBoolean(true);

		logLevel = config.logLevel;
		// 開始GXID読み込み
		startGxid = config.readGxid(sequences);
		// This is the id given with -g. It selects both the validity check and the port below.
		gid = config.getGid();

		// コンフィグファイル読み込み
		loader = new ConfigLoader(processSet);
		// The loader was created with processSet just before this, and processSet is read right
		// after loadConfig returns.
		clusterFile = config.getClusterFile();
		ConfigLoader.loadConfig(clusterFile);
		// 設定ファイルのリストを出力
		if(logLevel >= 0)
			processSet.printConfig();

		// check
		if(!processSet.hasGtmNode(gid))
		{
			System.err.println("FATAL:Invalid gid=" + gid);
			System.err.println("Shutdown...");
			System.exit(-1);
		}

		// For example, with -g 2 the member listens on the port the cluster file lists for GTM
		// node 2.
		port = processSet.gtmPortById(gid);

		// Runs only after the gid has passed the check, so a bad id leaves no options file
		// written.
		config.writeOptionsFile();

		// シャットダウンフック
		ShutdownHook hook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(hook);

		// ソケットキュー
		socketTable = new SocketTable(10, logLevel);
		// リクエストパイプ
		requestQueue = new PipeChannel();
		// レスポンスパイプ
		responseQueue = new PipeChannel();

		// GTM本体を生成
		server = new CommandProcessor(startGxid, sequences,
				true, logLevel, timestamp);
		// 結果テーブル
		resultTable = new ResultTable(10, 200, logLevel);

		// Queues shared between threads: socketTable by RequestDispatcher and ReplyThread,
		// requestQueue by ResponseDispatcher and ReplyThread, and responseQueue by all three.
		new RequestDispatcher(server, resultTable, gid, responseQueue, socketTable,
				logLevel).start();

		// This thread gets the cluster list and running, but not the socket table.
		new ResponseDispatcher(processSet, gid, requestQueue, responseQueue,
				running, logLevel).start();
		// This is the only thread given the port looked up above.
		new ReplyThread(server, gid, port, socketTable, requestQueue,
				responseQueue, running, logLevel).start();

	}

	/**
	 * The usage text lists -x, -f, -g, -D and -T, not the options that are accepted and ignored.
	 */
	private static void printUsage()
	{
		System.err.println("Usage: mgtm [OPTION]\n");
		System.err.println("Options:");
		System.err.println("\t-x xid                   Starting GXID");
		System.err.println(
				"\t-f processset_filename   multipulex GTM servers list");
		System.err.println("\t-g gid                   multipulex GTM servers id");
		System.err.println(
				"\t-D directory             multipulex GTM working directory");
		System.err.println(
				"\t       cow        waiting Causal Broadcast (default)");
		System.err.println(
				"\t       conowgc    no-waiting Causal Broadcast with Garbage Collecting");
		System.err.println("\t       rb         Lazy Reliable Broadcast");
		System.err.println(
				"\t-T                       gtm protocol with timestamp (this option is temporally)");

	}

}
