package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * This interface is designed to allow the Channel implementers to
 * pass status, acks and messages on to the channel listener.
 *
 */
public interface InternalChannelListener
{
   /**
     * These are the different status types the onStatus method uses.
     */
    public static final int SYN_ACK_SENDING 	 = 0;
    /**
     * Each status value passed to onStatus must be one of these distinct codes, 0 to 2.
     */
    public static final int ACK_SYN_ACK_RECEIVED = 1;
    public static final int SYN_ACK_RECEIVED 	 = 2;

  /**
   * status is expected to be one of the constants above.
   */
  public void onStatus( int status ) throws JMSException, IOException ;

  /**
  * handle the ack
  */
  public void onAck(int sequenceNumber ) ;

  /**
  * this will handle the messages received.
  * It should make sure the receiver check channel
  * is started if necessary and then hand off to the
  * ExpertChannelControl.
  */
  public void handleMessage(StreamMessage m) ;
}
