// Stand-in for the client runtime: a named queue (not the real product).
package progress.message.jclient;

/**
 * A queue, known by its name.
 */
public class Queue implements javax.jms.Queue
{
    private final String m_name;

    /** @param name the queue name */
    public Queue(String name)
    {
        m_name = name;
    }

    /** @return the queue name */
    public String getQueueName() { return m_name; }

    /** @return the full name, which here is the queue name */
    public String getFullName() { return m_name; }

    /** @return the queue name */
    public String toString() { return m_name; }
}
