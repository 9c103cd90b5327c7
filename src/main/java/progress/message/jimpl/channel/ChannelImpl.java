package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.zclient.SessionConfig;

/**
 * Channel implementation.
 * This is reference implementation of the <code>Channel</code> interface and implements
 * a channel for reliably transferring data.  If necessary, this class can be extended to provide 
 * more specific functionality.  This interface is analogous an externally managed <code>MessageConsumer</code> 
 * or <code>MessageProducer</code> and should be managed in the same manner.
 *
 */

public abstract class ChannelImpl 
    implements Channel {
    
    /**
     * Fields start from the SessionConfig defaults. The UUID is null and the TTL 0 until setUUID
     * is called, so a channel is not recoverable by default.
     */
    private String m_channelID;	// The channel ID
    private long m_timeout;		// The timeout (in ms), 0 means no timeout
    private long m_retryInterval;	// The retry interval
    private int m_retryCount;		// The retry count
    private int m_windowSize;		// The window size in fragments
    private int m_fragmentSize;		// The fragment size in bytes
    private String m_workingDirectory;  // The directory for channel info
    private String m_uuid;          // Unique ID for recoverability
    private int m_uuidTTL;          // Time to live of the unique ID

    /**
     * Without an ID, ChannelAdmin assigns one through setChannelID.
     */
    public ChannelImpl() {
        this(null);
    }
	
    public ChannelImpl(String uniqueID) {
        m_timeout = SessionConfig.DEFAULT_CHANNEL_TIMEOUT;
        m_retryInterval = SessionConfig.DEFAULT_RETRY_INTERVAL;
        m_retryCount = SessionConfig.DEFAULT_RETRY_COUNT;
        m_windowSize = SessionConfig.DEFAULT_WINDOW_SIZE;
        m_fragmentSize = SessionConfig.DEFAULT_FRAGMENT_SIZE;
        m_workingDirectory = null;

        m_uuid = null;
        m_uuidTTL = 0;
        m_channelID = uniqueID;
    }

    /**
     * The runtime class name is sent in the header, and the receiver instantiates it by
     * reflection. Subclasses therefore need a public no-argument constructor.
     */
    public String getChannelClassName(){
        return this.getClass().getName();
    }

    public abstract void close() throws JMSException;

    public String getChannelID() {
	return m_channelID;
    }
	
    public void setChannelID(String channelID) {
	m_channelID = channelID;
    }
	
    /**
     * Set the timeout
     *
     * @param milliseconds the timeout in <var>milliseconds</var>, 0 means no timeout
     */
    public void setTimeout(long milliseconds) throws JMSException {
	// The value is stored without a range check; 0 means no timeout.
	m_timeout = milliseconds;
    }
	
    /**
     * Get the timeout
     *
     * @return the timeout in milliseconds
     */
    public long getTimeout() throws JMSException {
	return m_timeout;
    }
	
    /**
     * Set the retry interval
     *
     * @param milliseconds the retry interval in <var>milliseconds</var>
     */
    public void setRetryInterval(long milliseconds) throws JMSException {
	m_retryInterval = milliseconds;
    }
	
    /**
     * Get the retry interval
     *
     * @return the retry interval in milliseconds
     */
    public long getRetryInterval() throws JMSException {
	return m_retryInterval;
    }
	
    /**
     * Set the window size
     *
     * @param size the window size in fragments
     */
    public void setWindowSize(int size) throws JMSException {
	// The window size and fragment size are sent to the receiver in the header, so they must be
	// set before connect.
	m_windowSize = size;
    }
	
    /**
     * Get the window size
     *
     * @return the window size in fragments 
     */
    public int getWindowSize() throws JMSException {
	return m_windowSize;
    }
	
    /**
     * Set the fragment size
     *
     * @param size the fragment size in bytes
     */
    public void setFragmentSize(int size) throws JMSException {
	m_fragmentSize = size;
    }

    /**
     * Get the fragment size
     *
     * @return the fragment size in bytes
     */
    public int getFragmentSize() throws JMSException {
	return m_fragmentSize;
    }
	
    /**
     * Set the retry count
     *
     * @param count the retry count
     */
    public void setRetryCount(int count) throws JMSException {
	m_retryCount = count;
    }
	
    /**
     * Get the retry count
     *
     * @return the retry count
     */
    public int getRetryCount() throws JMSException {
	return m_retryCount;
    }
	
    /**
     * Complete a transfer on the channel without closing the channel.
     */
    public void completeTransfer()
	throws JMSException {
    }

    /**
     * Continue the active transfer after this side opened reconnected.
     * Only valid if the appropriate connect method was called.
     */
    public abstract void continueTransfer()
	throws JMSException;

    public abstract void completeConnect()
	throws JMSException;

    /**
     * These hooks do nothing by default; subclasses override the ones they need.
     */
    public void handleMessage(StreamMessage msg) {
    }

    public void preSend() {
    }

    public void preReceive() {
    }

    public void connectionError() {
    }

    public void internalCompleteConnection() throws JMSException {
    }

    public void setSender(ChannelSender send) {
    }

    public void setReceiver(ChannelReceiver rec) {
    }

    public void setWorkingDirectory(String directory) {
        m_workingDirectory = directory;
    }

    public String getWorkingDirectory() {
        return m_workingDirectory;
    }

    public void setUUID(String uuid, int ttl) throws JMSException {
        m_uuid = uuid;
        m_uuidTTL = ttl;
    }

    public String getUUID() {
        return m_uuid;
    }

    public int getUUIDttl() {
        return m_uuidTTL;
    }

    /**
     * A null return means this channel has no send or receive recovery support.
     */
    public RFCChannelRecoverer getReceiveRestoreVisitor() {
        return null;
    }

    public RFCChannelRecoverer getSendRestoreVisitor() {
        return null;
    }
}
