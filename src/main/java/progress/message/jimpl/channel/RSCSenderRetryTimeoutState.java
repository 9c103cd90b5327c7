/*
 * Wraps a sender state while a retry timeout is reported, reporting state code 2. It passes
 * acknowledgements and messages on to the wrapped sender state, so they are handled exactly as
 * that state handles them. Leaving the timeout with code 0 returns the original sender object.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCSenderRetryTimeoutState implements RSCState
{
  private RSCSenderState m_senderState;
  private RecoverableStreamChannel        m_rsc;
  
  RSCSenderRetryTimeoutState(RecoverableStreamChannel rsc, RSCSenderState senderState)
  {
    m_rsc = rsc;
    m_senderState = senderState;
  }
  
	/**
	 * Always refused with an IllegalStateException, since the channel is active.
	 */
	public void setUUID(String uuid, int timeToLive) throws JMSException
	{
		throw new javax.jms.IllegalStateException(prAccessor
	      .getString("SET_UUID_ON_ACTIVE_CHANNEL"));
	} // setUUID

  public void ackReceived()
  {
    m_senderState.ackReceived();
  }

  public void handleMessage(StreamMessage msg)
  {
    m_senderState.handleMessage(msg);
  }    
  
  /**
   * Only codes 0 and 2 are valid; 0 restores the wrapped sender, 2 keeps this wrapper, and
   * anything else, including 3, fails an assertion.
   */
  public RSCState setNextState(int newState)
  {
    switch (newState)
    {
      case 0:
        return m_senderState;
      case 2:
        return this;
      
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
    
  public int getCurrentState()
  {
    return 2;
  }
}
