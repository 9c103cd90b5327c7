package progress.message.jimpl.channel;

import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import javax.jms.TransactionRolledBackException;

import progress.message.client.prAccessor;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Session;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.jimpl.channel.util.Constants;
import progress.message.util.DebugState;
import progress.message.util.LinkedList;
import progress.message.util.ListNode;
import progress.message.zclient.DebugObject;

/** 
 * <P>WindowedSender associated with message channels.</P>
 * 
 * <P><B>Threading Model:</B></P>
 * <P>
 * The Message Listener receives ACK messages for this channel on the ACK receiver session thread.
 * m_ackSyncObject is used to synchronize the sending thread with the ACK receiver thread.
 * <BR>
 * Where several locks are needed they are acquired in this order: m_ackSyncObject,
 * m_allAcksReceivedSyncObject, m_clearSyncObject.
 * </P>
 */
public class WindowedSender extends DebugObject implements QueueSender
{
    private int m_maxSize;
    private int m_maxRetryCount;
    private int m_retryCount;
    private int m_bypassRetryCount;
    private long m_retryInterval;
    private int m_elementCount;
    private int m_currentSequenceNumber;
    private boolean m_isClosed = false;
    private LinkedList m_window; //linked list of messages awaiting an ACK
    private Object m_ackSyncObject = new Object();
    private Object m_allAcksReceivedSyncObject = new Object();
    private Object m_bypassAckSyncObject = new Object();
    private boolean m_bypassAckReceived = false;
    private int m_bypassSN = Constants.BYPASS_WINDOW;
    private QueueSender m_sender;
    private QueueReceiver m_receiver;
    private Session m_receiverSession;
    private Session m_transactedSession;
    private String m_uuid;
    private long m_UUIDttl;
    private String m_channelID;
    private int m_transactionState = 14;
    private Queue m_receiverQueue;
    private Integer m_windowID;
    private Object m_clearSyncObject = new Object();
    private boolean m_isStopped = false;
    private boolean m_isContinued = false;
    private static int s_nextWindowID = 0;
    private Hashtable m_windowHash = new Hashtable();

    private WindowController m_windowController;

