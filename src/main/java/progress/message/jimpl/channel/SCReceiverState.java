package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * Stream channel state on the receiving side.  Processes commands or forwards
 * them to the channel receiver.
 */
public class SCReceiverState implements SCState
{
    // Inner Class ChannelInputStream
    class ChannelInputStream extends InputStream
    {
        // The buffer.
        private byte[] m_buffer = null;

        // The length of the buffer just read.
        private int m_bufferLength = 0;

        // Current position on the buffer.
        private int m_bufferPos = 0;

        // Whether or not the stream is complete.
        private boolean m_isComplete = false;

        public ChannelInputStream()
        {
        }

        /**
         * Returns the next byte of data, or -1 if the end of the stream is reached.
         */
        public int read() throws JMSIOException
        {
            // If we are already done, just return -1.
            if(m_isComplete)
                return(-1);

            // If we aren't connected any more then throw an exception.
            if(!m_isConnected)
                throw new JMSIOException(
                        JMSExceptionUtil.createJMSException(
                                prAccessor.getString("TRANSFER_CLOSED"),
                                "-3002",
                                null));

            // Otherwise, try to get the fragment if we are at the end of the buffer.
            if((m_bufferLength - m_bufferPos) == 0)
            {
                try
                {
                    m_buffer = m_receiver.receiveFragment();

                    // This means we have completed, return -1.
                    if(m_buffer == null)
                    {
                        // A null fragment marks the end of the stream; later reads return -1 at
                        // once without calling the receiver again.
                        m_isComplete = true;
                        return (-1);
                    }
                }
                catch(JMSException e)
                {
                    // Receiver failures are wrapped so they can leave the InputStream API, which
                    // only allows IOException subtypes.
                    throw new JMSIOException(e);
                }

                // If we are here, we have a new buffer.
                m_bufferLength = m_buffer.length;
                // Each fragment replaces the buffer, so any bytes left in the previous one must
                // already have been consumed.
                m_bufferPos = 0;
            }

            // Return the byte, masked so that it is in the range 0 to 255.
            return(m_buffer[m_bufferPos++] & 0xFF);
        }

