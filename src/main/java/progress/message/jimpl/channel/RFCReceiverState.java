/*
 * Tracks the receiving side of a recoverable file channel: its substate, the close and cancel
 * flags, the target file and write position, and the security settings used to open that file.
 * Receiving starts from save(File) or internalCompleteConnection. Each opens a
 * SecureRandomAccessFile and starts the inner RFCReceiverThread. That thread reads blocks from the
 * channel input stream and writes and syncs each one. It then advances m_currentPos and saves
 * recovery information through m_visitor, and ends in finish() or cleanup(). Close and cancel
 * calls release the file themselves only when no receiver thread is running. m_visitor must be set
 * by onStatus(SYN_ACK_SENDING) or recover() before any save or cleanup.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * State of the RecoverableFileChannel on the receiving side
 *
 */
public class
RFCReceiverState extends DebugObject implements RFCState
{
    /**
     * Created only in onStatus(SYN_ACK_SENDING) and recover(). It stays null before either, yet
     * save(), cleanupFiles() and cleanupChannelInfo() dereference it.
     */
    private ReceiverSaverVisitor        m_visitor = null;
    /**
     * Opened by save(File) or internalCompleteConnection and written only by the receiver thread.
     * It is closed by finish(), by cleanup(), or by close/cancel when no receiver thread is alive.
     */
    private SecureRandomAccessFile      m_raf;
    private File                        m_file;
    /**
     * Number of bytes already received into the file. It is set by setCurrentPos during recovery,
     * and the receiver thread advances it by each block's length. internalCompleteConnection seeks
     * here so a resumed transfer appends.
     */
    private long                        m_currentPos;
    /**
     * Stays null until receiving starts. It decides whether close/cancel may release the file
     * directly, and it limits completeTransfer and setNextState to this thread.
     */
    private RFCReceiverThread           m_receiverThread;
    private RecoverableFileChannel      m_rfc;
    /**
     * Read by continueTransfer to choose between connectionEstablished() and sending a SYN_ACK.
     */
    private boolean                     m_ackSynAckReceived;
    /**
     * setSecurity, validateAndSetupContinueTransfer and continueTransfer accept calls only while
     * this holds RFC_PRE_CONNECT_ATTEMPT.
     */
    private int                         m_subState = RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
    /**
     * close() and cancel() set the "user" flags, while handleClose() and handleCancel() set the
     * others; cancel() sets both cancel flags. Any of the four blocks save(File) and
     * setStateOnInternalError. Only the user flags stop cleanup() from informing the channel
     * listener.
     */
    private boolean                     m_isUserClosed = false;
    private boolean                     m_isClosed = false;
    private boolean                     m_isUserCancelled = false;
    private boolean                     m_isCancelled = false;
    /**
     * The key decides the path: a non-null key opens the file with m_securityMode and pads the
     * read buffer. A null key opens the file unencrypted. Both values are copied into the
     * disconnect state by setNextState(3).
     */
    private String                      m_securityMode;
    private Key                         m_securityKey;
    /**
     * Lock shared by close, cancel, handleClose, handleCancel, internalCompleteConnection,
     * save(File) and recover, so these never interleave.
     */
    private Object                      m_closeSyncObject = new Object();
    
    /**
     * create a new receiver state
     *
     * @param rfc the recoverable file channel to which this state belongs
     */
    RFCReceiverState(RecoverableFileChannel rfc)
    {
        // A debug name is given only when global debugging is on; otherwise null is passed.
        super(DebugState.GLOBAL_DEBUG_ON ? "RFCReceiverState" : null);
        m_rfc = rfc;
    }

    /**
     * save persistent information about this channel
     */
    public void save() throws JMSException, IOException
    {
        // The visitor first collects the channel's current values by traversal and then writes
        // them; m_visitor must already exist.
        m_rfc.traverse(m_visitor);
        m_visitor.save();
    }
        
    /**
     * close the channel and, if the receiver thread has stopped, close the file
     * and clean up the recovery information
     */
    public void close() throws JMSException
    {
    	synchronized (m_closeSyncObject)
    	{
	        // If the receiver thread is still running, only the flag and substate change here. The
	        // running thread later closes the file in finish() or cleanup().
	        m_isUserClosed = true;
	        m_subState = RecoverableFileChannel.RFC_CLOSED;
	        checkThreadAndCleanup();
    	}
    }

    /**
     * mark the channel as disconnected
     */
    public void disconnect()
    {
        // Not synchronized. cleanup() calls this when the failure carries error code -3006.
        m_subState = RecoverableFileChannel.RFC_DISCONNECT;
    }

    /**
     * indicate that the transfer failed because of an error on the remote host
     */
    private void
    setStateOnRemoteError()
    {
        m_subState = RecoverableFileChannel.RFC_REMOTE_ERROR;
    }

    /**
     * indicate that the transfer failed because of an error on the local host
     */
    private void
    setStateOnInternalError()
    {
        // A failure that follows a close or cancel from either side keeps RFC_CLOSED or
        // RFC_CANCELLED rather than being reported as a local error.
        if ( (!m_isCancelled) && (!m_isUserCancelled) &&
             (!m_isUserClosed) && (!m_isClosed) )
        {
            m_subState = RecoverableFileChannel.RFC_LOCAL_ERROR;
        }
    }

    /**
     * cancel the channel and, if the receiver thread has stopped, delete any
     * files associated with the channel
     */
    public void cancel() throws JMSException
    {
    	synchronized (m_closeSyncObject)
    	{
	        // Setting both flags makes later save(File) calls fail. It also makes the thread's
	        // cleanup() delete the files if the thread is still running.
	        m_isUserCancelled = true;
	        m_isCancelled = true;
	        m_subState = RecoverableFileChannel.RFC_CANCELLED;
	        // Files are deleted here only when no receiver thread is alive; otherwise the thread's
	        // cleanup() deletes them because m_isCancelled is set.
	        checkThreadAndCleanupFiles();
    	}
    }

    /** pause the channel */
    public void pause() {}
    /** resume the channel */
    public void resume() {}

    /** check if the receiver thread stopped, if so, cleanup the channels state */
    private void
    checkThreadAndCleanup()
    {
        // Runs only when no receiver thread exists or it has ended, so nothing else is writing the
        // file. An IOException from close skips cleanupChannelInfo and is swallowed.
        if ((m_receiverThread == null) || !m_receiverThread.isAlive())
        {
            try
            {
                if ( m_raf != null )
                    m_raf.close();
                cleanupChannelInfo();
            }
            catch (IOException e2)
            {}
        }
    }

    /** check if the receiver thread stopped, if so, cleanup the channels state and files */
    private void
    checkThreadAndCleanupFiles()
    {
        // Same guard as checkThreadAndCleanup, but the visitor's files are deleted instead of only
        // the channel info; a close failure skips the deletion.
        if ((m_receiverThread == null) || !m_receiverThread.isAlive())
        {
            try
            {
                if ( m_raf != null )
                    m_raf.close();
                cleanupFiles();
            }
            catch (IOException e2)
            {}
        }
    }

    /** mark this channel as closed (by the sender) */
    public void handleClose()
    {
    	synchronized (m_closeSyncObject)
    	{
	        // Unlike close(), only m_isClosed is set, so cleanup() in the thread still informs the
	        // channel listener.
	        m_subState = RecoverableFileChannel.RFC_CLOSED;
	        m_isClosed = true;
	        checkThreadAndCleanup();
    	}
    }
    
    /** mark this channel as cancelled (by the sender) */
    public void handleCancel()
    {
    	synchronized (m_closeSyncObject)
    	{
	        m_subState = RecoverableFileChannel.RFC_CANCELLED;
	        m_isCancelled = true;
	        checkThreadAndCleanupFiles();
    	}
    }

    /** complete the connection */
    public void internalCompleteConnection() throws JMSException
    {
    	synchronized (m_closeSyncObject)
    	{
	        try
	        {
	            // The substate is set before the file is opened, so if opening fails it remains
	            // RFC_TRANSFERRING while the error is thrown as a JMSException.
	            m_subState = RecoverableFileChannel.RFC_TRANSFERRING;
	            if (DEBUG)
                {
                    if (isSaving())
                    {
                        debug("Receiver is saving.");
                    }
                    else
                    {
                        debug("Receiver is not saving.");
                    }
                }
	            // The thread starts only if a file was set, by setFile during recovery or by
	            // save(File). Otherwise the connection completes without a reader until save(File)
	            // is called.
	            if ( isSaving() )
	            {
	                if ( m_securityKey != null )
	                    m_raf = new SecureRandomAccessFile(m_file, "rw", m_securityMode, m_securityKey);
	                else
	                    m_raf = new SecureRandomAccessFile(m_file, "rw", null, null);
	                // Unlike save(File), the existing file is kept and writing resumes at
	                // m_currentPos. For example, after 4096 recovered bytes the next block lands
	                // at offset 4096.
	                m_raf.seek(m_currentPos);
	                
	                m_receiverThread = new RFCReceiverThread();
	                m_receiverThread.start();
	            }
	        }
	        catch (InvalidKeyException ike)
	        {
	            // Key problems become JMSExceptions with code -3014 or -3015 and localized
	            // messages; I/O failures keep their own message under code -3007.
	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), "-3014", ike);
	        }
	        catch (KeyManagementException kme)
	        {
	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DECRYPTION_KEY"), "-3015", kme);
	        }
	        catch (IOException ioe)
	        {
	            throw JMSExceptionUtil.createJMSException(ioe.getMessage(), "-3007", ioe);
	        }
    	}
    }

    /** get the filename */
    public String getFileName()
    {
        // Returns null until a file has been set.
        if ( m_file != null )
            return m_file.getAbsolutePath();
        return null;
    }

    /** get this state's substate */
    public int getSubState()
    {
        return m_subState;
    }

    /** set the file (that the data is being written to) */
    public void setFile( File file )
    {
        // Accepts one file only; a second call throws EAssertFailure.
        if ( m_file == null )
            m_file = file;
        else
            throw new EAssertFailure( "FILE_ALREADY_SET" );
    }

    /** get the current position in the file */
    public long getCurrentPos() throws IOException
    {
        return m_currentPos;
    }

    /** set the file and start receiving into it */
    public void save( File file ) throws JMSException, IOException
    {
    	synchronized (m_closeSyncObject)
    	{
	        // Checks run in order: already saving, then cancelled by either side, then closed by
	        // either side.
	        if ( isSaving() )
	            throw new javax.jms.IllegalStateException( prAccessor.getString( "FILE_IS_SAVING" ) );
	        if ((m_isCancelled) || (m_isUserCancelled))
	            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_CANCELLED"));
	        if ((m_isClosed) || (m_isUserClosed))
	            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_CLOSED"));
	        m_file = file;
	        // Any existing file is removed, so this fresh save starts from an empty file at offset
	        // 0.
	        if (m_file.exists()) m_file.delete();
	        try
	        {
	            if ( m_securityKey != null )
	                m_raf = new SecureRandomAccessFile(file, "rw", m_securityMode, m_securityKey);
	            else
	                m_raf = new SecureRandomAccessFile(file, "rw", null, null);
	        }
	        catch (InvalidKeyException ike)
	        {
	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), "-3014", ike);
	        }
	        catch (KeyManagementException kme)
	        {
	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DECRYPTION_KEY"), "-3015", kme);
	        }
	        
	        // Unlike internalCompleteConnection, receiving starts at once without waiting for
	        // connection completion.
	        m_receiverThread = new RFCReceiverThread();
	        m_receiverThread.start();
    	}
    }

    /**
     * True as soon as a file is set, including a file restored during recovery.
     */
    public boolean
    isSaving()
    {
        return m_file != null;
    }

    /**
     * has an ACKSYNACK message already been received
     */
    public boolean isAckSynAckReceived()
    {
        return m_ackSynAckReceived;
    }
    
    /**
     * set whether an ACKSYNACK message has already been received
     */
    public void setAckSynAckReceived(boolean value)
    {
        m_ackSynAckReceived = value;
    }
  
    /**
     * Data never arrives here; the receiver thread reads it from the channel input stream.
     */
    public void
    handleMessage( StreamMessage msg )
    {}

    /**
     * handle negotiation responses from the remote server
     */
    public void onStatus(int status) throws JMSException, IOException
    {
        // SYN_ACK_SENDING sets up recovery logging and saves initial state; ACK_SYN_ACK_RECEIVED
        // records receipt of ACKSYNACK; other values are ignored.
        if (status == InternalChannelListener.SYN_ACK_SENDING)
        {
            // The visitor must exist before save(). setNextFile follows the initial save, just as
            // the thread calls it after each per-block save.
            ChannelRecoveryLog cri = ChannelAdmin.getChannelInfo(m_rfc.getChannelID());
            cri.setupFiles( m_rfc );
            m_visitor = new ReceiverSaverVisitor(cri);
            save();
            cri.setNextFile();
        }
        else if (status == InternalChannelListener.ACK_SYN_ACK_RECEIVED)
        {
            m_ackSynAckReceived = true;
        }
    }

    /** traverse needs to be made public */
    public void
    traverse( RFCChannelRecoverer v ) throws JMSException
    {
        // Delegates to the channel so visitors outside this package can traverse it.
        m_rfc.traverse( v );
    }

    /**
     * set info requests are not valid on the receiver
     */
    public void
    handleInfoSetRequest(StreamMessage msg) throws JMSException
    {
        // Receivers accept no set-info requests; this always throws.
        throw new EAssertFailure( "Recieved set info request on receiver!" );
    }

    /**
     * Handle an information request from the remote server
     */
    public StreamMessage
    handleInformationRequest() throws JMSException
    {
        // A fresh gatherer collects the channel's values, and the reply built from them is tagged
        // with TYPE set to INFO_REPLY_TYPE.
        RFCChannelInfoGatherer v = new RFCChannelInfoGatherer();

        m_rfc.traverse( v );

        progress.message.jimpl.StreamMessage result = ChannelAdmin.buildInformationMsg(v);
        result.getProperties().put( Constants.TYPE,
                                    new Integer( Constants.INFO_REPLY_TYPE ) );        
        return result;
    }
    
    /**
     * recover the connection to the specified destination
     *
     * @param v the visitor which is invoked to restore the state from
     *          persistent storage
     * @see RFCChannelRecoverer
     */
    public void
    recover( RFCChannelRecoverer v )
        throws JMSException, IOException
    {
    	synchronized (m_closeSyncObject)
    	{
	        // The visitor first restores persisted values into the channel. The recovery log and a
	        // new saver visitor are then set up, with no initial save as in onStatus.
	        m_rfc.traverse( v );
	        ChannelRecoveryLog cri = ChannelAdmin.getChannelInfo(m_rfc.getChannelID());
	        cri.setupFiles( m_rfc );
	        m_visitor = new ReceiverSaverVisitor(cri);
	        cri.setNextFile();
    	}
    }

    /**
     * not applicable on the receiver
     */
    public void preSend()
    {
        // Always throws, because sending never happens in receiver state.
        throw new EAssertFailure( "preSend() on receiver" );
    }

    /**
     * mark the channel as active before a receive
     */
    public void preReceive()
    {
        // Leaves RFC_PRE_CONNECT_ATTEMPT, so setSecurity and continueTransfer reject calls from
        // here on.
        m_subState = RecoverableFileChannel.RFC_WAITING_CONNECT;
    }

    public void connectionError()
    {
        // Returning to RFC_PRE_CONNECT_ATTEMPT re-enables setSecurity and continueTransfer after a
        // failed attempt.
        m_subState = RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
    }

    public void setRemoteInformation() throws JMSException
    {
        // Same as the overload with duplicate detection off.
        setRemoteInformation( false );
    }
    
    public void
    setRemoteInformation(boolean isDupDetect) throws JMSException
    {
        RFCChannelInfoGatherer v = new RFCChannelInfoGatherer();
        m_rfc.traverse( v );
        // set the sequence number from the current position
        m_rfc.getExpertCC().setSNFromBP(v.getCurrentPos() - m_rfc.getFragmentSize());
        progress.message.jimpl.StreamMessage msg = ChannelAdmin.buildInformationMsg(v);
        // continueTransfer passes true here when the channel has a UUID.
        m_rfc.setRemoteInformation( msg, isDupDetect );
    }

    /** block size cannot be set in this state */
    public void
    setBlockSize( int size ) throws JMSException
    {
        // Always throws; the block size cannot change in this state.
        throw JMSExceptionUtil.createJMSException( prAccessor.getString( "ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL" ), null );
    }

    public void
    setSecurity(String mode, Key key) throws JMSException
    {
        // Security settings can be changed only in RFC_PRE_CONNECT_ATTEMPT, before the connection
        // is established.
        if (m_subState == RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT)
        {
            // These are applied when the file is opened and when setNextState(3) builds the
            // disconnect state.
            m_securityMode = mode;
            m_securityKey = key;
        }
        else
        {
            throw JMSExceptionUtil.createJMSException( prAccessor.getString( "ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL" ), null );
        }
    }

    /** completing the connect is not allowed on an active channel */
    public void
    completeConnect() throws JMSException
    {
        // Always throws in this state.
        throw new javax.jms.IllegalStateException( prAccessor.getString( "COMPLETE_CONNECT_ON_ACTIVE_CHANNEL" ) );
    }

    /**
     * delete the transferred files; only valid on the receiver thread after the
     * transfer is complete
     */
    public void
    completeTransfer() throws JMSException
    {
        // Files are deleted only if the transfer is complete and the caller is the receiver
        // thread. finish() sets RFC_TRANSFER_COMPLETE and then informs the listener on that
        // thread, so a listener calling this from its callback passes both checks. The substate is
        // checked before the thread when choosing the exception.
        if ((m_subState == RecoverableFileChannel.RFC_TRANSFER_COMPLETE)&&(Thread.currentThread() == m_receiverThread))
        {
            try
            {
                cleanupFiles();
            }
            catch (IOException ioe)
            {
                throw JMSExceptionUtil.createJMSException(ioe.getMessage(), "-3007", ioe);
            }
        }
        else if (m_subState != RecoverableFileChannel.RFC_TRANSFER_COMPLETE)
            throw new javax.jms.IllegalStateException("TRANSFER_NOT_COMPLETE");
        else if (Thread.currentThread() != m_receiverThread)
            throw new javax.jms.IllegalStateException("METHOD_CALLED_OUTSIDE_CHANNEL_LISTENER");

    }

    /** prepare to continue transfer */
    public void
    validateAndSetupContinueTransfer() throws JMSException, IOException
    {
        // Checks only the substate; nothing else is prepared here.
        if (m_subState != RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT)
        {
            throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
        }
    }
    
    /**
     * continue a file transfer
     */
    public void
    continueTransfer() throws JMSException, IOException
    {
        // Any other substate falls through to ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL at the end.
        if (m_subState == RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT)
        {
            // The substate is set to RFC_WAITING_CONNECT before negotiation; every failure path
            // reverts it to RFC_PRE_CONNECT_ATTEMPT so the call can be retried.
            m_subState = RecoverableFileChannel.RFC_WAITING_CONNECT;
            // A non-null UUID selects duplicate detection in both the incomplete and the complete
            // branch.
            String uuid = m_rfc.getUUID();
            if (!m_rfc.isComplete())
            {
                if (uuid == null)
                {
                    try
                    {
                        setRemoteInformation();
                    }
                    catch (JMSException jmse)
                    {
                        revertAfterContinueTransferFailed();
                        throw jmse;
                    }
                }
                else
                {
                    try
                    {
                        // Duplicate detection is on. ChannelActiveException and
                        // ChannelDuplicateDetectException are each reported to the remote side
                        // before the state is reverted and the exception is rethrown.
                        setRemoteInformation( true );
                    }
                    catch (ChannelActiveException e)
                    {
                        // tell them how long until we time out
                        Long ttl = new Long(e.getTime() - System.currentTimeMillis());
                        // The remaining time is the exception's time minus now; for example, a
                        // time 5000 ms ahead sends a TTL of 5000 with error -3009.
                        m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3009, e.getMessage(), ttl));
                        revertAfterContinueTransferFailed();
                        throw e;
                    }
                    catch (ChannelDuplicateDetectException e)
                    {
                        m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3010, e.getMessage()));
                        revertAfterContinueTransferFailed();
                        throw e;
                    }
                    catch (JMSException jmse)
                    {
                        revertAfterContinueTransferFailed();
                        throw jmse;
                    }
                }
            }
            else
            {
                // The transfer is already complete, so only completion is signalled, with
                // duplicate detection when a UUID exists.
                if (uuid == null)
                {
                    m_rfc.getExpertCC().sendComplete(false);
                }
                else
                {
                    try
                    {
                        m_rfc.getExpertCC().sendComplete(true);
                    }
                    catch (ChannelDuplicateDetectException dde)
                    {
                        // the other side already detected the duplicate,
                        // so only mark the channel listener as informed
                        m_rfc.setChannelListenerInformed();
                    }
                }
            }
            // A peer whose ACKSYNACK has already arrived needs no SYN_ACK; the connection is
            // marked established directly.
            if (m_ackSynAckReceived)
            {
                m_rfc.connectionEstablished();
            }
            else
            {
                m_rfc.getExpertCC().sendSynAck();
            }
            // Ends in the channel's completion step, after negotiation has finished.
            m_rfc.internalCompleteConnection();
        }
        else
        {
            throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
        }
    }
    
    /**
     * continueTransfer failed: revert state
     */
    private void
    revertAfterContinueTransferFailed() throws JMSException
    {
        // Both this state and the channel are rolled back, so continueTransfer can be called
        // again.
        m_subState = RecoverableFileChannel.RFC_PRE_CONNECT_ATTEMPT;
        m_rfc.revertAfterContinueTransferFailed();
    }
    
    /**
     * set the current position
     */
    public void
    setCurrentPos( long position )
    {
        // Used during recovery; internalCompleteConnection later seeks the file to this value.
        m_currentPos = position;
    }

    /** not possible to retrieve bytes to transfer on the receiver */
    public long
    getBytesToTransfer()
    {
        // -1 means the total is unknown on the receiving side.
        return -1;
    }
    
    /**
     * transition to a new state
     */
    public RFCState setNextState( int state )
    {
        // Before a receiver thread exists any thread may transition; afterwards only that thread
        // may.
        if ((m_receiverThread != null) && (m_receiverThread != Thread.currentThread()))
        {
            throw new EAssertFailure( "State transitions are only allowed on receiver thread" );
        }
        // 1 keeps this object, and 2 wraps it in a retry-timeout state. 3 builds a disconnect
        // state that receives the current security settings; a rejection of those settings is
        // ignored and the state is still returned. Any other value throws.
        switch( state )
        {
        case 1:
            return this;
        case 2:
            return new RFCReceiverRetryTimeoutState( m_rfc, this );
        case 3:
            RFCState new_state = new RFCDisconnectState( this, m_rfc );
            try
            { new_state.setSecurity( m_securityMode, m_securityKey ); }
            catch ( JMSException e ) {}
            return new_state;
        default:
            throw new EAssertFailure( "Invalid state transition" );
        }
    }

    /**
     * get the current state of the state
     */
    public int getCurrentState()
    {
        // Matches case 1 of setNextState, which keeps this object.
        return 1;
    }

    /**
     * cleanup disk resources
     */
    void cleanupFiles()
        throws IOException
    {
        // Needs m_visitor; throws NullPointerException if it was never created.
        m_visitor.delete();
    }

    /**
     * cleanup recovery information
     */
    void cleanupChannelInfo()
    {
        m_visitor.cleanupChannelInfo();
    }

    /**
     * Returns null before onStatus(SYN_ACK_SENDING) or recover() has run.
     */
    ChannelSaverVisitor getSaveVisitor()
    {
        return m_visitor;
    }
    
    /**
     * Reads and writes the outer state's fields directly: m_raf, m_currentPos, m_subState and
     * m_visitor.
     */
    class RFCReceiverThread extends DebugThread
    {
        private InputStream           m_channelInputStream;
        
        public RFCReceiverThread() throws IOException
        {
            super("RFCReceiverThread");
        }

        public void threadMain()
        {
            try
            {
                // The read buffer matches the block size and, with a key, is padded to whole
                // cipher blocks.
                int bufferLength = m_rfc.getBlockSize();
                if (m_securityKey != null)
                {
                    // Rounds up past the next multiple. With block size 1000 and Block_Size 16,
                    // 1000 % 16 = 8, so 8 is added for 1008. A size already a multiple grows by
                    // one whole Block_Size.
                    bufferLength += SecureRandomAccessFile.Block_Size - (bufferLength%SecureRandomAccessFile.Block_Size);
                }
                byte[] buffer = new byte[bufferLength];

                if (CALLBACK)
                {
                    callback("Starting Receiver Thread", 1000, null);
                }
                // A channel that is already complete gets no input stream; the loop then exits at
                // once and finish() handles the null stream.
                if (!m_rfc.isComplete())
                {
                    m_channelInputStream = m_rfc.getInputStream();
                }
                while (true)
                {
                    // stop once the transfer is complete
                    if (m_rfc.isComplete())
                    {
                        break;
                    }

                    // check if block size was changed
                    if (bufferLength != m_rfc.getBlockSize())
                    {
                        if (CALLBACK) callback( "BlockSize changed", 1001, null );
                        bufferLength = m_rfc.getBlockSize();
                        if (m_securityKey != null)
                        {
                            bufferLength += SecureRandomAccessFile.Block_Size - (bufferLength%SecureRandomAccessFile.Block_Size);
                        }
                        buffer = new byte[bufferLength];
                    }
                    if (CALLBACK)
                    {
                        callback("Reading block", 1005, null);
                    }
                    // Returns the count of bytes read into the buffer, or -1 at end of stream.
                    int length = m_channelInputStream.read( buffer );
                    if (CALLBACK)
                    {
                        Object[] param = { new Integer( length ), null };
                        callback("Block has been read", 1002, param);
                    }
                    if (length >= 0)
                    {
                        // The block is written and synced before m_currentPos advances and save()
                        // records it, so the saved position covers only bytes already handed to
                        // the file.
                        m_raf.write2( buffer, 0, length );
                        m_raf.sync();
                        if (CALLBACK)
                        {
                            Object[] param = { new Integer( length ), null };
                            callback("Block Written to disk", 1003, param );
                        }
                        m_currentPos = m_currentPos + length;
                        /*
                         * Log information about transfer so that we can recover up to this
                         * point in the event of a failure
                         */
                        save();
                        if (CALLBACK)
                        {
                            callback("Recovery information saved", 1004, null);
                        }
                        m_visitor.setNextFile();
                    }
                    else
                    {
                        // End of stream marks the channel complete and saves the final recovery
                        // record before finish().
                        m_rfc.setComplete();
                        if (CALLBACK)
                        {
                            callback("Transfer complete, saving recovery info", 1006, null);
                        }
                        save();
                        break;
                    }
                }
                // Reached only on a normal loop exit; every exception goes to cleanup() instead.
                finish();
            }
            catch (JMSException e)
            {
                // JMSIOException is unwrapped to its JMSException. A plain IOException is first
                // reported to the remote side as error -3007, and a failure to send that report is
                // ignored.
                cleanup( e );
            }
            catch (JMSIOException e)
            {
                cleanup(e.getJMSException());
            }
            catch (IOException e)
            {
                try
                {
                    m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3007, e.getMessage()));
                }
                catch (JMSException je) {}
                cleanup( e );
            }
            catch (Exception e)
            {
                cleanup( e );
            }
        }

        private void
        finish()
            throws JMSException
        {
            // Records whether the file was closed in the try block, so the finally block closes it
            // only if an earlier step threw. The finally block always deletes the transfer files.
            boolean fileClosed = false;
            
            try
            {
                if (CALLBACK)
                {
                    callback("Transfer complete, recovery info saved", 1007, null);
                }
                // RFC_TRANSFER_COMPLETE marks the transfer complete; completeTransfer accepts calls
                // only in this substate.
                m_subState = RecoverableFileChannel.RFC_TRANSFER_COMPLETE;
    
                // if there is a uuid, we want to notify the other side that we're completed
                try
                {
                    // Notification and stream closing share one try block, so an IOException from
                    // either is ignored and the rest of finish() still runs.
                    if (m_rfc.getUUID() != null)
                    {
                        m_rfc.getExpertCC().completeUUID();
                    }
                    if (m_channelInputStream != null)
                    {
                        m_channelInputStream.close();
                    }
                }
                catch (IOException ioe)
                {}

                // The channel state changes before the file is closed and the listener is
                // informed; a JMSException here skips to the finally block.
                m_rfc.setState(3);
                
                // a failure to close the file is only logged
                try
                {
                    m_raf.close();
                }
                catch (IOException ioe2)
                {
                        if (DEBUG)
                        {
                            debug(ioe2.toString(), ioe2);
                        }
                }
                fileClosed = true;
                // A null argument reports success. The call is skipped if the listener was already
                // informed, such as after the duplicate-detect path in continueTransfer.
                if (!m_rfc.isChannelListenerInformed())
                {
                    m_rfc.informChannelListener(null);
                }
                if (CALLBACK)
                {
                    callback("Transfer complete, channel listener informed", 1008, null);
                }
            }
            finally
            {
                if (!fileClosed)
                {
                    try
                    {
                        m_raf.close();
                    }
                    catch (IOException ioe2)
                    {
                            if (DEBUG)
                            {
                                debug(ioe2.toString(), ioe2);
                            }
                    }
                }
                try
                {
                    // Transfer files are deleted after completion whether or not the steps above
                    // succeeded.
                    cleanupFiles();
                }
                catch (IOException ioe)
                {
                        if (DEBUG)
                        {
                            debug(ioe.toString(), ioe);
                        }
                }                
            }
        }

        private void
        cleanup( Exception e )
        {
            // Channel info is removed first. Files are deleted only for a cancel, and an
            // IOException from any step in the try block skips the steps after it.
            cleanupChannelInfo();
            try
            {
                m_raf.close();
                if (m_isCancelled || m_isUserCancelled)
                {
                    cleanupFiles();
                }
                if (m_channelInputStream != null)
                {
                    m_channelInputStream.close();
                }
            }
            catch (IOException ioe)
            {}

            // Error code -3006 leads to disconnect. A JMSChannelException sets a remote or a local
            // error, and anything else sets a local error, which the close and cancel flags can
            // block.
            if (e instanceof JMSException)
            {
                if (ErrorCodes.testException((JMSException) e, -3006))
                {
                    disconnect();
                }
                else if (e instanceof JMSChannelException)
                {
                    JMSChannelException je = (JMSChannelException) e;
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
                        // The listener then receives the linked cause rather than the wrapper.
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
                setStateOnInternalError();
            }
            try
            {
                // A failure to change state is ignored so the listener can still be informed.
                m_rfc.setState( 3 );
            }
            catch (JMSException je)
            {}

            // only inform the channel listener if the user did not cancel or close the channel
            if (!m_isUserCancelled && !m_isUserClosed)
            {
                m_rfc.informChannelListener( e );
            }
        }
    }
}
