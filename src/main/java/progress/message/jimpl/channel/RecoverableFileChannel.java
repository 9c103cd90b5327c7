/*
 * Implements a recoverable file transfer channel on top of the stream channel. Most operations are
 * delegated to a replaceable RFCState object chosen by integer codes: 0 sender, 1 receiver, 2
 * retry timeout, 3 disconnected. Both constructors start disconnected, preSend and preReceive
 * switch to the sending or receiving state before the superclass runs, and connectionError returns
 * to disconnected. setState changes the state under m_stateTransitionSyncObject and mirrors the
 * code into the superclass. An inner controller reports retry timeouts to the listener by
 * switching to state 2 for the callback, and a status view reads progress from the current state.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.text.MessageFormat;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RecoverableFileChannel extends RecoverableStreamChannel implements
        progress.message.jclient.channel.RecoverableFileChannel
{
    /**
     * Recorded by setFile, which accepts it once; recover passes it on to the state after a
     * successful recovery.
     */
    private File           m_file;

    /**
     * -1 means no block size has been chosen yet; internalCompleteConnection then fills in a
     * default.
     */
    private int            m_blockSize   = -1;

    /**
     * Null only until the first setState, which builds the state directly instead of asking a
     * previous state to transition.
     */
    private RFCState       m_state       = null;
    
    private ChannelListener m_channelListener;

    /**
     * Set by setComplete and setChannelListenerInformed respectively; nothing in this class clears
     * either flag.
     */
    private boolean        m_isComplete  = false;

    private boolean        m_isChannelListenerInformed = false;

    /**
     * Creates a channel in the disconnected state.
     * 
     * @throws JMSException
     */
    public RecoverableFileChannel()
            throws JMSException
    {
        // Creating the disconnected state first gives every later delegating call a non-null
        // m_state.
        setState(3);
    }

    /**
     * Constructor that takes a file to create a channel on.
     * 
     * @param file
     *            The file for the channel; must be readable
     */
    public RecoverableFileChannel(File file) throws JMSException, IOException
    {
        if (file == null)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("FILE_VALUE_NULL"), null);
        }

        // An unreadable file is rejected with code -3004, and the message includes its absolute
        // path.
        if (!file.canRead())
        {
            throw JMSExceptionUtil.createJMSException(
                    MessageFormat.format(prAccessor
                            .getString("RECOVERY_FILE_UNREADABLE"), file
                            .getAbsolutePath()), "-3004",
                    null);
        }

        // The state has to exist before it can take the file. The file goes to the disconnected
        // state object, not into m_file.
        setState(3);
        m_state.setFile(file);
    }

    public String getFilename()
    {
        return m_state.getFileName();
    }

    public String getChannelClassName()
    {
        return getClass().getName();
    }

    public void setChannelID(String channelID)
    {
        super.setChannelID(channelID);
    }

    /**
     * @param newState
     * @throws JMSException
     */
    public final void setState(int newState) throws JMSException
    {
        // With no state yet, only codes 0, 1 and 3 are built directly, and any other code fails an
        // assertion. After that, the current state decides the transition. Requesting the current
        // code does nothing, so the superclass is not notified twice.
        synchronized (m_stateTransitionSyncObject)
        {
            if (m_state == null)
            {
                switch (newState)
                {
                    case 0:
                        m_state = new RFCSenderState(this);
                        break;
                    case 1:
                        m_state = new RFCReceiverState(this);
                        break;
                    case 3:
                        m_state = new RFCDisconnectState(this);
                        break;
                    default:
                        throw new EAssertFailure("Invalid state transition");
                }

                super.setState(newState);
            }
            else if (newState != m_state.getCurrentState())
            {
                m_state = m_state.setNextState(newState);
                super.setState(newState);
            }

        }
    }

    /**
     * Legal only in the disconnected state (3); with no listener set the call does nothing.
     */
    void informChannelListener(Exception ex)
    {
        if (m_state.getCurrentState() != 3)
        {
            throw new EAssertFailure(
                    "Handler called while not in DISCONNECT_STATE");
        }
        
        if(m_channelListener != null)
            m_channelListener.onChannelStatus(this, ex);
    }

    /**
     * Created by createChannelControl for this channel; it reads and changes the outer channel's
     * m_state and m_channelListener.
     */
    class ChannelControl implements ChannelController
    {
        private RecoverableFileChannel m_rfc;

        ChannelControl(RecoverableFileChannel rfc)
        {
            m_rfc = rfc;
        }

        /**
         * Only RETRY_TIMEOUT is acted on, and only when a listener is set; other statuses are
         * ignored.
         */
        public void channelFragmentControl(int status, Exception ex)
        {
            switch (status)
            {
                case ChannelController.RETRY_TIMEOUT:
                    if(m_channelListener != null)
                    {
                        // The current code is saved so the listener sees the channel in state 2
                        // and the previous state comes back afterwards, for example 0, then 2,
                        // then 0. Transition failures are ignored, so the listener is still
                        // called.
                        int  prevState = m_state.getCurrentState();
                        try
                        {
                            setState(2);
                        } catch (JMSException ignore)
                        {
                        }
                        try
                        {
                            // Anything the listener throws, Errors included, is printed and
                            // swallowed so the previous state is still restored.
                            m_channelListener.onChannelStatus(m_rfc,ex);
                        } catch(Throwable t)
                        {
                            //Exception or Error thrown by User Callback
                            t.printStackTrace();
                        }
                        try
                        {
                            setState(prevState);
                        } catch (JMSException ignore)
                        {
                        }
                    }
                    
                        break;
            }
        }

        /**
         * Routes through internalCancel, which calls the state's handleCancel rather than its
         * cancel; a JMSException is dropped.
         */
        public void cancel()
        {
            try
            {
                m_rfc.internalCancel();
            } catch (JMSException e)
            {
                // ignored
            }
        }
    }

    protected ChannelController createChannelControl()
    {
        return new ChannelControl(this);
    }

    /**
     * Synchronizes on the channel object, not on m_stateTransitionSyncObject.
     */
    private synchronized void save() throws JMSException, IOException
    {
        m_state.save();
    }

    public void internalCompleteConnection() throws JMSException, IOException
    {
        // With no block size set, one window of fragments is used; for example, fragment size 1024
        // and window size 8 give 8192 bytes.
        if (getBlockSize() == -1)
        {
            setBlockSizeInternal(getFragmentSize() * getWindowSize());
        }

        // The superclass completes its part first, then the state completes its own.
        super.internalCompleteConnection();
        m_state.internalCompleteConnection();
    }

    public long getCurrentPos() throws IOException
    {
        return m_state.getCurrentPos();
    }

    public void save(File file) throws JMSException, IOException
    {
        m_state.save(file);
    }

    /**
     * The state closes before the superclass, and the same state-first order is used by cancel,
     * handleClose and handleCancel.
     */
    public void close() throws JMSException
    {
        m_state.close();
        super.close();
    }

    /**
     * Used by ChannelControl.cancel. It differs from cancel only in calling the state's
     * handleCancel instead of its cancel.
     */
    public void internalCancel() throws JMSException
    {
        m_state.handleCancel();
        super.cancel();
    }

    public void cancel() throws JMSException
    {
        m_state.cancel();
        super.cancel();
    }

    public boolean isSaving() throws JMSException
    {
        return m_state.isSaving();
    }

    public boolean isAckSynAckReceived()
    {
        return m_state.isAckSynAckReceived();
    }

    public void setAckSynAckReceived(boolean value)
    {
        m_state.setAckSynAckReceived(value);
    }

    protected void handleClose() throws JMSException
    {
        m_state.handleClose();
        super.handleClose();
    }

    protected void handleCancel() throws JMSException
    {
        m_state.handleCancel();
        super.handleCancel();
    }

    /**
     * The state is switched first so that preReceive reaches the receiver state and not the
     * previous one; preSend follows the same order with code 0.
     */
    public void preReceive() throws JMSException
    {
        setState(1);
        m_state.preReceive();
        super.preReceive();
    }

    public void preSend() throws JMSException
    {
        setState(0);
        m_state.preSend();
        super.preSend();
    }

    /**
     * The old state and the superclass handle the error first, and only then does the channel move
     * to disconnected.
     */
    public void connectionError() throws JMSException
    {
        m_state.connectionError();
        super.connectionError();
        setState(3);
    }

    public void onStatus(int statusValue) throws JMSException, IOException
    {
        m_state.onStatus(statusValue);
    }

    /**
     * This channel is visited before the superclass continues the traversal.
     */
    void traverse(RFCChannelVisitor v) throws JMSException
    {
        v.onRecoverableFileChannel(this);
        super.traverse(v);
    }

    public RFCChannelRecoverer getReceiveRestoreVisitor()
    {
        return new RFCReceiveChannelStateRecoverer();
    }

    public RFCChannelRecoverer getSendRestoreVisitor()
    {
        return new RFCSendChannelStateRecoverer();
    }

    OutputStream getOutputStream() throws JMSException
    {
        return m_stream.getChannelOutputStream();
    }

    InputStream getInputStream() throws JMSException
    {
        return m_stream.getChannelInputStream();
    }

    /**
     * Handling of incoming info-set messages and building of information replies both come from
     * the current state.
     */
    protected void handleInfoSetRequest(StreamMessage msg) throws JMSException
    {
        m_state.handleInfoSetRequest(msg);
    }

    protected StreamMessage handleInformationRequest() throws JMSException
    {
        return m_state.handleInformationRequest();
    }

    /**
     * Chooses the receive or send state from the recoverer. If recovery throws a JMSException, the
     * earlier code is restored before rethrowing. An IOException propagates with the new state
     * left in place. After success, the file held in m_file is given to the state.
     */
    public void recover(RFCChannelRecoverer v) throws JMSException, IOException
    {
    
        int state = m_state.getCurrentState();

        if (v.isReceive())
            setState(1);
        else
            setState(0);
        try
        {
            m_state.recover(v);
        } catch (JMSException je)
        {
            setState(state);
            throw je;
        }

        m_state.setFile(m_file);
    
    }

    /**
     * A second call fails an assertion, even with the same file.
     */
    public void setFile(File file)
    {
        if (m_file != null)
            throw new EAssertFailure("FILE_ALREADY_SET");
        m_file = file;
    }

    public void setRemoteInformation() throws JMSException
    {
        m_state.setRemoteInformation();
    }

    /**
     * The steps run in order: the state validates, the superclass continues, then the state
     * continues. An IOException from any step becomes a JMSException with code -3007.
     */
    public void continueTransfer() throws JMSException
    {
        try
        {
            m_state.validateAndSetupContinueTransfer();
            super.continueTransfer();
            m_state.continueTransfer();
        } catch (IOException ex)
        {
            throw JMSExceptionUtil.createJMSException(ex.getMessage(),
                    "-3007", ex);
        }
    }

    /**
     * m_state is replaced through setNextState(1) rather than setState, so no lock is taken and
     * super.setState is not called here; preReceive runs on the new state.
     */
    public void completeConnect() throws JMSException
    {
        m_state.completeConnect();
        m_state = m_state.setNextState(1);
        m_state.preReceive();

        super.completeConnect();
    }

    protected void revertAfterContinueTransferFailed() throws JMSException
    {
        super.revertAfterContinueTransferFailed();
    }

    /**
     * The current state handles the error before m_state is switched directly to disconnected (3),
     * again without setState.
     */
    protected void revertAfterCompleteConnectFailed() throws JMSException
    {
        m_state.connectionError();
        m_state = m_state.setNextState(3);
        super.revertAfterCompleteConnectFailed();
    }

    public void completeTransfer() throws JMSException
    {
        m_state.completeTransfer();
        super.completeTransfer();
    }

    // accept an encryption key
    public void setDES(Key keyDES) throws JMSException
    {
        if (keyDES == null)
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("KEY_VALUE_NULL"), null);

        // A key that fails the DES check gives code -3014; a valid key reaches the state under the
        // algorithm name "DES".
        if (!SecureRandomAccessFile.isValidDESKey(keyDES))
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("SECURITY_KEY_MISMATCH"),
                    "-3014", null);

        m_state.setSecurity("DES",keyDES);        
    }

    public void setDESede(Key key) throws JMSException
    {
        if (key == null)
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("KEY_VALUE_NULL"), null);

        // Same checks as setDES, but the key is validated and passed to the state as "DESede".
        if (!SecureRandomAccessFile.isValidDESedeKey(key))
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("SECURITY_KEY_MISMATCH"),
                    "-3014", null);

        m_state.setSecurity("DESede", key);        
    }

    /**
     * The superclass pauses before the state; resume uses the same order.
     */
    public void pause() throws JMSException
    {
        super.pause();
        m_state.pause();

    }

    public void resume() throws JMSException
    {
        super.resume();
        m_state.resume();
    }

    /**
     * Sets the block size used for the transfer.
     * 
     * @param size
     *            Amount of data in bytes to stream
     */
    public void setBlockSize(int size) throws JMSException
    {
        // Sizes below 1 are rejected. A valid size goes to the state, not into m_blockSize, which
        // only setBlockSizeInternal writes.
        if (size < 1)
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("BLOCK_SIZE_INVALID"), null);

        m_state.setBlockSize(size);
    }

    void setBlockSizeInternal(int size)
    {
        m_blockSize = size;
    }

    int getBlockSize()
    {
        return m_blockSize;
    }

    void setCurrentPos(long position)
    {
        m_state.setCurrentPos(position);
    }

    /**
     * Gets a status for this <code>RecoverableFileChannel</code>.
     * 
     * @return Returns a status object containing overall information about this
     *         transfer.
     */
    public ChannelStatus getChannelStatus()
    {
        // Each call returns a new view that reads live values from whatever state is current at
        // the time.
        return new RecoverableFileChannelStatus();
    }

    void setComplete()
    {
        m_isComplete = true;
    }

    boolean isComplete()
    {
        return m_isComplete;
    }

    void setChannelListenerInformed()
    {
        m_isChannelListenerInformed = true;
    }

    boolean isChannelListenerInformed()
    {
        return m_isChannelListenerInformed;
    }

    public void setChannelListener(ChannelListener listener)
    {
        m_channelListener = listener;
    }

    class RecoverableFileChannelStatus implements ChannelStatus
    {
        public long bytesTransferred() throws JMSException
        {
            long bytesTransferred;
            // Holding the transition lock stops m_state from being replaced mid-read; an
            // IOException becomes code -3007.
            synchronized (m_stateTransitionSyncObject)
            {
                try
                {
                    bytesTransferred = m_state.getCurrentPos();
                } catch (IOException e)
                {
                    throw JMSExceptionUtil.createJMSException(e.getMessage(),
                            "-3007", e);
                }
            }
            return bytesTransferred;
        }

        public long bytesToTransfer() throws JMSException
        {
            long bytesToTransfer;
            synchronized (m_stateTransitionSyncObject)
            {
                try
                {
                    bytesToTransfer = m_state.getBytesToTransfer();
                } catch (IOException e)
                {
                    throw JMSExceptionUtil.createJMSException(e.getMessage(),
                            "-3007", e);
                }
            }
            return bytesToTransfer;
        }

        public int getStatus() throws JMSException
        {
            // Unlike the two byte counts, the sub-state is read without the transition lock.
            return m_state.getSubState();
        }
    }
}
