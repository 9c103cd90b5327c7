// Stand-in for the client runtime: the public channel API (not the real product).
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A channel transfers a stream or a file from one client to another over the messaging system.
 */
public interface Channel
{
    /** @return the ID the runtime gave this channel, or null before it is connected */
    String getChannelID();

    /** @return the number of fragments that may be sent before an ack is needed */
    int getWindowSize() throws JMSException;

    /** @return the number of bytes per fragment */
    int getFragmentSize() throws JMSException;

    /** @return the milliseconds between retries */
    long getRetryInterval() throws JMSException;

    /** @return the number of retries before the transfer is reported as timed out */
    int getRetryCount() throws JMSException;

    /** @param size the number of fragments that may be sent before an ack is needed */
    void setWindowSize(int size) throws JMSException;

    /** @param size the number of bytes per fragment */
    void setFragmentSize(int size) throws JMSException;

    /** Turns on duplicate detection: uuid names the transfer, kept for ttl milliseconds. */
    void setUUID(String uuid, int ttl) throws JMSException;

    /** @return the duplicate-detection ID, or null */
    String getUUID();

    /** @return how long the duplicate-detection ID is kept, in milliseconds */
    int getUUIDttl();

    /** Closes the channel and tells the other side. */
    void close() throws JMSException;

    /** Cancels the transfer and tells the other side. */
    void cancel() throws JMSException;

    /** @param milliseconds the time between retries */
    void setRetryInterval(long milliseconds) throws JMSException;

    /** @param count the number of retries before the transfer is reported as timed out */
    void setRetryCount(int count) throws JMSException;

    /** @param milliseconds the connect timeout; 0 means none */
    void setTimeout(long milliseconds) throws JMSException;

    /** @return the connect timeout in milliseconds; 0 means none */
    long getTimeout() throws JMSException;

    /** @param listener told when the transfer completes or fails */
    void setChannelListener(ChannelListener listener);

    /** @return the progress of the transfer, or null when the channel does not report it */
    ChannelStatus getChannelStatus();

    /** Continues a transfer after this side reconnected. */
    void continueTransfer() throws JMSException;

    /** Completes the connection on the receiving side. */
    void completeConnect() throws JMSException;

    /** Completes the transfer without closing the channel. */
    void completeTransfer() throws JMSException;
}
