// Stand-in for the client runtime: an in-memory session with its own delivery thread (not the real product).
package progress.message.jimpl;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A session of the in-memory runtime. Listeners of its consumers are called one message at a
 * time on the session's own thread, and only while the session is started and its connection is
 * not stopped; receive() waits under the same condition. In a transacted session sends are held
 * until commit.
 */
public class Session implements javax.jms.Session
{
    final Connection m_connection;
    final boolean m_transacted;
    private final int m_ackMode;
    private final String m_sessionId;
    private volatile boolean m_closing;
    /** The fields below are guarded by the broker. */
    boolean m_started;
    boolean m_closed;
    final LinkedList<SimpleEntry<QueueReceiver, Message>> m_pending =
        new LinkedList<SimpleEntry<QueueReceiver, Message>>();
    final List<QueueReceiver> m_consumers = new ArrayList<QueueReceiver>();
    final List<SimpleEntry<String, Message>> m_held = new ArrayList<SimpleEntry<String, Message>>();
    private Thread m_thread;

    /**
     * Creates a session that is not started.
     *
     * @param c the connection
     * @param transacted whether sends are held until commit
     * @param ackMode the acknowledge mode (kept, not used)
     * @param sessionId a name for the session, used for its thread
     */
    public Session(Connection c, boolean transacted, int ackMode, String sessionId) throws JMSException
    {
        m_connection = c;
        m_transacted = transacted;
        m_ackMode = ackMode;
        m_sessionId = sessionId;
        Broker.s_broker.addSession(this);
    }

    /** True when delivery may happen; called under the broker lock. */
    boolean isRunning()
    {
        return m_started && !m_closed && !m_connection.m_stopped;
    }

    /** Starts the delivery thread if it is not running; called under the broker lock. */
    void startThread()
    {
        if (m_thread != null)
            return;
        m_thread = new Thread(() ->
        {
            try
            {
                SimpleEntry<MessageListener, Message> d;
                while ((d = Broker.s_broker.nextDelivery(this)) != null)
                {
                    try
                    {
                        // A RuntimeException from a listener is only printed, and the next message
                        // follows. In AUTO_ACKNOWLEDGE mode JMS would redeliver the same message
                        // at once; this stub never redelivers.
                        d.getKey().onMessage(d.getValue());
                    } catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException e)
            {
                // the thread ends
            }
        }, "Session-" + m_sessionId);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /** Starts delivery to the listeners and receivers of this session. */
    public void start() throws JMSException { Broker.s_broker.setStarted(this, true); }

    /**
     * Pauses delivery; messages already handed to this session are delivered after start().
     * Returns at once, also from inside a listener.
     */
    public void stop() throws JMSException { Broker.s_broker.setStarted(this, false); }

    /** @return true once close() has begun */
    public boolean isClosing() { return m_closing; }

    /**
     * Stops and closes the session and its consumers; undelivered messages go back to their
     * queues and held sends are dropped. Does not wait for a listener that is running.
     */
    public void close() throws JMSException
    {
        // Unlike JMS, whose Session.close waits for a running listener to return, this returns at
        // once. A listener may still be running while its consumers are already closed.
        m_closing = true;
        stop();
        Broker.s_broker.closeSession(this);
    }

    /** @return the connection of this session */
    public Connection getJconnection() { return m_connection; }

    /** @return the original acknowledging session, which keeps the duplicate-detection records */
    public AckSession getOriginalAckSession() { return AckSession.s_ackSession; }

    /**
     * The acknowledging session behind every session; it keeps the broker's UUID records.
     */
    public static class AckSession
    {
        static final AckSession s_ackSession = new AckSession();

        /**
         * Takes the UUID record for channelID when it is free, expired or already channelID's own.
         *
         * @return 0 when channelID holds the record, 1 when another channel holds it
         */
        public int updateChannelDupDetectInfo(String channelID, String uuid, long seqnum, int state) throws IOException
        {
            return Broker.s_broker.updateDupDetect(channelID, uuid);
        }

        /**
         * Removes the UUID record if channelID holds it.
         *
         * @return 1 when removed, else 0
         */
        public int deleteChannelDupDetectInfo(String channelID, String uuid) throws IOException
        {
            return Broker.s_broker.deleteDupDetect(channelID, uuid);
        }
    }

    /** @return whether sends are held until commit */
    public boolean getTransacted() throws JMSException { return m_transacted; }

    /** @return the acknowledge mode */
    public int getAcknowledgeMode() throws JMSException { return m_ackMode; }

    /** Sends the held messages, in order. */
    public void commit() throws JMSException { Broker.s_broker.commit(this, null, 0, null); }

    /**
     * Sends the held messages after taking the UUID record for channelID for ttl milliseconds.
     *
     * @throws javax.jms.TransactionRolledBackException when another channel holds the UUID; the
     *         held messages are dropped
     */
    public void commit(String uuid, long ttl, boolean flag, int transactionState, String channelID) throws JMSException
    {
        Broker.s_broker.commit(this, uuid, ttl, channelID);
    }

    /** Drops the held messages. */
    public void rollback() throws JMSException { Broker.s_broker.rollback(this); }

    /**
     * @param name the queue name
     * @return the queue of that name
     */
    public progress.message.jclient.Queue createQueue(String name) throws JMSException
    {
        return new progress.message.jclient.Queue(name);
    }

    static JMSException unsupported()
    {
        return new IllegalStateException("not supported");
    }

    /** Not supported. */
    public MessageListener getMessageListener() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public StreamMessage createStreamMessage() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public javax.jms.Message createMessage() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public MessageProducer createProducer(Destination destination) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public MessageConsumer createConsumer(Destination destination) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal)
        throws JMSException { throw unsupported(); }

    /** Not supported. */
    public BytesMessage createBytesMessage() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public MapMessage createMapMessage() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public ObjectMessage createObjectMessage() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public ObjectMessage createObjectMessage(Serializable object) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public TextMessage createTextMessage() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public TextMessage createTextMessage(String text) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public void recover() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public void setMessageListener(MessageListener listener) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public void run() { throw new UnsupportedOperationException("not supported"); }
    /** Not supported. */
    public Topic createTopic(String name) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException { throw unsupported(); }
    /** Not supported. */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal)
        throws JMSException { throw unsupported(); }
    /** Not supported. */
    public QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException { throw unsupported(); }
    /** Not supported. */
    public QueueBrowser createBrowser(javax.jms.Queue queue, String selector)
        throws JMSException { throw unsupported(); }
    /** Not supported. */
    public TemporaryQueue createTemporaryQueue() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public TemporaryTopic createTemporaryTopic() throws JMSException { throw unsupported(); }
    /** Not supported. */
    public void unsubscribe(String name) throws JMSException { throw unsupported(); }
}
