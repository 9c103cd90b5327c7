// Stand-in for the client runtime: the session configuration defaults (not the real product).
package progress.message.zclient;

/**
 * Default values for channel settings.
 */
public class SessionConfig
{
    /** Channel connect timeout in milliseconds; 0 means no timeout. */
    public static final long DEFAULT_CHANNEL_TIMEOUT = 0;
    /** Milliseconds between retries. */
    public static final long DEFAULT_RETRY_INTERVAL = 1000;
    /** Number of retries before giving up. */
    public static final int DEFAULT_RETRY_COUNT = 10;
    /** Number of messages sent before an ack is needed. */
    public static final int DEFAULT_WINDOW_SIZE = 10;
    /** Bytes per fragment. */
    public static final int DEFAULT_FRAGMENT_SIZE = 4096;
}
