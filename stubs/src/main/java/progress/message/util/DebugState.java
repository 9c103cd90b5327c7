// Stand-in for the client runtime: the global debug switch (not the real product).
package progress.message.util;

/**
 * Holds the global debug switch.
 */
public class DebugState
{
    /** When true, debuggable objects are built with a debug name. */
    public static boolean GLOBAL_DEBUG_ON = false;
}
