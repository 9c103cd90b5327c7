// Stand-in for the client runtime: the duplicate-transfer exception (not the real product).
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Thrown when a transfer's duplicate-detection ID shows it was already done.
 */
public class ChannelDuplicateDetectException extends JMSException
{
    /** @param reason the reason */
    public ChannelDuplicateDetectException(String reason)
    {
        super(reason);
    }
}
