// Stand-in for the client runtime: the one in-memory broker of the JVM (not the real product).
package progress.message.jimpl;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TransactionRolledBackException;

/**
 * The broker shared by every connection of the JVM: named queues, their consumers and the UUID
 * records of duplicate detection. One lock (this object) guards the broker and the delivery state
 * of all sessions and consumers; listeners are always called without it.
 */
final class Broker
{
    /** The broker of this JVM. */
    static final Broker s_broker = new Broker();
    /** The ID of the broker. */
    static final long BROKER_ID = 1;

    /** Messages waiting in each queue, oldest first. */
    private final Map<String, LinkedList<Message>> m_waiting = new HashMap<String, LinkedList<Message>>();
    /** Open consumers of each queue, oldest first. */
    private final Map<String, List<QueueReceiver>> m_consumers = new HashMap<String, List<QueueReceiver>>();
    /** UUID -> the channel holding it and when that hold expires. */
    private final Map<String, SimpleEntry<String, Long>> m_uuids = new HashMap<String, SimpleEntry<String, Long>>();

    private LinkedList<Message> waiting(String queue)
    {
        return m_waiting.computeIfAbsent(queue, k -> new LinkedList<Message>());
    }

    private List<QueueReceiver> consumers(String queue)
    {
        return m_consumers.computeIfAbsent(queue, k -> new ArrayList<QueueReceiver>());
    }

    /**
     * Queues a message that is already a private copy, or holds it until commit in a transacted
     * session.
     */
    synchronized void send(Session s, String queue, Message copy) throws JMSException
    {
        if (s.m_closed)
            throw new IllegalStateException("The session is closed");
        if (s.m_transacted)
            s.m_held.add(new SimpleEntry<String, Message>(queue, copy));
        else
            enqueue(queue, copy);
    }

    private void enqueue(String queue, Message m)
    {
        waiting(queue).addLast(m);
        dispatch(queue);
    }

    /**
     * Hands each waiting message, in order, to the first consumer with a listener on a running
     * session whose selector matches it, then wakes every waiter.
     */
    private void dispatch(String queue)
    {
        List<QueueReceiver> consumers = consumers(queue);
        for (Iterator<Message> it = waiting(queue).iterator(); it.hasNext();)
        {
            Message m = it.next();
            for (QueueReceiver c : consumers)
            {
                if (c.m_listener != null && c.m_session.isRunning() && c.m_filter.test(m.getProperties()))
                {
                    it.remove();
                    c.m_session.m_pending.addLast(new SimpleEntry<QueueReceiver, Message>(c, m));
                    break;
                }
            }
        }
        notifyAll();
    }

    private void dispatchAll()
    {
        for (String queue : new ArrayList<String>(m_waiting.keySet()))
            dispatch(queue);
        notifyAll();
    }

    /** Puts the messages handed to c but not yet delivered back at the front of its queue. */
    private void returnPending(QueueReceiver c)
    {
        LinkedList<Message> queue = waiting(c.m_queueName);
        int at = 0;
        for (Iterator<SimpleEntry<QueueReceiver, Message>> it = c.m_session.m_pending.iterator(); it.hasNext();)
        {
            SimpleEntry<QueueReceiver, Message> e = it.next();
            if (e.getKey() == c)
            {
                it.remove();
                queue.add(at++, e.getValue());
            }
        }
    }

    /**
     * Waits for the next message to deliver on the session's thread.
     *
     * @return the listener and the message, or null once the session is closed
     */
    synchronized SimpleEntry<MessageListener, Message> nextDelivery(Session s) throws InterruptedException
    {
        while (!s.m_closed && (!s.isRunning() || s.m_pending.isEmpty()))
            wait();
        if (s.m_closed)
            return null;
        SimpleEntry<QueueReceiver, Message> e = s.m_pending.removeFirst();
        return new SimpleEntry<MessageListener, Message>(e.getKey().m_listener, e.getValue());
    }

