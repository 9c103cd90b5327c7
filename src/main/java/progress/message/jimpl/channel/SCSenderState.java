package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Stream channel state on the sending side.  Processes the commands sent from
 * the user or forwards them to the channel sender.
 */
public class SCSenderState extends DebugObject implements SCState
{
    // Inner Class to handle the impl of the Channel output stream.
    class ChannelOutputStream extends OutputStream
    {
        // The buffer.
        private byte[] m_buffer;

        // The size of the buffer.
        private int m_bufferSize;

        // Current position within the buffer.
        private int m_bufferPos = 0;

        ChannelOutputStream(int bufferSize)
        {
            m_bufferSize = bufferSize;
            m_buffer = new byte[m_bufferSize];
        }

        /**
         * Writes the specified byte to this outputstream.  A full buffer is sent
         * as a fragment before the byte is stored.
         */
        public void write(int b) throws JMSIOException
        {
            // If the user already has filled up the buffer, then send it and reset.
            if(m_bufferPos == m_bufferSize)
            {
                try
                {
                    m_sender.sendFragment(m_buffer);
                }
                catch(JMSException e)
                {
                    throw new JMSIOException(e);
                }

                // Reset the buffer and Pos.
                m_bufferPos = 0;
            }

            // Fail if the sender has been closed.
            if(m_sender.isClosed())
            {
                throw new JMSIOException(
                        JMSExceptionUtil.createJMSException(
                                prAccessor.getString("TRANSFER_CLOSED"),
                                "-3002",
                                null));
            }

            m_buffer[m_bufferPos++] = (byte)b;
        }

        /**
         * Writes len bytes from the byte array b starting at off position into this
         * output stream.
         */
        public void write(byte[] b, int off, int len) throws JMSIOException
        {
            // Make sure the byte array isn't null.
            if(b == null)
                throw new NullPointerException();

            // Check the indices.
            if(off < 0 || off > b.length || len < 0 || ((off + len) > b.length)
                    || ((off + len) < 0))
            {
                // The (off + len) < 0 test catches int overflow.
                throw new IndexOutOfBoundsException();
            }

            // If len is zero, then just return without having done anything.
            if(len == 0)
                return;

            // If we are closed throw a JMS Exception.
            if(m_sender.isClosed())
            {
                throw new JMSIOException(
                        JMSExceptionUtil.createJMSException(
                                prAccessor.getString("TRANSFER_CLOSED"),
                                "-3002",
                                null));
            }

            // If we have enough space to just copy into the buffer, then do it.
            if(len <= (m_bufferSize - m_bufferPos))
            {
                System.arraycopy(b, off, m_buffer, m_bufferPos, len);
                m_bufferPos += len;
            }
            else
            {
                // We will need to write as many fragments as is possible.
                int lengthLeft = len;
                // Whenever the remaining data can fill the buffer, the buffer is filled and sent.
                // With bufferSize 4, pos 1 and len 9, fragments take 3 and then 4 bytes, and 2
                // bytes stay buffered.
                while(lengthLeft >= (m_bufferSize - m_bufferPos))
                {
                    System.arraycopy(b, off + (len - lengthLeft), m_buffer, m_bufferPos,
                            (m_bufferSize - m_bufferPos));

                    lengthLeft -= (m_bufferSize - m_bufferPos);
                    // The position is reset before sending, and the same array is sent again each
                    // time. Later writes overwrite it, so the sender must be done with the
                    // contents by the time sendFragment returns.
                    m_bufferPos = 0;

                    try
                    {
                        // Send the full buffer while holding the sender's lock.
                        synchronized(m_sender)
                        {
                            m_sender.sendFragment(m_buffer);
                        }
                    }
                    catch(JMSException e)
                    {
                        throw new JMSIOException(e);
                    }
                }

                // If lengthLeft > 0, we know the data will fit into the buffer.
                if(lengthLeft > 0)
                {
                    System.arraycopy(b, off + (len - lengthLeft), m_buffer, m_bufferPos,
                            lengthLeft);
                    m_bufferPos += lengthLeft;
                }
            }
        }

        /**
         * Flushes the outputstream.
         */
        public void flush() throws JMSIOException
        {
            flush(false);
        }

        /**
         * isEnd marks the final fragment when called from close. A partial buffer is sent as a
         * copy trimmed to m_bufferPos, so an empty buffer sends a zero-length fragment.
         */
        private void flush(boolean isEnd) throws JMSIOException
        {
            // If the user already has filled up the buffer, then send it and reset.
            if(m_bufferPos == m_bufferSize)
            {
                try
                {
                    m_sender.sendFragment(m_buffer, isEnd);
                }
                catch(JMSException e)
                {
                    throw new JMSIOException(e);
                }

                // Reset the buffer and Pos.
                m_bufferPos = 0;
            }
            else
            {
                // Create an array in the size contained in m_bufferPos.  This will
                // hold the data.
                byte[] result = new byte[m_bufferPos];

                // Copy what is in the main buffer into the result and then send it.
                System.arraycopy(m_buffer, 0, result, 0, m_bufferPos);
                try
                {
                    m_sender.sendFragment(result, isEnd);
                }
                catch(JMSException e)
                {
                    throw new JMSIOException(e);
                }

                // Reset the buffer position.
                m_bufferPos = 0;
            }
        }

