package progress.message.jimpl.channel;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelActiveException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.prAccessor;

/**
 * <P>Receiving end of a channel: takes the fragments of the ChannelSender on the other side in
 * order and hands them to the reading thread, and exchanges control messages with the sender.</P>
 *
 * <P>The receiver owns a local queue, created when the connection is completed, whose name it
 * sends to the sender's control queue in the SYN_ACK. A fragment is acked once it has been read:
 * when the next one is asked for, or by ackLastFragment(). A reader that stops reading therefore
 * holds the sender back. Fragments arrive on the control session's thread and are queued for
 * the reading thread, which waits in receiveFragment().</P>
 */
public class ChannelReceiver extends ChannelEndpoint
{
    private WindowedReceiver m_fragmentReceiver;
    private ChannelQueueSession m_transactedSession;
    private WindowedSender m_dupDetectSender;
    private int m_transactionState = 14;
    // UUID -> the live receiver of this client that receives under it
    private static Hashtable s_activeUUIDs = new Hashtable();
    private long m_uuidExpiry;

    private LinkedList m_fragments = new LinkedList();
    /**
     * A value of -1 together with m_isLastFragmentAcked true means there is nothing to ack before
     * the first fragment.
     */
    private int m_lastFragmentSN = -1;
    private boolean m_isLastFragmentAcked = true;
    private boolean m_isEndPending = false;
    private boolean m_isEndReached = false;
    private volatile boolean m_isContinued = false;
    private volatile boolean m_isComplete = false;
    private boolean m_isReplyPending = false;

    /**
     * Creates the receiving end of a channel.
     *
     * @param remoteQueueName the sender's control queue, from the channel header
     * @param channel the channel whose data is received
     * @param connection the connection the channel uses
     */
    public ChannelReceiver(String remoteQueueName, Channel channel, Connection connection)
    {
        super(channel, connection);
        m_remoteQueueName = remoteQueueName;
    }

    /**
     * Accepts the channel: creates the local queue, tells the listener a SYN_ACK goes out, starts
     * receiving and sends the SYN_ACK to the sender.
     */
    void completeConnect() throws JMSException
    {
        // The UUID is claimed before the queue is created, so a receiver whose UUID is held
        // elsewhere fails before opening anything.
        holdUUID();
        open("ChannelReceiver" + m_channel.getChannelID());
        onStatus(InternalChannelListener.SYN_ACK_SENDING);
        // Receiving runs before the SYN_ACK goes out, so the sender's answers are taken as they
        // arrive.
        m_session.start();
        sendSynAck();
    }

    /**
     * Rebuilds the receiver on the local queue of a recovered channel; receiving starts with
     * continueTransfer().
     */
    void restoreReceiver(String localQueueName) throws JMSException
    {
        open(localQueueName);
    }

    protected void open(String localQueueName) throws JMSException
    {
        super.open(localQueueName);
        openRemote(m_remoteQueueName);
        m_fragmentReceiver = new WindowedReceiver(m_session.createSender(m_remoteQueue), false);
    }

    /**
     * Waits for the next fragment in order and returns its bytes, never an empty array. Returns
     * null once the end fragment has been read, and again on every later call. Reading a fragment
     * acks the one read before it.
     */
    byte[] receiveFragment() throws JMSException
    {
        while (true)
        {
            if (m_isEndReached)
                return null;
            // The fragment read last is acked only now, when the reader asks for more. A reader
            // that stops reading therefore keeps the sender's window full.
            ackLastFragment();
            // The previous fragment was the end, and its ack went out above; from now on every
            // call returns null.
            if (m_isEndPending)
            {
                m_isEndReached = true;
                continue;
            }
            StreamMessage msg = nextFragment();
            m_lastFragmentSN = msg.getIntProperty(Constants.SEQUENCE_NUMBER);
            m_isLastFragmentAcked = false;
            msg.readInt();
            m_isEndPending = msg.readBoolean();
            // A fragment with no data, such as an empty end fragment, is not returned; the loop
            // acks it and goes on. For example, a 0-byte end fragment leads to one more pass that
            // sets m_isEndReached and returns null.
            byte[] data = new byte[msg.readInt()];
            if (data.length > 0)
            {
                msg.readBytes(data);
                return data;
            }
        }
    }

