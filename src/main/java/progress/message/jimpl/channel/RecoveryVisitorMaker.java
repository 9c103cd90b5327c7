/*
 * Rebuilds a channel from a recovery file. It reads the header into the inherited fields once,
 * creates the channel class named there by reflection, and gets a send or receive restore visitor
 * depending on m_isReceive. It then loads the visitor from the file, copies the header settings
 * and the connection into it, and asks the channel to recover itself. On a JMSException the
 * visitor undoes its recovery and the error propagates. The channel instance is cached, so later
 * calls reuse it and do not read the header again.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

import progress.message.jimpl.Connection;

/**
 * Recovery Visitor Factory. Builds correct recovery visitor based on header of
 * recovery file
 */
class RecoveryVisitorMaker extends ChannelInfoGetter {

    private int m_blockNumber;

    private Channel m_channel;

    /**
     * Set by restore so that getChannel does not read the header a second time.
     */
    private boolean m_isRestored = false;

    private boolean m_isReceive = false;

    void setBlockNumber(int number)
    {
        m_blockNumber = number;
    }

    void setReceive(boolean value)
    {
        m_isReceive = value;
    }

    public boolean isReceive()
    {
        return m_isReceive;
    }

    void restore(RandomAccessFile raf) throws IOException
    {
        ChannelRecoveryFile.readRecoveryHeader(raf, this);
        m_isRestored = true;
    }

    Channel getChannel(RandomAccessFile raf, Connection connection) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, IOException, JMSException
    {
        if (m_channel == null) {
            if (!m_isRestored) {
                restore(raf);
            }

            // The header's class name must name a Channel with an accessible no-argument
            // constructor; reflection failures propagate as the declared exceptions.
            m_channel = (Channel) Class.forName(getChannelClassName()).newInstance();
        }

        RFCChannelRecoverer v = null;
        if (m_isReceive)
            v = m_channel.getReceiveRestoreVisitor();
        else
            v = m_channel.getSendRestoreVisitor();

        v.recover(raf);

        v.setLocalQueueName(getLocalQueueName());
        v.setRemoteQueueName(getRemoteQueueName());

        v.setFragmentSequenceNumber(getFragmentSequenceNumber());
        v.setControlSenderSequenceNumber(getControlSenderSequenceNumber());
        v.setControlReceiverSequenceNumber(getControlReceiverSequenceNumber());
        v.setConnection(connection);

        v.setWindowSize(getWindowSize());
        v.setFragmentSize(getFragmentSize());
        v.setRetryCount(getRetryCount());
        v.setRetryInterval(getRetryInterval());

        v.setChannelID(getChannelID());
        v.setUUID(getUUID());
        v.setUUIDttl(getUUIDttl());

        // The working directory comes from the connection's local store and is set before recovery
        // runs.
        m_channel.setWorkingDirectory(connection.getLocalStoreDirectory());
        try {
            m_channel.recover(v);
        } catch (JMSException e) {
            // The visitor's work on the file is undone before the exception is rethrown.
            v.undoRecover(raf);
            throw e;
        }

        return m_channel;

    }

    int getBlockNumber()
    {
        return m_blockNumber;
    }

}
