package progress.message.jimpl.channel;

import progress.message.jimpl.Connection;

/**
 * Holds the channel settings written to and read back from a recovery file; subclasses only decide
 * whether the channel is a receiver.
 */
public abstract class ChannelInfoGetter
{
    //-- MEMBER VARIABLES
    private String m_channelClassName;
    /**
     * The local and remote queue names are written with writeUTF, so a null name makes the header
     * write fail.
     */
    private String m_localQueueName;
    private String m_remoteQueueName;
    /**
     * Window and fragment sizes are stored as plain ints with no range check here.
     */
    private int m_windowSize;
    private int m_fragmentSize;
    /**
     * Stored as a long and written as eight bytes in the recovery header, unlike the int counts
     * around it.
     */
    private long m_retryInterval;
    private int m_retryCount;
    /**
     * Also written with writeUTF, so it must be non-null by the time the header is saved.
     */
    private String m_channelID;
    /**
     * A null UUID means duplicate detection is off; the header then writes only a false flag and
     * skips both the UUID and its time to live.
     */
    private String m_uuid;
    /**
     * Only persisted when the UUID is non-null, so a value set without a UUID is dropped on save.
     */
    private int    m_uuidTTL;
    /**
     * The sequence numbers start at -1 rather than zero, so a value never set can be told apart
     * from a real first number.
     */
    private int    m_fragmentSequenceNumber = -1;
    private int    m_controlSenderSequenceNumber = -1;
    private int    m_controlReceiverSequenceNumber = -1;
    /**
     * Not part of the persisted header; it must be set again after recovery.
     */
    private Connection m_connection;

    //-- METHODS


    ///////////////////////////////////////////////
    // getChannelClassName
    /////////////////////////////////////////////////
    /**
     *
     * @return the channel class name.
     */
    public String getChannelClassName() {
        // May be null until a setter runs; nothing here validates or defaults the name.
        return m_channelClassName;
    }


    ///////////////////////////////////////////////
    // setChannelClassName
    /////////////////////////////////////////////////
    /**
     *
     * @param name the channel class name.
     */
    public void setChannelClassName(String name) {
        m_channelClassName = name;
    }


    ///////////////////////////////////////////////
    // getLocalQueueName
    /////////////////////////////////////////////////
    /**
     *
     * @return the name of the local queue this channel is using.
     */

    public String getLocalQueueName() {
        return m_localQueueName;
    }


    ///////////////////////////////////////////////
    // setLocalQueueName
    /////////////////////////////////////////////////
    /**
     *
     * @param name the name of the local queue this channel is using.
     */

    public void setLocalQueueName(String name) {
        m_localQueueName = name;
    }


    ///////////////////////////////////////////////
    // getRemoteQueueName
    /////////////////////////////////////////////////
    /**
     *
     * @return the name of the remote queue.
     */

    public String getRemoteQueueName() {
        return m_remoteQueueName;
    }


    ///////////////////////////////////////////////
    // setRemoteQueueName
    /////////////////////////////////////////////////
    /**
     *
     * @param name the name of the remote queue.
     */

    public void setRemoteQueueName(String name) {
        m_remoteQueueName = name;
    }


    ///////////////////////////////////////////////
    // getWindowSize
    /////////////////////////////////////////////////
    /**
     *
     * @return the channel window size.
     */
    public int getWindowSize() {
        return m_windowSize;
    }

    ///////////////////////////////////////////////
    // setWindowSize
    /////////////////////////////////////////////////
    /**
     *
     * @param size the channel window size.
     */
    public void setWindowSize(int size) {
        m_windowSize = size;
    }


    ///////////////////////////////////////////////
    // getFragmentSize
    /////////////////////////////////////////////////
    /**
     *
     * @return the fragment size for large messages.
     */

    public int getFragmentSize() {
        return m_fragmentSize;
    }


    ///////////////////////////////////////////////
    // setFragmentSize
    /////////////////////////////////////////////////
    /**
     *
     * @param size the fragment size for large messages.
     */

    public void setFragmentSize(int size) {
        m_fragmentSize = size;
    }


    ///////////////////////////////////////////////
    // getRetryInterval
    /////////////////////////////////////////////////
    /**
     *
     * @return the channels retry interval.
     */

    public long getRetryInterval() {
        return m_retryInterval;
    }

    ///////////////////////////////////////////////
    // setRetryInterval
    /////////////////////////////////////////////////
    /**
     *
     * @param interval the channels retry interval.
     */

