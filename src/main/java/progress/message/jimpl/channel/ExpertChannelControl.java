/*
 * Declares the internal controls a channel exposes: clearing, stopping and starting it, setting a
 * sequence number, sending handshake and completion messages, completing its UUID and reporting
 * errors.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;

/**
 * this interface is for internal use on the Channel objects
 *
 */
public interface ExpertChannelControl
{
  void clear();

  void stop();

  void start();

  void setSNFromBP(long sn);

  void sendSynAck()throws JMSException;

  void sendSynAck(boolean addSSN)throws JMSException;

  void sendAckSynAck()throws JMSException;

  void sendComplete(boolean remoteHasAll)throws JMSException;

  void completeUUID() throws IOException;

  void handleError(JMSException ex, boolean internal);
}