        /**
         * Attempts to read len bytes into the byte array b starting at off.  Returns the
         * number of bytes read into b if any, or -1 if the end of the stream is reached.
         */
        public int read(byte[] b, int off, int len) throws JMSIOException
        {
            // Make sure the byte array isn't null.
            if(b == null)
                throw new NullPointerException();

            // Check the indices first.
            if(off < 0 || off > b.length || len < 0 || ((off + len) > b.length)
                    || ((off + len) < 0))
            {
                // The (off + len) < 0 test catches int overflow, for example off 10 and len
                // Integer.MAX_VALUE.
                throw new IndexOutOfBoundsException();
            }
            else if(len == 0)
            {
                // A zero-length request returns 0 before the completion and connection checks, so
                // it never fails or reports end of stream.
                return(0);
            }

            // If we are already finished, then return -1.
            if(m_isComplete)
                return(-1);

            // If we aren't connected any more then throw an exception.
            if(!m_isConnected)
                throw new JMSIOException(
                        JMSExceptionUtil.createJMSException(
                                prAccessor.getString("TRANSFER_CLOSED"),
                                "-3002",
                                null));

            // This is a count of how many bytes we will read.
            int readCount = 0;

            // If the buffer doesn't hold enough, receive further fragments until
            // len bytes are read or the stream ends.
            if(len > (m_bufferLength - m_bufferPos))
            {
                // The destination offset is always off + (len - lengthLeft). For example, with len
                // 10 and 4 bytes already copied, writing resumes at off + 4.
                int lengthLeft = len;

                // First, try to read anything from the buffer.
                if((m_bufferLength - m_bufferPos) > 0)
                {
                    // Whatever remains of the current buffer is drained first, so bytes are
                    // delivered in the order they arrived.
                    System.arraycopy(m_buffer, m_bufferPos, b, off + (len - lengthLeft),
                            (m_bufferLength - m_bufferPos));

                    lengthLeft -= (m_bufferLength - m_bufferPos);

                    // This is the count we will eventually have.
                    readCount += (m_bufferLength - m_bufferPos);
                }

                // Read as long as we have to.
                do
                {
                    try
                    {
                        m_buffer = m_receiver.receiveFragment();

                        // If the buffer is null then we have reached the end of the stream.
                        if(m_buffer == null)
                        {
                            // Zeroing both fields keeps the "buffer empty" test (length - pos ==
                            // 0) true after the stream ends.
                            m_bufferLength = 0;
                            m_bufferPos = 0;
                            // Later reads return -1 at once, also when this one still copied bytes.
                            m_isComplete = true;

                            // If nothing has been read then return -1.
                            if(readCount == 0)
                            {
                                return(-1);
                            }

                            return(readCount);
                        }

                        m_bufferLength = m_buffer.length;
                        m_bufferPos = 0;
                    }
                    catch(JMSException e)
                    {
                        throw new JMSIOException(e);
                    }

                    // A fragment shorter than the remaining request is copied whole and the loop
                    // asks for another one.
                    int lengthToCopy =
                            lengthLeft > m_bufferLength ? m_bufferLength : lengthLeft;

                    System.arraycopy(m_buffer, m_bufferPos, b, off + (len - lengthLeft),
                            lengthToCopy);

                    lengthLeft -= lengthToCopy;
                    readCount += lengthToCopy;
                    // The position is advanced so the while test below sees only the unread part
                    // of the new fragment.
                    m_bufferPos += lengthToCopy;

                }
                while(lengthLeft > (m_bufferLength - m_bufferPos));

                // The loop ends when the current fragment holds at least lengthLeft bytes. This
                // copy then finishes the request and leaves any surplus for the next read.
                if(lengthLeft > 0)
                {
                    // Now copy what is left into the buffer.
                    System.arraycopy(m_buffer, m_bufferPos, b, off + (len - lengthLeft),
                            lengthLeft);

                    m_bufferPos += lengthLeft;
                    readCount += lengthLeft;
                }

                return(readCount);
            }
            else
            {
                // We have enough, just copy it out.
                System.arraycopy(m_buffer, m_bufferPos, b, off, len);

                // This is a count of how many bytes we will read.
                m_bufferPos += len;
                readCount += len;

                return(readCount);
            }
        }

        /**
         * The last fragment is acknowledged before the receiver is closed. If the acknowledgement
         * fails, close is not attempted.
         */
        public void close() throws JMSIOException
        {
            // Acknowledge the last fragment received.
            try
            {
                m_receiver.ackLastFragment();
            }
            catch(JMSException e)
            {
                throw new JMSIOException(e);
            }

            // Close the receiver.
            try
            {
                m_receiver.close(false);
            }
            catch(JMSException e)
            {
                throw new JMSIOException(e);
            }
        }
    }


    /**
     * This can be replaced through setReceiver, so streams created earlier use whichever receiver
     * is current at read time.
     */
    private ChannelReceiver m_receiver;

    // Set to true once the connection is established.  Then set to false when we
    // call close() or cancel().
    private boolean m_isConnected;

    // Used to set the next state.
    private StreamChannel m_channel;

    public SCReceiverState(ChannelReceiver cr,
                           StreamChannel channel)
    {
        m_receiver = cr;
        m_channel = channel;
    }