        // Clears the buffer.
        private void clear()
        {
            m_buffer = new byte[m_bufferSize];
            m_bufferPos = 0;
        }

        /**
         * Closes this outputstream.
         */
        public void close() throws JMSIOException
        {
            // The final fragment is sent even when the sender is stopped; in that case only the
            // close call is skipped.
            flush(true);

            // Check to see if the sender has been stopped.
            if(m_sender.isStopped())
                return;

            try
            {
                m_sender.close(false);
            }
            catch(JMSException e)
            {
                throw new JMSIOException(e);
            }
        }
    }

    private ChannelSender m_sender;

    // Set to true once the connection is completed.  Then set to false when we
    // call close() or cancel().
    private boolean m_isConnected;

    // Used to set the next state.
    private StreamChannel m_channel;

    public SCSenderState(ChannelSender sender, StreamChannel channel)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "SCSenderState" : null);
        m_sender = sender;
        m_channel = channel;
    }

    public void setWindowSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                null);
    }

    public void setFragmentSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                null);
    }

    public void setRetryInterval(long milliseconds) throws JMSException
    {
        // A null sender is tolerated here, unlike in the other forwarding methods.
        if(m_sender != null)
            m_sender.setRetryInterval(milliseconds);
    }

    public void setRetryCount(int count) throws JMSException
    {
        if(m_sender != null)
            m_sender.setRetryCount(count);
    }

    public void continueTransfer() throws JMSException
    {
        m_sender.continueTransfer();
    }

    public void revertAfterContinueTransferFailed() throws JMSException
    {
        m_sender.revertAfterContinueTransferFailed();
    }

    public void completeConnect() throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("COMPLETE_CONNECT_ON_SENDER"),
                null);
    }

    public void internalCompleteConnection()
    {
        m_isConnected = true;
    }

    public void connectionEstablished()
    {
        internalCompleteConnection();
    }

    public void preSend()
    {
        // Do nothing
    }

    public void preReceive()
    {
        throw new EAssertFailure(prAccessor.getString("SET_AS_RECEIVE_AFTER_SEND"));
    }

    public void sendControlMessage(javax.jms.Message msg) throws JMSException
    {
        m_sender.sendControlMessage(msg);
    }

    public void sendErrorMessage(javax.jms.Message msg) throws JMSException
    {
        m_sender.sendErrorMessage(msg);
    }

    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
    {
        return(new ChannelOutputStream(bufferSize));
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        throw new EAssertFailure("You can not get an input stream on the " +
                "send side of a channel");
    }

    public void close(boolean informRemote) throws JMSException
    {
        m_sender.close(informRemote);
        m_isConnected = false;
    }

    public void cancel(boolean informRemote) throws JMSException
    {
        m_sender.cancel(informRemote);
        m_isConnected = false;
    }

    public void setListener(InternalChannelListener listener)
    {
        m_sender.setListener(listener);
    }

    public StreamMessage getRemoteInformation() throws JMSException
    {
        return(m_sender.getRemoteInformation());
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
            throws JMSException
    {
        throw new EAssertFailure("Unable to set remote information on sender!");
    }

    public void remoteInformationSet(StreamMessage msg)
    {
        m_sender.remoteInformationSet(msg);
    }

    public void sendReply(StreamMessage msg) throws JMSException
    {
        m_sender.sendReply(msg);
    }

    public void stop()
    {
        m_sender.stop();
    }

    public void start()
    {
        m_sender.start();
    }

    public void setSequenceNumber(int number)
    {
        m_sender.setSequenceNumber(number);
    }

    public void setSender(ChannelSender cs)
    {
        m_sender = cs;
    }

    public void setReceiver(ChannelReceiver cr)
    {
        throw new EAssertFailure("You can not setReceiver() on a sender");
    }

    public void sendSynAck() throws JMSException
    {
        throw new EAssertFailure("You can not send a SynAck from a sender");
    }

    public void sendSynAck(boolean isDupDetect) throws JMSException
    {
        throw new EAssertFailure("You can not send a SynAck from a sender");
    }

    public void sendAckSynAck() throws JMSException
    {
        // Forward this to the sender.
        m_sender.sendAckSynAck();
    }

    public void sendComplete(boolean isDupDetect) throws JMSException
    {
        // You can't have a complete when sending.
        throw new EAssertFailure("You can not send a complete message from a sender");
    }

    public void traverse(ChannelVisitor v) throws JMSException
    {
        m_sender.traverse(v);
    }

    public int getCurrentState()
    {
        return(0);
    }

    /**
     * Code 0 keeps this state, 2 enters retry timeout, 3 disconnects, and any other code is
     * rejected.
     */
    public SCState setNextState(int state)
    {
        // Determine the next state.
        switch(state)
        {
            case 0:
                return(this);

            case 2:
                return(new SCSenderRetryTimeoutState(this, m_sender));

            case 3:
                return(new SCDisconnectState(m_channel, true));

            default:
                throw new EAssertFailure("Invalid State Transition");
        }
    }
}
