/*
 * Operations of a recoverable file channel's state object, which RFCSenderState implements for the
 * sending side while rejecting receive-side calls such as save(File), isSaving, preReceive and
 * handleInformationRequest. setNextState returns the object that replaces the current state; in
 * the sender that is itself, a retry-timeout state or a disconnect state.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * State of a recoverable file channel.
 */

interface RFCState extends CState
{
  void internalCompleteConnection() throws JMSException, IOException;

  long getCurrentPos() throws IOException;

  void setCurrentPos(long position);

  long getBytesToTransfer() throws IOException, JMSException;

  int getSubState();

  /**
   * save writes recovery information for the current transfer, while save(File) is the
   * receive-side variant that the sender refuses.
   */
  void save() throws JMSException, IOException;

  void save(File file) throws JMSException, IOException;

  String getFileName();

  void setFile(File file) throws JMSException, IOException;

  void setSecurity(String mode, Key key) throws JMSException;

  boolean isSaving() throws JMSException;

  boolean isAckSynAckReceived();

  void setAckSynAckReceived(boolean value);

  void pause() throws JMSException;

  void resume() throws JMSException;

  void preSend();

  void preReceive();

  void connectionError();

  void handleClose() throws JMSException;

  void handleCancel() throws JMSException;

  StreamMessage handleInformationRequest() throws JMSException;

  void handleInfoSetRequest(StreamMessage msg) throws JMSException;

  void onStatus(int status) throws JMSException, IOException;

  void recover(RFCChannelRecoverer recoverer) throws JMSException, IOException;

  void setRemoteInformation() throws JMSException;

  void setBlockSize(int size) throws JMSException;

  void validateAndSetupContinueTransfer() throws JMSException, IOException;


  void continueTransfer() throws JMSException, IOException;

  void completeConnect() throws JMSException;

  void completeTransfer() throws JMSException;

  void cancel() throws JMSException;

  void close() throws JMSException;

  void disconnect(); 

  RFCState setNextState(int state) throws JMSException;
}
