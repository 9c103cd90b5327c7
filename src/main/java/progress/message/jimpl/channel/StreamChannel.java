package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * Nearly every operation is delegated to the current SCState, which is replaced as the channel
 * moves between sending (0), receiving (1) and disconnected (3).
 */
public class StreamChannel extends ChannelImpl implements ChannelStateKeeper
{
   //
   // Members
   //
   private SCState m_state = null;   // Used to avoid duplicating State based functionality.


   // The local sender/Receiver handle all data for this Channel.
   private ChannelSender   m_sender   = null;
   private ChannelReceiver m_receiver = null;

   // Need to keep track of who is waiting for a message.
   private Vector<InternalChannelListener> m_controlListeners = new Vector<InternalChannelListener>();
   

   // Set once the connection has been completed.
   private boolean m_isConnected = false;
   
   //
   // Constructors
   //
   public StreamChannel()
      throws JMSException
   {
      // The channel starts out in disconnect state.   
      setState(3);
   }

   /**
    * @see progress.message.jclient.Channel#setFragmentSize(int)
    */
   public void setFragmentSize(int size)
      throws JMSException
   {
      // limit range on fragment size
      if (size < 1)
      {
         // Sizes below 1 are rejected before the state sees them.
         throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_FRAGMENT_SIZE"), null);
      }
      m_state.setFragmentSize(size);
   }

   /**
    * Stores the size in ChannelImpl without validation or delegation; the public setter does the
    * range check.
    */
   void setFragmentSizeInternal(int size)
      throws JMSException
   {
      super.setFragmentSize(size);
   }

   /**
    * @see progress.message.jimpl.channel.StreamChannel#setWindowSize(int)
    */
   public void setWindowSize(int size)
      throws JMSException
   {
      //if less than three... generate an exception.
      if ( size < 3 )
      {
         // A window smaller than 3 is rejected.
         throw JMSExceptionUtil.createJMSException(prAccessor.getString("WINDOW_SIZE_TOO_SMALL"), null);
      }
      m_state.setWindowSize(size);
   }

   /**
    * Stores the size in ChannelImpl without the minimum check done by setWindowSize.
    */
   void setWindowSizeInternal(int size)
      throws JMSException
   {
      super.setWindowSize(size);
   }

   /**
    * @see progress.message.jimpl.channel.StreamChannel#setState(int)
    */
   public final void setState(int state)
   {
      // Transition state as appropriate.
      // Note that if the state transition is invalid, an EAssertFailure is thrown.
      if (m_state == null)
      {
         // A state object is built only when none exists. After the constructor this branch is
         // never taken, and codes other than 0, 1 and 3 are rejected.
         switch(state)
         {
         case 0: // sending
            m_state = new SCSenderState (m_sender, this);
            break;
         case 1: // receiving
            m_state = new SCReceiverState (m_receiver, this);
            break;
         case 3: // disconnected
            m_state = new SCDisconnectState (this, false);
            break;
         default: throw new EAssertFailure("Invalid state transition");
         }
      }
      // This runs even right after creation, so a freshly built state also handles its own code.
      // The returned object becomes the current state.
      m_state = m_state.setNextState (state);
   }

   /**
    * @see progress.message.jimpl.channel.StreamChannel#isActive()
    */
   public boolean isActive()
   {
      // Active while either end is set; connectionError clears only the sender, so a receiver
      // keeps the channel active.
      return m_sender != null || m_receiver != null;
   }

    /**
     * @see progress.message.jclient.Channel#completeConnection()
     */
    public void internalCompleteConnection()
        throws JMSException
    {
        m_state.internalCompleteConnection();
        m_isConnected = true;
        
    }  

   /**
    * Called when this channel transitions to a connection established state.
    */
   public void connectionEstablished ()
   {
      m_state.connectionEstablished();
   }

   public void preSend ()
   {
      m_state.preSend();
   }

   public void preReceive()
   {
      m_state.preReceive();
   }

   public void connectionError ()
   {
      m_sender = null;
   }

   //
   // ChannelStateKeeper Interface
   //
   /**
    * @see ChannelStateKeeper
    */
   public void setReceiver (ChannelReceiver cr)
   {
      m_receiver = cr;
      // The field is set before the transition, and the resulting state is then handed the
      // receiver.
      setState(1);
      m_state.setReceiver(cr);
   }

