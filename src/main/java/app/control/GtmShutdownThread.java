package app.control;

final public
class GtmShutdownThread extends Thread
{
    private static CommandProcessor processor;
    private static GtmControlOptions options;
    private static XidStreamHandler sequences;

    public GtmShutdownThread(CommandProcessor processor, GtmControlOptions options,  XidStreamHandler sequences)
    {
        GtmShutdownThread.processor = processor;
        GtmShutdownThread.options = options;
        GtmShutdownThread.sequences = sequences;
    }

    @Override
    final
    public void run()
    {
        // Uses the options and sequences from the most recently built thread, because these fields
        // are static.
        int xid = CommandProcessor.getNextXid();
        options.writeGxid(xid, sequences);
        System.err.println("Shutdown....");
    }
}
