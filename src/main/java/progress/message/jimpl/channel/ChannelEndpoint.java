package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.StreamMessage;

import progress.message.jclient.Queue;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.prAccessor;

/**
 * <P>What the two ends of a channel, ChannelSender and ChannelReceiver, share: the local queue on
 * which an end receives the messages of the other side, the control window to the other side's
 * queue, the channel's listener and controller, and how an end closes or fails.</P>
 *
 * <P>Control messages go both ways as bypass messages of the control window, in order. The acks
 * of an end's windows arrive on the ack session's thread, everything else on the control
 * session's thread. m_syncObject guards the state of an end and wakes the threads waiting in
 * it.</P>
 */
abstract class ChannelEndpoint
{
    protected Channel m_channel;
    protected Connection m_connection;
    protected InternalChannelListener m_listener;
    protected ChannelController m_controller;

    protected ChannelQueueSession m_session;
    protected ChannelQueueSession m_ackSession;
    protected QueueReceiver m_controlConsumer;
    protected Queue m_localQueue;
    protected Queue m_remoteQueue;
    protected String m_localQueueName;
    protected String m_remoteQueueName;
    protected WindowedSender m_controlSender;
    protected WindowedReceiver m_controlReceiver;

    protected long m_retryInterval;
    protected int m_retryCount;

    /**
     * Both the reading or writing thread and the session threads wait and notify on this object.
     * Every flag that one thread sets and another waits on changes under it.
     */
    protected Object m_syncObject = new Object();
    /**
     * Volatile because the message listener and ackLastFragment() read it without the lock.
     */
    protected volatile boolean m_isClosed = false;
    protected volatile JMSException m_error;

    ChannelEndpoint(Channel channel, Connection connection)
    {
        m_channel = channel;
        m_connection = connection;
    }

    /**
     * Creates the sessions and the local queue, and the consumer of all but acks on it; receiving
     * starts with m_session.start().
     */
    protected void open(String localQueueName) throws JMSException
    {
        m_retryInterval = m_channel.getRetryInterval();
        m_retryCount = m_channel.getRetryCount();
        String id = m_channel.getChannelID();
        m_session = new ChannelQueueSession(m_connection, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true, id + "-control");
        // Acks use their own session, so they can still be delivered while the control session's
        // thread is busy handling a message.
        m_ackSession = new ChannelQueueSession(m_connection, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true, id + "-ack");
        m_localQueueName = localQueueName;
        m_localQueue = m_session.createQueue(localQueueName);
        // No ack sender yet: the other side's queue is not known until openRemote() sets it.
        m_controlReceiver = new WindowedReceiver(null, true);
        // The selector leaves acks on this queue to the windows, which read them through the ack
        // session.
        m_controlConsumer = new QueueReceiver(m_session, m_localQueue, Constants.TYPE + " <> " + Constants.ACK_TYPE);
        m_controlConsumer.setMessageListener(new MessageListener()
        {
            public void onMessage(javax.jms.Message message)
            {
                try
                {
                    // Anything that arrives after shutdown is dropped.
                    if (!m_isClosed)
                        handleMessage((StreamMessage) message, message.getIntProperty(Constants.TYPE));
                }
                catch (JMSException e)
                {
                    // A listener cannot throw, so a failure while handling a message ends the
                    // transfer as a local error.
                    handleError(e, false);
                }
            }
        });
    }

    /**
     * Opens the control window to the other side's queue.
     */
    protected void openRemote(String remoteQueueName) throws JMSException
    {
        m_remoteQueueName = remoteQueueName;
        m_remoteQueue = m_session.createQueue(remoteQueueName);
        m_controlReceiver.setAckSender(m_session.createSender(m_remoteQueue));
        m_controlSender = newWindowedSender(m_session);
    }

    /**
     * @return a window to the other side's queue, sending with a sender of session
     */
    protected WindowedSender newWindowedSender(javax.jms.QueueSession session) throws JMSException
    {
        return new WindowedSender(session.createSender(m_remoteQueue), m_channel.getWindowSize(), m_retryCount,
            m_retryInterval, m_ackSession, m_localQueue);
    }

    /**
     * Takes a message of the other side that is not an ack: control messages are handled in
     * order.
     */
    protected void handleMessage(StreamMessage msg, int type) throws JMSException
    {
        // A control message is handled only if the control window accepts it, which keeps control
        // messages in order.
        if (m_controlReceiver.accept(msg))
            handleControl(msg, type);
    }

    /**
     * Handles a control message of the other side.
     */
    protected void handleControl(StreamMessage msg, int type) throws JMSException
    {
        switch (type)
        {
            case Constants.ERROR_TYPE:
                // The leading int is skipped; the error code and then the text follow it.
                msg.readInt();
                int code = msg.readInt();
                handleError(new JMSChannelException(msg.readString(), String.valueOf(code), null, true), true);
                break;

            case Constants.INFO_REQUEST_TYPE:
            case Constants.INFO_SET_REQUEST_TYPE:
            case Constants.CLOSE_TYPE:
            case Constants.CANCEL_TYPE:
                // With no listener, INFO requests are dropped. CLOSE and CANCEL then close this
                // end with close(false), which sends nothing back.
                if (m_listener != null)
                    m_listener.handleMessage(msg);
                else if (type == Constants.CLOSE_TYPE || type == Constants.CANCEL_TYPE)
                    close(false);
                break;
        }
    }

    String getLocalQueueName()
    {
        return m_localQueueName;
    }

    String getRemoteQueueName()
    {
        return m_remoteQueueName;
    }

