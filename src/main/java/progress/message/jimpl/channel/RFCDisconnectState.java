package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * This class represents the disconnected state of the recoverable file
 * channel. This is used internally by the broker and the client. It contains
 * information about how far the disconnected channel has come along.
 *
 */
public class RFCDisconnectState implements RFCState
{
  // the position to write to (if receiving) or to start at (if sending)
  private long                    m_currentPos;

  // the total size of the file to end or write up to
  private long                    m_bytesToTransfer;

  // the current state we are in - reading, writing, etc.
  private int                     m_subState; // sub state

  // the visitor used to put all information into the state
  // before a save can occur; used to make sure the state is kept up to date.
  private ChannelSaverVisitor     m_deleter;

  //Gathers all information about the associated RecoverableFileChannel object.
  private RecoverableFileChannel  m_rfc;
  private File                    m_file = null;
  private Key    m_secret;
  private String m_securityMode;

  private RFCReceiverState m_rs;
  private RFCSenderState   m_ss;

  /**
   * Looked up once per instance and shared by every rejected call below.
   */
  private final String m_closedChannelErrorString = prAccessor.getString("ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL");

    public RFCDisconnectState( RecoverableFileChannel  rfc )
    {
        // -1 marks a transfer size that is not known yet.
        m_bytesToTransfer = -1;
        m_currentPos      =  0;
        m_subState        =  RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
        m_deleter         = null;
        m_rfc             = rfc;
    }

    public RFCDisconnectState( RFCReceiverState receiverState, RecoverableFileChannel rfc )
    {
        // Position and size are copied only if the channel got past the pre-connect attempt.
        // Otherwise it restarts from 0 with an unknown size.
        try        {
          // If we've disconnected then it will throw an exception
          if (receiverState.getSubState() != RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT) {
            m_currentPos      = receiverState.getCurrentPos();
            m_bytesToTransfer = receiverState.getBytesToTransfer();
          }
          else {
            m_currentPos      =  0;
            m_bytesToTransfer = -1;
          }
        }
        catch(IOException ex)        {
        }

        // If a getter threw, the fields keep Java's default 0, not -1. The sub state is still
        // copied.
        m_subState = receiverState.getSubState();
        m_deleter = receiverState.getSaveVisitor();
        m_rfc = rfc;
        // Kept so that completeTransfer can delegate. m_ss stays null.
        m_rs = receiverState;
    }

    public RFCDisconnectState( RFCSenderState  senderState, RecoverableFileChannel rfc   )
    {
        try
        {
          // If we've disconnected then it will throw an exception
          if (senderState.getSubState() != RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT) {
            m_currentPos      = senderState.getCurrentPos();
            m_bytesToTransfer = senderState.getBytesToTransfer();
          }
          else {
            m_currentPos      =  0;
            m_bytesToTransfer = -1;
          }
        }
        catch ( IOException ex )
        {
        }
        catch ( JMSException ex )
        {
        }

        m_subState = senderState.getSubState();
        m_deleter = senderState.getSaveVisitor();
        m_rfc = rfc;
        // Kept so that completeTransfer can delegate. m_rs stays null.
        m_ss = senderState;
    }

    /**
    * this is used to set the block size when it has not been set prior to the state change.
    * @param blocksize the size of the file blocks/windows
    */
    public void setBlockSize( int blocksize )
    throws JMSException
    {
      m_rfc.setBlockSizeInternal(blocksize);
    }

  public void setSecurity(String securityMode, Key secret) {
    // Stored only so that setNextState can hand it to the next sender or receiver state.
    m_securityMode = securityMode;
    m_secret   = secret;
  }

  /**
  * returns the current position on disk where the channel has reached
  * @return long               the point in the disk where writting has reached or is to begin
  * @see setCurrentPos
  */
  public long        getCurrentPos() throws IOException { return m_currentPos; }

  /**
  * the size of the current file for use in cancel.
  * @return long the maximum size of the current file
  * @see 			cancel
  */
  public long        getBytesToTransfer() throws IOException { return m_bytesToTransfer; }

  /**
  * @return int                the current state
  */
  public int            getSubState(){ return m_subState; }

  /**
  * Not allowed on a disconnected channel.
  */
  public void save( File file ) throws javax.jms.JMSException, java.io.IOException {
    // Calls a client can make throw IllegalStateException, a JMSException. Internal calls throw
    // EAssertFailure instead.
    throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
  }

  public boolean isSaving() throws JMSException {
    throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
  }

  public void validateAndSetupContinueTransfer() throws JMSException, java.io.IOException {
    throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
  }

  public void continueTransfer() throws JMSException, java.io.IOException {
    throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
  }

