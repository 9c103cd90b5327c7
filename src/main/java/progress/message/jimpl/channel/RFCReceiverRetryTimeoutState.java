/*
 * Stands in for a receiving channel's state during a retry timeout. Transfer, control and
 * information calls are forwarded to the wrapped RFCReceiverState. Configuration changes and
 * save(File) are refused with a JMSException. Internal operations not expected in this state fail
 * with EAssertFailure. setNextState lets the channel move back to the receiver state or stay here,
 * and disconnect changes only the sub-state this object reports.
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

public class RFCReceiverRetryTimeoutState implements RFCState
{
   /**
    * Reported by getSubState; starts at RFC_RETRY_TIMEOUT and becomes RFC_DISCONNECT only through
    * disconnect.
    */
   private int m_subState = RecoverableFileChannel.RFC_RETRY_TIMEOUT;
   private RecoverableFileChannel m_rfc;
   /**
    * Handles every call this state forwards, and is what setNextState(1) returns.
    */
   private RFCReceiverState m_receiverState;
   
   RFCReceiverRetryTimeoutState(RecoverableFileChannel rfc, RFCReceiverState receiverState)
   {
      m_rfc = rfc;
      m_receiverState = receiverState;
   }
   
   /**
    * Block size and security cannot change on an established channel, so both setters always
    * throw.
    */
   public void setBlockSize(int size)
      throws JMSException
   {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),null);
   }
   
   public void setSecurity(String mode, Key key)
      throws JMSException
   {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),null);
   }  
   
   /**
    * Continuing a transfer is a no-op while waiting out the retry timeout.
    */
   public void validateAndSetupContinueTransfer()
      throws JMSException, IOException
   {
      return;
   }
   
   public void continueTransfer()
      throws JMSException, IOException
   {
      return;
   }
   
   public void completeConnect()
      throws JMSException
   {
      m_receiverState.completeConnect();
   }
   
   /**
    * Always refused here, because the transfer cannot be complete while in retry timeout.
    */
   public void completeTransfer()
      throws JMSException
   {
      throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSFER_NOT_COMPLETE"));
   }
   
   public void pause()
      throws JMSException
   {
      m_receiverState.pause();
   }
   
   public void resume()
      throws JMSException
   {
      m_receiverState.resume();
   }
   
   public void close()
      throws JMSException
   {
      m_receiverState.close();
   }
   
   public void cancel()
      throws JMSException
   {
      m_receiverState.cancel();
   }
   
   public void handleClose()
   {
      m_receiverState.handleClose();
   }
   
   public void handleCancel()
   {
      m_receiverState.handleCancel();
   }
   
   public int getSubState()
   {
      return m_subState;
   }
   
   public long getCurrentPos()
      throws IOException
   {
      return m_receiverState.getCurrentPos();
   }
   
   /**
    * Unlike the no-argument save, which asserts, these two raise javax.jms.IllegalStateException,
    * a checked JMSException callers can handle.
    */
   public void save(File file)
      throws JMSException, IOException
   {
      throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_RETRY_TIMEOUT"));
   }
   
   public boolean isSaving()
      throws JMSException
   {
      throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_RETRY_TIMEOUT"));
   }
   
   public void onStatus(int status)
      throws JMSException, IOException
   {
	  // SYN_ACK_SENDING cannot occur here, ACK_SYN_ACK_RECEIVED goes to the receiver state, and
	  // any other value is ignored.
	  if (status == InternalChannelListener.SYN_ACK_SENDING)
	  {
	     throwImproperStateAssert();
	  }
	  else if (status == InternalChannelListener.ACK_SYN_ACK_RECEIVED)
	  {
	     m_receiverState.onStatus(status);
	  }
   }
   
   public void handleInfoSetRequest(StreamMessage msg)
      throws JMSException
   {
      m_receiverState.handleInfoSetRequest(msg);
   }
   
   public StreamMessage handleInformationRequest()
      throws JMSException
   {
      return m_receiverState.handleInformationRequest();
   }
   
   public void setCurrentPos(long position)
   {
      m_receiverState.setCurrentPos(position);
   }
   
   public long getBytesToTransfer()
   {
      return m_receiverState.getBytesToTransfer();
   }
   
   /**
    * Only 1 (the receiver state) and 2 (this state, matching getCurrentState) are valid. For
    * example, setNextState(2) keeps the channel here, while any other value throws EAssertFailure.
    */
   public RFCState setNextState(int state)
   {
      switch (state) {
         
         case 1:
            return m_receiverState;
         case 2:
            return this;
         default :
            throw new EAssertFailure("Invalid state transition");
      }
   }
   
   public int getCurrentState(){
      return 2;
   }
   
   /**
    * Nothing is forwarded to the receiver state; only getSubState's result changes, from
    * RFC_RETRY_TIMEOUT to RFC_DISCONNECT.
    */
   public void disconnect()
   {
      m_subState = RecoverableFileChannel.RFC_DISCONNECT;
   }
   
   /**
    * This and the following internal operations always throw EAssertFailure in this state. They
    * declare no such exception, so it must be unchecked.
    */
   public void connectionError()
   {
      throwImproperStateAssert();
   }
   
   public void preSend()
   {
      throwImproperStateAssert();
   }
   
   public void preReceive()
   {
      throwImproperStateAssert();
   }
   
   public synchronized void save()
      throws JMSException, IOException
   {
      throwImproperStateAssert();
   }
   
   public void internalCompleteConnection()
      throws JMSException
   {
      throwImproperStateAssert();
   }
   
   public void setRemoteInformation()
      throws JMSException
   {
      throwImproperStateAssert();
   }
   
   /**
    * The helper always throws, so the return below is never reached.
    */
   public String getFileName(){
      throwImproperStateAssert();
      
      // just to shut up the compiler
      return null;
   }
   public void setFile(File file){
      throwImproperStateAssert();
   }
   
   public boolean isAckSynAckReceived()
   {
      throwImproperStateAssert();
      
      // shut up compiler
      return false;
   }
   
   public void setAckSynAckReceived(boolean value)
   {
      throwImproperStateAssert();
   }
   
   public void recover(RFCChannelRecoverer recoverer) 
      throws JMSException, IOException 
   {
      throwImproperStateAssert();
   }
   
   /**
    * Shared by every operation that is invalid in this state, so they all fail with the same
    * message.
    */
   private void throwImproperStateAssert()
   {
      throw new EAssertFailure("Unable to execute command while in RETRY_TIMEOUT state");
   }
}
