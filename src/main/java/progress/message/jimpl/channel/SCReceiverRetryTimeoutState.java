/*
 * State of a receiving stream channel during a retry timeout (code 2). It wraps the receiver state
 * it returns to, and forwards retry settings, control and error messages, close and cancel, remote
 * information, replies, the sequence number, syn-ack and complete calls to that state, so they
 * behave as they do there. continueTransfer asks the receiver itself to keep trying. Window and
 * fragment size changes and completeConnect are refused with a JMSException. Stream access,
 * listener, sender or receiver setup and connection steps fail with EAssertFailure.
 * setNextState(1) returns the wrapped state, and 2 keeps this one.
 */
package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class SCReceiverRetryTimeoutState implements SCState {

    private ChannelReceiver m_receiver;

    /**
     * Target of most forwarded calls, and the object setNextState(1) returns.
     */
    private SCReceiverState m_receiverState;

    public SCReceiverRetryTimeoutState(ChannelReceiver cr, SCReceiverState receiverState)
    {
        m_receiver = cr;
        m_receiverState = receiverState;
    }

    public void setWindowSize(int size) throws JMSException
    {
        // Size settings belong to the sending side, so a receiver refuses them in this state just
        // as the disconnected state does for a receiving channel.
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"),null);
    }
    
    public void setFragmentSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"),null);
    }

    public void setRetryInterval(long milliseconds) throws JMSException
    {
        m_receiverState.setRetryInterval(milliseconds);
    }

    public void setRetryCount(int count) throws JMSException
    {
        m_receiverState.setRetryCount(count);
    }

    public void continueTransfer() throws JMSException
    {
        // Resumption is requested from the receiver, not from the wrapped state.
        m_receiver.continueTrying();
    }

    public void revertAfterContinueTransferFailed() throws JMSException
    {
        throwImproperStateAssert();
    }

    public void completeConnect() throws JMSException
    {
        // Refused with a localized message, because the channel counts as already active in this
        // state.
        throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("COMPLETE_CONNECT_ON_ACTIVE_CHANNEL"), null);
    }

    public void preSend()
    {
        throwImproperStateAssert();
    }

    public void preReceive()
    {
        throwImproperStateAssert();
    }

    public void sendControlMessage(Message msg) throws JMSException
    {
        m_receiverState.sendControlMessage(msg);
    }

    public void sendErrorMessage(Message msg) throws JMSException
    {
        m_receiverState.sendErrorMessage(msg);
    }

    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
    {
        throwImproperStateAssert();
        return null;
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        throwImproperStateAssert();
        return null;
    }

    public void close(boolean informRemote) throws JMSException
    {
        // Close and cancel keep the informRemote flag and pass it unchanged to the receiver state.
        m_receiverState.close(informRemote);
    }

    public void cancel(boolean informRemote) throws JMSException
    {
       m_receiverState.cancel(informRemote);
    }

    public void setListener(InternalChannelListener listener)
    {
        throwImproperStateAssert();
    }

    public StreamMessage getRemoteInformation() throws JMSException
    {
        return m_receiverState.getRemoteInformation();
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
            throws JMSException
    {
        // Setting remote information is refused here, even though reading it and
        // remoteInformationSet are forwarded.
        throwImproperStateAssert();
    }

    public void remoteInformationSet(StreamMessage msg)
    {
        m_receiverState.remoteInformationSet(msg);
    }

    public void sendReply(StreamMessage msg) throws JMSException
    {
        m_receiverState.sendReply(msg);
    }

    public void internalCompleteConnection()
    {
        throwImproperStateAssert();
    }

    public void connectionEstablished()
    {
        throwImproperStateAssert();
    }

    public void stop()
    {
        throwImproperStateAssert();
    }

    public void start()
    {
        throwImproperStateAssert();
    }

    public void setSequenceNumber(int number)
    {
        m_receiverState.setSequenceNumber(number);
    }

    public void sendSynAck() throws JMSException
    {
        m_receiverState.sendSynAck();
    }

    public void sendSynAck(boolean isDupDetect) throws JMSException
    {
        m_receiverState.sendSynAck(isDupDetect);
    }

    public void sendAckSynAck() throws JMSException
    {
        // Acknowledging a syn-ack is refused for a receiver without asking the wrapped state.
        throw new EAssertFailure("You can not ack syn ack a receiver");
    }

    public void sendComplete(boolean isDupDetect) throws JMSException
    {
        m_receiverState.sendComplete(isDupDetect);
    }

    public void traverse(ChannelVisitor v) throws JMSException
    {
        // Traversal goes to the receiver directly, not through the wrapped state.
        m_receiver.traverse(v);
    }

    public int getCurrentState()
    {
        return 2;
    }

    /**
     * Returns the receiver state given to the constructor rather than a new one, so that state is
     * resumed as it was. Any code other than 1 or 2, including 0 for sender and 3 for
     * disconnected, throws EAssertFailure.
     */
    public SCState setNextState(int state)
    {

        switch (state) {

        case 1: // receiver
            return m_receiverState;

        case 2: // receiver retry timeout
            return this;

        default:
            throw new EAssertFailure("Invalid State Transition");
        }

    }

    public void setSender(ChannelSender cs)
    {
        throwImproperStateAssert();
    }

    public void setReceiver(ChannelReceiver cr)
    {
        throwImproperStateAssert();
    }

    private void throwImproperStateAssert()
    {
        // Shared by every call that is not allowed during a retry timeout; the message names that
        // state.
        throw new EAssertFailure("Unable to execute command while in RETRY_TIMEOUT state");
    }

}
