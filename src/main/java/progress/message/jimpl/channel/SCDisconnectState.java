/*
 * State of a stream channel after disconnection. Window and fragment sizes still apply on a
 * sending channel but are rejected with a JMSException on a receiving one, and retry settings are
 * silently dropped. continueTransfer and completeConnect raise a localized JMSException, close and
 * cancel do nothing, and most other calls fail with EAssertFailure as improper internal calls. The
 * sender and receiver recorded here are used by setNextState to build the next sender or receiver
 * state; code 3 keeps this object and any other code fails.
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

public class SCDisconnectState implements SCState {

    private ChannelSender m_sender;
    private ChannelReceiver m_receiver;
    private StreamChannel m_channel;
    
    /**
     * Fixed at construction; it decides whether the size setters apply the value or throw.
     */
    private boolean m_isReceive;

    SCDisconnectState(StreamChannel sc, boolean isReceive)
    {
        m_channel = sc;
        m_isReceive = isReceive;
    }
    
    public void setWindowSize(int size) throws JMSException
    {
        if (!m_isReceive) {
            m_channel.setWindowSizeInternal(size);
        } else {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("INVALID_OPERATION_ON_RECEIVER"), null);
        }
    }

    public void setFragmentSize(int size) throws JMSException
    {
        if (!m_isReceive) {
            m_channel.setFragmentSizeInternal(size);
        } else {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("INVALID_OPERATION_ON_RECEIVER"), null);
        }    }

    /**
     * Retry settings are accepted and discarded in this state, for both senders and receivers.
     */
    public void setRetryInterval(long milliseconds) throws JMSException
    {
    }

    public void setRetryCount(int count) throws JMSException
    {
    }

    public void continueTransfer() throws JMSException
    {
        //Channel closed
        throwChannelClosedException();
     }

    public void revertAfterContinueTransferFailed() throws JMSException
    {
        throwImproperAssert();
     }

    public void completeConnect() throws JMSException
    {
        //Channel closed        
        throwChannelClosedException();
     }
    
    public void preSend()
    {
        throwImproperAssert();
    }

    public void preReceive()
    {
        throwImproperAssert();
    }

    public void sendControlMessage(Message msg) throws JMSException
    {
        throwImproperAssert();
    }

    public void sendErrorMessage(Message msg) throws JMSException
    {
        throwImproperAssert();
    }

    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
    {
        throwImproperAssert();
        // Never reached because the helper always throws; it is only there to satisfy the return
        // type.
        return null;
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        throwImproperAssert();
        return null;
    }

    /**
     * Close and cancel succeed without doing anything, so closing an already disconnected channel
     * raises no error.
     */
    public void close(boolean informRemote) throws JMSException
    {
        //No more communication, it's already closed
    }

    public void cancel(boolean informRemote) throws JMSException
    {
        //No more communication, it's already closed        
    }

    public void setListener(InternalChannelListener listener)
    {
        throwImproperAssert();
    }

    public StreamMessage getRemoteInformation() throws JMSException
    {
        throwImproperAssert();
        return null;
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect) throws JMSException
    {
        throwImproperAssert();
    }

    public void remoteInformationSet(StreamMessage msg)
    {
        throwImproperAssert();
    }

    public void sendReply(StreamMessage msg) throws JMSException
    {
        throwImproperAssert();
    }

    public void internalCompleteConnection() throws JMSException
    {
        throwImproperAssert();
    }

    public void connectionEstablished()
    {
        throwImproperAssert();
    }

    public void stop()
    {
        throwImproperAssert();
    }

    public void start()
    {
        throwImproperAssert();
    }

    public void setSequenceNumber(int number)
    {
        throwImproperAssert();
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
        // Stored only so the next sender state can be built; if setSender was never called, null
        // is passed on to SCSenderState.
        m_sender = cs;
    }

    public void setReceiver(ChannelReceiver cr)
    {
        m_receiver = cr;
    }

    public void traverse(ChannelVisitor v) throws JMSException
    {
        throwImproperAssert();
    }

    public int getCurrentState()
    {
        return 3;
    }

    /**
     * Example: setNextState(0) returns a new SCSenderState built from the recorded sender and the
     * channel; each call to 0 or 1 creates a fresh object, while 3 returns this one.
     */
    public SCState setNextState(int state)
    {

        switch (state) {

        case 0: // sender
            return new SCSenderState(m_sender,m_channel);

        case 1: // receiver
            return new SCReceiverState(m_receiver,m_channel);

        case 3: // disconnected
            return this;
            
        default:
            throw new EAssertFailure("Invalid State Transition");
        }

    }
    
    private void throwImproperAssert()
    {
        // EAssertFailure is thrown without a throws clause, so methods that declare no exceptions
        // can use this helper.
        throw new EAssertFailure("Improper internal call");
    }
    /**
     * Unlike the assert helper, this raises a checked JMSException with a localized message meant
     * for the caller.
     */
    private void throwChannelClosedException() throws JMSException {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL"), null);
    }
}
