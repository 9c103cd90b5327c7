/*
 * Sends a file over a recoverable channel. The source file is opened for reading through
 * SecureRandomAccessFile, keyed when security is set, and an inner thread copies it block by block
 * to the channel's output stream, saving recovery information after every block. The owning
 * RecoverableFileChannel calls the public methods, which move m_subState through the pre-connect,
 * waiting, transferring, closed, cancelled, error and complete sub-states. Pause and resume
 * coordinate with the thread through m_pauseResumeSyncObject, and reads and seeks on the file are
 * serialized by locking m_raf. Close, cancel, recovery and connection completion are serialized on
 * m_closeSyncObject. Continuing a transfer rebuilds sequence numbers and the read position from
 * the state the receiver reports.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * Sender state of a recoverable file channel.
 */

class RFCSenderState extends DebugObject implements RFCState
{
  /**
   * Monitor for the pause handshake: pauseSenderThread waits on it until the sender thread sets
   * m_paused, and resumeSenderThread notifies it to release the waiting thread.
   */
  private Object m_pauseResumeSyncObject = new Object();
  /**
   * Guards m_continuingTransfer, so handleInfoSetRequest can tell whether continueTransfer is
   * rebuilding state at the same moment.
   */
  private Object m_continueSyncObject = new Object();
  /**
   * Open source file; it is also the lock for every read, seek and length call, so a repositioning
   * never interleaves with a block read.
   */
  private SecureRandomAccessFile m_raf;
  private RecoverableFileChannel m_rfc;
  private SendSaverVisitor m_visitor;
  private RFCSenderThread m_senderThread;
  private File m_file;
  /**
   * Byte offset of the next byte to read; the sender thread advances it after each read and the
   * saver visitor stores it, so a recovered transfer resumes from it.
   */
  private long m_currentPos;
  /**
   * Set by the sender thread, or directly when no live thread exists, once sending has actually
   * stopped; cleared by resume.
   */
  private boolean m_paused;
  /**
   * Pause request checked by the sender thread before each block.
   */
  private boolean m_setPaused;
  /**
   * True while continueTransfer fetches and applies the receiver's state; info-set requests
   * arriving then go to the channel instead of being applied here.
   */
  private boolean m_continuingTransfer;
  /**
   * The user flags mark a close or cancel made locally, while m_isClosed and m_isCancelled also
   * cover one reported by handleClose or handleCancel; the user flags suppress the listener call
   * in the thread's cleanup.
   */
  private boolean m_isUserClosed = false;
  private boolean m_isClosed = false;
  private boolean m_isUserCancelled = false;
  private boolean m_isCancelled = false;
  private String m_securityMode;
  private Key m_securityKey;
  /**
   * Set when the file or the security settings change, so the next setupRAF reopens the file with
   * them.
   */
  private boolean m_rafDirty = false;
  /**
   * One of the RecoverableFileChannel RFC_* constants; most public operations check it or set it.
   */
  private int m_subState;
  /**
   * Serializes close, cancel, their remote counterparts, recovery and connection completion, so
   * the thread liveness checks in cleanup never run between a sub-state change and thread start.
   */
  private Object m_closeSyncObject = new Object();
  
