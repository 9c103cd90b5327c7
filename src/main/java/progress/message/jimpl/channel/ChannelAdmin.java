/*
 * Sets up one channel per admin instance. On the sending side, connect assigns an ID, starts a
 * ChannelSender and stores a semicolon-separated header property on the caller's message. On the
 * receiving side, initChannelFromMessage parses that property, instantiates the named channel
 * class and attaches a ChannelReceiver. setChannel must run before connect because it seeds the
 * header buffer. Static tables shared by every instance track unfinished channels per connection,
 * and restoreChannels rebuilds them from recovery files in the local store. Static builders create
 * the control, fragment and error stream messages; most carry a type property and start with the
 * version int.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.StreamMessage;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.PropertyIterator;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 *  Channel Administrator.
 *  This class is the main interface to the channel package and handles initiating
 *  channel transfer.
 *
 */

public class ChannelAdmin implements progress.message.jimpl.ChannelAdmin {
    /**
     * The single channel this admin manages, set through setChannel; connect, preSend, preReceive
     * and connectionMade reject a null value with EAssertFailure.
     */
    private Channel m_channel;
    /**
     * Created only by connect, so it stays null on the receiving side; internalCompleteConnection
     * checks for that before use.
     */
    private ChannelSender m_sender; 
    /**
     * Created only by initChannelFromMessage, on the receiving side.
     */
    private ChannelReceiver m_receiver;
    /**
     * Header value built across setChannel and connect; for a channel without UUID, window 10 and
     * fragment 1024 it ends up as VERSION;className;controlQueueName;10;1024;false.
     */
    private StringBuffer m_sendString;
    /**
     * Static registries shared by all admins: channel ID to recovery log, and connection to its
     * own channel-ID table; both are guarded by locking s_channels.
     */
    private static Hashtable s_channels = new Hashtable();
    /**
     * Keyed by the Connection object itself; each value maps channel ID to a ChannelRecoveryLog,
     * the same object stored in s_channels when added by addNewChannel.
     */
    private static Hashtable s_connections = new Hashtable();

    /**
     * Does nothing; setChannel or initChannelFromMessage must be called before the other instance
     * methods.
     */
    public ChannelAdmin() {
    }

    /**
     * Set the initialized channel. 
     * @param ch the channel implementation that this admin manages
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void setChannel(progress.message.jclient.Channel ch) {
	// The cast requires the internal Channel interface, so a client channel without it throws
	// ClassCastException here; the buffer is then recreated, discarding any earlier header text.
	m_channel = (Channel) ch;
	m_sendString = new StringBuffer();
	// Version and class name are the first two fields, which initChannelFromMessage reads to
	// instantiate the receiving channel.
	m_sendString.append(Constants.VERSION);
	m_sendString.append(';');
	m_sendString.append(m_channel.getChannelClassName());
	m_sendString.append(';');
    }

    /**
     * Get the initialized channel.
     * @return the initialized channel.
     * @see progress.message.jimpl.ChannelAdmin
     */
    public progress.message.jclient.Channel getChannel() {
	return m_channel;
    }