    /**
     * Takes the first waiting message that matches c's selector.
     *
     * @param timeout milliseconds to wait; 0 waits forever, a negative value does not wait
     * @return the message, or null on timeout or when c is closed
     */
    synchronized Message receive(QueueReceiver c, long timeout) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeout;
        while (!c.m_closed)
        {
            if (c.m_session.isRunning())
            {
                for (Iterator<Message> it = waiting(c.m_queueName).iterator(); it.hasNext();)
                {
                    Message m = it.next();
                    if (c.m_filter.test(m.getProperties()))
                    {
                        it.remove();
                        return m;
                    }
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (timeout < 0 || (timeout > 0 && left <= 0))
                return null;
            wait((timeout == 0) ? 0 : left);
        }
        return null;
    }

    synchronized void addConsumer(QueueReceiver c) throws JMSException
    {
        if (c.m_session.m_closed)
            throw new IllegalStateException("The session is closed");
        consumers(c.m_queueName).add(c);
        c.m_session.m_consumers.add(c);
    }

    synchronized void setListener(QueueReceiver c, MessageListener listener)
    {
        c.m_listener = listener;
        c.m_session.startThread();
        dispatch(c.m_queueName);
    }

    synchronized void closeConsumer(QueueReceiver c)
    {
        if (c.m_closed)
            return;
        c.m_closed = true;
        consumers(c.m_queueName).remove(c);
        c.m_session.m_consumers.remove(c);
        returnPending(c);
        dispatch(c.m_queueName);
    }

    synchronized void setStarted(Session s, boolean started)
    {
        s.m_started = started;
        dispatchAll();
    }

    synchronized void setStopped(Connection connection, boolean stopped)
    {
        connection.m_stopped = stopped;
        dispatchAll();
    }

    synchronized void addSession(Session s)
    {
        s.m_connection.m_sessions.add(s);
    }

    synchronized void closeSession(Session s)
    {
        if (s.m_closed)
            return;
        for (QueueReceiver c : new ArrayList<QueueReceiver>(s.m_consumers))
            closeConsumer(c);
        s.m_held.clear();
        s.m_closed = true;
        s.m_connection.m_sessions.remove(s);
        notifyAll();
    }

    synchronized List<Session> sessions(Connection connection)
    {
        return new ArrayList<Session>(connection.m_sessions);
    }

    /**
     * Sends the session's held messages. With a UUID, first takes or refreshes its record for
     * channelID; if another channel holds it unexpired, drops the held messages instead.
     */
    synchronized void commit(Session s, String uuid, long ttl, String channelID) throws JMSException
    {
        if (uuid != null)
        {
            long now = System.currentTimeMillis();
            SimpleEntry<String, Long> r = m_uuids.get(uuid);
            if (r != null && !Objects.equals(r.getKey(), channelID) && r.getValue() > now)
            {
                s.m_held.clear();
                throw new TransactionRolledBackException("The UUID " + uuid + " is held by another channel");
            }
            m_uuids.put(uuid, new SimpleEntry<String, Long>(channelID, now + ttl));
        }
        for (SimpleEntry<String, Message> e : s.m_held)
            enqueue(e.getKey(), e.getValue());
        s.m_held.clear();
    }

    synchronized void rollback(Session s)
    {
        s.m_held.clear();
    }

    /**
     * @return 0 after taking a free or expired record (held with no expiry) or finding channelID's
     *         own; 1 when another channel holds it unexpired
     */
    synchronized int updateDupDetect(String channelID, String uuid)
    {
        SimpleEntry<String, Long> r = m_uuids.get(uuid);
        if (r == null || r.getValue() <= System.currentTimeMillis())
        {
            m_uuids.put(uuid, new SimpleEntry<String, Long>(channelID, Long.MAX_VALUE));
            return 0;
        }
        return Objects.equals(r.getKey(), channelID) ? 0 : 1;
    }

    /** @return 1 after removing the record held by channelID, else 0 */
    synchronized int deleteDupDetect(String channelID, String uuid)
    {
        SimpleEntry<String, Long> r = m_uuids.get(uuid);
        if (r == null || !Objects.equals(r.getKey(), channelID))
            return 0;
        m_uuids.remove(uuid);
        return 1;
    }
}
