// Stand-in for the client runtime: the ID-in-use exception (not the real product).
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Thrown when a duplicate-detection ID is held by another active channel.
 */
public class ChannelActiveException extends JMSException
{
    private final long m_time;

    /**
     * @param reason the reason
     * @param time the absolute time in milliseconds when the holder of the ID times out
     */
    public ChannelActiveException(String reason, long time)
    {
        super(reason);
        m_time = time;
    }

    /** @return the absolute time in milliseconds when the holder of the ID times out */
    public long getTime()
    {
        return m_time;
    }
}