    public void setWindowSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"),
                null);
    }

    public void setFragmentSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"),
                null);
    }

    public void setRetryInterval(long milliseconds) throws JMSException
    {
        m_receiver.setRetryInterval(milliseconds);
    }

    public void setRetryCount(int count) throws JMSException
    {
        m_receiver.setRetryCount(count);
    }

    public void continueTransfer() throws JMSException
    {
        m_receiver.continueTransfer();
    }

    public void revertAfterContinueTransferFailed() throws JMSException
    {
        m_receiver.revertAfterContinueTransferFailed();
    }

    public void completeConnect() throws JMSException
    {
        m_receiver.completeConnect();
    }

    public void preSend()
    {
        throw new EAssertFailure("Receiver state had preSend() called");
    }

    public void preReceive()
    {
        // Do nothing
    }

    public void sendControlMessage(javax.jms.Message msg) throws JMSException
    {
        m_receiver.sendControlMessage(msg);
    }

    public void sendErrorMessage(javax.jms.Message msg) throws JMSException
    {
        m_receiver.sendErrorMessage(msg);
    }

    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
    {
        throw new EAssertFailure("You can not get an output stream on the " +
                "receive side of the channel");
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        return new ChannelInputStream();
    }

    public void close(boolean informRemote) throws JMSException
    {
        m_receiver.close(informRemote);
        // The flag is cleared only after the receiver closes successfully. If that close throws,
        // open streams still count as connected.
        m_isConnected = false;
    }

    public void cancel(boolean informRemote) throws JMSException
    {
        m_receiver.cancel(informRemote);
        m_isConnected = false;
    }

    public void setListener(InternalChannelListener listener)
    {
        m_receiver.setListener(listener);
    }

    public StreamMessage getRemoteInformation() throws JMSException
    {
        throw new EAssertFailure("Unable to get remote information on receiver!");
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
            throws JMSException
    {
        // Set the transaction state first.
        m_receiver.setTransactionState(13);

        m_receiver.setRemoteInformation(info, isDupDetect);
    }

    public void remoteInformationSet(StreamMessage msg)
    {
        throw new EAssertFailure("Unable to get remote information on receiver!");
    }

    public void sendReply(StreamMessage msg) throws JMSException
    {
        m_receiver.sendReply(msg);
    }

    public void internalCompleteConnection() throws JMSException
    {
        // Open input streams start reading only after this flag becomes true.
        m_isConnected = true;
    }

    public void connectionEstablished()
    {
        m_receiver.connectionEstablished();
        m_isConnected = true;
    }

    public void stop()
    {
        throw new EAssertFailure(prAccessor.getString("STOP_ON_RECEIVER"));
    }

    public void start()
    {
        throw new EAssertFailure(prAccessor.getString("START_ON_RECEIVER"));
    }

    public void setSequenceNumber(int number)
    {
        m_receiver.setSequenceNumber(number);
    }

    public void sendSynAck() throws JMSException
    {
        m_receiver.sendSynAck();
    }

    public void sendSynAck(boolean isDupDetect) throws JMSException
    {
        m_receiver.sendSynAck(isDupDetect);
    }

    public void sendAckSynAck() throws JMSException
    {
        throw new EAssertFailure("You can not Ack Syn Ack a receiver");
    }

    public void sendComplete(boolean isDupDetect) throws JMSException
    {
        m_receiver.sendComplete(isDupDetect);
    }

    public void setSender(ChannelSender cs)
    {
        throw new EAssertFailure("You can not setSender() on a receiver");
    }

    public void setReceiver(ChannelReceiver cr)
    {
        // Set the receiver again.
        m_receiver = cr;
    }

    public void traverse(ChannelVisitor v) throws JMSException
    {
        m_receiver.traverse(v);
    }

    public int getCurrentState()
    {
        // Receiver state code 1. setNextState accepts 1 (stay), 2 (retry timeout) and 3
        // (disconnect).
        return(1);
    }

    /**
     * Unknown state codes raise an assertion rather than leaving the state unchanged.
     */
    public SCState setNextState(int state)
    {
        // Determine the next state.
        switch(state)
        {
            case 1:
                return(this);

            case 2:
                // The retry state keeps this instance so that it can return here afterwards.
                return(new SCReceiverRetryTimeoutState(m_receiver, this));

            case 3:
                return(new SCDisconnectState(m_channel, true));

            default:
                throw new EAssertFailure("Invalid State Transition");
        }
    }
}
