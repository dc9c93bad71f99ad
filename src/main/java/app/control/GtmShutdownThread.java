package app.control;

final public
class GtmShutdownThread extends Thread
{
    private static CommandProcessor xidSource;
    private static GtmControlOptions handler;
    private static XidStreamHandler sink;

    public GtmShutdownThread(CommandProcessor xidSource, GtmControlOptions handler,  XidStreamHandler sink)
    {
        GtmShutdownThread.xidSource = xidSource;
        GtmShutdownThread.handler = handler;
        GtmShutdownThread.sink = sink;
    }

    @Override
    final
    public void run()
    {
        // Uses the handler and sink from the most recently built thread, because these fields are
        // static.
        int xid = CommandProcessor.getValue();
        handler.writeGxid(xid, sink);
        System.err.println("Shutdown....");
    }
}
