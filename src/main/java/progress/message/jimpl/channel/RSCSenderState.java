/*
 * Represents the active sending side of a recoverable stream channel as state code 0, dropping
 * acknowledgements and incoming messages. Moving to code 2 wraps this object in a new
 * retry-timeout state, and code 3 builds a new disconnect state. Code 0 returns this, and other
 * codes fail an assertion.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCSenderState implements RSCState
{
  private RecoverableStreamChannel        m_rsc;

  public RSCSenderState(RecoverableStreamChannel rsc)
  {
    m_rsc = rsc;
  }
  
  public void ackReceived()
  {
    // ignored in this state
  }

  public void handleMessage(StreamMessage msg)
  {
    // ignored in this state
  }   
  
  public int getCurrentState()
  {
    return 0;
  }
  
	public void setUUID(String uuid, int timeToLive) throws JMSException
	{
		throw new javax.jms.IllegalStateException(prAccessor
	      .getString("SET_UUID_ON_ACTIVE_CHANNEL"));
	} // setUUID

  
  /**
   * Each call with code 2 or 3 creates a new state object rather than reusing an earlier one.
   */
  public RSCState setNextState(int newState)
  {
    switch (newState)
    {
      case 0:
        return this;

      case 2:
        return new RSCSenderRetryTimeoutState(m_rsc, this);
      case 3:
        return new RSCDisconnectState(m_rsc);

      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
