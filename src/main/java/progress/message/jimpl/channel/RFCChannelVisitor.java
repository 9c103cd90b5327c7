package progress.message.jimpl.channel;

import javax.jms.JMSException;

/**
 * Used to gather information from a RecoverableFileChannel.
 *
 */
public interface RFCChannelVisitor extends ChannelVisitor
{
    /**
     * The one callback for the file channel itself. It may throw JMSException, which the sender
     * and receiver callbacks cannot.
     */
    public void onRecoverableFileChannel(RecoverableFileChannel rfc) throws JMSException;
}
