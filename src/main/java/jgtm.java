/*
 * Runs a single global transaction manager server. It reads command-line options into a
 * GtmControlOptions and exits with a usage message on help, on an unknown option or when isReady
 * reports the settings incomplete. It then reads the starting GXID, writes the options file,
 * builds the CommandProcessor and registers a GtmShutdownThread as a JVM shutdown hook. Finally it
 * accepts TCP connections without end and hands each one to a new GtmReceiverThread.
 */
import app.config.ConfigLoader;
import app.control.CommandProcessor;
import app.control.GtmControlOptions;
import app.control.GtmReceiverThread;
import app.control.GtmShutdownThread;
import app.control.XidStreamHandler;
import app.io.ArgParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class jgtm
{
	// GTM
	private static CommandProcessor server;
	private static XidStreamHandler sequences;
	// GTM設定
	private static GtmControlOptions config;
	// GTMポート
	private static int port;
	// 開始GXID
	private static int startGxid;
	// ログレベル
	private static int logLevel = 0;
	// タイムスタンプ付きプロトコル
	private static boolean timestamp = false;

	public static void main(String[] args)
	{
		// コマンドライン引数解析
		config = new GtmControlOptions();
		int c;
		// Each letter whose case calls nextValue is followed by ':' here. T is the only flag that
		// takes no value.
		ArgParser argParser = new ArgParser(args, "h:p:x:D:l:v:T");
		while((c = argParser.nextOption()) != -1)
		{
			switch(c)
			{
				case 'h':
					config.setHost(argParser.nextValue());
					break;
				case 'p':
					config.setPort(argParser.nextValue());
					break;
				case 'x':
					config.setGxid(argParser.nextValue());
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
					System.err.println("Error: Invalid option '-" +
						c + "'");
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


		// Built first because readGxid takes it. logLevel is still its initial 0 here and is taken
		// from config only afterwards.
		sequences = new XidStreamHandler(logLevel);
		// This is the value given with -p, or whatever default GtmControlOptions holds.
		port = config.port;
		// 開始GXID読み込み
		startGxid = config.readGxid(sequences);
		config.writeOptionsFile();

		// Must be set before the CommandProcessor and receiver threads, which both take logLevel.
		logLevel = config.logLevel;
		ConfigLoader.printWarning();
		// GTM本体を生成
		server = new CommandProcessor(startGxid, sequences, false, logLevel, timestamp);
		// 終了処理フック
		Runtime.getRuntime().addShutdownHook(
			new GtmShutdownThread(server, config, sequences));

		// Counts accepted connections. The first connection's receiver gets 0, the next 1, and so
		// on.
		int i = 0;
		try
		{
			ServerSocket serviceSocket = new ServerSocket(port);
			// This loop has no normal exit. The process ends only through System.exit or outside
			// termination, and both run the shutdown hook registered above.
			while(true)
				try
				{
					Socket inSocket = serviceSocket.accept();
					new GtmReceiverThread(inSocket, server, logLevel, i++);
				}
				catch(Exception e)
				{
					// Any failure in accept or in creating a receiver stops the whole server, not
					// just that connection.
					e.printStackTrace();
					System.exit(-1);
				}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			System.exit(-1);
		}

	}

	/**
	 * The usage text lists only -p, -x and -D.
	 */
	private static void printUsage()
	{
		System.err.println("Usage: jgtm [OPTION]");
		System.err.println("");
		System.err.println("Options:");
		System.err.println("\t-p port       GTM server port number");
		System.err.println("\t-x xid        Starting GXID" +
			"(gtm.control is gevin to priority)");
		System.err.println("\t-D directory  GTM working directory");
	}
}
