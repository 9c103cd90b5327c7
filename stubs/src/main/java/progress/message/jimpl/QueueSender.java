// Stand-in for the client runtime: an in-memory queue producer (not the real product).
package progress.message.jimpl;

import java.util.concurrent.atomic.AtomicLong;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;

/**
 * A producer that sends copies of messages to queues of the in-memory broker.
 */
public class QueueSender implements javax.jms.QueueSender
{
    private static final AtomicLong s_nextMessageID = new AtomicLong();

    private final Session m_session;
    private final javax.jms.Queue m_queue;
    private volatile boolean m_closed;
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = 4;
    private long m_timeToLive;
    private boolean m_disableMessageID;
    private boolean m_disableMessageTimestamp;

    /**
     * @param session the session the sends belong to
     * @param queue the queue, or null to name the queue on each send
     */
    public QueueSender(Session session, javax.jms.Queue queue)
    {
        m_session = session;
        m_queue = queue;
    }

    /** @return the queue, or null */
    public javax.jms.Queue getQueue() throws JMSException { return m_queue; }
    /** @return the queue, or null */
    public Destination getDestination() throws JMSException { return m_queue; }
    /** @param disable the disable-message-ID hint */
    public void setDisableMessageID(boolean disable) throws JMSException { m_disableMessageID = disable; }
    /** @return the disable-message-ID hint */
    public boolean getDisableMessageID() throws JMSException { return m_disableMessageID; }
    /** @param disable the disable-timestamp hint */
    public void setDisableMessageTimestamp(boolean disable) throws JMSException { m_disableMessageTimestamp = disable; }
    /** @return the disable-timestamp hint */
    public boolean getDisableMessageTimestamp() throws JMSException { return m_disableMessageTimestamp; }
    /** @param mode the default delivery mode */
    public void setDeliveryMode(int mode) throws JMSException { m_deliveryMode = mode; }
    /** @return the default delivery mode */
    public int getDeliveryMode() throws JMSException { return m_deliveryMode; }
    /** @param priority the default priority */
    public void setPriority(int priority) throws JMSException { m_priority = priority; }
    /** @return the default priority */
    public int getPriority() throws JMSException { return m_priority; }
    /** @param timeToLive the default time to live in milliseconds */
    public void setTimeToLive(long timeToLive) throws JMSException { m_timeToLive = timeToLive; }
    /** @return the default time to live in milliseconds */
    public long getTimeToLive() throws JMSException { return m_timeToLive; }

    /** Closes this sender; later sends throw IllegalStateException. */
    public void close() throws JMSException
    {
        m_closed = true;
    }

    /** Sends to this sender's queue with the default settings. */
    public void send(javax.jms.Message message) throws JMSException
    {
        send(null, message, m_deliveryMode, m_priority, m_timeToLive);
    }

    /** Sends to this sender's queue. */
    public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        send(null, message, deliveryMode, priority, timeToLive);
    }

    /** Sends to the given queue with the default settings. */
    public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException
    {
        send(queue, message, m_deliveryMode, m_priority, m_timeToLive);
    }

    /** Sends to the given queue. */
    public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        send((Destination) queue, message, deliveryMode, priority, timeToLive);
    }

    /** Sends to the given queue with the default settings. */
    public void send(Destination destination, javax.jms.Message message) throws JMSException
    {
        send(destination, message, m_deliveryMode, m_priority, m_timeToLive);
    }

    /**
     * Sets the send headers on the message and sends a copy of it, to destination or, when that
     * is null, to this sender's queue. The copy is held until commit in a transacted session.
     */
    public void send(Destination destination, javax.jms.Message message, int deliveryMode, int priority,
        long timeToLive) throws JMSException
    {
        if (m_closed)
            throw new IllegalStateException("The sender is closed");
        // A queue given to a sender that already has one is used here; JMS would throw
        // UnsupportedOperationException. A destination that is not a Queue fails with
        // ClassCastException, not InvalidDestinationException.
        javax.jms.Queue queue = (destination != null) ? (javax.jms.Queue) destination : m_queue;
        if (queue == null)
            throw new UnsupportedOperationException("No queue given");
        long now = System.currentTimeMillis();
        message.setJMSDestination(queue);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        message.setJMSTimestamp(now);
        message.setJMSExpiration((timeToLive > 0) ? now + timeToLive : 0);
        message.setJMSMessageID("ID:" + s_nextMessageID.incrementAndGet());
        // Only this stub's Message class can be sent; another provider's message fails with
        // ClassCastException, though JMS requires foreign messages to be accepted.
        Broker.s_broker.send(m_session, queue.getQueueName(), (Message) ((Message) message).clone());
    }
}
