package progress.message.jimpl.channel;

import javax.jms.JMSException;

/**
 * The template method for the Visitor Pattern to get info from channel objects.
 */
public interface ChannelVisitor
{

     /**
      * Override this method to get information about the control sender channel.
      */
     public void onControlSender(WindowedSender sender) ;

     /**
      * Override this method to get information about the control receiver channel.
      */
     public void onControlReceiver(WindowedReceiver receiver) ;

     /**
      * Override this method to get information about the fragment sender channel.
      */
     public void onFragmentSender(WindowedSender sender) ;

     /**
      * Override this method to get information about the fragment receiver channel
      */
     public void onFragmentReceiver(WindowedReceiver receiver) ;

     /**
      * Override this method to get information about the public sender channel.
      */
     public void onChannelSender(ChannelSender sender) ;

      /**
      * Override this method to get information about the public receiver channel.
      */
      public void onChannelReceiver(ChannelReceiver receiver) ;

      /**
      * Override this method to get information about the channel.
      */
     public void onChannel(Channel channel) throws JMSException;

}