    /**
     * Connect the channel to the remote server.
     * @param headerMsg the message header that the channel connection data will be added to
     * @param connection the connection that is being used
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void connect(Message headerMsg, Connection connection)
        throws JMSException {
        if (m_channel == null) 
            throw new EAssertFailure("Channel is null");

        if (m_channel.isActive() == true) 
            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_IS_ACTIVE"));

        try {
	    // An EGeneralException from the connection while building the ID is wrapped as a
	    // JMSException with the original kept as cause.
	    m_channel.setChannelID(getUniqueID(connection));
	} catch (EGeneralException ege) {
	    throw JMSExceptionUtil.createJMSException(ege.getMessage(),ege);
	}

	m_sender = new ChannelSender(m_channel, connection);
	// The sender must be initialized before its control queue is read for the header below.
	m_sender.initSender();

	// Third field; the receiving side passes it to ChannelReceiver as the sender's queue name.
	m_sendString.append(m_sender.getControlQueue().getFullName());
	m_sendString.append(';');
	m_sendString.append(m_channel.getWindowSize());
	m_sendString.append(';');
	m_sendString.append(m_channel.getFragmentSize());

	String uuid = m_channel.getUUID();
	// With a UUID the header gets ;true;uuid;ttl, otherwise only ;false, and
	// initChannelFromMessage reads the two extra fields only after a true flag; for example uuid
	// abc with ttl 60 appends ;true;abc;60.
	if (uuid != null) {
	    // On the sending side, client-side persistence is rejected only for a channel that has a
	    // UUID.
	    if (connection.isPersistenceEnabled()) {
		throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_SIDE_PERSISTENCE_UNSUPPORTED"));
	    }

	    int ttl = m_channel.getUUIDttl();
	    m_sendString.append(';');
	    m_sendString.append(true);
	    m_sendString.append(';');
	    m_sendString.append(uuid);
	    m_sendString.append(';');
	    m_sendString.append(ttl);
	} else {
	    m_sendString.append(';');
	    m_sendString.append(false);
	}

	// The receiving side reads this back with getStringProperty under the same property name.
	headerMsg.getProperties().put("JMS_SonicMQ_channel",m_sendString.toString());

	m_channel.setSender(m_sender);

	// The same local store directory that restoreChannels scans, under its channel subdirectory.
	m_channel.setWorkingDirectory(connection.getLocalStoreDirectory());

	// Registration runs restoreChannels first, so the connection's recovery files are loaded
	// before the new log is added.
	addNewChannel(m_channel.getChannelID(), connection);
    }

    /**
     * Initializes the channel from the <var>headerMsg</var>.
     * @param headerMsg the message header that the channel will be initialized from
     * @param connection the connection the session is connected through
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void initChannelFromMessage(Message headerMsg, Connection connection)
        throws JMSException, ClassNotFoundException, IllegalAccessException, InstantiationException {
	// Fields are read in the order connect wrote them; a non-numeric version, window or fragment
	// field throws NumberFormatException.
	PropertyIterator p = new PropertyIterator(headerMsg.getStringProperty("JMS_SonicMQ_channel"));
	
        //version...ignored
	Integer.parseInt(p.getNextProperty());

        //className
	String className = p.getNextProperty();
	
        //the senders temp queue name
	String senderTempQueue = p.getNextProperty();

        //the window size
	int windowSize = Integer.parseInt(p.getNextProperty());

        //the fragment size
	int fragmentSize = Integer.parseInt(p.getNextProperty());

        //uuid settings	
	boolean hasUUID = p.getNextProperty().equals("true");

	// Loaded with initialize false through this class's loader; the check below rejects any class
	// that does not implement the internal Channel interface with InstantiationException naming
	// the class.
	Class channelClass = Class.forName(className, false, ChannelAdmin.class.getClassLoader());
	if (!Channel.class.isAssignableFrom(channelClass))
	    throw new InstantiationException(className);
	// Needs an accessible no-argument constructor, otherwise IllegalAccessException or
	// InstantiationException reaches the caller.
	Channel channel = (Channel)channelClass.newInstance();

	channel.setWindowSize(windowSize);
	channel.setFragmentSize(fragmentSize);
	// Both extra fields are consumed only after a true flag, matching the true;uuid;ttl tail that
	// connect writes.
	if (hasUUID)	channel.setUUID(p.getNextProperty(), Integer.parseInt(p.getNextProperty()));

        // Unlike connect, this check applies whether or not the header carried a UUID.
        if (connection.isPersistenceEnabled()) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_SIDE_PERSISTENCE_UNSUPPORTED"));
        }
 
        try {
	    // The receiving channel gets its own ID from this connection; the sender's ID is not part
	    // of the header.
	    channel.setChannelID(getUniqueID(connection));
	} catch (EGeneralException ege) {
	    throw JMSExceptionUtil.createJMSException(ege.getMessage(),ege);
	}

	// Goes through setChannel so m_channel and the header buffer are set up the same way as on the
	// sending side.
	setChannel(channel);

	m_channel.setWorkingDirectory(connection.getLocalStoreDirectory());

	// registerChannel;
	addNewChannel(channel.getChannelID(), connection);

	// create receiver
	m_receiver = new ChannelReceiver(senderTempQueue, m_channel, connection);
	//add the receiver
	m_channel.setReceiver(m_receiver);
    }

    /**
     * Concatenates connection ID, broker ID and routing node name with no separator; for example
     * connection ID 12, broker ID 3 and node n give 123n.
     */
    private String getUniqueID(Connection connection) throws EGeneralException {
	long connectID = connection.getNewConnectionID();
	long brokerID = connection.getBrokerID();
	String routingNodeName = connection.getRoutingNodeName();

	return ""+connectID+brokerID+routingNodeName;
    }