    /**
     * Takes the next fragment, waiting a retry interval at a time. After the retry count of
     * empty waits the controller is told of the retry timeout; unless continueTransfer() is
     * called there, the channel is cancelled and RETRY_TIMEOUT is thrown.
     */
    private StreamMessage nextFragment() throws JMSException
    {
        int count = 0;
        while (true)
        {
            synchronized (m_syncObject)
            {
                if (m_fragments.isEmpty())
                {
                    // An error or close is thrown both before and after the wait, so a reader is
                    // never left waiting on an end that has finished.
                    checkTransfer();
                    waitOnSync(m_retryInterval);
                    checkTransfer();
                }
                if (!m_fragments.isEmpty())
                    return (StreamMessage) m_fragments.removeFirst();
            }
            // The counter counts only waits that brought no fragment. With a retry count of 3 and
            // a 1000 ms interval, the timeout comes after 4 empty waits, about 4 s. retryTimeout()
            // runs outside the lock, so the controller callback does not hold m_syncObject.
            if (++count > m_retryCount)
            {
                // A continued transfer gets a fresh round of waits.
                count = 0;
                retryTimeout();
            }
        }
    }

    private void retryTimeout() throws JMSException
    {
        JMSChannelException e = createRetryTimeoutException();
        // The flag is cleared before the callback, so only a continueTrying() made during this
        // callback counts.
        m_isContinued = false;
        if (m_controller != null)
            m_controller.channelFragmentControl(ChannelController.RETRY_TIMEOUT, e);
        if (m_isContinued)
            return;
        if (m_controller != null)
            m_controller.cancel();
        throw e;
    }

    /**
     * Called inside the retry timeout callback: the receiver keeps waiting for fragments.
     */
    void continueTrying()
    {
        m_isContinued = true;
    }

    /**
     * Acks the last fragment read, so that the sender's close completes.
     */
    void ackLastFragment() throws JMSException
    {
        // Nothing is acked after shutdown.
        if (!m_isLastFragmentAcked && !m_isClosed)
        {
            m_fragmentReceiver.ack(m_lastFragmentSN);
            m_isLastFragmentAcked = true;
        }
    }

    void revertAfterContinueTransferFailed() throws JMSException
    {
        releaseUUID();
        super.revertAfterContinueTransferFailed();
    }

    /**
     * The ACK_SYN_ACK was received before: the connection stands without a new handshake, so
     * there is nothing to send.
     */
    void connectionEstablished()
    {
    }

    /**
     * @param sequenceNumber the SN of the last fragment already read; the next one expected
     * follows it
     */
    void setSequenceNumber(int sequenceNumber)
    {
        // Example: if fragment 41 was the last one read, the window expects 42 next.
        m_fragmentReceiver.restoreReceiver(sequenceNumber + 1);
    }

    void setTransactionState(int state)
    {
        m_transactionState = state;
    }

    void sendSynAck() throws JMSException
    {
        sendSynAck(false);
    }

    /**
     * @param isDupDetect true to send it under the channel's UUID
     */
    void sendSynAck(boolean isDupDetect) throws JMSException
    {
        send(ChannelAdmin.buildSynAck(m_localQueueName), isDupDetect);
    }

    /**
     * Tells the sender that this side already has the whole transfer.
     *
     * @param isDupDetect true to send it under the channel's UUID, which may throw
     * ChannelDuplicateDetectException
     */
    void sendComplete(boolean isDupDetect) throws JMSException
    {
        send(ChannelAdmin.buildComplete(), isDupDetect);
        // The channel finishes without reading: what the sender still sends is not handled.
        m_isComplete = true;
    }

    /**
     * Sends a control message, under the channel's UUID when isDupDetect is true: then it goes in
     * a transaction committed with the UUID and waits for its ack.
     */
    private void send(javax.jms.Message msg, boolean isDupDetect) throws JMSException
    {
        if (!isDupDetect)
        {
            sendControlMessage(msg);
            return;
        }
        // The UUID is claimed again, which renews this receiver's expiry before each send.
        holdUUID();
        // The transacted session and its sender are built on the first send and reused for later
        // ones; closeWindows() closes them.
        if (m_dupDetectSender == null)
        {
            m_transactedSession = new ChannelQueueSession(m_connection, true, javax.jms.Session.SESSION_TRANSACTED,
                true, m_channel.getChannelID() + "-dupdetect");
            m_dupDetectSender = newWindowedSender(m_transactedSession);
            m_dupDetectSender.setUUID(m_channel.getUUID(), m_channel.getUUIDttl(), m_channel.getChannelID(),
                m_transactedSession);
        }
        // The state is set again before each send, since setTransactionState() may have changed
        // it.
        m_dupDetectSender.setTransactionState(m_transactionState);
        m_dupDetectSender.sendBypassDupDetectOrder(msg);
    }

