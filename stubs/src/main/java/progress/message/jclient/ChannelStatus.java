// Stand-in for the client runtime: the progress of a channel transfer (not the real product).
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * The progress of a channel transfer.
 */
public interface ChannelStatus
{
    /** @return the number of bytes transferred so far */
    long bytesTransferred() throws JMSException;

    /** @return the total number of bytes to transfer */
    long bytesToTransfer() throws JMSException;

    /** @return the state of the transfer */
    int getStatus() throws JMSException;
}