    /**
     * Completes the connection for reliable messages.
     * @throws JMSException
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void internalCompleteConnection() throws JMSException {
	// Does nothing on the receiving side. If completing the sender fails, the sender is closed,
	// the channel is unregistered and told of the error; an exception from that notice is ignored
	// so the original one is rethrown.
	try {
	    if (m_sender != null) 
	    	m_sender.completeSender();
	} catch (JMSException je) {
	    if (m_sender != null) 
	        m_sender.close(false);
	    deleteChannel(m_channel.getChannelID());
	    try {
		m_channel.connectionError();
	    } catch (JMSException ex) {
	    } 
	    throw je;
	}
    }

    /**
     * Perform the automatic pre-send operation.
     * @throws JMSException
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void preSend() throws JMSException {
	if (m_channel == null) 
	    throw new EAssertFailure("CHANNEL_NOT_SET");

	m_channel.preSend();
    }

    /**
     * Perform the automatic pre-receive operation.
     * @throws JMSException
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void preReceive() throws JMSException {
	if (m_channel == null) 
	    throw new EAssertFailure("CHANNEL_NOT_SET");

	m_channel.preReceive();
    }

    /**
     * Inform the channel that the connection has made.
     * @throws JMSException
     * @see progress.message.jimpl.ChannelAdmin
     */
    public void connectionMade() throws JMSException {
        if (m_channel == null) 
            throw new EAssertFailure("CHANNEL_NOT_SET");

        // Only IOException is converted, with error code -3007; a JMSException from the channel
        // passes through unchanged.
        try {
            m_channel.internalCompleteConnection();
        } catch (IOException ioe) {
            throw JMSExceptionUtil.createJMSException(ioe.getMessage(),"-3007",ioe);
        }
    }