   /**
    * @see ChannelStateKeeper
    */
   public void setSender( ChannelSender cs )
   {
      m_sender = cs;
      // The field is set before the transition, and the resulting state is then handed the sender.
      setState(0);
      m_state.setSender(cs);
   }

   //
   // ZControlOutputStream Interface, but let's us avoid problems with protected access.
   //
   public void sendControlMessage (Message msg) throws JMSException
   {
      m_state.sendControlMessage (msg);
   }

   //
   // progress.message.jimpl.DistListener
   //

    /**
     * @see progress.message.jimpl.DistListener#handleErrorMessage(Message)
     */
    public void sendErrorMessage (Message msg) throws JMSException
    {
       m_state.sendErrorMessage (msg);
    }

    /**
     * @see progress.message.jimpl.DistListener#getChannelOutputStream()
     */
    public OutputStream getChannelOutputStream() throws JMSException
    {
        return m_state.getChannelOutputStream(getFragmentSize());
    }

    /**
     * @see progress.message.jimpl.DistListener#getChannelInputStream()
     */
    public InputStream getChannelInputStream() throws JMSException
    {
        return m_state.getChannelInputStream();
    }


   //
   // progress.message.jclient.Channel Interface
   //
   public void close()
      throws JMSException
   {
      // By default the remote side is told of the close.
      close(true);
   }

    public void close(boolean informRemote)
      throws JMSException
   {
      m_state.close(informRemote);
   }

   public void cancel()
      throws JMSException
   {
      // By default the remote side is told of the cancel.
      cancel(true);
   }

   public void cancel(boolean informRemote)
      throws JMSException
   {
      m_state.cancel(informRemote);
   }

   public void setRetryInterval(long milliseconds) throws JMSException
   {
      if (milliseconds < 1)
      {
         throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_RETRY_INTERVAL"), null);
      }
      // ChannelImpl keeps the value and the current state is informed too, so both must be updated
      // after validation.
      super.setRetryInterval(milliseconds);
      m_state.setRetryInterval(milliseconds);
   }

   public void setRetryCount(int count) throws JMSException
   {
      if (count < 0)
      {
         throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_RETRY_COUNT"), null);
      }
      // A count of 0 is allowed; only negative counts are rejected.
      super.setRetryCount(count);
      m_state.setRetryCount(count);
   }

   // Required to establish good setup and teardown
   void setControlListener (InternalChannelListener listener)
   {
      m_state.setListener(listener);
      // The listener goes to the current state and is also kept for handleMessage fan-out. Nothing
      // here removes it, and adding the same listener twice delivers each message to it twice.
      m_controlListeners.addElement(listener);
   }

   // Required to establish good setup and teardown
   public void setChannelListener (ChannelListener listener)
   {
      // Intentionally does nothing.
   }

   //
   // DistListener Interface
   //
   /**
    * This is similar to messageArrived, but is optimized for Control related messages
    * and does not decode the payload data.
    */
   public void handleMessage (StreamMessage msg)
   {
      // Pass on the message to all interested parties.
      Enumeration<InternalChannelListener> entries = m_controlListeners.elements();
      // Vector.elements() is not fail-fast, so a listener added during delivery may or may not
      // receive this message.
      while (entries.hasMoreElements())
      {
         // StreamMessage is read sequentially, so each listener is given a clone of its own
         // instead of sharing one read position.
         StreamMessage clonedMsg = (StreamMessage) ((progress.message.jimpl.StreamMessage)msg).clone();
         entries.nextElement().handleMessage(clonedMsg);
      }
   }

   //
   // Local Interface
   //
   /**
    * @see Channel#traverse(ChannelVisitor)
    */
   public void traverse (ChannelVisitor v)
      throws JMSException
   {
      m_state.traverse(v);
   }

   public void continueTransfer()
      throws JMSException
   {
      // We flip the state to sending. If things don't work out, we reset the state.
      m_state.continueTransfer();
   }

