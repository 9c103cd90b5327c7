package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * Interface definition class for StreamChannel state classes
 */
interface SCState extends CState
{
    /**
     * Each implementation either handles a call, forwards it to its sender or receiver, or throws
     * for operations that are invalid on that side.
     */
    public void setWindowSize(int size) throws JMSException;

    public void setFragmentSize(int size) throws JMSException;

    public void setRetryInterval(long milliseconds) throws JMSException;

    public void setRetryCount(int count) throws JMSException;

    public void continueTransfer() throws JMSException;

    public void revertAfterContinueTransferFailed() throws JMSException;

    public void completeConnect() throws JMSException;

    public void preSend();

    public void preReceive();

    public void sendControlMessage(javax.jms.Message msg) throws JMSException;

    public void sendErrorMessage(javax.jms.Message msg) throws JMSException;

    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException;

    public InputStream getChannelInputStream() throws JMSException;

    public void close(boolean informRemote) throws JMSException;

    public void cancel(boolean informRemote) throws JMSException;

    public void setListener(InternalChannelListener listener);

    public StreamMessage getRemoteInformation() throws JMSException;

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
            throws JMSException;

    public void remoteInformationSet(StreamMessage msg);

    public void sendReply(StreamMessage msg) throws JMSException;

    // Marks the connection as completed.
    public void internalCompleteConnection() throws JMSException;

    // Called once the connection is established.
    public void connectionEstablished();

    public void stop();

    public void start();

    public void setSequenceNumber(int number);

    // Used on the receiver to send this packet type.
    public void sendSynAck() throws JMSException;

    // Used on the receiver to send this packet type with a duplicate flag.
    public void sendSynAck(boolean isDupDetect) throws JMSException;

    // Used to ack a SynAck.
    public void sendAckSynAck() throws JMSException;

    // Sends the complete message.
    public void sendComplete(boolean isDupDetect) throws JMSException;

    // Sets the ChannelSender.
    public void setSender(ChannelSender cs);

    // Sets the ChannelReceiver.
    public void setReceiver(ChannelReceiver cr);

    public void traverse(ChannelVisitor v) throws JMSException;

    /**
     * Returns the state for the given state code. Implementations throw EAssertFailure for codes
     * they do not accept.
     */
    public SCState setNextState(int state);
}