    /**
     * Builds a recovery log per channel ID from prefixed files in the channel subdirectory, then
     * merges them into both tables without replacing existing entries; callers already holding
     * s_channels can re-enter because Java monitors are reentrant.
     */
    public void restoreChannels(Connection connection) throws JMSException {
        synchronized (s_channels) {
            if (connection.isPersistenceEnabled()) {
                throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_SIDE_PERSISTENCE_UNSUPPORTED"));
            }

            Hashtable newInfo = new Hashtable();
            String workingDirectory = connection.getLocalStoreDirectory();
            workingDirectory += File.separator+Constants.CHANNEL_SUBDIR;
            // File.list returns null when the directory is missing or unreadable; then nothing is
            // restored, but the connection's table is still created below.
            String files[] = new File(workingDirectory).list();
            if (files != null) {
                for (int count = 0; count < files.length; count++) {
                    if (files[count].startsWith(Constants.CHANNEL_PREFIX)) {
                        // Several files can share one channel ID; each one is passed to setFile on
                        // that ID's single log.
                        ChannelRecoveryFile crf = new ChannelRecoveryFile(workingDirectory + File.separator + files[count]);
                        String channelID = crf.getChannelID();
                        if (!s_channels.containsKey(channelID)) {
                            ChannelRecoveryLog crl = (ChannelRecoveryLog) newInfo.get(channelID);
                            if (crl == null) {
                                crl = new ChannelRecoveryLog(channelID);
                                newInfo.put(channelID, crl);
                            }
                            crl.setFile(crf);
                        } else {
                            // A channel already known globally keeps its existing log, so this
                            // connection shares that object instead of getting a new one.
                            newInfo.put(channelID, s_channels.get(channelID));
                        }
                    }
                }
            }

            Enumeration keys = newInfo.keys();
            // The per-connection table is always created here, so callers can dereference
            // s_connections.get(connection) after this call.
            Hashtable connectionHash = (Hashtable)s_connections.get(connection);
            if (connectionHash == null) {
                connectionHash = new Hashtable();
                s_connections.put(connection, connectionHash);
            }

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Existing entries win in both tables, so a channel already listed for this
                // connection keeps its earlier log.
                if (!s_channels.containsKey(key))
                    s_channels.put(key, newInfo.get(key));
                if (!connectionHash.containsKey(key))
                    connectionHash.put(key, newInfo.get(key));
            }
        }
    }

    /**
     * A null ID is ignored; otherwise a fresh log replaces any existing one for this ID in both
     * tables, and restoreChannels guarantees the connection's table exists first.
     */
    public void addNewChannel(String channelID, Connection connection) throws JMSException {
        synchronized (s_channels) {
            if (channelID != null) {
                restoreChannels(connection);
                ChannelRecoveryLog crl = new ChannelRecoveryLog(channelID);
                s_channels.put(channelID, crl);
                Hashtable connectionsHash = (Hashtable)s_connections.get(connection);
                connectionsHash.put(channelID, crl);
            }
        }
    }

    /**
     * Get an enumeration of the unfinished channel ids.
     *
     * @return an enumeration of unfinished channel ids
     * @see progress.message.jimpl.ChannelAdmin
     */
    public Enumeration getUnfinishedChannelIDs(Connection connection) throws JMSException, IOException {
        synchronized (s_channels) {
            restoreChannels(connection);
            Hashtable connectionsHash = (Hashtable)s_connections.get(connection);
            return connectionsHash.keys();
        }
    }

    /**
     * Get an enumeration of the unfinished channels.
     *
     * @return an enumeration of the unfinished channels
     * @see progress.message.jimpl.ChannelAdmin
     */
    public Enumeration getUnfinishedChannels(Connection connection)
        throws JMSException, IOException {
        // IDs are collected under the lock, but each channel is restored outside it. A channel
        // whose restore returns null is left out, and one whose file is gone has its log deleted
        // and is left out. Class errors map to codes -2000, -2003 and -2002.
        try {
            Vector result = new Vector();
            Enumeration ids;
            synchronized (s_channels) {
                restoreChannels(connection);
                Hashtable connectionsHash = (Hashtable)s_connections.get(connection);
                ids = connectionsHash.keys();
            }
            while (ids.hasMoreElements()) {
                String id = (String) ids.nextElement();
                try {
                    progress.message.jclient.Channel c = restoreChannel(id,connection);
                    if (c != null)
                        result.addElement(c);             
                } catch (FileNotFoundException fnfe) {
                    ChannelRecoveryLog crl = (ChannelRecoveryLog)s_channels.get(id);
                    crl.delete();
                }
            }
            return result.elements();
        } catch (ClassNotFoundException ce) {
            throw JMSExceptionUtil.createJMSException(progress.message.client.prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),"-2000",ce);        
        } catch (IllegalAccessException ce) {
            throw JMSExceptionUtil.createJMSException(progress.message.client.prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),"-2003", ce);        
        } catch (InstantiationException ce) {
            throw JMSExceptionUtil.createJMSException(progress.message.client.prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),"-2002",ce);
        }
    }

    /**
     * Is there an unfinished channel id <code>channelID</code>
     *
     * @param channelID the channel id to check
     * @return <code>true</code> if <var>channelID</var> is an unfinished channel, else <code>false</code>
     * @see progress.message.jimpl.ChannelAdmin
     */
    public boolean hasUnfinishedChannel(String channelID, Connection connection) throws JMSException {
        // Only IDs registered for this connection count, even if the ID is known globally through
        // another connection.
        synchronized (s_channels) {
            restoreChannels(connection);
            Hashtable connectionsHash = (Hashtable)s_connections.get(connection);
            return connectionsHash.containsKey(channelID);
        }
    }

    /**
     * Are there unfinished channels
     *
     * @return <code>true</code> if there are unfinished channel, else <code>false</code>
     * @see progress.message.jimpl.ChannelAdmin
     */
    public boolean hasUnfinishedChannels(Connection connection) throws JMSException {
        // Under the lock, so that deleteChannel cannot drop this connection's empty table between
        // the restore and the lookup.
        synchronized (s_channels) {
            restoreChannels(connection);
            Hashtable connectionsHash = (Hashtable)s_connections.get(connection);
            return connectionsHash.size() > 0;
        }
    }
    
    /**
     * Returns null for an unknown ID or for one already removed by deleteChannel.
     */
    public static ChannelRecoveryLog getChannelInfo(String channelID) {
        return (ChannelRecoveryLog) s_channels.get(channelID);
    }

    /**
     * Removes the ID from every connection table and drops any connection left with no channels,
     * which keeps s_connections from holding empty entries.
     */
    public static void deleteChannel(String channelID) {
        synchronized (s_channels) {
            s_channels.remove(channelID);
            Enumeration connections = s_connections.keys();
            while (connections.hasMoreElements()) {
                Object key = connections.nextElement();
                Hashtable h = (Hashtable)s_connections.get(key);
                h.remove(channelID);
                if (h.isEmpty())
                    s_connections.remove(key);
            }
        }
    }

    /**
     * Recovers the log's channel on first request; an unknown ID or a log still not recovered
     * yields null. The lookup is global, so an ID registered only through another connection is
     * found too.
     */
    public progress.message.jclient.Channel restoreChannel(String channelID, Connection connection)
        throws JMSException, ClassNotFoundException, IllegalAccessException, InstantiationException, IOException {
        restoreChannels(connection);
        ChannelRecoveryLog rl = (ChannelRecoveryLog) s_channels.get(channelID);
        if (rl != null && !rl.isRecovered())
            rl.recover(connection);
        if (rl != null && rl.isRecovered())
            return rl.getChannel();
        else
            return null;
    }

    /**
     * Body is the version followed by the queue name.
     */
    public final static Message buildSynAck(String queueName) throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.SYN_ACK_TYPE);
        msg.writeInt(Constants.VERSION);
        msg.writeString(queueName);
        return msg;
    }

    /**
     * The window ID goes in a property, while the sequence number follows the version in the body.
     */
    public final static Message buildAck(int sequenceNumber, int windowID) throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.ACK_TYPE);
        msg.getProperties().put(Constants.WINDOW_ID, windowID);
        msg.writeInt(Constants.VERSION);
        msg.writeInt(sequenceNumber);
        return msg;
    }

    public final static Message buildAckSynAck() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.ACK_SYN_ACK_TYPE);
        msg.writeInt(Constants.VERSION);
        return msg;
    }

    /**
     * Body is version, end flag, length, then bytes; null data is sent as length 0 with no bytes,
     * so readers check the length first. For example, 3 bytes with isEnd true give VERSION, true,
     * 3, then the bytes.
     */
    final static Message buildFragment(byte[] data, boolean isEnd) throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.FRAGMENT_TYPE);
        msg.writeInt(Constants.VERSION);
        msg.writeBoolean(isEnd);
        if (data != null) {
            msg.writeInt(data.length);
            msg.writeBytes(data);
        } else {
            msg.writeInt(0);
        }
        return msg;
    }

    /**
     * Fragments built through this overload are never marked as the last one.
     */
    final static Message buildFragment(byte[] data) throws JMSException {
        return buildFragment(data, false);
    }

    /**
     * Close, cancel, complete and info-request messages carry only the type property and the
     * version.
     */
    final static Message buildClose() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.CLOSE_TYPE);
        msg.writeInt(Constants.VERSION);
        return msg;
    }

    final static Message buildCancel() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.CANCEL_TYPE);
        msg.writeInt(Constants.VERSION);
        return msg;
    }

    final static Message buildComplete() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.COMPLETE_TYPE);
        msg.writeInt(Constants.VERSION);
        return msg;
    }

    final static Message buildGetInformationRequest() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.INFO_REQUEST_TYPE);
        msg.writeInt(Constants.VERSION);
        return msg;
    }

    /**
     * This and buildSetInformationRequest return an empty body with no version, unlike the other
     * builders.
     */
    final static StreamMessage buildGetInformationReply() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.INFO_REPLY_TYPE);
        //put the rest...
        return msg;
    }

    final static StreamMessage buildSetInformationRequest() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.INFO_SET_REQUEST_TYPE);
        //put the rest...
        return msg;
    }

    final static StreamMessage buildSetInformationReply() throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.INFO_SET_REPLY_TYPE);
        msg.writeInt(Constants.VERSION);
        return msg;
    }

    final static StreamMessage buildError(int errorCode, String message) throws JMSException {
        return buildError(errorCode, message, null);
    }

    /**
     * Body is version, error code and text, then the extra object only when it is non-null, so
     * readers must treat that last field as optional.
     */
    final static StreamMessage buildError(int errorCode, String message, Object additionalInfo) throws JMSException {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.TYPE, Constants.ERROR_TYPE);
        msg.writeInt(Constants.VERSION);
        msg.writeInt(errorCode);
        msg.writeString(message);
        if (additionalInfo != null) {
            msg.writeObject(additionalInfo);
        }
        return msg;
    }

    /**
     * Sets no type property; the body is version, then the fragment, control-sender and
     * control-receiver sequence numbers, the current position as a long and the ack-syn-ack flag.
     */
    final static StreamMessage buildInformationMsg(RFCChannelInfoGatherer cig) throws JMSException{
        StreamMessage sm = new StreamMessage();

        sm.writeInt(Constants.VERSION);
        sm.writeInt(cig.getFragmentSequenceNumber());
        sm.writeInt(cig.getControlSenderSequenceNumber());
        sm.writeInt(cig.getControlReceiverSequenceNumber());
        sm.writeLong(cig.getCurrentPos());
        sm.writeBoolean(cig.isAckSynAckReceived());
        return sm;
    }
}
