// Stand-in for the client runtime: the base class of named worker threads (not the real product).
package progress.message.zclient;

/**
 * A named thread whose body is {@link #threadMain()}.
 */
public abstract class DebugThread extends Thread
{
    /** @param name the thread name */
    public DebugThread(String name)
    {
        super(name);
    }

    /** Runs {@link #threadMain()}. */
    public void run()
    {
        threadMain();
    }

    /** The body of the thread. */
    public abstract void threadMain();
}
