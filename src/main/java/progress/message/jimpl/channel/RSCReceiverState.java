/*
 * Represents the active receiving side of a recoverable stream channel as state code 1, in which
 * acknowledgements and incoming stream messages are dropped. Each transition to code 2 or 3 builds
 * a fresh state object; code 2 wraps this one, so returning from the timeout restores this exact
 * object.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * State Pattern Based Internal State Class for the Receiver in
 * RecoverableStreamChannel
 */
public class RSCReceiverState implements RSCState
{
  private RecoverableStreamChannel m_rsc;

  public RSCReceiverState(RecoverableStreamChannel rsc)
  {
    m_rsc = rsc;
  }
  
	/**
	 * Setting a UUID is refused here with an IllegalStateException, as the channel is already
	 * active.
	 */
	public void setUUID(String uuid, int timeToLive) throws JMSException
	{
		throw new javax.jms.IllegalStateException(prAccessor
	      .getString("SET_UUID_ON_ACTIVE_CHANNEL"));
	} // setUUID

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
    return 1;
  }

  /**
   * Asking for the current code 1 returns this unchanged; any code other than 1, 2 or 3, such as
   * 0, fails an assertion.
   */
  public RSCState setNextState(int newState)
  {
    switch (newState)
    {
      case 1:
        return this;

      case 2:
        return new RSCReceiverRetryTimeoutState(m_rsc, this);
      case 3:
        return new RSCDisconnectState(m_rsc);

      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
