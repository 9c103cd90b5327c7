// Stand-in for the client runtime: the base class of debuggable objects (not the real product).
package progress.message.zclient;

/**
 * Base class of objects that can print debug and callback traces to System.err.
 */
public class DebugObject
{
    /** Turns debug traces on. */
    protected boolean DEBUG = false;
    /** Turns callback traces on. */
    protected boolean CALLBACK = false;

    private final String m_name;

    /** @param name the name shown in traces; may be null */
    public DebugObject(String name)
    {
        m_name = (name != null) ? name : getClass().getSimpleName();
    }

    /**
     * Prints a debug trace when DEBUG is on.
     *
     * @param s the text
     */
    public void debug(String s)
    {
        if (DEBUG)
            System.err.println(m_name + ": " + s);
    }

    /**
     * Prints a debug trace and the stack trace of t when DEBUG is on.
     *
     * @param s the text
     * @param t the throwable
     */
    public void debug(String s, Throwable t)
    {
        if (DEBUG)
        {
            System.err.println(m_name + ": " + s);
            t.printStackTrace();
        }
    }

    /**
     * Prints a callback trace when CALLBACK is on.
     *
     * @param s the text
     * @param method a number naming the callback
     * @param param an extra value, or null
     */
    public void callback(String s, int method, Object param)
    {
        if (CALLBACK)
            System.err.println(m_name + ": callback " + method + ": " + s + (param != null ? " " + param : ""));
    }
}
