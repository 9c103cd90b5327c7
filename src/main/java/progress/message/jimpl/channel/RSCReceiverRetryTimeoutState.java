/*
 * Wraps a receiver state while a retry timeout is reported, reporting state code 2. It forwards
 * acknowledgements and messages to the wrapped receiver state. Moving back to code 1 returns that
 * same wrapped object, not a new one, so the receiver state survives the timeout.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCReceiverRetryTimeoutState implements RSCState
{
  private RecoverableStreamChannel m_rsc;
  private RSCReceiverState         m_receiverState;

  public RSCReceiverRetryTimeoutState(RecoverableStreamChannel rsc, RSCReceiverState receiverState)
  {
    m_rsc = rsc;
    m_receiverState = receiverState;
  }
  
  /**
   * A UUID cannot be set while this state is active, so the call always fails with an
   * IllegalStateException whose text comes from the resource key.
   */
  public void setUUID(String uuid, int timeToLive) throws JMSException
	{
		throw new javax.jms.IllegalStateException(prAccessor
		      .getString("SET_UUID_ON_ACTIVE_CHANNEL"));
	} // setUUID

  public void ackReceived()
  {
    m_receiverState.ackReceived();
  }

  public void handleMessage(StreamMessage msg)
  {
    m_receiverState.handleMessage(msg);
  }    
  
  public int getCurrentState()
  { 
    return 2;
  }
  
  /**
   * Only codes 1 and 2 are accepted; asking for 2 keeps this wrapper, and any other code,
   * including 3, fails an assertion.
   */
  public RSCState setNextState(int newState)
  {
    switch (newState)
    {
      case 1:
        return m_receiverState;
      case 2:
        return this;
      
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
