// Stand-in for the client runtime: an in-memory queue session (not the real product).
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session that makes queue senders and receivers.
 */
public class QueueSession extends Session implements javax.jms.QueueSession
{
    /**
     * Creates a session that is not started.
     *
     * @param c the connection
     * @param transacted whether sends are held until commit
     * @param ackMode the acknowledge mode (kept, not used)
     * @param sessId a name for the session
     */
    public QueueSession(Connection c, boolean transacted, int ackMode, String sessId) throws JMSException
    {
        super(c, transacted, ackMode, sessId);
    }

    /** @return a sender for the queue; with a null queue each send names its queue */
    public javax.jms.QueueSender createSender(javax.jms.Queue queue) throws JMSException
    {
        return new QueueSender(this, queue);
    }

    /** Not supported. */
    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException { throw unsupported(); }

    /** Not supported. */
    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String selector) throws JMSException
    {
        throw unsupported();
    }
}