    /**
     * Marks the channel's UUID, if it has one, as received by this receiver until its time to
     * live ends.
     *
     * @exception ChannelActiveException while another live receiver of this client holds it
     */
    private void holdUUID() throws ChannelActiveException
    {
        String uuid = m_channel.getUUID();
        if (uuid == null)
            return;
        synchronized (s_activeUUIDs)
        {
            ChannelReceiver holder = (ChannelReceiver) s_activeUUIDs.get(uuid);
            // Another receiver blocks the UUID only while its expiry lies ahead. An expired holder
            // is replaced, and this receiver may renew its own claim.
            if (holder != null && holder != this && holder.m_uuidExpiry > System.currentTimeMillis())
                throw new ChannelActiveException(prAccessor.getString("UUID_HIJACKED"), holder.m_uuidExpiry);
            // The time to live is added to the current time in milliseconds. For example, a ttl of
            // 60000 holds the UUID for one minute from now.
            m_uuidExpiry = System.currentTimeMillis() + m_channel.getUUIDttl();
            s_activeUUIDs.put(uuid, this);
        }
    }

    private void releaseUUID()
    {
        synchronized (s_activeUUIDs)
        {
            // Only this receiver's own entry is removed, so a receiver that has taken the UUID
            // over keeps it.
            if (m_channel.getUUID() != null && s_activeUUIDs.get(m_channel.getUUID()) == this)
                s_activeUUIDs.remove(m_channel.getUUID());
        }
    }

    /**
     * Sends this receiver's state (INFO_SET_REQUEST) to the sender and waits for its
     * INFO_SET_REPLY.
     *
     * @param info the state, as built by ChannelAdmin.buildInformationMsg
     * @param isDupDetect true to send it under the channel's UUID
     */
    void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
        throws JMSException
    {
        // The type is overwritten so the message goes out as an INFO_SET_REQUEST whatever it was
        // built as.
        info.getProperties().put(Constants.TYPE, Integer.valueOf(Constants.INFO_SET_REQUEST_TYPE));
        synchronized (m_syncObject)
        {
            // Pending is set before sending, so an INFO_SET_REPLY that arrives before the wait
            // below is not lost.
            m_isReplyPending = true;
        }
        send(info, isDupDetect);
        synchronized (m_syncObject)
        {
            // Waits at most the retry count plus one intervals. With 3 and 1000 ms that is up to 4
            // s; the reply ends the loop early.
            for (int count = 0; m_isReplyPending && count <= m_retryCount; count++)
            {
                checkTransfer();
                waitOnSync(m_retryInterval);
            }
            checkTransfer();
            if (m_isReplyPending)
                throw createRetryTimeoutException();
        }
    }

    /**
     * Tells the sender the transfer is complete and releases the channel's UUID.
     */
    void completeUUID() throws IOException
    {
        try
        {
            m_session.deleteChannelDupDetectInfo(m_channel.getChannelID(), m_channel.getUUID());
            sendControlMessage(ChannelAdmin.buildComplete());
        }
        catch (JMSException e)
        {
            // Errors leave as IOException, which this method declares.
            throw new JMSIOException(e);
        }
    }

    /**
     * Visits this receiver and its control sender, control receiver and fragment receiver.
     */
    void traverse(ChannelVisitor v) throws JMSException
    {
        v.onChannelReceiver(this);
        m_controlSender.controlTraverse(v);
        m_controlReceiver.controlTraverse(v);
        m_fragmentReceiver.fragmentTraverse(v);
    }

    protected void closeWindows() throws JMSException
    {
        // Releasing the UUID on shutdown lets another receiver take it before it expires.
        releaseUUID();
        if (m_dupDetectSender != null)
        {
            m_dupDetectSender.close();
            m_transactedSession.close();
        }
    }

    /**
     * Queues the fragments in order for the reading thread; control messages go to the base.
     */
    protected void handleMessage(StreamMessage msg, int type) throws JMSException
    {
        // After COMPLETE has been sent, everything that arrives is ignored, control messages
        // included.
        if (m_isComplete)
            return;
        if (type != Constants.FRAGMENT_TYPE)
        {
            super.handleMessage(msg, type);
        }
        else if (m_fragmentReceiver.accept(msg))
        {
            synchronized (m_syncObject)
            {
                // Only fragments the fragment window accepts are queued, in order, and the reader
                // waiting in nextFragment() is woken.
                m_fragments.addLast(msg);
                m_syncObject.notifyAll();
            }
        }
    }

    protected void handleControl(StreamMessage msg, int type) throws JMSException
    {
        switch (type)
        {
            case Constants.ACK_SYN_ACK_TYPE:
                onStatus(InternalChannelListener.ACK_SYN_ACK_RECEIVED);
                break;

            case Constants.INFO_SET_REPLY_TYPE:
                synchronized (m_syncObject)
                {
                    // Cleared under the lock, so setRemoteInformation() sees it whether it is
                    // waiting already or not yet.
                    m_isReplyPending = false;
                    m_syncObject.notifyAll();
                }
                break;

            default:
                super.handleControl(msg, type);
        }
    }
}
