/*
 * Decodes a receiver's progress report from a stream message and exposes it through read-only
 * getters. StreamMessage values are read sequentially, so the constructor must consume them in the
 * exact order and types they were written. A short or mistyped message makes a read throw a
 * JMSException, and no object is built.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

final class ReceiverRemoteInfo
{
  private int     m_version;
  private int     m_controlSenderSN;
  private int     m_controlReceiverSN;
  private int     m_fragmentSN;
  private long    m_currentPos;
  private boolean m_ackSynAckWasReceived;

  public ReceiverRemoteInfo(StreamMessage msg) throws JMSException
  {
    m_version = msg.readInt();
    // The fragment sequence number is the second value in the message, ahead of the two control
    // numbers, although it is declared after them.
    m_fragmentSN= msg.readInt();
    m_controlSenderSN = msg.readInt();
    m_controlReceiverSN = msg.readInt();
    // The position is read as a long, after the four ints, and the ack flag is the last value.
    m_currentPos = msg.readLong();
    m_ackSynAckWasReceived = msg.readBoolean();
  }
  
  public int getVersion()
  {
    return m_version;
  }
  
  public int getControlSenderSN()
  {
    return m_controlSenderSN;
  }
  
  public int getControlReceiverSN()
  {
    return m_controlReceiverSN;
  }

  public int getFragmentSN()
  {
    return m_fragmentSN;
  }

  public long getCurrentPos()
  {
    return m_currentPos;
  }

  public boolean wasAckSynAckReceived()
  {
    return m_ackSynAckWasReceived;
  }

}
