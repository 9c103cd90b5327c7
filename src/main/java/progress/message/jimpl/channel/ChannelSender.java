package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelStatus;
import progress.message.jclient.Queue;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.prAccessor;

/**
 * <P>Sending end of a channel: sends the fragments of the stream through a fragment window and
 * exchanges control messages with the ChannelReceiver on the other side.</P>
 *
 * <P>The sender owns a local control queue (named in the channel header) on which it receives the
 * control messages of the receiver and the acks of its own windows. The receiver's queue becomes
 * known with the SYN_ACK. Control messages go both ways as bypass messages of the control window;
 * fragments go through the fragment window and are acked by the receiver once consumed.</P>
 *
 * <P><B>Threading:</B> control messages arrive on the control session's thread, acks on the ack
 * session's thread; fragments are sent by the writing thread, which blocks while the window is
 * full. m_syncObject guards the state below and wakes threads waiting on it.</P>
 */
public class ChannelSender
{
    private Channel m_channel;
    private Connection m_connection;
    private InternalChannelListener m_listener;
    private ChannelController m_controller;

    private ChannelQueueSession m_session;
    private ChannelQueueSession m_ackSession;
    private QueueReceiver m_controlConsumer;
    private Queue m_localQueue;
    private Queue m_remoteQueue;
    private String m_localQueueName;
    private String m_remoteQueueName;
    private WindowedSender m_controlSender;
    private WindowedReceiver m_controlReceiver;
    private WindowedSender m_fragmentSender;

    private long m_retryInterval;
    private int m_retryCount;

    private Object m_syncObject = new Object();
    private volatile boolean m_isClosed = false;
    private volatile boolean m_isRemoteClosed = false;
    private volatile boolean m_isRemoteComplete = false;
    private volatile JMSException m_error;
    private boolean m_isInfoPending = false;
    private StreamMessage m_info;

    /**
     * Creates the sending end of a channel.
     *
     * @param channel the channel whose data is sent
     * @param connection the connection the channel uses
     */
    public ChannelSender(Channel channel, Connection connection)
    {
        m_channel = channel;
        m_connection = connection;
    }

    /**
     * Creates the local control queue with its consumers and starts receiving on it.
     */
    void initSender() throws JMSException
    {
        open("ChannelSender" + m_channel.getChannelID());
        m_session.start();
    }

    /**
     * Rebuilds the sender on the queues of a recovered channel; receiving starts with
     * continueTransfer().
     */
    void restoreSenders(String localQueueName, String remoteQueueName) throws JMSException
    {
        open(localQueueName);
        openSenders(remoteQueueName);
    }

    private void open(String localQueueName) throws JMSException
    {
        m_retryInterval = m_channel.getRetryInterval();
        m_retryCount = m_channel.getRetryCount();
        String id = m_channel.getChannelID();
        m_session = new ChannelQueueSession(m_connection, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true, id + "-control");
        m_ackSession = new ChannelQueueSession(m_connection, false, javax.jms.Session.AUTO_ACKNOWLEDGE, true, id + "-ack");
        m_localQueueName = localQueueName;
        m_localQueue = (Queue) m_session.createQueue(localQueueName);
        m_controlReceiver = new WindowedReceiver(null, true);
        m_controlConsumer = new QueueReceiver(m_session, m_localQueue, Constants.TYPE + " <> " + Constants.ACK_TYPE);
        m_controlConsumer.setMessageListener(new ControlListener());
    }

    /**
     * Opens the control and fragment windows to the receiver's queue.
     */
    private void openSenders(String remoteQueueName) throws JMSException
    {
        m_remoteQueueName = remoteQueueName;
        m_remoteQueue = (Queue) m_session.createQueue(remoteQueueName);
        int windowSize = m_channel.getWindowSize();
        m_controlReceiver.setAckSender(m_session.createSender(m_remoteQueue));
        m_controlSender = new WindowedSender(m_session.createSender(m_remoteQueue), windowSize,
            m_retryCount, m_retryInterval, m_ackSession, m_localQueue);
        m_fragmentSender = new WindowedSender(m_session.createSender(m_remoteQueue), windowSize,
            m_retryCount, m_retryInterval, m_ackSession, m_localQueue);
        m_fragmentSender.setWindowController(new FragmentWindowControl());
    }