    public void setRetryInterval(long interval) {
        m_retryInterval = interval;
    }


    ///////////////////////////////////////////////
    // getRetryCount
    /////////////////////////////////////////////////
    /**
     *
     * @return number of retries.
     */
    public int getRetryCount() {
        return m_retryCount;
    }


    ///////////////////////////////////////////////
    // setRetryCount
    /////////////////////////////////////////////////
    /**
     *
     * @param count the number of retries possible.
     */
    public void setRetryCount(int count) {
        m_retryCount = count;
    }


    ///////////////////////////////////////////////
    // getChannelID
    /////////////////////////////////////////////////
    /**
     *
     * @return channel id.
     */
    public String getChannelID() {
        // Returns null until setChannelID is called, and saving in that state fails on writeUTF.
        return m_channelID;
    }


    ///////////////////////////////////////////////
    // setChannelID
    /////////////////////////////////////////////////
    /**
     *
     * @param channelID the channel id for this channel.
     */

    public void setChannelID(String channelID) {
        m_channelID = channelID;
    }


    ///////////////////////////////////////////////
    // getFragmentSequenceNumber
    /////////////////////////////////////////////////
    /**
     *
     * @return the fragment sequence number.
     */
    public int getFragmentSequenceNumber() {
        return m_fragmentSequenceNumber;
    }


    ///////////////////////////////////////////////
    // setFragmentSequenceNumber
    /////////////////////////////////////////////////
    /**
     *
     * @param sn the fragment sequence number.
     */

    public void setFragmentSequenceNumber(int sn) {
        m_fragmentSequenceNumber = sn;
    }


    ///////////////////////////////////////////////
    // getControlSenderSequenceNumber
    /////////////////////////////////////////////////
    /**
     *
     * @return the control sender sequence number.
     */
    public int getControlSenderSequenceNumber() {
        return m_controlSenderSequenceNumber;
    }


    ///////////////////////////////////////////////
    // setControlSenderSequenceNumber
    /////////////////////////////////////////////////
    /**
     *
     * @param sn the control sender sequence number.
     */

    public void setControlSenderSequenceNumber(int sn) {
        m_controlSenderSequenceNumber = sn;
    }


    ///////////////////////////////////////////////
    // getControlReceiverSequenceNumber
    /////////////////////////////////////////////////
    /**
     *
     * @return the control receiver sequence number.
     */
    public int getControlReceiverSequenceNumber() {
        return m_controlReceiverSequenceNumber;
    }


    ///////////////////////////////////////////////
    // setControlReceiverSequenceNumber
    /////////////////////////////////////////////////
    /**
     *
     * @param sn the control receiver sequence number.
     */

    public void setControlReceiverSequenceNumber(int sn) {
        m_controlReceiverSequenceNumber = sn;
    }


    ///////////////////////////////////////////////
    // isReceive
    /////////////////////////////////////////////////
    /**
     *
     * @return are we a receive channel?
     */
    public abstract boolean isReceive();


    ///////////////////////////////////////////////
    // getUUID
    /////////////////////////////////////////////////
    /**
     *
     * @return UUID.
     */
    public String getUUID() {
        // A null result means duplicate detection is disabled for this channel.
        return m_uuid;
    }


    ///////////////////////////////////////////////
    // setUUID
    /////////////////////////////////////////////////
    /**
     *
     * @param uuid sets UUID.
     */
    public void setUUID(String uuid) {
        m_uuid = uuid;
    }

    ///////////////////////////////////////////////
    // getUUIDttl
    /////////////////////////////////////////////////
    /**
     *
     * @return the UUID time to live.
     */
    public int getUUIDttl() {
        // Meaningful only while getUUID returns non-null.
        return m_uuidTTL;
    }


    ///////////////////////////////////////////////
    // setUUIDttl
    /////////////////////////////////////////////////
    /**
     *
     * @param ttl the UUID time to live
     */
    public void setUUIDttl(int ttl) {
        m_uuidTTL = ttl;
    }


    ///////////////////////////////////////////////
    // setConnection
    /////////////////////////////////////////////////
    /**
     * Sets the connection associated with this channel.
     *
     * @param connection the connection to associate with this channel.
     */
    public void setConnection(Connection connection) {
        m_connection = connection;
    }

    ///////////////////////////////////////////////
    // getConnection
    /////////////////////////////////////////////////
    /**
     * Gets the connection associated with this channel.
     *
     * @return the connection associated with this channel.
     */
    public Connection getConnection() {
        return m_connection;
    }
}