   /**
    * This is the undo path when continueTransfer leaves the channel in a state that did not work
    * out.
    */
   void revertAfterContinueTransferFailed()
      throws JMSException
   {
      m_state.revertAfterContinueTransferFailed();
   }

   public void completeConnect()
      throws JMSException
   {
      m_state.completeConnect();
   }
   
   public void recover(RFCChannelRecoverer rv)
      throws JMSException
   {
   }

   public StreamMessage getRemoteInformation()
       throws JMSException
   {
       return m_state.getRemoteInformation();
   }

   public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
       throws JMSException
   {
       m_state.setRemoteInformation(info, isDupDetect);
   }

   /**
    * @param msg
    */
   public void remoteInformationSet(StreamMessage msg)
   {
       m_state.remoteInformationSet(msg);
   }

   /**
    * @param msg
    * @throws JMSException
    */
   public void sendReply(StreamMessage msg)
       throws JMSException
   {
       m_state.sendReply(msg);
   }

    public ExpertChannelControl getExpertChannelControl()
    {
        // A new view is returned on every call; it reads the channel's fields live and caches
        // nothing.
        return new ExpertChannelControlImpl();
    }

    public class ExpertChannelControlImpl
        implements ExpertChannelControl
    {

        /** 
         * Clear any messages that have been sent but not yet acked.
         * This method will preclude the channel from attempting to 
         * resend these messages.
         */
        public void clear()
        {
            if (m_sender != null)
            {
                m_sender.clear();
            }
        }

        /**
         * Stop accepting application sends or receives.
         */
        public void stop()
        {
            m_state.stop();
        }

        /**
         * Start accepting application sends or receives.
         */
        public void start()
        {
            m_state.start();
        }

        /**
         *  Sets record boundary for last acked message in message
         *  source. This is the byte position in the message source
         *  of the last acked record.
         *  
         *  @param bytePos new byte position for last acked message
         */
        public void setSNFromBP(long bytePos)
        {
            try {
                // Integer division truncates: bytePos 10000 with fragment size 4096 gives sequence
                // number 2. A JMSException leaves the sequence number unchanged.
                int sequenceNumber = (int)(bytePos/getFragmentSize());
                m_state.setSequenceNumber(sequenceNumber);
            }
            catch (JMSException e) 
            {
            }
        }

        /**
         * Sends a syn ack message to initiate a connection.
         */
        public void sendSynAck() throws JMSException
        {
            m_state.sendSynAck();
        }

        /** 
         * Sends a syn ack message to initiate a connection.
         *
         * @param isDupDetectSender is true if the DupDetectSender
         * has subsumed the functionality of the StreamChannel.
         */
        public void sendSynAck(boolean isDupDetectSender) throws JMSException
        {
            m_state.sendSynAck(isDupDetectSender);
        }

        /**
         * Sends an ack syn ack message to show acceptance of a
         * connection request.
         */
        public void sendAckSynAck() throws JMSException
        {
            m_state.sendAckSynAck();
        }
        
        /**
         * Sends a completed control message.
         *
         * @param isDupDetectSender is true if the DupDetectSender
         * has subsumed the functionality of the StreamChannel.
         */
        public void sendComplete(boolean isDupDetectSender) throws JMSException
        {
            m_state.sendComplete(isDupDetectSender);
        }

        /** 
         * Complete the UUID for this channel.
         */
        public void completeUUID() throws java.io.IOException
        {
            // The UUID is completed only on the receiving side; without a receiver this does
            // nothing.
            if (m_receiver != null)
                m_receiver.completeUUID(); 
        }

        /** 
         * Handle an error that occurs during the transfer of a message.
         * The error is passed to the receiver if there is one, otherwise
         * to the sender.
         *
         * @param e the error
         * @param isRemote passed on to the receiver or sender.
         */
        public void handleError(JMSException e, boolean isRemote )
        {
            // The receiver takes precedence. With neither end set, the error is dropped.
            if (m_receiver != null)
                m_receiver.handleError(e, isRemote); 
            else
	        if (m_sender != null)
		    m_sender.handleError(e, isRemote); 
        }
    }

    public progress.message.jclient.ChannelStatus getChannelStatus()
    {
    	// Stream channels report no status; callers must handle null.
    	return null;
    }

}
