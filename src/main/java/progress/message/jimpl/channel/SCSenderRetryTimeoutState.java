/*
 * Puts a sending channel into a waiting state while a retry timeout is pending. The object wraps
 * the sender state that created it and the sender that state held at that moment. Most calls that
 * are still valid go to the wrapped sender state. continueTransfer() goes to the sender itself.
 * Calls that make no sense while waiting go through throwImproperAssert() and fail. Moving to
 * state 0 returns the wrapped sender state, so the channel resumes with the same sender state
 * object rather than a new one.
 */
package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * Sender state while a retry timeout is pending.  Most methods forward to the
 * sender state; continueTransfer() makes the sender continue trying, and calls
 * that are not valid here fail with an assertion.
 */
class SCSenderRetryTimeoutState implements SCState
{
    /**
     * Given by SCSenderState.setNextState(2) as "this", and returned unchanged by setNextState(0).
     */
    private SCSenderState m_senderState;

    // Used to continue retrying the transfer.
    private ChannelSender m_channelSender;

    public SCSenderRetryTimeoutState(SCSenderState senderState, ChannelSender sender)
    {
        m_senderState = senderState;
        // Captured once at construction; a later setSender() on the wrapped sender state does not
        // update this reference.
        m_channelSender = sender;
    }

    public void completeConnect() throws JMSException
    {
        m_senderState.completeConnect();
    }

    public void setWindowSize(int size) throws JMSException
    {
        // Window and fragment size changes throw a checked JMSException the caller can catch,
        // unlike the other invalid calls here, which throw an assertion.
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
        m_senderState.setRetryInterval(milliseconds);
    }

    public void setRetryCount(int count) throws JMSException
    {
        m_senderState.setRetryCount(count);
    }

    public void continueTransfer() throws JMSException
    {
        // Calls continueTrying() on the sender directly, not the sender state's
        // continueTransfer(), which would call the sender's continueTransfer() instead.
        m_channelSender.continueTrying();
    }

    public void revertAfterContinueTransferFailed() throws JMSException
    {
        throwImproperAssert();
    }

    public void preSend()
    {
        throwImproperAssert();
    }

    public void preReceive()
    {
        throwImproperAssert();
    }

    public void sendControlMessage(javax.jms.Message msg) throws JMSException
    {
        m_senderState.sendControlMessage(msg);
    }

    public void sendErrorMessage(javax.jms.Message msg) throws JMSException
    {
        m_senderState.sendErrorMessage(msg);
    }

    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
    {
        // throwImproperAssert() always throws, so the return below is never reached; it exists
        // only because the method must return a value.
        throwImproperAssert();
        return(null);
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        throwImproperAssert();
        return(null);
    }

    public void close(boolean informRemote) throws JMSException
    {
        // Passes through to the sender state, which also clears its connected flag after closing
        // the sender; cancel() below does the same.
        m_senderState.close(informRemote);
    }

    public void cancel(boolean informRemote) throws JMSException
    {
        m_senderState.cancel(informRemote);
    }

    public void setListener(InternalChannelListener listener)
    {
        throwImproperAssert();
    }

    public StreamMessage getRemoteInformation() throws JMSException
    {
        throwImproperAssert();
        return(null);
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
            throws JMSException
    {
        throwImproperAssert();
    }

    public void remoteInformationSet(StreamMessage msg)
    {
        m_senderState.remoteInformationSet(msg);
    }

    public void sendReply(StreamMessage msg) throws JMSException
    {
        m_senderState.sendReply(msg);
    }

    public void internalCompleteConnection()
    {
        throwImproperAssert();
    }

    public void connectionEstablished()
    {
        throwImproperAssert();
    }

    public void stop()
    {
        m_senderState.stop();
    }

    public void start()
    {
        m_senderState.start();
    }

    public void setSequenceNumber(int number)
    {
        m_senderState.setSequenceNumber(number);
    }

    public void sendSynAck() throws JMSException
    {
        throwImproperAssert();
    }

    public void sendSynAck(boolean isDupDetect) throws JMSException
    {
        throwImproperAssert();
    }

    public void sendAckSynAck() throws JMSException
    {
        throwImproperAssert();
    }

    public void sendComplete(boolean isDupDetect) throws JMSException
    {
        throwImproperAssert();
    }

    public void setSender(ChannelSender cs)
    {
        throwImproperAssert();
    }

    public void setReceiver(ChannelReceiver cr)
    {
        throwImproperAssert();
    }

    public void traverse(ChannelVisitor v) throws JMSException
    {
        m_senderState.traverse(v);
    }

    public int getCurrentState()
    {
        // Reports 0, the same code SCSenderState gives, so callers cannot tell from this value
        // that a retry timeout is pending.
        return(0);
    }

    public SCState setNextState(int state)
    {
        // Determine the next state.
        switch(state)
        {
            // Only 0 and 2 are accepted; for example, setNextState(3) reaches the default branch
            // and throws, while the same call on SCSenderState would return a disconnect state.
            case 0:
                return(m_senderState);

            case 2:
                return(this);

            default:
                throw new EAssertFailure("Invalid state transition");
        }
    }

    /**
     * Signals a method call that is not valid in the retry timeout state.
     */
    private void throwImproperAssert()
    {
        // The exception is unchecked, which is why methods with no throws clause, such as
        // preSend(), can call this helper.
        throw new EAssertFailure("Invalid method call in RETRY_TIMEOUT state");
    }
}
