package progress.message.jimpl.channel;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSender;

import progress.message.jimpl.channel.util.Constants;

/**
 * <P>Receiving end of a WindowedSender on the other side of a channel.</P>
 *
 * <P>Windowed messages (sequence numbers 0 and up) are accepted in sequence number order only. A
 * message whose number was already accepted is a resend: it is dropped and the last good ack is
 * sent again, so the sender can move its window on. A message past a gap is dropped; the sender
 * resends it. Acks are cumulative and carry the window ID of the sender they acknowledge.</P>
 *
 * <P>Bypass messages: -2 (bypass all) is taken and never acked; -3 and below (dup-detect order) is
 * taken once and acked with its own number.</P>
 *
 * <P>With auto-ack each accepted message is acked at once; otherwise the owner acks a message with
 * ack(sn) once it has consumed it, so an owner that does not consume holds the sender back.</P>
 */
public class WindowedReceiver
{
    private QueueSender m_ackSender;
    private boolean m_isAutoAck;
    private int m_nextSN = 0;
    private int m_lastGoodAckSN = -1;
    private int m_windowID = -1;
    // window ID -> lowest dup-detect bypass SN taken from that window
    private Hashtable m_bypassSNs = new Hashtable();

    /**
     * @param ackSender sends the acks to the queue of the remote WindowedSender; may be set later
     * @param isAutoAck true to ack each message as soon as it is accepted
     */
    WindowedReceiver(QueueSender ackSender, boolean isAutoAck)
    {
        m_ackSender = ackSender;
        m_isAutoAck = isAutoAck;
    }

    void setAckSender(QueueSender ackSender)
    {
        m_ackSender = ackSender;
    }

    /**
     * Decides whether a message from the remote WindowedSender is taken.
     *
     * @return true if the message is new and next in order, so the caller handles it
     */
    synchronized boolean accept(Message msg) throws JMSException
    {
        int sn = msg.getIntProperty(Constants.SEQUENCE_NUMBER);
        int windowID = msg.getIntProperty(Constants.WINDOW_ID);

        // Bypass-all messages skip both the order check and the duplicate check, and no ack is
        // sent for them.
        if (sn == Constants.BYPASS_ALL)
            return true;

        if (sn <= Constants.BYPASS_WINDOW)
        {
            // Bypass numbers count down, so a new one is lower than any taken before.
            Integer last = (Integer) m_bypassSNs.get(Integer.valueOf(windowID));
            // A number equal to or higher than the last one taken from this window is a resend. It
            // is dropped without a new ack.
            if (last != null && sn >= last.intValue())
                return false;
            // Only the lowest number per window ID is kept, so the map holds one entry per sender
            // window.
            m_bypassSNs.put(Integer.valueOf(windowID), Integer.valueOf(sn));
            sendAck(sn, windowID);
            return true;
        }

        if (sn == m_nextSN)
        {
            m_nextSN++;
            // Taken from the message just accepted, so the next ack() is sent under that sender's
            // window ID.
            m_windowID = windowID;
            // Without auto-ack, m_lastGoodAckSN does not move until the owner calls ack(sn).
            if (m_isAutoAck)
                ack(sn);
            return true;
        }

        // A resend of what was already taken: acking the last good SN again lets the sender
        // drop it from its window.
        if (sn < m_nextSN && m_lastGoodAckSN >= 0)
            sendAck(m_lastGoodAckSN, windowID);
        // A message past a gap is dropped without an ack. So is a resend that arrives before any
        // message has been acked.
        return false;
    }

    /**
     * Acks every accepted message up to and including sn.
     */
    synchronized void ack(int sn) throws JMSException
    {
        // Acks are cumulative, so one call covers every accepted message up to sn.
        m_lastGoodAckSN = sn;
        sendAck(sn, m_windowID);
    }

    private void sendAck(int sn, int windowID) throws JMSException
    {
        // The ack sender must be set, through the constructor or setAckSender, before the first
        // ack goes out.
        m_ackSender.send(ChannelAdmin.buildAck(sn, windowID));
    }

    /**
     * @return the SN of the last message acked in order, -1 before any
     */
    synchronized int getLastGoodAckSN()
    {
        return m_lastGoodAckSN;
    }

    /**
     * Resets the receiver so that nextSN is the next SN it accepts.
     */
    synchronized void restoreReceiver(int nextSN)
    {
        m_nextSN = nextSN;
        // For example, restoreReceiver(5) makes 5 the next accepted SN and 4 the last good ack. A
        // resend of 0 to 4 then gets ack 4 again. The window ID is left as it was.
        m_lastGoodAckSN = nextSN - 1;
    }

    void controlTraverse(ChannelVisitor v)
    {
        v.onControlReceiver(this);
    }

    void fragmentTraverse(ChannelVisitor v)
    {
        v.onFragmentReceiver(this);
    }
}
