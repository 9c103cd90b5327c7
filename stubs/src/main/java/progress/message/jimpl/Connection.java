// Stand-in for the client runtime: an in-memory connection to the JVM's broker (not the real product).
package progress.message.jimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;

/**
 * A connection to the in-memory broker. All connections of the JVM share one broker, which
 * outlives them.
 */
public class Connection
{
    // Seeded with the clock, so IDs (and the channel IDs made from them) stay new after a restart.
    private static final AtomicLong s_nextConnectionID = new AtomicLong(System.currentTimeMillis());

    private final String m_localStoreDirectory;
    private boolean m_persistenceEnabled;
    private ExceptionListener m_exceptionListener;
    /** True while delivery is paused on every session; guarded by the broker. */
    boolean m_stopped;
    /** The open sessions; guarded by the broker. */
    final List<Session> m_sessions = new ArrayList<Session>();

    /** @param localStoreDirectory the directory for client-side files */
    public Connection(String localStoreDirectory)
    {
        m_localStoreDirectory = localStoreDirectory;
    }

    /** @return a new ID on every call, also across restarts of the JVM */
    public long getNewConnectionID() { return s_nextConnectionID.incrementAndGet(); }

    /** @return the ID of the broker */
    public long getBrokerID() { return Broker.BROKER_ID; }

    /** @return the name of the broker's routing node */
    public String getRoutingNodeName() throws EGeneralException { return "node1"; }

    /** @return true when client-side persistence is on */
    public boolean isPersistenceEnabled() { return m_persistenceEnabled; }

    /** @param enabled whether client-side persistence is on */
    public void setPersistenceEnabled(boolean enabled) { m_persistenceEnabled = enabled; }

    /** @return the directory for client-side files */
    public String getLocalStoreDirectory() { return m_localStoreDirectory; }

    /** @return the exception listener, or null */
    public ExceptionListener getExceptionListener() { return m_exceptionListener; }

    /** @param listener told about asynchronous errors */
    public void setExceptionListener(ExceptionListener listener) { m_exceptionListener = listener; }

    /** Pauses delivery on every session of this connection. */
    public void stop() { Broker.s_broker.setStopped(this, true); }

    /** Resumes delivery on the sessions of this connection that are started. */
    public void start() { Broker.s_broker.setStopped(this, false); }

    /** Closes every session of this connection. */
    public void close() throws JMSException
    {
        for (Session s : Broker.s_broker.sessions(this))
            s.close();
    }
}