  /**
  * call this when the other side of the circuit comes back up
  */
  public void completeConnect() throws javax.jms.JMSException {
    // This is a no-op only while still before the first connect attempt. Any later sub state is
    // rejected.
    if (m_subState != RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT) {
      throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
    }
  }

  /**
   * proceed to a completed transmission. completely received/sent
   */
  public void completeTransfer() throws javax.jms.JMSException {
    // Delegates to the state this object was built from. A state built from the channel alone has
    // neither, so it throws.
    if (m_rs != null)
      m_rs.completeTransfer();
    else if (m_ss != null)
      m_ss.completeTransfer();
    else
      throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
  }

  /**
  * called when client wants to make sure there is no-more state to be saved.
  */
  public void close() throws javax.jms.JMSException {
    throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
  }

  /**
  * this will cancel the channel by deleting the saved state, if any.
  */
  public void cancel() throws javax.jms.JMSException {
    // Cancel never fails. Without a save visitor there is nothing to delete, and delete errors are
    // dropped.
    try {
      if ( m_deleter != null ) {
        m_deleter.delete();
      }
    }
    catch ( java.io.IOException ex ) {       // we are exiting so jump out
    }
  }

  /**
  * this will set this channel to move to a disconnected state
  */
  public void disconnect()
  {
    // Internal calls reaching a disconnected channel are treated as broken assertions, not as
    // client errors.
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  /**
  * signal the pending disconnect that there will be some sort of communication with the
  * other side of the connection.
  */
  public void preSend() {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  /**
   * signal the pending disconnect that there will be some sort of communication with the
   * other side of the channel.
   */
  public void preReceive()  {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  /**
   * set this channel into an error state. There is no recovery from this. this is meant to be
   * an internal method only
   */
  public void connectionError() {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  /**
  * pause this channel
  */
  public void pause() throws JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

   /**
   * resume this channel
   */
  public void resume() throws JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

     /**
  * returns the state object for the requested next state
  * @param nextstate the state to move to
  */
  public RFCState setNextState(
     int nextstate)
     throws JMSException
  {
    // 0 moves to sending, 1 to receiving, and 3 stays here. 2 and any other value fail.
    switch(nextstate) {
      case 0 : // sending
        RFCSenderState rss = new RFCSenderState(m_rfc);
        try {
          // The sender gets security only together with a file. An IOException is ignored, leaving
          // the sender partly set up.
          if (m_file != null) {
            if (m_secret != null) {
              rss.setSecurity(m_securityMode, m_secret);
            }
            rss.setFile( m_file);
          }
        }
        catch (IOException ignored) {}

        return rss;
      case 1: // receiving
        RFCReceiverState rrs = new RFCReceiverState(m_rfc);
        // The receiver gets security whether or not a file was set.
        if (m_secret != null) {
          rrs.setSecurity(m_securityMode, m_secret);
        }
        return rrs;
      case 3: // disconnected
        // Returns this same object rather than a new one.
        return this;
      default:
        throw new EAssertFailure("Invalid state transition");
    }
  }

    /**
    * return the type of RFCState - one of the types defined in this interface
    */
    public int getCurrentState(){ return 3; }

  /**
   * called when the other side of the channel has arrived
   */
  public void internalCompleteConnection() throws javax.jms.JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

   /**
    * sets the current position  in the file
    */
  public void setCurrentPos(
      long pos
    ) {
      throw new EAssertFailure(m_closedChannelErrorString);
    }

  /**
   * Doesn't work in the DisconnectState
   */
  public void save() throws JMSException, IOException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

   /**
    * returns the filename to expect to read (receiving) or to use (sending)
    */
  public String getFileName() {
      throw new EAssertFailure(m_closedChannelErrorString);
   }

   /**
    * sets the file to send or file to recieve.
    */
  public void setFile(File f) {
    // One of the few calls allowed here. The file is kept for the next sender state.
    m_file = f;
   }

    /**
   * access to m_ackSynAckReceived
   */
  public boolean isAckSynAckReceived() {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

    /**
   * mutator access to m_ackSynAckReceived
   */
  public void setAckSynAckReceived(boolean value) {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

    public void onStatus(
      int status) throws JMSException, IOException {
      throw new EAssertFailure(m_closedChannelErrorString);
    }

  public void recover(RFCChannelRecoverer recover) throws JMSException, IOException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  public void handleCancel() throws JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  public void handleClose() throws JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  public StreamMessage handleInformationRequest() {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  public void handleInfoSetRequest(javax.jms.StreamMessage m) throws JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

  public void setRemoteInformation() throws JMSException {
    throw new EAssertFailure(m_closedChannelErrorString);
  }

}