  /**
   * RFCSenderState constructor.
   *
   *@param rfc The parent that contains all the channel state data.
   */
  RFCSenderState(RecoverableFileChannel rfc)
  {
    // The debug name is passed only when global debugging is on.
    super( DebugState.GLOBAL_DEBUG_ON ? "RFCSenderState" : null );
    // RFC_PRE_CONNECT_ATTEMPT is the only sub-state in which setSecurity,
    // validateAndSetupContinueTransfer and continueTransfer are accepted; connectionError returns
    // to it.
    m_subState = RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
    m_rfc = rfc;
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#getFileName()
   */
  public String getFileName()
  {
    // Null until setFile has been called.
    if ( m_file != null )
    {
      return m_file.getAbsolutePath();
    }

    return null;
  }

  /**
   * Setup the RandomAccessFile acording to whether we are encrypting the
   * data or not.
   */
  private synchronized void setupRAF() throws JMSException, IOException
  {
    try
    {
      // A dirty file is closed before it is replaced, so the old handle is not left open.
      if (m_rafDirty == true && m_raf != null)
      {
      	m_raf.close();
      }
      // Opens the file when none is open or when setFile or setSecurity marked it dirty; otherwise
      // the existing handle and its position are kept.
      if (m_rafDirty == true || m_raf == null)
      {
        // With a key the file is opened in the configured security mode; without one the same
        // class is used with null mode and key.
        if (m_securityKey != null)
        {
          m_raf = new SecureRandomAccessFile(m_file, "r",
            m_securityMode, m_securityKey);
        }
        else
        {
          m_raf = new SecureRandomAccessFile(m_file, "r", null, null);
        }
        m_rafDirty = false;
      }
    }
    catch (InvalidKeyException e)
    {
      // A rejected key surfaces as a JMSException with code -3014, with the original exception
      // linked.
      throw JMSExceptionUtil.
        createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), 
        "-3014", e);
    }
    catch (KeyManagementException e)
    {
      // A key management failure becomes code -3015.
      throw JMSExceptionUtil.
        createJMSException(prAccessor.getString("INVALID_DECRYPTION_KEY"), 
        "-3015", e);
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#setFile
   */
  public void setFile(File file) throws IOException, JMSException
  {
    // The file may be set only once; it is opened at once, so a bad path or key fails here rather
    // than when sending starts.
    if (m_file == null)
    {
      m_file = file;
      m_rafDirty = true;
      setupRAF();
    }
    else 
    {
      throw new EAssertFailure("FILE_ALREADY_SET");
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#save
   */
  public synchronized void save() throws JMSException, IOException
  {
    // The traversal lets the visitor collect the channel's current state before save writes it;
    // m_visitor exists only after onStatus received SYN_ACK_RECEIVED or recover ran.
    m_rfc.traverse(m_visitor);
    m_visitor.save();
  }

  /**
   * @see progress.message.jimpl.channel.RFCState#internalCompleteConnection
   */
  public void internalCompleteConnection() throws JMSException, IOException
  {
    // Holding m_closeSyncObject keeps a concurrent close or cancel from checking thread liveness
    // between the sub-state change and the thread start.
    synchronized(m_closeSyncObject)
    {
      try
      {
        m_subState = RecoverableFileChannel.RFC_TRANSFERRING;
        
        // recover creates the thread ahead of time; otherwise a new one is made here.
        if (m_senderThread == null)
        {
          m_senderThread = new RFCSenderThread();
        }
  
        // Reopens the file only if the file or security settings changed since it was last opened.
        setupRAF();
        synchronized(m_raf)
        {
          // Positions the file at the restored offset so the first block continues where the
          // receiver left off; for a fresh transfer m_currentPos is still 0.
          m_raf.seek(m_currentPos);
        }
        m_senderThread.start();
      }
      catch (IOException e)
      {
        throw e;
      }
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#getCurrentPos()
   */
  public long getCurrentPos() throws IOException
  {
    return m_currentPos;
  }

  /** 
   * Returns the visitor used to save the recovery information.
   */
  ChannelSaverVisitor getSaveVisitor()
  {
    return m_visitor;
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#save(File)
   */
  public void save(File file) throws JMSException, IOException
  {
    // Saving to a file is a receive-side operation; the sender always refuses it, as it refuses
    // isSaving.
    throw new javax.jms.IllegalStateException(prAccessor
                                              .getString(
                                               "SAVE_ONLY_PERMITTED_ON_RECEIVE"
                                                         )
                                             );
  }
    
  /** 
   * @see progress.message.jimpl.channel.RFCState#isSaving()
   */
  public boolean isSaving() throws JMSException
  {
    throw new javax.jms.IllegalStateException(prAccessor
                                              .getString(
                                               "SAVE_ONLY_PERMITTED_ON_RECEIVE"
                                                         )
                                             );
  }
    
  /** 
   * @see progress.message.jimpl.channel.RFCState#isAckSynAckReceived
   */
  public boolean isAckSynAckReceived()
  {
    // A sender never records an ack-syn-ack, so this always returns false and the setter asserts.
    return false;
  }
  
  /** 
   * @see progress.message.jimpl.channel.RFCState#setAckSynAckReceived
   */
  public void setAckSynAckReceived(boolean value)
  {
    throw new EAssertFailure("Ack Syn Ack never received on a sender");
  }
  
  /** 
   * @see progress.message.jimpl.channel.RFCState#pause
   */
  public void pause() throws JMSException
  {
    pauseSenderThread();
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#resume
   */
  public void resume() throws JMSException
  {
    resumeSenderThread();
  }

  /**
   * Stop the sender thread, waiting until it has stopped before returning.
   */
  private void pauseSenderThread()
  {
    // The request flag is raised before the channel's flow is stopped, so the sender thread pauses
    // at its next block boundary.
    m_setPaused = true;

    m_rfc.getExpertCC().stop();

    // There is nothing to wait for when no thread was created or it has already ended, and a
    // caller that is the sender thread itself would wait forever for its own pause.
    if (m_senderThread == null || m_senderThread == Thread.currentThread() ||
        !m_senderThread.isAlive())
    {
      // The sender may have already finished so just set paused
      // without having to wait for the thread to pause.
      m_paused = true;
    }
    else
    {
      // Waits under the monitor until the sender thread reports m_paused; an interrupt abandons
      // the wait and returns without the pause confirmed.
      synchronized (m_pauseResumeSyncObject)
      {
        while (m_paused == false)
        {
          try
          {
            m_pauseResumeSyncObject.wait();
          }
          catch (InterruptedException e)
          {
            break;
          }
        }
      }
    }
  }

  /**
   * Start the sender thread.
   */
  private void resumeSenderThread() throws JMSException
  {
    synchronized (m_pauseResumeSyncObject)
    {
      // Restarting flow, clearing both flags and notifying all under the monitor releases the
      // sender thread, whose wait loop exits once m_paused is false.
      m_rfc.getExpertCC().start();
      m_paused = false;
      m_setPaused = false;
      m_pauseResumeSyncObject.notifyAll();
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#onStatus(int)
   */
  public void onStatus(int status) throws JMSException, IOException
  {
    // Only SYN_ACK_RECEIVED sets up recovery; other codes are ignored.
    if (status == InternalChannelListener.SYN_ACK_RECEIVED)
    {
      // Sets up the recovery log and a saver visitor for this channel, saves an initial snapshot,
      // then advances the log with setNextFile, as the sender thread also does after each block's
      // save.
      ChannelRecoveryLog crl = ChannelAdmin.getChannelInfo(m_rfc.getChannelID());
      crl.setupFiles(m_rfc);
      m_visitor = new SendSaverVisitor(crl);
      save();
      crl.setNextFile();
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#handleInfoSetRequest(javax.jms.StreamMessage)
   */
  public void handleInfoSetRequest(StreamMessage msg) throws JMSException
  {
    // Taking m_continueSyncObject keeps this check from interleaving with continueTransfer setting
    // or clearing m_continuingTransfer.
    synchronized(m_continueSyncObject)
    {
      if( ! m_continuingTransfer )
      {
        // The receiver's state is applied with the sender thread paused, so no block is read or
        // written while sequence numbers and position change.
        pause();
        SendChannelStateRestorer restorer = new SendChannelStateRestorer();
        ReceiverRemoteInfo ri = new ReceiverRemoteInfo(msg);
        // The next numbers follow what the receiver last saw, with control numbers crossed over:
        // if it reports fragment 41, control sender 7 and control receiver 9, sending resumes at
        // fragment 42, control receiver 7 and control sender 10.
        restorer.setFragmentSequenceNumber(ri.getFragmentSN() + 1);
        restorer.setControlReceiverSequenceNumber(ri.getControlSenderSN());
        restorer.setControlSenderSequenceNumber(ri.getControlReceiverSN() + 1);
        // Clearing comes before the seek and flush, and the restorer pass and setSNFromBP come
        // after them, so channel state is rebuilt from the receiver's byte position.
        m_rfc.getExpertCC().clear();
        try
        {
          // Moves both m_currentPos and the file pointer to the receiver's position; an
          // IOException here becomes JMS code -3007.
          m_senderThread.setCurrentPos(ri.getCurrentPos());
          m_senderThread.flush();
        }
        catch (IOException e)
        {
          throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
        }
        m_rfc.traverse(restorer);
        m_rfc.getExpertCC().setSNFromBP(ri.getCurrentPos());
        resume();
      }
      else
      {
        // While continueTransfer is running, the message is handed to the channel unchanged
        // instead of being applied here.
        m_rfc.remoteInformationSet(msg);
      }
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#handleInformationRequest()
   */
  public StreamMessage handleInformationRequest() throws JMSException
  {
    throw new EAssertFailure("Unable to get information on the sender");
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#recover(progress.message.jimpl.channel.RFCChannelRecoverer)
   */
  public void recover(RFCChannelRecoverer recoverer) throws JMSException, IOException
  {
    // Restores channel state through the recoverer, prepares a new sender thread for
    // internalCompleteConnection to start, and reattaches the recovery log and saver visitor as
    // onStatus does.
    synchronized(m_closeSyncObject)
    {
      m_rfc.traverse(recoverer);
      m_senderThread = new RFCSenderThread();
      ChannelRecoveryLog cri = ChannelAdmin.getChannelInfo(m_rfc.getChannelID());
      cri.setupFiles(m_rfc);
      m_visitor = new SendSaverVisitor(cri);
      cri.setNextFile();
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#preSend()
   */
  public void preSend()
  {
    m_subState = RecoverableFileChannel.RFC_WAITING_CONNECT;
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#connectionError()
   */
  public void connectionError()
  {
    m_subState = RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#preReceive()
   */
  public void preReceive()
  {
    throw new EAssertFailure("preReceive() on sender");
  }

  /**
   * @see progress.message.jimpl.channel.RFCState#setRemoteInformation
   */
  public void setRemoteInformation() throws JMSException
  {
    throw new EAssertFailure("Unable to set remote information on sender");
  }

 /**
   * @see progress.message.jimpl.channel.RFCState#cancel()
   */
  public void cancel() throws JMSException
  {
    synchronized(m_closeSyncObject)
    {
      // Both flags mark the cancel as local, which keeps the thread's cleanup from reporting it to
      // the listener and stops setStateOnInternalError from overwriting RFC_CANCELLED.
      m_isUserCancelled = true;
      m_isCancelled = true;
      m_subState = RecoverableFileChannel.RFC_CANCELLED;
      // Cancel deletes the saved recovery files, whereas close only releases channel info.
      checkThreadAndCleanupFiles();
    }
  }

  /*
   * @see progress.message.jimpl.channel.RFCState#close()
   */
  public void close() throws JMSException
  {
    synchronized(m_closeSyncObject)
    {
      m_isUserClosed = true;
      m_subState = RecoverableFileChannel.RFC_CLOSED;
      // Unlike cancel, the recovery files are kept; if the sender thread is still alive, its
      // finish or cleanup closes the file instead.
      checkThreadAndCleanup();
    }
  }

  /*
   * @see progress.message.jimpl.channel.RFCState#disconnect()
   */
  public void disconnect()
  {
    m_subState = RecoverableFileChannel.RFC_DISCONNECT;
  }

  /**
   * Marks a failure reported by the remote side; unlike setStateOnInternalError, it overwrites any
   * sub-state.
   */
  void setStateOnRemoteError()
  {
    m_subState = RecoverableFileChannel.RFC_REMOTE_ERROR;
  }
  
  void setStateOnInternalError()
  {
    // A local error is not recorded once the channel was closed or cancelled from either side, so
    // those sub-states survive a failure caused by the shutdown itself.
    if (!m_isCancelled && !m_isUserCancelled && !m_isUserClosed && !m_isClosed)
    {
      m_subState = RecoverableFileChannel.RFC_LOCAL_ERROR;
    }
  }
  
  /**
   * Closes the file and releases channel info only when no sender thread is running; a live thread
   * is left to close them in finish or cleanup.
   */
  private void checkThreadAndCleanup()
  {
    // If the sender thread isn't running then everything  can be closed here.
    if (m_senderThread == null || !m_senderThread.isAlive())
    {
      try
      {
        if (m_raf != null)
        {
          m_raf.close();
        }
  
        cleanupChannelInfo();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Same thread check as checkThreadAndCleanup, but deletes the recovery files instead of only
   * releasing channel info.
   */
  private void checkThreadAndCleanupFiles()
  {
    // If the sender thread isn't running then everything  can be closed here.
    if (m_senderThread == null || !m_senderThread.isAlive())
    {
      try
      {
        if (m_raf != null)
        {
          m_raf.close();
        }
        cleanupFiles();
      }
      catch (IOException e)
      {
      }
    }
  }
  
  /** 
   * @see progress.message.jimpl.channel.RFCState#handleClose()
   */
  public void handleClose()
  {
    synchronized(m_closeSyncObject)
    {
      // A close from the remote side sets m_isClosed but not m_isUserClosed, so the listener is
      // still told if the thread later fails.
      m_subState = RecoverableFileChannel.RFC_CLOSED;
      m_isClosed = true;
      checkThreadAndCleanup();
    }
  }
  
  /** 
   * @see progress.message.jimpl.channel.RFCState#handleCancel()
   */
  public void handleCancel()
  {
    synchronized(m_closeSyncObject)
    {
      // A remote cancel deletes the recovery files as a local cancel does, but leaves
      // m_isUserCancelled false.
      m_subState = RecoverableFileChannel.RFC_CANCELLED;
      m_isCancelled = true;
      checkThreadAndCleanupFiles();
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#setBlockSize(int)
   */
  public void setBlockSize(int size) throws JMSException
  {
    // Always rejected in this state.
    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
      null);
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#setSecurity(java.lang.String,java.security.Key)
   */
  public void setSecurity(String mode, Key key) throws JMSException
  {
    // Security can change only before a connection attempt; marking the file dirty makes the next
    // setupRAF reopen it with the new mode and key.
    if (m_subState == RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT)
    {
      m_securityMode = mode;
      m_securityKey = key;
      m_rafDirty = true;
    }
    else
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
        null);
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#completeConnect()
   */
  public void completeConnect() throws JMSException
  {
    throw new javax.jms.IllegalStateException(
      prAccessor.getString("COMPLETE_CONNECT_ON_ACTIVE_CHANNEL"));
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#completeTransfer()
   */
  public void completeTransfer() throws JMSException
  {
    // Allowed only from the sender thread after finish set RFC_TRANSFER_COMPLETE, i.e. from within
    // the channel listener.
    if (m_subState == RecoverableFileChannel.RFC_TRANSFER_COMPLETE && 
        Thread.currentThread() == m_senderThread)
    {
      try
      {
        // Deletes the recovery files; an IOException becomes code -3007.
        cleanupFiles();
      }
      catch (IOException e)
      {
        throw JMSExceptionUtil.createJMSException(e.getMessage(), 
          "-3007", e);
      }
    }
    else if (m_subState != RecoverableFileChannel.RFC_TRANSFER_COMPLETE)
    {
      throw new javax.jms.IllegalStateException(
        "TRANSFER_NOT_COMPLETE");
    } 
    else if (Thread.currentThread() != m_senderThread)
    {
      throw new javax.jms.IllegalStateException(
        "METHOD_CALLED_OUTSIDE_CHANNEL_LISTENER");
    }
  }

  /** 
   * @see progress.message.jimpl.channel.RFCState#validateAndSetupContinueTransfer()
   */
  public void validateAndSetupContinueTransfer() throws JMSException, IOException
  {
    // Opening the file here, before connecting, surfaces a wrong key or an unreadable file before
    // continueTransfer starts.
    if (m_subState == RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT)
    {
      setupRAF();
    }
    else
    {
      throw new javax.jms.IllegalStateException(
        prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
    }
  }
 
  /** 
   * @see progress.message.jimpl.channel.RFCState#continueTransfer()
   */
  public void continueTransfer() throws JMSException, IOException
  {
    if (m_subState == RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT)
    {
      // Leaving RFC_PRE_CONNECT_ATTEMPT at once makes a repeated call fail the check above.
      m_subState = RecoverableFileChannel.RFC_WAITING_CONNECT;
      synchronized(m_continueSyncObject)
      {
        // Raised so handleInfoSetRequest passes incoming state to the channel while this method
        // fetches it.
        m_continuingTransfer = true;
      }
      // A transfer already complete skips the state exchange and goes straight to connection
      // completion.
      if ( !m_rfc.isComplete() )
      {
        StreamMessage msg = null;
        try
        {
          msg = m_rfc.getRemoteInformation();
        }
        catch (JMSException e)
        {
          // Restores RFC_PRE_CONNECT_ATTEMPT so continueTransfer can be called again.
          revertAfterContinueTransferFailed();
          throw e;
        }
        SendChannelStateRestorer restorer = new SendChannelStateRestorer();
        ReceiverRemoteInfo ri = new ReceiverRemoteInfo(msg);
        // Same numbering as handleInfoSetRequest: the receiver's last fragment plus one, and its
        // control numbers crossed over.
        restorer.setFragmentSequenceNumber(ri.getFragmentSN() + 1);
        restorer.setControlReceiverSequenceNumber(ri.getControlSenderSN());
        restorer.setControlSenderSequenceNumber(ri.getControlReceiverSN() + 1);
        // Only m_currentPos is set here; internalCompleteConnection seeks the file to it before
        // the thread starts.
        setCurrentPos(ri.getCurrentPos());
        m_rfc.traverse(restorer);
        m_rfc.getExpertCC().setSNFromBP(ri.getCurrentPos());
        // Sends the ack-syn-ack only when the receiver reports not having received one.
        if ( ! ri.wasAckSynAckReceived())
        {
          m_rfc.getExpertCC().sendAckSynAck();
        }
        synchronized(m_continueSyncObject)
        {
          m_continuingTransfer = false;
        }
      }
      m_rfc.internalCompleteConnection();
    }
    else
    {
      throw new javax.jms.IllegalStateException(
        prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
    }
  }

  /**
   * Restores the uninitialized state after a failed continue transfer.
   */
  private void revertAfterContinueTransferFailed() throws JMSException
  {
    // Clears the continuing flag and restores the sub-state here, then lets the channel undo its
    // own part.
    m_continuingTransfer = false;
    m_subState = RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
    m_rfc.revertAfterContinueTransferFailed();
  }
  
  /** 
   * @see progress.message.jimpl.channel.RFCState#setCurrentPos(long)
   */
  public void setCurrentPos(long position)
  {
    // Only records the offset; the file pointer moves when internalCompleteConnection seeks or the
    // thread's setCurrentPos runs.
    m_currentPos = position;
  }

   /**
   * @see progress.message.jimpl.channel.RFCState#getBytesToTransfer
   */
  public long getBytesToTransfer() throws IOException, JMSException
  {
    // Opens the file lazily when setFile has not done so, then returns m_raf.length(), the whole
    // length regardless of m_currentPos.
    if (m_raf == null)
    {
      setupRAF();
     }

    synchronized(m_raf)
    {
      return m_raf.length();
    }
  }

 /** 
   * @see progress.message.jimpl.channel.RFCState#getSubState()
   */
  public int getSubState()
  {
    return m_subState;
  }

  /*
   * @see progress.message.jimpl.channel.RFCState#setNextState(int)
   */
  public RFCState setNextState(int state)
  {
    // Transitions are accepted before a sender thread exists or from that thread; any other caller
    // gets an assertion failure.
    if (m_senderThread == null || m_senderThread == Thread.currentThread())
    {
      // Sender thread is allowed to do the transition.
    }
    else
    {
      throw new EAssertFailure("State transitions are only allowed on the sender thread!");
    }

    switch(state)
    {
      // State 0 keeps this object, matching getCurrentState.
      case 0:
      {
        return this;
      }
      // State 2 wraps this state in a retry-timeout state.
      case 2:
      {
        return new RFCSenderRetryTimeoutState(this, m_rfc);
      }
      case 3:
      {
        // State 3 closes this state's file and passes the file and security settings to a new
        // RFCDisconnectState; failures while closing or copying are ignored, so the new state is
        // still returned.
        RFCState new_state = new RFCDisconnectState(this, m_rfc);
        try
        {
          if (m_raf != null)
          {
            try
            {
              m_raf.close();
            }
            catch (IOException e)
            {
            }
          }

          new_state.setFile(m_file);
          new_state.setSecurity(m_securityMode, m_securityKey);
        }
        catch (JMSException e)
        {
        }
        catch (IOException e)
        {
        }
        return new_state;
      }
    }
    // Any other number is an invalid transition.
    throw new EAssertFailure("Invalid State transition");
  }

  /*
   * @see progress.message.jimpl.channel.RFCState#getCurrentState()
   */
  public int getCurrentState()
  {
    return 0;
  }

  /**
   * Deletes the saved recovery information.
   */
  void cleanupFiles() throws IOException
  {
    // Deletes through the visitor, so nothing is deleted before onStatus or recover has created
    // one.
    if (m_visitor != null)
    {
      m_visitor.delete();
    }
  }

  void cleanupChannelInfo()
  {
    // Releases the recovery log's channel info; does nothing before a visitor exists.
    if (m_visitor != null)
    {
      m_visitor.cleanupChannelInfo();
    }
  }

  /**
   * The Sender thread.
   */
  class RFCSenderThread extends DebugThread
  {
    /**
     * Channel output stream, opened only when the transfer is not already complete; flush and
     * cleanup check it for null.
     */
    private OutputStream m_cos;
    /**
     * Set by setStopped and checked only on entry to threadMain, so a thread already in its loop
     * keeps running.
     */
    private boolean m_stopped = false;
    /**
     * RFCSenderThread constructor.
     */
    public RFCSenderThread() throws IOException
    {
      super("RFCSenderThread");
    }

    /**
     * Reads the file block by block and writes it to the channel output stream.
     */
    public void threadMain()
    {
      if (m_stopped)
      {
        return;
      }
      try
      {
        // With a key, the buffer is rounded up for the cipher: if Block_Size were 16, a 1000-byte
        // block gives 1000 + 16 - 8 = 1008, and an exact multiple such as 1024 still gains a full
        // block, giving 1040.
        int bufferLength = m_rfc.getBlockSize();
        if (m_securityKey != null)
        {
          // Round the buffer up for the cipher block size.
          bufferLength += SecureRandomAccessFile.Block_Size -
                              (bufferLength % SecureRandomAccessFile.Block_Size);
        }
        byte[] buffer = new byte[bufferLength];

        if (m_rfc.isComplete() == false)
        {
          m_cos = m_rfc.getOutputStream();
        }
        // Runs until the channel reports completion, a break after end of file, an exception, or
        // an interrupt while paused.
        while (m_rfc.isComplete() == false)
        {
          // Picks up a block size changed during the transfer, rounding it the same way.
          if (bufferLength != m_rfc.getBlockSize())
          {
            bufferLength = m_rfc.getBlockSize();
            if (m_securityKey != null)
            {
              bufferLength += SecureRandomAccessFile.Block_Size -
                                  (bufferLength % SecureRandomAccessFile.Block_Size);
            }
            buffer = new byte[bufferLength];
          }
          // The read, write and save of a block all happen under the pause monitor, so a pause
          // request is honored only between blocks.
          synchronized (m_pauseResumeSyncObject)
          {
            // Reports the pause to the waiting caller and waits; resumeSenderThread clears
            // m_paused and notifies. An interrupt ends the thread without finish or cleanup.
            if (m_setPaused == true)
            {
              // Pause operation requested by user so indicate to pause caller
              // that operation is complete and wait for notification of resume.
              m_paused = true;
              m_pauseResumeSyncObject.notifyAll();
              while (m_paused == true)
              {
                try
                {
                  m_pauseResumeSyncObject.wait();
                }
                catch (InterruptedException ex)
                {
                  return;
                }
              }
            }
            if (CALLBACK)
            {
              callback("Reading block from file",
              1000, null);
            }
            int length = -1;
            // Locked so a seek from setCurrentPos or a length call cannot interleave with the
            // read.
            synchronized(m_raf)
            {
              length = m_raf.read(buffer, 0, buffer.length);
            }
            if (CALLBACK)
            {
              callback("Block read from from file",
              1001, new Integer(length));
            }
            // A negative length means end of file; zero or more bytes are sent.
            if (length >= 0)
            {
              // The position advances before the write, so the save after it records the offset of
              // the next unread byte: reading 1008 bytes from offset 0 saves 1008.
              m_currentPos += length;

              if (CALLBACK)
              {
                callback("Block writing to stream",
                1002, new Integer(length));
              }
              m_cos.write(buffer, 0, length);
              if (CALLBACK)
              {
                callback("Block written to stream",
                1003, new Integer(length));
              }
              // Recovery information is saved after every block, then the log moves to its next
              // file for the following save.
              save();
              if (CALLBACK)
              {
                callback("Recovery Information saved",
                1006, null);
              }
              m_visitor.setNextFile();
            }
            else
            {
              // At end of file, closing the channel output stream ends the data.
              m_cos.close();
              if (DEBUG)
              {
                debug("Channel Output Stream closed");
              }
              // If a pause happened during the close, the transfer is not
              // set complete here; the loop goes on instead.
              if (m_setPaused == true)
              {
                if (DEBUG)
                {
                  debug("Pause during the the ChannelOutputStream close");
                }
              }
              else
              {
                // Marks the channel complete and saves once more, so recovery sees a finished
                // transfer, then leaves the loop for finish.
                m_rfc.setComplete();
                if (CALLBACK)
                {
                  callback("Transfer complete, saving recovery info",
                  1004, null);
                }
                save();
                break;
              }
            }
          }
        }
        // Reached after completion, or when the loop finds the channel already complete.
        finish();
      }
      catch (JMSException e)
      {
        cleanup(e);
      }
      catch(JMSIOException e)
      {
        // The wrapped JMSException is what cleanup and the listener receive.
        cleanup(e.getJMSException());
      }
      catch (IOException e)
      {
        try
        {
          // An I/O failure is also reported to the remote side as error -3007 before local
          // cleanup; a failure to send that report is ignored.
          m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3007, 
                                                   e.getMessage()));
        }
        catch (JMSException je)
        {
        }
        cleanup(e);
      }
      catch (Exception e)
      {
        cleanup(e);
      }
    }
    
    /**
     * Used to stop the sender thread.
     */
    public void setStopped()
    {
      m_stopped = true;
    }
    
    /**
     * Clean up the sender thread.
     */
    private void finish()
    {
      // RFC_TRANSFER_COMPLETE is set before the listener is told, so a completeTransfer call made
      // from the listener on this thread passes its checks.
      m_subState = RecoverableFileChannel.RFC_TRANSFER_COMPLETE;
      try
      {
        m_rfc.setState(3);
      }
      catch (JMSException je) {}
      try
      {
        m_raf.close();
      }
      catch (IOException e)
      {
        if (DEBUG)
        {
          e.printStackTrace();
        }
      }
      // Passing null, where cleanup passes the error, signals completion without an error.
      m_rfc.informChannelListener(null);
      if (CALLBACK)
      {
        callback("Transfer Complete, channel listener informed",
        1005, null);
      }
      try
      {
        // Recovery files are deleted only after the listener has returned.
        cleanupFiles();
      }
      catch (IOException e)
      {
        if (DEBUG)
        {
          e.printStackTrace();
        }
      }
    }

    /**
     * Clean up the sender thread after an exception occurred.
     */
    private void cleanup(Exception e)
    {
      // Channel info is always released, but recovery files are deleted only when the transfer was
      // cancelled and are kept otherwise.
      cleanupChannelInfo();

      try
      {
        try
        {
          if (m_isCancelled || m_isUserCancelled)
          {
            cleanupFiles();
          }
        }
        catch (IOException ioe)
        {
        }
        try
        {
          if (m_cos != null)
          {
            m_cos.close();
          }
        }
        catch (IOException ioe)
        {
        }
      }
      finally
      {
        // The file is closed in finally, so it is released even if an unchecked exception escapes
        // the closing steps above.
        try
        {
          if (m_raf != null)
          {
            m_raf.close();
          }
        }
        catch (IOException ioe)
        {
        }
    
      }
      // Picks the sub-state: code -3006 counts as a disconnect, a remote JMSChannelException as a
      // remote error, and anything else as a local error, which is skipped after a close or
      // cancel. For a JMSChannelException with a linked cause, the listener receives that cause.
      if (e instanceof JMSException)
      {
        if (!ErrorCodes.testException((JMSException) e,
                                      -3006))
        {
          if (e instanceof JMSChannelException)
          {
            JMSChannelException je = (JMSChannelException)e;
            if (je.isRemote())
            {
              setStateOnRemoteError();
            }
            else
            {
              setStateOnInternalError();
            }
            if (je.getLinkedException() != null)
            {
              e = je.getLinkedException();
            }
          }
          else
          {
            setStateOnInternalError();
          }
        }
        else
        {
          disconnect();
        }
      }
      else
      {
        setStateOnInternalError();
      }
      try
      {
        m_rfc.setState(3);
      }
      catch (JMSException je) {}
      
      // A close or cancel made by the local user is not reported back as an error.
      if (!m_isUserCancelled && !m_isUserClosed)
      {
        m_rfc.informChannelListener(e);
      }
    }

    /**
     * Sets the current position and moves the file pointer to it.
     */
    public void setCurrentPos(long position) throws IOException, JMSException
    {
      // Used by handleInfoSetRequest while paused; the seek is under the m_raf lock like every
      // read.
      m_currentPos = position;
      synchronized(m_raf)
      {
        m_raf.seek(position);
      }
    }

    /**
     * Flush the underlying output stream.
     */
    public void flush() throws IOException
    {
      // Does nothing before threadMain has opened the stream.
      if (m_cos != null)
      {
        m_cos.flush();
      }
    }
  }
}
