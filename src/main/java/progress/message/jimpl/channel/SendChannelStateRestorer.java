package progress.message.jimpl.channel;

import javax.jms.JMSException;

/**
 * Used during connection attempts on the sending side to set up the sender/receiver.
 * This method is called after the remote receiver has responded to the send attempt
 * and provided some information about what packets it has processed.
 */
public class SendChannelStateRestorer extends ChannelInfoGetter implements ChannelVisitor
{
   /**
    * @see ChannelVisitor
    */
   public void onControlSender (WindowedSender sender)
   {
      // The control sender resumes from the control sender sequence number gathered from the
      // remote reply.
      sender.restoreSender(getControlSenderSequenceNumber());
   }

   /**
    * @see ChannelVisitor
    */
   public void onControlReceiver(WindowedReceiver receiver)
   {
      // The control receiver resumes from the control receiver sequence number in that reply.
      receiver.restoreReceiver(getControlReceiverSequenceNumber());
   
   }
   
   public void onFragmentSender(WindowedSender sender)
   {
      // The fragment sender and receiver are both restored from the single fragment sequence
      // number.
      sender.restoreSender(getFragmentSequenceNumber());
   }
   
   public void onFragmentReceiver(WindowedReceiver receiver)
   {
      receiver.restoreReceiver(getFragmentSequenceNumber());
   }

   /**
    * Channel-level sender and receiver carry no sequence state to restore.
    */
   public void onChannelSender(ChannelSender sender)
   {
   }

   public void onChannelReceiver(ChannelReceiver receiver)
   {
   }

   /**
    * @see progress.message.jimpl.channel.ChannelVisitor#onChannel(progress.message.jimpl.channel.Channel)
    */
   
   public void onChannel(Channel channel)
      throws JMSException
   {
   }

   /**
    * @see progress.message.jimpl.channel.ChannelVisitor#isReceive()
    */
   public boolean isReceive()
   {
      // false marks this visitor as working on the sending side.
      return false;
   }
}
