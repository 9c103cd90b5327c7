package progress.message.jimpl.channel;

import java.util.ArrayList;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelStatus;
import progress.message.jclient.Queue;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.prAccessor;

/**
 * <P>Sending end of a channel: sends the fragments of the stream through a fragment window and
 * exchanges control messages with the ChannelReceiver on the other side.</P>
 *
 * <P>Its local queue, the control queue, is named in the channel header; the receiver's queue
 * becomes known with the SYN_ACK. Fragments are acked by the receiver once it has read them. The
 * writing thread blocks in sendFragment while the fragment window is full.</P>
 */
public class ChannelSender extends ChannelEndpoint
{
    private WindowedSender m_fragmentSender;

    /**
     * Volatile because finish() and sendFragment() read these flags without the lock.
     */
    private volatile boolean m_isRemoteClosed = false;
    private volatile boolean m_isRemoteComplete = false;
    /**
     * m_info is taken only while this is true, so an INFO_REPLY or INFO_SET_REQUEST that comes
     * with no request waiting is dropped.
     */
    private boolean m_isInfoPending = false;
    private StreamMessage m_info;
    private boolean m_isEndWritten = false;
    /** The fragments that the stopped window dropped, sent in order on start(). */
    private List<javax.jms.Message> m_stoppedFragments = new ArrayList<javax.jms.Message>();

    /**
     * Creates the sending end of a channel.
     *
     * @param channel the channel whose data is sent
     * @param connection the connection the channel uses
     */
    public ChannelSender(Channel channel, Connection connection)
    {
        super(channel, connection);
    }

    /**
     * Creates the local control queue with its consumer and starts receiving on it.
     */
    void initSender() throws JMSException
    {
        open("ChannelSender" + m_channel.getChannelID());
        // A new sender starts receiving at once; a restored one waits for continueTransfer().
        m_session.start();
    }

    /**
     * Rebuilds the sender on the queues of a recovered channel; receiving starts with
     * continueTransfer().
     */
    void restoreSenders(String localQueueName, String remoteQueueName) throws JMSException
    {
        open(localQueueName);
        // On restore both queues are known already, so no SYN_ACK is needed.
        openRemote(remoteQueueName);
    }

    protected void openRemote(String remoteQueueName) throws JMSException
    {
        super.openRemote(remoteQueueName);
        // The fragment window exists only once the receiver's queue is known. Until the SYN_ACK,
        // m_fragmentSender is null, which is why other methods check for it.
        m_fragmentSender = newWindowedSender(m_session);
        m_fragmentSender.setWindowController(new FragmentWindowControl());
    }

    /**
     * @return the local control queue, whose full name goes into the channel header
     */
    Queue getControlQueue()
    {
        return m_localQueue;
    }

    /**
     * Waits for the receiver's SYN_ACK, at most the channel timeout (0 waits without limit),
     * reports it to the listener and answers with ACK_SYN_ACK.
     */
    void completeSender() throws JMSException
    {
        long timeout = m_channel.getTimeout();
        // Not used when the timeout is 0. Example: with a timeout of 5000 ms and no SYN_ACK,
        // CHANNEL_TIMEOUT is thrown after about 5 s.
        long end = System.currentTimeMillis() + timeout;
        synchronized (m_syncObject)
        {
            // handleControl() sets m_remoteQueue under the same lock when the SYN_ACK arrives; the
            // loop checks again after every wakeup.
            while (m_remoteQueue == null)
            {
                checkClosedOrError();
                long wait = timeout == 0 ? 0 : end - System.currentTimeMillis();
                // A wait of 0 or less must throw here, because waitOnSync(0) would wait without
                // limit.
                if (timeout != 0 && wait <= 0)
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_TIMEOUT"), null);
                waitOnSync(wait);
            }
        }
        onStatus(InternalChannelListener.SYN_ACK_RECEIVED);
        sendAckSynAck();
    }

    /**
     * Sends a full fragment. The data is copied into the message before this returns.
     */
    void sendFragment(byte[] data) throws JMSException
    {
        sendFragment(data, false);
    }

    /**
     * Sends a fragment, blocking while the fragment window is full. While the window is stopped
     * the fragment is kept for start().
     *
     * @param isEnd true for the last fragment of the stream, which may be empty; a close that a
     * pause interrupted closes again without a second one
     */
    void sendFragment(byte[] data, boolean isEnd) throws JMSException
    {
        // A closed or failed transfer throws before any fragment is built.
        checkTransfer();
        // The receiver already has everything, or the end went out before a pause interrupted the
        // close: nothing more to send.
        if (m_isRemoteComplete || isEnd && m_isEndWritten)
            return;
        // The end is marked as written even if the stopped window drops it, because it is then
        // kept for start().
        m_isEndWritten |= isEnd;
        javax.jms.Message fragment = ChannelAdmin.buildFragment(data, isEnd);
        try
        {
            if (!sendWindowed(fragment))
                m_stoppedFragments.add(fragment);
        }
        catch (JMSException e)
        {
            // A send that fails because the transfer was closed meanwhile reports the close.
            checkTransfer();
            throw e;
        }
        // This throws an error that ended the transfer while the send was blocked on the full
        // window.
        checkTransfer();
    }

