/*
 * Extends QueueSession so that stopping can be held off and channel duplicate-detection records
 * can be changed; both record methods pass their arguments to the session from
 * getOriginalAckSession() and return its int result unchanged, letting any IOException through.
 */
package progress.message.jimpl.channel.util;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jimpl.Connection;
import progress.message.jimpl.QueueSession;

public class ChannelQueueSession extends QueueSession {

    private boolean m_isStoppable;

    public ChannelQueueSession(Connection connection, boolean isTransacted, int ackMode, boolean isStoppable, String sessId)
        throws JMSException {
        super(connection, isTransacted, ackMode, sessId);
        m_isStoppable = isStoppable;
    }

    @Override
    public void stop() throws JMSException {
        // A session built non-stoppable ignores stop() except while closing, when super.stop()
        // still runs.
        if (isClosing() || m_isStoppable) {
            super.stop();
        }
    }

    public int updateChannelDupDetectInfo(String jmsid, String uuid, long seqnum, int dv) throws IOException {
        return getOriginalAckSession().updateChannelDupDetectInfo(jmsid, uuid, seqnum, dv);
    }

    public int deleteChannelDupDetectInfo(String jmsid, String uuid) throws IOException {
        return getOriginalAckSession().deleteChannelDupDetectInfo(jmsid, uuid);
    }

}
