package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * State Pattern Based Internal State Class for RecoverableStreamChannel
 */
public interface RSCState extends CState
{
  /*
   * Called to set the UUID for the channel
   * @param UUID
   *            identifier for the channel
   */
  void setUUID(String UUID, int timeToLive) throws JMSException;
	
  void ackReceived();
  void handleMessage(StreamMessage msg);

  /**
   * Returns the state for newState, which may be this object, a wrapper or a new object. Throws
   * EAssertFailure for a transition the current state disallows.
   */
  RSCState setNextState(int newState);
}