    /**
     * @return false when the stopped window dropped the fragment: it took no sequence number
     */
    private boolean sendWindowed(javax.jms.Message fragment) throws JMSException
    {
        // Detection works by the sequence number. If it was 7 before and is 8 after, the fragment
        // was sent; if it is still 7, the window dropped it.
        int sequenceNumber = m_fragmentSender.getLastSentSN();
        m_fragmentSender.send(fragment);
        return m_fragmentSender.getLastSentSN() != sequenceNumber;
    }

    /**
     * At the end of the stream: waits until the receiver has acked every fragment.
     *
     * @return false when a stop (a pause) ended the wait: the next close waits again
     */
    protected boolean finish() throws JMSException
    {
        // There is no wait once this end or the other side is closed, once the receiver is
        // complete, or if the fragment window was never built.
        if (m_fragmentSender != null && !m_isClosed && !m_isRemoteClosed && !m_isRemoteComplete)
        {
            m_fragmentSender.waitForAllMessagesAcked(DeliveryMode.PERSISTENT, javax.jms.Message.DEFAULT_PRIORITY,
                                                     m_retryInterval);
            // An error returns true, so the end shuts down. A stop without an error returns false
            // and leaves the end open.
            return m_error != null || !m_fragmentSender.isStopped();
        }
        return true;
    }

    boolean isClosed()
    {
        return m_isClosed;
    }

    boolean isStopped()
    {
        return m_fragmentSender != null && m_fragmentSender.isStopped();
    }

    /**
     * Stops accepting fragments: sends return at once and waiters are released.
     */
    void stop()
    {
        if (m_fragmentSender != null)
            m_fragmentSender.stop();
    }

    /**
     * Accepts fragments again and sends, in order, those written while stopped.
     */
    void start()
    {
        if (m_fragmentSender == null)
            return;
        // The window must accept fragments again before the kept ones are resent, or they would be
        // dropped a second time.
        m_fragmentSender.start();
        try
        {
            // Kept fragments are sent in order, and each one is removed only once it has been
            // sent. If the window stops again, the rest stay kept.
            while (!m_stoppedFragments.isEmpty() && sendWindowed(m_stoppedFragments.get(0)))
                m_stoppedFragments.remove(0);
        }
        catch (JMSException e)
        {
            // start() cannot throw, so a failed send ends the transfer as a local error.
            handleError(e, false);
        }
    }

    /**
     * Drops the fragments kept while stopped (such as the one the flush of a repositioned file
     * writes): the next fragment sent is the one at this number.
     *
     * @param sequenceNumber the sequence number of the next fragment sent
     */
    void setSequenceNumber(int sequenceNumber)
    {
        m_stoppedFragments.clear();
        // There is no null check here: this needs the fragment window, which exists only once the
        // receiver's queue is known.
        m_fragmentSender.setSN(sequenceNumber);
    }

    /**
     * Drops the fragments sent but not yet acked, and those kept while stopped, so they are not
     * sent again.
     */
    void clear()
    {
        m_stoppedFragments.clear();
        if (m_fragmentSender != null)
            m_fragmentSender.clear();
    }

    void setRetryInterval(long milliseconds)
    {
        super.setRetryInterval(milliseconds);
        if (m_fragmentSender != null)
            m_fragmentSender.setRetryInterval(milliseconds);
    }

    void setRetryCount(int count)
    {
        super.setRetryCount(count);
        if (m_fragmentSender != null)
            m_fragmentSender.setRetryCount(count);
    }

    void continueTransfer() throws JMSException
    {
        // A stop by an earlier error is undone.
        m_fragmentSender.start();
        super.continueTransfer();
    }

    /**
     * Called inside the retry timeout callback: the fragment window keeps retrying.
     */
    void continueTrying()
    {
        m_fragmentSender.continueTrying();
    }

    void sendAckSynAck() throws JMSException
    {
        sendControlMessage(ChannelAdmin.buildAckSynAck());
    }

