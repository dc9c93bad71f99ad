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
	private static int nodeIndex;
	private static int serverId;
	private static short gid;
	private static String workingDir = null;
	// GTM
	private static CommandProcessor server;
	private static XidStreamHandler xidSequence;
	// ソケットキュー
	private static SocketTable txQueue;
	// リクエストパイプ
	private static PipeChannel requestQueue;
	// レスポンスパイプ
	private static PipeChannel responseQueue;
	// 結果テーブル
	private static ResultTable batcher;
	// GTM設定
	private static GxidStore config;
	// 開始XID
	private static int startXid = 0;
	// タイムスタンプ付きプロトコル
	private static boolean timestamp = false;
	// -M 指定の有無（スレッド間で共有）
	private static AtomicBoolean running;
	// 設定ファイルオプション
	private static ClusterConfig processSet; // 接続先プロセスリスト
	// 設定ファイル
	private static ConfigLoader handler;
	// -M オプション
	private static boolean multiplexed = false;

	public static void main(String[] args)
	{
		processSet = new ClusterConfig();
		// コマンドライン引数解析
		config = new GxidStore();
		int c;
		ArgParser argParser = new ArgParser(args, "h:p:x:D:l:f:g:v:Ms:Tq:");
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{

				case 'x':
					String temp = argParser.nextValue();
					config.setGxid(temp);
					break;
				case 'D':
					temp = argParser.nextValue();
					config.setDirectory(temp);
					break;
				case 'v':
					temp = argParser.nextValue();
					config.setVerbose(temp);
					break;
				case 'g':
					temp = argParser.nextValue();
					config.setGtmPort(temp);
					break;
				case 'M':
					multiplexed = true;
					break;
				case 'f':
					temp = argParser.nextValue();
					config.setDataDir(temp);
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

		// Created while startXid is still its initial 0. The configured start XID is read a few
		// lines below.
		xidSequence = new XidStreamHandler(startXid);
		ConfigLoader.printWarning();

		// True only with -M. This one object is shared by ResponseDispatcher and ReplyThread.
		if(!multiplexed)
			running = new AtomicBoolean(false);
		else
			running = new AtomicBoolean(true);

		startXid = config.logLevel;
		// サーバID初期化
		serverId = config.readGxid(xidSequence);
		// gid must name a GTM node in the loaded cluster config. This is checked below, before
		// anything is written or started.
		gid = config.getPort();

		// コンフィグファイル読み込み
		handler = new ConfigLoader(processSet);
		workingDir = config.getDataDir();
		ConfigLoader.loadConfig(workingDir);
		// 設定ファイルのリストを出力
		if(startXid >= 0)
			processSet.printConfig();

		// check
		if(!processSet.hasGtmNode(gid))
		{
			// An unknown gid exits with -1 before the options file, hook or threads exist.
			System.err.println("FATAL:Invalid gid=" + gid);
			System.err.println("Shutdown...");
			System.exit(-1);
		}

		// Passed only to ReplyThread.
		nodeIndex = processSet.gtmPortById(gid);

		// Written only after gid has been validated.
		config.writeOptionsFile();

		// シャットダウンフック
		ShutdownHook hook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(hook);

		// ソケットキュー
		txQueue = new SocketTable(10, startXid);
		// リクエストパイプ
		requestQueue = new PipeChannel();
		// レスポンスパイプ
		responseQueue = new PipeChannel();

		// GTM本体を生成
		server = new CommandProcessor(serverId, xidSequence,
				true, startXid, timestamp);
		// 結果テーブル
		batcher = new ResultTable(10, 200, startXid);

		// Queues shared between threads: txQueue by RequestDispatcher and ReplyThread,
		// requestQueue by ResponseDispatcher and ReplyThread, and responseQueue by all three.
		new RequestDispatcher(server, batcher, gid, responseQueue, txQueue,
				startXid).start();

		new ResponseDispatcher(processSet, gid, requestQueue, responseQueue,
				running, startXid).start();
		new ReplyThread(server, gid, nodeIndex, txQueue, requestQueue,
				responseQueue, running, startXid).start();

	}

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
