// Stand-in for the client runtime: an in-memory queue consumer (not the real product).
package progress.message.jimpl;

import java.util.Map;
import java.util.function.Predicate;

import javax.jms.JMSException;
import javax.jms.MessageListener;

/**
 * A consumer of a queue, with an optional selector. Its listener runs on its session's thread.
 */
public class QueueReceiver implements javax.jms.QueueReceiver
{
    final Session m_session;
    final String m_queueName;
    final Predicate<Map<String, Object>> m_filter;
    /** Guarded by the broker. */
    MessageListener m_listener;
    /** Guarded by the broker. */
    boolean m_closed;
    private final progress.message.jclient.Queue m_queue;
    private final String m_selector;

    /**
     * @param session the session that delivers to this consumer
     * @param queue the queue
     * @param selector the selector, or null for all messages
     */
    public QueueReceiver(Session session, progress.message.jclient.Queue queue, String selector) throws JMSException
    {
        m_session = session;
        m_queue = queue;
        m_queueName = queue.getQueueName();
        m_selector = selector;
        m_filter = Selector.parse(selector);
        Broker.s_broker.addConsumer(this);
    }

    /** @return the queue */
    public javax.jms.Queue getQueue() throws JMSException { return m_queue; }

    /** @return the selector */
    public String getMessageSelector() throws JMSException { return m_selector; }

    /** @return the listener, or null */
    public MessageListener getMessageListener() throws JMSException
    {
        synchronized (Broker.s_broker)
        {
            return m_listener;
        }
    }

    /**
     * Sets the listener; waiting matching messages go to it once the session is started.
     */
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        Broker.s_broker.setListener(this, listener);
    }

    /** @return the next matching message; waits for one */
    public javax.jms.Message receive() throws JMSException { return receive(0); }

    /** @return the next matching message, or null after timeout milliseconds (0 waits forever) */
    public javax.jms.Message receive(long timeout) throws JMSException
    {
        try
        {
            return Broker.s_broker.receive(this, timeout);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** @return the next matching message, or null if there is none now */
    public javax.jms.Message receiveNoWait() throws JMSException { return receive(-1); }

    /** Closes this consumer; messages handed to it but not yet delivered go back to the queue front. */
    public void close() throws JMSException { Broker.s_broker.closeConsumer(this); }
}