    /**
     * Asks the receiver for its state (INFO_REQUEST) and waits for the INFO_REPLY, or for the
     * INFO_SET_REQUEST the receiver sends while it continues itself, asking again every retry
     * interval.
     *
     * @return the reply, positioned at the start of its body
     */
    StreamMessage getRemoteInformation() throws JMSException
    {
        synchronized (m_syncObject)
        {
            m_info = null;
            m_isInfoPending = true;
        }
        try
        {
            // The request is sent again each round, up to the retry count plus one times, with one
            // retry interval of waiting per round.
            for (int count = 0; count <= m_retryCount; count++)
            {
                sendControlMessage(ChannelAdmin.buildGetInformationRequest());
                synchronized (m_syncObject)
                {
                    // There is no wait if the answer or COMPLETE came in already.
                    if (m_info == null && !m_isRemoteComplete)
                        waitOnSync(m_retryInterval);
                    // A close or error is thrown before any answer is looked at.
                    checkClosedOrError();
                    if (m_info != null)
                        return m_info;
                    if (m_isRemoteComplete)
                        return buildCompleteInformation();
                }
            }
            throw createRetryTimeoutException();
        }
        finally
        {
            synchronized (m_syncObject)
            {
                // Cleared on every way out, so a late answer is not taken.
                m_isInfoPending = false;
            }
        }
    }

    /**
     * The receiver sent COMPLETE: it holds the whole source, so the transfer goes on at its end.
     */
    private StreamMessage buildCompleteInformation() throws JMSException
    {
        ChannelStatus status = m_channel.getChannelStatus();
        progress.message.jimpl.StreamMessage info = new progress.message.jimpl.StreamMessage();
        info.writeInt(Constants.VERSION);
        // Example: with a last sent fragment SN of 10, 9 is written. A null status writes 0 bytes
        // to transfer, and the final true marks the transfer complete.
        info.writeInt(m_fragmentSender.getLastSentSN() - 1);
        info.writeInt(m_controlReceiver.getLastGoodAckSN() + 1);
        info.writeInt(m_controlSender.getLastSentSN() - 1);
        info.writeLong(status == null ? 0 : status.bytesToTransfer());
        info.writeBoolean(true);
        return info;
    }

    /**
     * Takes an INFO_SET_REQUEST that arrived while this sender continues a transfer as the answer
     * to getRemoteInformation().
     */
    void remoteInformationSet(StreamMessage msg)
    {
        synchronized (m_syncObject)
        {
            if (m_isInfoPending)
            {
                m_info = msg;
                m_syncObject.notifyAll();
            }
        }
    }

    /**
     * Ends the transfer with an error; a thread blocked on the full window is released.
     */
    void handleError(JMSException e, boolean isRemote)
    {
        super.handleError(e, isRemote);
        // Stopping the window releases a writing thread blocked in sendFragment() on a full
        // window.
        if (m_fragmentSender != null)
            m_fragmentSender.stop();
    }

    /**
     * Visits this sender and its control sender, control receiver and fragment sender.
     */
    void traverse(ChannelVisitor v) throws JMSException
    {
        v.onChannelSender(this);
        if (m_controlSender != null)
            m_controlSender.controlTraverse(v);
        m_controlReceiver.controlTraverse(v);
        if (m_fragmentSender != null)
            m_fragmentSender.fragmentTraverse(v);
    }

    protected void closeWindows() throws JMSException
    {
        if (m_fragmentSender != null)
            m_fragmentSender.close();
    }

    protected void handleControl(StreamMessage msg, int type) throws JMSException
    {
        switch (type)
        {
            case Constants.SYN_ACK_TYPE:
                msg.readInt();
                String queueName = msg.readString();
                synchronized (m_syncObject)
                {
                    // Only the first SYN_ACK opens the remote side; a later one only wakes the
                    // waiters.
                    if (m_remoteQueue == null && !m_isClosed)
                        openRemote(queueName);
                    // This wakes completeSender().
                    m_syncObject.notifyAll();
                }
                break;

            case Constants.INFO_REPLY_TYPE:
                remoteInformationSet(msg);
                break;

            case Constants.COMPLETE_TYPE:
                synchronized (m_syncObject)
                {
                    m_isRemoteComplete = true;
                    // This wakes getRemoteInformation(), which then answers with
                    // buildCompleteInformation().
                    m_syncObject.notifyAll();
                }
                if (m_fragmentSender != null)
                    m_fragmentSender.allMessagesAcked();
                break;

            case Constants.CLOSE_TYPE:
            case Constants.CANCEL_TYPE:
                // Set before the base closes this end, so finish() does not wait for acks that
                // will not come.
                m_isRemoteClosed = true;
                super.handleControl(msg, type);
                break;

            default:
                super.handleControl(msg, type);
        }
    }

    /**
     * Passes a retry timeout of the fragment window on to the channel, on the sending thread.
     */
    class FragmentWindowControl implements WindowController
    {
        public void windowControl(int status, Exception e)
        {
            if (m_controller != null)
                m_controller.channelFragmentControl(status == RETRY_TIMEOUT ? ChannelController.RETRY_TIMEOUT
                    : ChannelController.INTERNAL_ERROR, e);
        }

        public void cancel()
        {
            if (m_controller != null)
                m_controller.cancel();
        }
    }
}
