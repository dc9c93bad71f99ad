/**
 * JVM 终止时运行的钩子线程（无处理）。
 */
final class ShutdownHook extends Thread
{
	public ShutdownHook()
	{

	}

	/**
	 * The body is empty, so this hook does no cleanup at JVM exit.
	 */
	public final void run()
	{
	}
}
