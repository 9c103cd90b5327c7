package progress.message.jimpl.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.jms.JMSException;
import javax.jms.QueueSender;
import javax.jms.Session;

import progress.message.jclient.Queue;
import progress.message.jimpl.Connection;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.QueueSession;
import progress.message.jimpl.StreamMessage;
import progress.message.jimpl.channel.util.Constants;

/**
 * Two queues for testing one end of a window: what the window sends is read from "sent", and the
 * acks a WindowedReceiver sends are read from "acks".
 */
class WindowTestSupport
{
    /**
     * Every instance gets its own queue names, so instances in one JVM do not read each other's
     * messages.
     */
    private static int s_count = 0;

    QueueSession m_session;
    Queue m_sentQueue;
    Queue m_ackQueue;
    QueueSender m_ackSender;
    QueueReceiver m_sent;
    QueueReceiver m_acks;

    WindowTestSupport(Connection connection) throws JMSException
    {
        m_session = new QueueSession(connection, false, Session.AUTO_ACKNOWLEDGE, "window-test");
        String name = "window.test." + s_count++;
        m_sentQueue = m_session.createQueue(name + ".sent");
        m_ackQueue = m_session.createQueue(name + ".acks");
        m_ackSender = m_session.createSender(m_ackQueue);
        m_sent = new QueueReceiver(m_session, m_sentQueue, null);
        m_acks = new QueueReceiver(m_session, m_ackQueue, null);
        // The receives below return messages only once the session is started.
        m_session.start();
    }

    /**
     * A WindowedSender sending to "sent"; its own acks would come on a queue nobody writes to.
     */
    WindowedSender windowedSender(int windowSize, int retryCount, long retryInterval) throws JMSException
    {
        // The sender's ack side gets a session of its own.
        QueueSession ackSession = new QueueSession(m_session.getJconnection(), false, Session.AUTO_ACKNOWLEDGE, "acks");
        // Nothing writes to this queue, so the test drives acks by calling ack on the sender.
        return new WindowedSender(m_session.createSender(m_sentQueue), windowSize, retryCount, retryInterval,
            ackSession, ackSession.createQueue(m_ackQueue.getQueueName() + ".unused"));
    }

    StreamMessage message(int sequenceNumber, int windowID)
    {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(Constants.SEQUENCE_NUMBER, Integer.valueOf(sequenceNumber));
        msg.getProperties().put(Constants.WINDOW_ID, Integer.valueOf(windowID));
        return msg;
    }

    void assertSent(int... sequenceNumbers) throws JMSException
    {
        for (int sn : sequenceNumbers)
        {
            // Waits up to 5000 ms per message, so a missing send fails instead of hanging.
            javax.jms.Message msg = m_sent.receive(5000);
            assertNotNull("SN " + sn + " was not sent", msg);
            // The order is checked exactly, so a resend in between fails; awaitSent passes over
            // resends.
            assertEquals(sn, msg.getIntProperty(Constants.SEQUENCE_NUMBER));
        }
    }

    /**
     * Reads what was sent until the message with sequenceNumber, passing over resends.
     */
    void awaitSent(int sequenceNumber) throws JMSException
    {
        javax.jms.Message msg;
        do
        {
            msg = m_sent.receive(5000);
            assertNotNull("SN " + sequenceNumber + " was not sent", msg);
        }
        while (msg.getIntProperty(Constants.SEQUENCE_NUMBER) != sequenceNumber);
    }

    /**
     * @param acks pairs of acked SN and window ID, in the order sent
     */
    void assertAcks(int... acks) throws JMSException
    {
        for (int i = 0; i < acks.length; i += 2)
        {
            javax.jms.StreamMessage msg = (javax.jms.StreamMessage) m_acks.receive(5000);
            assertNotNull("no ack for SN " + acks[i], msg);
            // The first int is skipped; the second is the acked SN.
            msg.readInt();
            assertEquals(acks[i], msg.readInt());
            assertEquals(acks[i + 1], msg.getIntProperty(Constants.WINDOW_ID));
        }
        // No ack may follow the expected ones; with no arguments this only checks that the queue
        // is empty.
        assertEquals(null, m_acks.receiveNoWait());
    }
}