    void setListener(InternalChannelListener listener)
    {
        m_listener = listener;
    }

    void setChannelController(ChannelController controller)
    {
        m_controller = controller;
    }

    void setRetryInterval(long milliseconds)
    {
        m_retryInterval = milliseconds;
        // Until openRemote() builds the window, the value is only kept; newWindowedSender() passes
        // it on later.
        if (m_controlSender != null)
            m_controlSender.setRetryInterval(milliseconds);
    }

    void setRetryCount(int count)
    {
        m_retryCount = count;
        if (m_controlSender != null)
            m_controlSender.setRetryCount(count);
    }

    /**
     * Starts receiving on a recovered end so that the information exchange can run.
     */
    void continueTransfer() throws JMSException
    {
        synchronized (m_syncObject)
        {
            // An error left over from before recovery is cleared; otherwise checkClosedOrError()
            // would throw it at the first wait.
            m_error = null;
        }
        m_session.start();
    }

    void revertAfterContinueTransferFailed() throws JMSException
    {
        // Undoes the m_session.start() of continueTransfer().
        m_session.stop();
    }

    /**
     * Closes this end. informRemote true tells the other side with CLOSE; false, at the end of
     * the stream, first finishes what this end still sends.
     */
    void close(boolean informRemote) throws JMSException
    {
        // close(true) sends CLOSE and does not finish. close(false) sends nothing and lets
        // finish() decide whether to shut down.
        end(informRemote ? ChannelAdmin.buildClose() : null, !informRemote);
    }

    /**
     * Called by close(false) before this end is shut down.
     *
     * @return false to leave this end open
     */
    protected boolean finish() throws JMSException
    {
        return true;
    }

    /**
     * Cancels the transfer; informRemote true tells the other side with CANCEL.
     */
    void cancel(boolean informRemote) throws JMSException
    {
        // A cancel never waits for outstanding fragments.
        end(informRemote ? ChannelAdmin.buildCancel() : null, false);
    }

    /**
     * Sends msg, if not null, or finishes, and then shuts this end down.
     */
    private void end(javax.jms.Message msg, boolean isFinishing) throws JMSException
    {
        boolean isFinished = true;
        try
        {
            if (msg != null)
                sendControlMessage(msg);
            else if (isFinishing)
                isFinished = finish();
        }
        finally
        {
            // Shutdown runs even when the send or finish() throws. Only a finish() that returns
            // false leaves this end open.
            if (isFinished)
                shutdown();
        }
    }

    void sendControlMessage(javax.jms.Message msg) throws JMSException
    {
        m_controlSender.sendBypassAll(msg);
    }

    void sendErrorMessage(javax.jms.Message msg) throws JMSException
    {
        sendControlMessage(msg);
    }

    void sendReply(StreamMessage msg) throws JMSException
    {
        sendControlMessage(msg);
    }

    /**
     * @return the error of a side that waited its retry count of retry intervals in vain
     */
    protected static JMSChannelException createRetryTimeoutException()
    {
        // Error code -3001 marks the retry timeout.
        return new JMSChannelException(prAccessor.getString("RETRY_TIMEOUT"), "-3001", null, false);
    }

    /**
     * Ends the transfer with an error: a thread waiting in this end gets it.
     */
    void handleError(JMSException e, boolean isRemote)
    {
        // Nothing is closed here. A waiting thread sees the error and shuts the end down in
        // checkTransfer().
        synchronized (m_syncObject)
        {
            m_error = e;
            m_syncObject.notifyAll();
        }
    }

    protected void onStatus(int status) throws JMSException
    {
        if (m_listener == null)
            return;
        try
        {
            m_listener.onStatus(status);
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
        }
    }

    protected void waitOnSync(long milliseconds) throws JMSException
    {
        try
        {
            // The caller must hold m_syncObject, as Object.wait requires. A value of 0 waits
            // without limit.
            m_syncObject.wait(milliseconds);
        }
        catch (InterruptedException e)
        {
            throw JMSExceptionUtil.createJMSException(progress.message.client.prAccessor.getString("STR006"), "-24", e);
        }
    }

    protected void checkClosedOrError() throws JMSException
    {
        // An error takes precedence over the closed state, so the cause of an end is reported
        // rather than just TRANSFER_CLOSED.
        if (m_error != null)
            throw m_error;
        if (m_isClosed)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("TRANSFER_CLOSED"), "-3002", null);
    }

    /**
     * Throws the error that ended the transfer, after shutting this end down, or TRANSFER_CLOSED
     * once it is closed.
     */
    protected void checkTransfer() throws JMSException
    {
        if (m_error != null)
            shutdown();
        checkClosedOrError();
    }

    /**
     * Closes the windows, the consumer and the sessions, and wakes every waiting thread.
     */
    protected void shutdown() throws JMSException
    {
        synchronized (m_syncObject)
        {
            // Shutdown runs once; later calls return here.
            if (m_isClosed)
                return;
            // Waiters are woken under the lock before any resource is closed, and the closing
            // itself happens outside the lock.
            m_isClosed = true;
            m_syncObject.notifyAll();
        }
        closeWindows();
        // m_session is null only if open() never ran; open() creates the consumer and both
        // sessions together with it.
        if (m_session != null)
        {
            if (m_controlSender != null)
                m_controlSender.close();
            m_controlConsumer.close();
            m_ackSession.close();
            m_session.close();
        }
    }

    /**
     * Called by shutdown() to close what an end adds.
     */
    protected abstract void closeWindows() throws JMSException;
}
