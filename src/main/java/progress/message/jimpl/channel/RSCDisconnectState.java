/*
 * State of a recoverable stream channel while disconnected: it still accepts a UUID by passing it
 * to the channel, but asserts on acknowledgements and messages, reports state 3, and is left
 * through setNextState.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.util.EAssertFailure;

/*
 * A state object for a disconnected RSC.
 */
public class RSCDisconnectState implements RSCState
{
  private RecoverableStreamChannel m_rsc;
  
  /*
   * RSCDisconnectState constructor.
   */
  public RSCDisconnectState(RecoverableStreamChannel rsc)
  {
    m_rsc = rsc;
  }

  /*
   * @see progress.message.jimpl.channel.RSCState#setUUID(java.lang.String, int)
   */
  public void setUUID(String uuid, int timeToLive) throws JMSException
  {
    m_rsc.setUUIDinternal(uuid, timeToLive);
  }
  
  /*
   * @see progress.message.jimpl.channel.RSCState#ackReceived()
   */
  public void ackReceived()
  {
    throw new EAssertFailure("Invalid operation on disconnected channel");
  }
  
  /*
   * @see progress.message.jimpl.channel.RSCState#handleMessage(javax.jms.StreamMessage)
   */
  public void handleMessage(StreamMessage msg)
  {
    throw new EAssertFailure("Invalid operation on disconnected channel");
  }

  /*
   * @see progress.message.jimpl.channel.RSCState#getCurrentState()
   */
  public int getCurrentState()
  {
    return 3;
  }

  /*
   * @see progress.message.jimpl.channel.RSCState#setNextState(int)
   */
  public RSCState setNextState(int state)
  {
    // State 0 builds a new sender state and state 1 a new receiver state for the same channel;
    // state 3 keeps this object, and any other number is an invalid transition.
    switch (state)
    {
      case 0:
      {
        return new RSCSenderState(m_rsc);
      }

      case 1:
      {
        return new RSCReceiverState(m_rsc);
      }

      case 3:
      {
        return this;
      }
    }
    throw new EAssertFailure("Invalid State Transition");
  }
}