    /**
     * Constructor for the WindowedSender
     *
     * @param sender message channel sender
     * @param windowSize number of messages that are sent before
     * an ACK of at least one must be received to continue
     * @param retryInterval how long to wait between retries
     * @param  maxRetryCount number of retries before the flow is stopped
     * @param receiverSession session which is used to create the receiver.
     */
    public WindowedSender(QueueSender sender, int windowSize, int maxRetryCount,
             long retryInterval, javax.jms.Session receiverSession, Queue receiverQueue) 
		throws JMSException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "WindowedSender" : null);

        m_maxSize = windowSize;
        m_maxRetryCount = maxRetryCount;
        m_retryInterval = retryInterval;
        m_window = new LinkedList();
        m_sender = sender;

		// IDs come from a static counter so every sender in the JVM has a distinct window ID, used
		// in the ack selector below.
		synchronized (WindowedSender.class)
		{
			m_windowID = new Integer(s_nextWindowID++);
		}
		m_windowHash.put(m_windowID, this);

        // The selector receives only acks for this window ID.
        m_receiver = new progress.message.jimpl.QueueReceiver(
            (Session) receiverSession, 
            (progress.message.jclient.Queue) receiverQueue,
            Constants.WINDOW_ID + " = " + m_windowID + " AND " +
            Constants.TYPE + " = " + Constants.ACK_TYPE);
            
        m_receiver.setMessageListener(new AckMessageListener());

		m_receiverSession = (Session)receiverSession;
		// The receiver session is started so acks flow from construction on.
		m_receiverSession.start();
		
		m_receiverQueue = receiverQueue;
    }

    /**
     * Sets the UUID for the message send
     *
     * @param uuid UUID which represents the message
     * @param ttl How long the UUID should be kept around for (milliseconds)
     */
    public void setUUID(String uuid, long ttl, String channelID, ChannelQueueSession session)
    {
        m_uuid = uuid;
        m_UUIDttl = ttl;
        m_transactedSession = session;
        m_channelID = channelID;
    }

    public void setTransactionState(int state)
    {
        m_transactionState = state;
    }

    /**
     * Checks to see if duplicate detection is on
     *
     * @return whether duplicate detection is on
     */
    public boolean isDuplicateDetect()
    {
        return (m_uuid != null);
    }

    public void setRetryInterval(long milliseconds)
    {
        m_retryInterval = milliseconds;
    }

    public void setRetryCount(int count)
    {
        m_maxRetryCount = count;
    }

    public int getRetryCount()
    {
        return (m_maxRetryCount);
    }

    public long getRetryInterval()
    {
        return (m_retryInterval);
    }

    int getLastSentSN()
    {
        return (m_currentSequenceNumber);
    }

    void setSN(int sequenceNumber)
    {
        restoreSender(sequenceNumber);
    }

    void controlTraverse(ChannelVisitor v)
    {
        v.onControlSender(this);
    }

    void fragmentTraverse(ChannelVisitor v)
    {
        v.onFragmentSender(this);
    }

    void restoreSender(int lastAckSN)
    {
        m_currentSequenceNumber = lastAckSN;
    }

    /**
     * Clears the ack list and resets the sequence number to that of
     * the oldest unacknowledged message.
     */
    void clear()
    {
        synchronized (m_ackSyncObject)
        {
            synchronized (m_allAcksReceivedSyncObject)
            {
                synchronized (m_clearSyncObject)
                {
                    try
                    {
                        ListNode head = m_window.head();
                        // With nothing pending the next send keeps the next SN.
                        if (head != null)
                        {
                            // Rewinds to the oldest unacked message so the next send reuses its
                            // SN: a head at SN 7 gives 7.
                            m_currentSequenceNumber =
                                ((javax.jms.Message) head.obj).getIntProperty(Constants.SEQUENCE_NUMBER);
                        }
                    } catch (JMSException e)
                    {
                        if (DEBUG)
                        {
                            e.printStackTrace();
                        }
                    }

                    // A fresh list replaces the old one instead of emptying it in place; appends
                    // hold m_clearSyncObject so they cannot land on the discarded list.
                    m_window = new LinkedList();
                    m_elementCount = 0;
                    // Wakes senders blocked on a full window so they see the empty window.
                    m_ackSyncObject.notifyAll();
                } //end synchronize on clear
            } //end synchronize on all ACKS received
        } //end synchronize on ack
    }

    /**
     * Resets the retry counts to 0 and wakes up waiting senders.
     */
    void resetAndRetry()
    {
        synchronized (m_ackSyncObject)
        {
            m_retryCount = 0;
            // Waiting senders retry at once with a fresh retry budget.
            m_ackSyncObject.notifyAll();
        } //end synchronize on ack object

        synchronized (m_bypassAckSyncObject)
        {
            m_bypassRetryCount = 0;
            m_bypassAckSyncObject.notifyAll();
        }
    }

    /**
     * Sets the m_isStopped state to true, so messages will not be resent.
     * Notifies any waiting threads.
     */
    void stop()
    {
        if (DEBUG)
        {
            debug("Stop called!");
        }

        synchronized (m_ackSyncObject)
        {
            // Stopping also releases threads waiting for all acks below.
            m_isStopped = true;
            m_ackSyncObject.notifyAll();
        }

        synchronized (m_allAcksReceivedSyncObject)
        {
			m_allAcksReceivedSyncObject.notifyAll();
			if (DEBUG) debug("Notified all acks received");
        }
    }

    /**
     * Sets the m_isStopped state to false, so sending proceeds normally
     */
    void start()
    {
        synchronized (m_ackSyncObject)
        {
            m_isStopped = false;
        }
    }

    /**
     * Sends the Message with the PERSISTENT delivery mode, the
     * default priority and the retry interval as time to live.
     * Blocks while the window is full.
     * 
     * @param queue the queue on which to send the message
     * @param msg the message to send
     */
    public void send(Queue queue, javax.jms.Message msg) throws JMSException
    {
        sendInternal(queue, msg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, m_retryInterval);
    }

    /**
     * Sends the Message with the PERSISTENT delivery mode, the
     * default priority and the retry interval as time to live.
     * Blocks while the window is full.
     * 
     * @param msg the message to send
     */
    public void send(javax.jms.Message msg) throws JMSException
    {
        sendInternal(null, msg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, m_retryInterval);
    }

    /**
     * Sends the Message with the specified delivery mode, priority
     * and TTL.
     *
     * @param msg the message to send
     * @param deliveryMode the delivery mode for the message.
     * @param priority the priority for the message.
     * @param timeToLive the message's lifetime (in milliseconds).
     */
    public void send(javax.jms.Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        sendInternal(null, msg, deliveryMode, priority, timeToLive);
    }

    /**
     * Sends the Message with the specified delivery mode, priority
     * and TTL.
     *
     * @param queue the queue on which to send the message
     * @param msg the message to send
     * @param deliveryMode the delivery mode for the message.
     * @param priority the priority for the message.
     * @param timeToLive the message's lifetime (in milliseconds).
     */
    public void send(Queue queue, javax.jms.Message msg, int deliveryMode, int priority,
                     long timeToLive) throws JMSException
    {
        sendInternal(queue, msg, deliveryMode, priority, timeToLive);
    }

	/**
	 * Sends the Message with the specified delivery mode, priority
	 * and TTL on the specified destination.
	 *
	 * @param dest the queue on which to send the message
	 * @param msg the message to send
	 * @param deliveryMode the delivery mode for the message.
	 * @param priority the priority for the message.
	 * @param timeToLive the message's lifetime (in milliseconds).
	 * 
	 * @exception javax.jms.IllegalStateException if the destination is not a queue.
	 */ 
	public void send(Destination dest, Message msg, int deliveryMode, int priority, long timeToLive)
		throws JMSException
	{
		if (dest instanceof Queue) {
			sendInternal((Queue)dest, msg, deliveryMode, priority, timeToLive);
		}
		else
		{
			throw new javax.jms.IllegalStateException("WindowedSender cannot send to Topic");
		}
	}

    /**
	 * Sends the Message with the PERSISTENT delivery mode, the
	 * default priority and the retry interval as time to live.
	 *		
	 * @param dest the queue on which to send the message
	 * @param msg the message to send
	 * 
	 * @exception javax.jms.IllegalStateException if the destination is not a queue.
     */
    public void send(Destination dest, Message msg)
			throws JMSException
    {
		if (dest instanceof Queue) {
            sendInternal((Queue) dest, msg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, m_retryInterval);
		}
		else
		{
			throw new javax.jms.IllegalStateException("WindowedSender cannot send to Topic");
		}
    }


    /**
     * Sends the Message with the specified delivery mode, priority
     * and TTL, blocking and resending the window while it is full.
     *
     * @param msg the message to send
     * @param deliveryMode the delivery mode for the message.
     * @param priority the priority for the message.
     * @param timeToLive the message's lifetime (in milliseconds).
     * 
     */
    private void sendInternal(Queue queue,
        javax.jms.Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        //so others know what sequence this is
        ((progress.message.jimpl.Message) msg).getProperties().put(Constants.SEQUENCE_NUMBER,
            new Integer(m_currentSequenceNumber));

		((progress.message.jimpl.Message) msg).getProperties().put(
			Constants.WINDOW_ID, m_windowID);

        // Closed or stopped senders drop the message silently without throwing.
        if (m_isClosed || m_isStopped) return;

        // Blocks while the window is full; each retry interval without an ack resends the whole
        // window.
        while (m_elementCount >= m_maxSize)
        {
	        try {
	        	synchronized (m_ackSyncObject)
		        {
		            try
		            {
		                // Waits at most one retry interval; acks, clear, stop, close and
		                // resetAndRetry all notify this object.
		                m_ackSyncObject.wait(m_retryInterval);
		            } catch (InterruptedException e)
		            {
		                throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
		            }
		        }
	        	
		        //exit out of the send method if we are closed or stopped 
		        if (m_isClosed || m_isStopped)
		        {
		            return;
		        }
		        
		        // Rechecked because acks may have freed space during the wait; resending only
		        // happens on a real timeout.
		        if (m_elementCount >= m_maxSize)
		        {
		            resendWindowedMsgs(queue, deliveryMode, priority, timeToLive);
		        }
	        } catch (InvalidDestinationException e)
	        {
	        	// ignored, the window is resent on the next pass
	        } catch (JMSException e)
	        {
				// ignore flow control exceptions, so retry sender can resend
	        	if (!ErrorCodes.testException(e, -16))
	        	{
	            	throw new JMSChannelException(progress.message.jimpl.channel.util.prAccessor.getString("INTERNAL_ERROR"),"-3006", e, false);
	        	}
		        else if (DEBUG) debug("Flow control exception, dropping message");
	        }
        }

        // A successful slot resets the timeout count for the next full window.
        m_retryCount = 0;

        //synchronize so resendWindowedMsgs isn't ruining this
        synchronized (m_ackSyncObject)
        {
			//synchronize here so clear doesn't clear old list
            synchronized (m_clearSyncObject)
            {
                // The message is added to the window before it is sent, so even if the send fails
                // it stays pending and is resent on timeout.
                m_window.append(msg);
                m_elementCount++;
            }
        }

        if (DEBUG)
        {
            debug("sending data, SN: " + m_currentSequenceNumber);
        }

        // Advanced after stamping, so the message carries the SN as it was before the increment.
        m_currentSequenceNumber++;

		try {
            if (queue == null)
		    	m_sender.send(msg, deliveryMode, priority, timeToLive);
            else
	            m_sender.send(queue, msg, deliveryMode, priority, timeToLive);
		} catch (InvalidDestinationException e)
        {
        	// ignored, the message stays in the window and is resent
        } catch (JMSException e)
        {
			// ignore flow control exceptions, so retry sender can resend
        	if (!ErrorCodes.testException(e, -16))
        	{
            	throw new JMSChannelException(progress.message.jimpl.channel.util.prAccessor.getString("INTERNAL_ERROR"),"-3006", e, false);
        	}
	        else if (DEBUG) debug("Flow control exception, dropping message");
        }
    }

    /**
     * Retries all messages in the current window
     *
     */
    private void resendWindowedMsgs(Queue queue, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        javax.jms.Message resendMsg = null;

        //synchronize on clear sync object to keep elementCount and m_retryCount from being changed
        //in between the comparisons of the two values
        synchronized (m_clearSyncObject)
        {
            // Retry counting happens on entry: after m_maxRetryCount unacked resends, the next
            // attempt times out.
            if (m_retryCount >= m_maxRetryCount)
            {
				JMSChannelException e = new JMSChannelException(progress.message.jimpl.channel.util.prAccessor.getString("RETRY_TIMEOUT"),"-3001", null, false);
                if (hasWindowController())
                {
                    handleWindowControl(WindowController.RETRY_TIMEOUT, e);
                    if (!m_isContinued && !m_isClosed)
                    {
                        // Resets the flag; the controller was not continued on this branch anyway.
                        m_isContinued = false;
                        if (hasWindowController()) m_windowController.cancel();

						// Access the JMS connection to see if exceptionListener
						// has been set
						ExceptionListener el = 
							m_receiverSession.getJconnection().getExceptionListener();
							
						// If ExceptionListener present, deliver an
						// async exception - implicit cancel occurred
						if (el !=null) {
					 		el.onException(JMSExceptionUtil.createJMSException(
					 			progress.message.jimpl.channel.util.prAccessor.getString("IMPLICIT_CANCEL"),
                                "-3005",
					 			e));
						}
						
                        // On an implicit cancel the exception listener is told asynchronously and
                        // the caller also gets the timeout.
                        throw e;
                    }
                }
                else
                {
                    //timeout!
                    throw e;
                }
            }

            ListNode node = m_window.head();

            // Every pending message is resent in SN order with the caller's delivery settings.
            while (node != null)
            {
                resendMsg = (javax.jms.Message) node.obj;

                if (resendMsg != null)
                {
					try {
                        if (DEBUG)
                        {
                            debug("Resending message SN: " +
                                resendMsg.getIntProperty(Constants.SEQUENCE_NUMBER));
                        }
                        if (queue == null)
    	                    m_sender.send(resendMsg, deliveryMode, priority, timeToLive);
                        else
	                    	m_sender.send(queue, resendMsg, deliveryMode, priority, timeToLive);

					} catch (InvalidDestinationException e)
					{
						// ignore.  Only the one destination was invalid.
					} catch (JMSException e)
					{
						// ignore exceptions if these relate to flow control, handle
						// other errors
						if (!ErrorCodes.testException(e, -16))
						{
							throw new JMSChannelException(progress.message.jimpl.channel.util.prAccessor.getString("INTERNAL_ERROR"),"-3006", e, false);
						}
						else if (DEBUG) debug("Message dropped due to flow control");
					}
                }

                node = node.next();
            }

            //increment retry count, test for maxRetryCount at beginning of method
            if (m_isContinued)
            {
                m_retryCount = 0;
                m_isContinued = false;
            } else
            {
                m_retryCount++;
            }
        }
    }

    /**
     * Calls window control with the exception and rethrows it
     *
     * @param e JMSException
     *
     * @exception JMSChannelException.
     */
    private void handleJMSException(JMSChannelException e)
        throws JMSException
    {
        if (DEBUG)
        {
            debug("Got JMSException in Windowed Sender");
            e.printStackTrace();
        }

        // The window controller is given the underlying cause if there is one.
        Exception ex = e.getLinkedException();

        if (ex != null) 
			handleWindowControl(WindowController.INTERNAL_ERROR, ex);
        else 
			handleWindowControl(WindowController.INTERNAL_ERROR, e);

        throw e;
    }

    /**
     * Calls window control
     *
     * @param status type of error that occurred: WindowController.RETRY_TIMEOUT or INTERNAL_ERROR.
     */
    private void handleWindowControl(int status, Exception e)
    {
        if (hasWindowController()) m_windowController.windowControl(status, e);
    }

    /**
     * Checks if there is a window controller
     *
     * @return True if there is a window controller
     */
    private boolean hasWindowController()
    {
        return m_windowController != null;
    }

    /**
     * Called from windowController to continue
     */
    void continueTrying()
    {
        m_isContinued = true;
    }

    /**
     * Sends the Message with the PERSISTENT delivery mode, the
     * default priority and the retry interval as time to live.
     * 
     * The message is marked with the bypass sequence number and
     * does not use the window.
     */
    synchronized void sendBypassAll(javax.jms.Message msg) throws JMSException
    {
        sendBypassAll(null, msg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, m_retryInterval);
    }

    /**
     * Sends the Message with the specified delivery mode, priority
     * and TTL.
     *
     * @param msg the message to send
     * @param deliveryMode the delivery mode for the message.
     * @param priority the priority for the message.
     * @param timeToLive the message's lifetime (in milliseconds).
     * 
     * The message is marked with the bypass sequence number and
     * does not use the window.
     */
    synchronized void sendBypassAll(
        javax.jms.Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        sendBypassAll(null,msg, deliveryMode, priority, timeToLive);
    }

	/**
	 * Sends a bypass message and waits for its ack, retrying up to the
	 * maximum retry count. Commits the transacted session if duplicate
	 * detection is on.
	 */
    synchronized void sendBypassDupDetectOrder(javax.jms.Message msg) throws JMSException
    {
        sendBypassDupDetectOrder(null,msg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, m_retryInterval);
    }


    /**
	 * Sends a bypass message and waits for its ack, retrying up to the
	 * maximum retry count. Commits the transacted session if duplicate
	 * detection is on.
     */
    synchronized void sendBypassDupDetectOrder(Queue queue, javax.jms.Message msg,
         int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
		// Only the first send commits with the UUID; retries commit plainly so the
		// duplicate-detect entry is registered once.
		boolean sendDupDetect = isDuplicateDetect();

        synchronized (m_bypassAckSyncObject)
        {
            //so others know what sequence this is
            ((progress.message.jimpl.Message) msg).getProperties().put(Constants.SEQUENCE_NUMBER,
                new Integer(m_bypassSN));
            ((progress.message.jimpl.Message) msg).getProperties().put(
				Constants.WINDOW_ID, m_windowID);

            // Retries until acked or retries exhausted; the ack arrives on the receiver thread via
            // ack().
            while (m_bypassRetryCount <= m_maxRetryCount && !m_bypassAckReceived)
            {
                try {
                    if (queue == null)
                        m_sender.send(msg, deliveryMode, priority, timeToLive);
                    else
                        m_sender.send(queue, msg, deliveryMode, priority, timeToLive);
					if (isDuplicateDetect()) {
						if (sendDupDetect) {
							m_transactedSession.commit(m_uuid, m_UUIDttl, true, m_transactionState, m_channelID);	
							sendDupDetect = false;
						} else {
							m_transactedSession.commit();
						}
					}
                } catch (TransactionRolledBackException e)
                {
                    JMSException result = new ChannelDuplicateDetectException(e.getMessage());
                    result.setLinkedException(e);
                    throw result;
                } catch (InvalidDestinationException e)
                {
                	// ignored, the bypass message is retried
                } catch (JMSException e)
		        {
					// ignore flow control exceptions, so retry sender can resend
		        	if (!ErrorCodes.testException(e, -16))
                    {
                        throw new JMSChannelException(e.getMessage(),e.getErrorCode(), e, false);
                    }
                }

                try
                {
                    m_bypassAckSyncObject.wait(m_retryInterval);
					// Only timeouts count as retries; a notify after an ack ends the loop.
					if (!m_bypassAckReceived) m_bypassRetryCount++;
                } catch (InterruptedException e)
                {
		            throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
                }
            }

	    	// Reached only after m_maxRetryCount + 1 unacked sends.
	    	if (m_bypassRetryCount > m_maxRetryCount)
		    {
				throw new JMSChannelException(progress.message.jimpl.channel.util.prAccessor.getString("RETRY_TIMEOUT"),"-3001", null, false);
		    }
        }

        // Reset outside the lock for the next bypass send; a timeout throws before reaching here
        // so the counters stay set.
        m_bypassRetryCount = 0;
        m_bypassAckReceived = false;
    }

	/**
	 * @param queue the queue to send this bypass message to.  Null if should send on
	 * the queue that the sender constructed with.
	 */
    void sendBypassAll(Queue queue, javax.jms.Message msg,
         int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        //so others know what sequence this is
        ((progress.message.jimpl.Message) msg).getProperties().put(Constants.SEQUENCE_NUMBER,
            new Integer(Constants.BYPASS_ALL));
        ((progress.message.jimpl.Message) msg).getProperties().put(
			Constants.WINDOW_ID, m_windowID);

    		try
            {
                if (queue == null)
                    m_sender.send(msg, deliveryMode, priority, timeToLive);
                else
                    m_sender.send(queue, msg, deliveryMode, priority, timeToLive);
    		} catch (InvalidDestinationException e)
            {
    			// ignored
    		} catch (JMSException e)
            {
                if (!ErrorCodes.testException(e, -16))
                {
                    handleJMSException(new JMSChannelException(e.getMessage(),e.getErrorCode(), e, false));
                }
            }

    }

    /**
     * Clears the window and notifies threads waiting for all acks
     *
     */
    void allMessagesAcked()
    {
		// clear() is run before notifying so waiters see an empty window.
		clear();
        synchronized (m_allAcksReceivedSyncObject)
        {
            m_allAcksReceivedSyncObject.notifyAll();
        }
    }

    /**
     * Blocks until all windowed messages are acked, the sender is closed or stopped,
     * resending the window each time the retry interval elapses.
	 * 
     * @param deliveryMode the delivery mode used for resending.
     * @param priority the priority used for resending.
     * @param timeToLive the lifetime (in milliseconds) used for resending.
     *
     */
    void waitForAllMessagesAcked(int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        m_retryCount = 0;

		if (DEBUG) {
			debug("Waiting for all messages acked");
		}
        synchronized (m_allAcksReceivedSyncObject)
        {
            // Returns without error when closed or stopped even if messages remain unacked.
            while (m_elementCount != 0 && !m_isClosed && !m_isStopped)
            {
                try
                {
                    m_allAcksReceivedSyncObject.wait(m_retryInterval);
					
					if (m_isClosed || m_isStopped) {
						if (DEBUG) debug("Connection stopped or closed, returning");
						break;
					}
					
					if (DEBUG) debug("All Acks received notified. Element Count: "+ m_elementCount);
					
                    // Still pending after the wait means the interval elapsed, so the window is
                    // resent; this can throw the retry timeout.
                    if (m_elementCount != 0)
                    {
                        //notified but still got messages, must have timed out
                        //so resend
                        resendWindowedMsgs(null, deliveryMode, priority, timeToLive);
                    }
                } catch (InterruptedException e)
                {
                    throw JMSExceptionUtil.createJMSException(
						prAccessor.getString("STR006"), "-24", e);
                }
            }
        }
    }

    /**
     * Processes an ack. Bypass acks (sequence numbers of -3 and below) wake up
     * the bypass sender; other acks remove messages up to the acked SN from the window.
     *
     * @param sequenceNumber is the SN to remove from the ACK list
     *
     */

    void ack(int sequenceNumber)
    {
        // Sequence numbers of -3 and below belong to bypass messages; the window itself never
        // holds them.
        if (sequenceNumber <= Constants.BYPASS_WINDOW)
        {
            synchronized (m_bypassAckSyncObject)
            {
                // Only the ack of the awaited bypass SN moves m_bypassSN down; a repeated or stale
                // ack leaves it as it is.
                if (sequenceNumber == m_bypassSN)
                {
                    m_bypassAckReceived = true;
                    m_bypassAckSyncObject.notifyAll();
                    // Bypass SNs count down from -3 (-3, -4, -5, ...) and never collide with
                    // window SNs or the -2 used by sendBypassAll.
                    m_bypassSN--;
                }
            }
        } else
        {
            // The three locks are taken in the documented order (ack, all-acks, clear) to match
            // clear() and avoid deadlock.
            synchronized (m_ackSyncObject)
            {
                synchronized (m_allAcksReceivedSyncObject)
                {
                    synchronized (m_clearSyncObject)
                    {
                        ListNode node = m_window.head();
                        int currentAck = 0;

                        if (node != null)
                        {
                            try
                            {
                                currentAck =
                                    ((javax.jms.Message) node.obj).getIntProperty(Constants.SEQUENCE_NUMBER);
                                if (DEBUG)
                                {
                                    debug("Current ack is: " + currentAck);
                                }
                            } catch (JMSException e)
                            {
                                if (DEBUG)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // Acks are cumulative and matched against the head only, so the window
                            // must stay ordered by SN as sendInternal appends it.
                            if (sequenceNumber == currentAck)
                            {
                                if (DEBUG)
                                {
                                    debug("ack is equal to my currentAck");
                                }
                                m_window.remove(node);
                                m_elementCount--;
                                m_ackSyncObject.notifyAll();

                            } else if (sequenceNumber > currentAck)
                            {
                                if (DEBUG)
                                {
                                    debug("Ack is in the future");
                                }
                                // An ack acknowledges every message up to its SN: with the head at
                                // SN 5 and an ack of 8, 8 - 5 + 1 = 4 messages are removed, capped
                                // at the window size.
                                int removeCount = sequenceNumber - currentAck + 1;
                                removeCount = (removeCount > m_elementCount) ? m_elementCount : removeCount;

                                for (int count = 0; count < removeCount; count++)
                                {
                                    m_window.remove(m_window.head());
                                    if (DEBUG)
                                    {
                                        debug("removed message");
                                    }
                                    m_elementCount--;
                                    m_ackSyncObject.notifyAll();
                                }

                            } else
                            {
                                //the ack is in the past, so we don't need to process it
                                if (DEBUG)
                                {
                                    debug("Ack is in the past");
                                }
                            }

                            // Wakes waitForAllMessagesAcked once the window is empty.
                            if (m_elementCount == 0)
                            {
                                m_allAcksReceivedSyncObject.notifyAll();
                            }
                        }
                    } //end synchronize on clear sync object
                } //end synchronize on wait for all messages acked
            } //end synchronize on ack
        } //end else on bypass
    } //end ack method

    void setWindowController(WindowController wc)
    {
        m_windowController = wc;
    }

    /**
     * Gets the destination associated with this <CODE>MessageProducer</CODE>.
     *
     * @return this producer's <CODE>Destination</CODE>/<CODE>Queue</CODE>.
     */
    public Queue getQueue() throws JMSException
    {
        return m_sender.getQueue();
    }

    /**
     * Gets the destination associated with this <CODE>MessageProducer</CODE>.
     *
     * @return this producer's <CODE>Destination</CODE>/<CODE>Queue</CODE>.
     */
    public Destination getDestination() throws JMSException
    {
        return m_sender.getQueue();        
    }

    /**
     * Close the message producer.
     * This operation shall close this producer.
     * @exception JMSException if the <CODE>MessageProducer</CODE> could not be closed.
     */

    public void close() throws JMSException
    {
    	synchronized (m_ackSyncObject)
    	{
			// Deregisters before closing; waiting senders then see m_isClosed and return.
			m_windowHash.remove(m_windowID);
            m_sender.close();
            m_receiver.close();
        	m_isClosed = true;
        	m_ackSyncObject.notifyAll();
    	}
    }

    /**
     * Get the delivery mode for this producer.
     *
     * @return The message delivery mode.
     * @exception JMSException if the <CODE>MessageProducer</CODE> 
     *	       could not get its delivery mode.
     */
    public int getDeliveryMode()  throws JMSException
    {
        return m_sender.getDeliveryMode();
    }

    /**
     * Get the value of the <CODE>DisableMessageID</CODE>.
     *
     * @return true if message IDs disabled.
     * @exception JMSException if the <CODE>MessageProducer</CODE> 
     *	       could not get its <CODE>DisableMessageID</CODE> value.
     */

    public boolean getDisableMessageID() throws JMSException
    {
        return m_sender.getDisableMessageID();
    }

    /**
     * Get an indication of whether message timestamps are disabled.
     *
     * @return true if message timestamps are disabled.
     * @exception JMSException if the <CODE>MessageProducer</CODE> 
     *	       could not get the <CODE>DisableMessageTimestamp</CODE> value.
     */
    public boolean getDisableMessageTimestamp() throws JMSException
    {
        return m_sender.getDisableMessageTimestamp();
    }

    /**
     * Gets the producer's default priority.
     * @return The message producer's default priority.
     * @exception JMSException if the <CODE>MessageProducer</CODE> 
     *	       could not get its priority. 
     */
    public int getPriority() throws JMSException
    {
        return m_sender.getPriority();
    }

    /**
     * Gets the producer's default Time to Live.
     *
     * @return The message producer's default Time to Live.
     * @exception JMSException if the <CODE>MessageProducer</CODE> 
     *	       could not get its TTL.
     */
    public long getTimeToLive() throws JMSException
    {
        return m_sender.getTimeToLive();
    }

    /**
     * Set the producer's default delivery mode.	 
     *
     * @param deliveryMode the message delivery mode. 
     * 
     * @exception JMSException if the <CODE>MessageProducer</CODE>
     *				could not set its delivery mode.
     */
    public void setDeliveryMode(int deliveryMode)  throws JMSException
    {
        m_sender.setDeliveryMode(deliveryMode);
    }

    /**
     * Set the value of the <CODE>DisableMessageID</CODE>.
     *
     * @param messageId indicate if message IDs are disabled, pass true to disable.
     * @exception JMSException if the <CODE>MessageProducer</CODE>
     *				could not set the <CODE>DisableMessageID</CODE> value.
     */
    public void setDisableMessageID(boolean messageId) throws JMSException
    {
        m_sender.setDisableMessageID(messageId);
    }

    /**
     * Indicate whether message timestamps are disabled.
     *
     * @param disable indicate if message timestamps are disabled, 
     *				pass true to disable.
     * 
     * @exception JMSException if the <CODE>MessageProducer</CODE> could not
     *				set the <CODE>DisableMessageTimestamp</CODE> value.
     */
    public void setDisableMessageTimestamp(boolean disable) throws JMSException
    {
        m_sender.setDisableMessageTimestamp(disable);
    }

    /**
     * Set the producer's default priority.
     *
     * @param priority the message priority.
     * @exception JMSException if the <CODE>MessageProducer</CODE> could not
     *				set its priority.
     */
    public void setPriority(int priority) throws JMSException
    {
        m_sender.setPriority(priority);
    }

    /**
     * Set the producer's default Time to Live.
     *
     * @param timeToLive the message's default lifetime (in milliseconds).
     * @exception JMSException if the <CODE>MessageProducer</CODE> could not
     *				set its TTL.
     */
    public void setTimeToLive(long timeToLive) throws JMSException
    {
        m_sender.setTimeToLive(timeToLive);
    }

	boolean isStopped()
	{
		return m_isStopped;
	}
	
	boolean isCallback() {
		return CALLBACK;
	}
	
	boolean isDebug() {
		return DEBUG;
	}
	
	private void myCallback(String s, int method, Object param) {
		callback(s, method, param);
	}
	

    class AckMessageListener implements MessageListener
    {
        public void onMessage(javax.jms.Message msg)
        {
            try
            {
                StreamMessage sm = (StreamMessage)msg;
                // skip the version
                sm.readInt();
                int sequenceNumber = sm.readInt();
                if (isCallback()) myCallback("Ack received. SN: "+ sequenceNumber, 1, null);
                ack(sequenceNumber);
            } catch (JMSException e)
            {
                if (isDebug())
                {
                    e.printStackTrace();
                }
            }

        }
    }
}