    /**
     * @return the local control queue, whose full name goes into the channel header
     */
    Queue getControlQueue()
    {
        return m_localQueue;
    }

    String getLocalQueueName()
    {
        return m_localQueueName;
    }

    String getRemoteQueueName()
    {
        return m_remoteQueueName;
    }

    /**
     * Waits for the receiver's SYN_ACK, at most the channel timeout (0 waits without limit),
     * reports it to the listener and answers with ACK_SYN_ACK.
     */
    void completeSender() throws JMSException
    {
        long timeout = m_channel.getTimeout();
        long end = System.currentTimeMillis() + timeout;
        synchronized (m_syncObject)
        {
            while (m_remoteQueue == null)
            {
                checkClosedOrError();
                long wait = timeout == 0 ? 0 : end - System.currentTimeMillis();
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
     * Sends a fragment, blocking while the fragment window is full.
     *
     * @param isEnd true for the last fragment of the stream, which may be empty
     */
    void sendFragment(byte[] data, boolean isEnd) throws JMSException
    {
        checkTransfer();
        // The receiver already has everything: nothing more to send.
        if (m_isRemoteComplete)
            return;
        try
        {
            m_fragmentSender.send(ChannelAdmin.buildFragment(data, isEnd));
        }
        catch (JMSException e)
        {
            // A send that fails because the transfer was closed meanwhile reports the close.
            checkTransfer();
            throw e;
        }
        checkTransfer();
    }

    /**
     * Closes the sender. At the end of the stream (informRemote false) this first waits until the
     * receiver has acked every fragment; informRemote true tells the receiver with CLOSE.
     */
    void close(boolean informRemote) throws JMSException
    {
        try
        {
            if (informRemote)
                sendControl(ChannelAdmin.buildClose());
            else if (m_fragmentSender != null && !m_isClosed && !m_isRemoteClosed && !m_isRemoteComplete)
                m_fragmentSender.waitForAllMessagesAcked(2, 4, m_retryInterval);
        }
        finally
        {
            shutdown();
        }
    }

    /**
     * Cancels the transfer; informRemote true tells the receiver with CANCEL.
     */
    void cancel(boolean informRemote) throws JMSException
    {
        try
        {
            if (informRemote)
                sendControl(ChannelAdmin.buildCancel());
        }
        finally
        {
            shutdown();
        }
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
        m_fragmentSender.stop();
    }

    void start()
    {
        m_fragmentSender.start();
    }

    /**
     * @param sequenceNumber the sequence number of the next fragment sent
     */
    void setSequenceNumber(int sequenceNumber)
    {
        m_fragmentSender.setSN(sequenceNumber);
    }

    /**
     * Drops the fragments sent but not yet acked, so they are not resent.
     */
    void clear()
    {
        m_fragmentSender.clear();
    }

    void setRetryInterval(long milliseconds)
    {
        m_retryInterval = milliseconds;
        if (m_fragmentSender != null)
        {
            m_fragmentSender.setRetryInterval(milliseconds);
            m_controlSender.setRetryInterval(milliseconds);
        }
    }

    void setRetryCount(int count)
    {
        m_retryCount = count;
        if (m_fragmentSender != null)
        {
            m_fragmentSender.setRetryCount(count);
            m_controlSender.setRetryCount(count);
        }
    }

    void setListener(InternalChannelListener listener)
    {
        m_listener = listener;
    }

    void setChannelController(ChannelController controller)
    {
        m_controller = controller;
    }

    /**
     * Starts receiving on a recovered sender so that the information exchange can run.
     */
    void continueTransfer() throws JMSException
    {
        synchronized (m_syncObject)
        {
            m_error = null;
        }
        // A stop by an earlier error is undone.
        m_fragmentSender.start();
        m_session.start();
    }

    void revertAfterContinueTransferFailed() throws JMSException
    {
        m_session.stop();
    }

    /**
     * Called inside the retry timeout callback: the fragment window keeps retrying.
     */
    void continueTrying()
    {
        m_fragmentSender.continueTrying();
    }

    void sendControlMessage(javax.jms.Message msg) throws JMSException
    {
        sendControl(msg);
    }

    void sendErrorMessage(javax.jms.Message msg) throws JMSException
    {
        sendControl(msg);
    }

    void sendReply(StreamMessage msg) throws JMSException
    {
        sendControl(msg);
    }

    void sendAckSynAck() throws JMSException
    {
        sendControl(ChannelAdmin.buildAckSynAck());
    }

    private void sendControl(javax.jms.Message msg) throws JMSException
    {
        m_controlSender.sendBypassAll(msg);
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
            for (int count = 0; count <= m_retryCount; count++)
            {
                sendControl(ChannelAdmin.buildGetInformationRequest());
                synchronized (m_syncObject)
                {
                    if (m_info == null && !m_isRemoteComplete)
                        waitOnSync(m_retryInterval);
                    checkClosedOrError();
                    if (m_info != null)
                        return m_info;
                    if (m_isRemoteComplete)
                        return buildCompleteInformation();
                }
            }
            throw new JMSChannelException(prAccessor.getString("RETRY_TIMEOUT"), "-3001", null, false);
        }
        finally
        {
            synchronized (m_syncObject)
            {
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
        info.writeInt(1);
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
     * Ends the transfer with an error: a thread waiting in this sender gets it.
     */
    void handleError(JMSException e, boolean isRemote)
    {
        synchronized (m_syncObject)
        {
            m_error = e;
            m_syncObject.notifyAll();
        }
        // Wakes a thread blocked on the full window.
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

    private void onStatus(int status) throws JMSException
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

    private void waitOnSync(long milliseconds) throws JMSException
    {
        try
        {
            m_syncObject.wait(milliseconds);
        }
        catch (InterruptedException e)
        {
            throw JMSExceptionUtil.createJMSException(progress.message.client.prAccessor.getString("STR006"), "-24", e);
        }
    }

    private void checkClosedOrError() throws JMSException
    {
        if (m_error != null)
            throw m_error;
        if (m_isClosed)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("TRANSFER_CLOSED"), "-3002", null);
    }

    /**
     * Throws the error that ended the transfer, after releasing the sender, or TRANSFER_CLOSED
     * once the sender is closed.
     */
    private void checkTransfer() throws JMSException
    {
        if (m_error != null)
            shutdown();
        checkClosedOrError();
    }

    /**
     * Closes the windows, the consumer and the sessions, and wakes every waiting thread.
     */
    private void shutdown() throws JMSException
    {
        synchronized (m_syncObject)
        {
            if (m_isClosed)
                return;
            m_isClosed = true;
            m_syncObject.notifyAll();
        }
        if (m_fragmentSender != null)
        {
            m_fragmentSender.close();
            m_controlSender.close();
        }
        if (m_session != null)
        {
            m_controlConsumer.close();
            m_ackSession.close();
            m_session.close();
        }
    }

    /**
     * Receives the control messages of the receiver, in order.
     */
    class ControlListener implements MessageListener
    {
        public void onMessage(javax.jms.Message message)
        {
            try
            {
                if (m_isClosed || !m_controlReceiver.accept(message))
                    return;
                StreamMessage msg = (StreamMessage) message;
                switch (msg.getIntProperty(Constants.TYPE))
                {
                    case Constants.SYN_ACK_TYPE:
                        msg.readInt();
                        String queueName = msg.readString();
                        synchronized (m_syncObject)
                        {
                            if (m_remoteQueue == null && !m_isClosed)
                                openSenders(queueName);
                            m_syncObject.notifyAll();
                        }
                        break;

                    case Constants.INFO_REPLY_TYPE:
                        remoteInformationSet(msg);
                        break;

                    case Constants.ERROR_TYPE:
                        msg.readInt();
                        int code = msg.readInt();
                        handleError(new JMSChannelException(msg.readString(), String.valueOf(code), null, true), true);
                        break;

                    case Constants.COMPLETE_TYPE:
                        synchronized (m_syncObject)
                        {
                            m_isRemoteComplete = true;
                            m_syncObject.notifyAll();
                        }
                        if (m_fragmentSender != null)
                            m_fragmentSender.allMessagesAcked();
                        break;

                    case Constants.CLOSE_TYPE:
                    case Constants.CANCEL_TYPE:
                        m_isRemoteClosed = true;
                        if (m_listener != null)
                            m_listener.handleMessage(msg);
                        else
                            close(false);
                        break;

                    case Constants.INFO_SET_REQUEST_TYPE:
                        if (m_listener != null)
                            m_listener.handleMessage(msg);
                        break;
                }
            }
            catch (JMSException e)
            {
                handleError(e, false);
            }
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
