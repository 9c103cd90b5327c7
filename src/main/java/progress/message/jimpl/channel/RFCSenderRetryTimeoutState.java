/*
 * A sender-side channel state used while a file transfer waits out a retry timeout. Most calls
 * pass straight to the wrapped RFCSenderState, so position, the saving flag, pause/resume,
 * information requests, status handling and close/cancel keep acting on the sender's own data.
 * Calls that would change the channel's setup, save, or complete the transfer throw JMS
 * exceptions, while calls that do not belong to this state raise EAssertFailure. setNextState
 * hands control back to the wrapped sender for code 0, keeps this object for 2, and rejects any
 * other code.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
* This class implements the sender specific behaviour during a RetryTimeout state.
***/

public class RFCSenderRetryTimeoutState implements RFCState {
    /** Reference to sender state. */
    private RFCSenderState m_sender;
    /** Reference to base RFC object. */
    private RecoverableFileChannel m_channel;
 
    /** Constructor. */
    public RFCSenderRetryTimeoutState(RFCSenderState senderState, RecoverableFileChannel rfc) {
        // The sender state is the target of every delegated call, so it must be non-null or those
        // calls fail with NullPointerException.
        m_sender = senderState;
        m_channel = rfc;
    }

    /**
     * The returned object replaces the current state: code 0 returns the wrapped sender, ending
     * the timeout; code 2 (this state's own code) returns this; setNextState(1) throws
     * EAssertFailure.
     */
    public RFCState setNextState(int nextState) {
        RFCState newState = this;
        switch(nextState) {
        case 0:
            newState = m_sender;
            break;
        case 2:
            break;
        default:
            throw new EAssertFailure("Invalid state transition");
        }
        return newState;
    }

    public int getCurrentState() {
        // This fixed code matches the self-transition that setNextState accepts.
        return 2;
    }
    public void setBlockSize(int blockSize) throws JMSException {
        // Block size and security below are fixed once the channel is established, so a change is
        // refused with a localized JMSException.
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
    }

    public void setSecurity(String mode, Key key) throws JMSException {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
    }

    public long getCurrentPos() throws IOException {
        return m_sender.getCurrentPos();
    }

    public long getBytesToTransfer() throws IOException, JMSException {
        return m_sender.getBytesToTransfer();
    }

    public int getSubState() {
        // Reported sub-state is fixed at RFC_RETRY_TIMEOUT while waiting out the retry timeout,
        // whatever sub-state the sender had before.
        return RecoverableFileChannel.RFC_RETRY_TIMEOUT;
    }

    public void save(java.io.File saveFile) throws JMSException, IOException {
        // Saving is refused while a retry is pending, though isSaving still reports the sender's
        // flag.
        throw new javax.jms.IllegalStateException(prAccessor.getString("SAVE_IN_RETRY_TIMEOUT"));
    }

    public boolean isSaving() throws JMSException {
        return m_sender.isSaving();
    }

    public void pause() throws JMSException {
        m_sender.pause();        
    }

    public void resume() throws JMSException {
        m_sender.resume();
    }

    public StreamMessage handleInformationRequest() throws JMSException {
        return m_sender.handleInformationRequest();
    }

    public void handleInfoSetRequest(StreamMessage cmdMsg) 
    throws JMSException {
        m_sender.handleInfoSetRequest(cmdMsg);
    }

    public void onStatus(int status) throws JMSException, IOException {
        m_sender.onStatus(status);
    }

    public void setRemoteInformation() throws JMSException {
        m_sender.setRemoteInformation();
    }

    /**
     * Empty body: a call during the timeout does nothing and does not throw, unlike the asserting
     * methods below; continueTransfer behaves the same way.
     */
    public void validateAndSetupContinueTransfer() 
    throws JMSException, IOException {
    }

    public void continueTransfer() throws JMSException, IOException {
    }

    public void completeConnect() throws JMSException {
        m_sender.completeConnect();
    }

    public void completeTransfer() throws JMSException {
        // A transfer cannot be complete while a retry is pending, so completion is refused.
        throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSFER_NOT_COMPLETE"));
    }

    public void close() throws JMSException {
        m_sender.close();
    }

    public void cancel() throws JMSException {
        m_sender.cancel();
    }

    public void disconnect() {
        m_sender.disconnect();        
    }

    public void handleClose() {
        m_sender.handleClose();
    }

    public void handleCancel() {
        m_sender.handleCancel();
    }

    //
    // These methods will not be invoked, so not implemented.
    //
    public void preSend() { throwInvalidAssert(); }
    public void preReceive() {throwInvalidAssert(); }
    public void connectionError() { throwInvalidAssert(); }
    public void internalCompleteConnection() throws JMSException { throwInvalidAssert(); }
    public void setCurrentPos(long o) { throwInvalidAssert(); }
    public void save() throws JMSException, IOException { throwInvalidAssert(); }
    /**
     * Java still requires a return value here because it cannot tell that throwInvalidAssert
     * always throws; the null and false are never reached.
     */
    public String  getFileName() {throwInvalidAssert(); return null;}
    public void setFile(File f) throws IOException {throwInvalidAssert();}
    public boolean isAckSynAckReceived() {throwInvalidAssert(); return false;}
    public void setAckSynAckReceived(boolean f) {throwInvalidAssert(); }
    public void recover(RFCChannelRecoverer recoverer) 
        throws JMSException, IOException { throwInvalidAssert(); }
    
    // ----
    // Miscellaneous methods
    // ----    
    private void throwInvalidAssert() {
        // Thrown from methods that declare no matching throws clause, so it is unchecked and goes
        // straight up to the caller of the misused method.
        throw new EAssertFailure("Invalid call in Retry Timeout state");
    }
}
