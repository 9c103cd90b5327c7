/*
 * Wraps a StreamChannel and forwards most configuration, identity and lifecycle calls to it, while
 * keeping its own RSCState object that tracks whether the channel acts as sender (0), receiver (1)
 * or disconnected (3). State changes, acks and incoming messages are handled while holding
 * m_stateTransitionSyncObject. Each incoming message goes first to the current state; after that,
 * messages carrying a channel type property are dispatched to request handlers, and replies go
 * back through the stream. Subclasses supply the controller handed to an attached sender or
 * receiver and the reply to information requests. A setState call (directly or through preSend,
 * preReceive or connectionError) must come before onAck, handleMessage, setUUID or
 * completeConnect, because those use m_state without a null check.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.Constants;
import progress.message.util.EAssertFailure;

public abstract class RecoverableStreamChannel implements InternalChannelListener, Channel, ChannelStateKeeper {

    /**
     * Lock held by setState, onAck, handleMessage, completeConnect and
     * revertAfterCompleteConnectFailed while they read or replace m_state.
     */
    protected Object m_stateTransitionSyncObject = new Object();

    /**
     * Obtained from the stream in the constructor; handleMessage passes it every JMSException it
     * catches.
     */
    protected ExpertChannelControl m_expertCC = null;

    /**
     * Null until the first setState call; after that it holds whatever object the last
     * setNextState returned.
     */
    private RSCState m_state;

    /**
     * Created along with this object; nearly every public method is a plain forward to it.
     */
    protected StreamChannel m_stream = new StreamChannel();

    public RecoverableStreamChannel() throws JMSException
    {
        m_expertCC = m_stream.getExpertChannelControl();
    }
    
    public void pause() throws JMSException
    {
    }

    public StreamMessage getRemoteInformation() throws JMSException
    {
        return m_stream.getRemoteInformation();
    }

    public void remoteInformationSet(StreamMessage info) throws JMSException
    {
        m_stream.remoteInformationSet(info);
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info)
            throws JMSException
    {
        setRemoteInformation(info, false);
    }

    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect)
            throws JMSException
    {
        m_stream.setRemoteInformation(info, isDupDetect);
    }

    public void resume() throws JMSException
    {
    }


    /**
     * On the first call the initial state object is created from the code (0, 1 or 3; any other
     * code, including 2, fails with EAssertFailure). Later calls skip creation and leave it to the
     * current state's setNextState to accept or refuse the code. Example: setState(0) on a fresh
     * channel builds RSCSenderState, updates the stream, then calls setNextState(0) on that new
     * state.
     */
    public void setState(int state) throws JMSException
    {
        synchronized (m_stateTransitionSyncObject) {

            if (m_state == null) {
                switch (state) {
                case 0: // sender
                    m_state = new RSCSenderState(this);
                    break;
                case 1: // receiver
                    m_state = new RSCReceiverState(this);
                    break;
                case 3: // disconnected
                    m_state = new RSCDisconnectState(this);
                    break;
                default:
                    throw new EAssertFailure("Invalid state transition");
                }
            }

            // The stream is updated before the local state, so if setNextState throws, the stream
            // has already changed state while m_state has not.
            m_stream.setState(state);
            m_state = m_state.setNextState(state);

        }
    }

    public void onStatus(int status) throws JMSException, IOException
    {
    }

    /**
     * The sequence number is not used; the current state is only told that an ack arrived.
     */
    public void onAck(int sequenceNumber)
    {
        synchronized (m_stateTransitionSyncObject) {
            m_state.ackReceived();
        }
    }

    public void handleMessage(StreamMessage msg)
    {
        try {
            synchronized (m_stateTransitionSyncObject) {

                // The state sees every message, including those without a type property and those
                // with types not handled below.
                m_state.handleMessage(msg);

                // Only messages carrying a channel type are control requests; the four types below
                // are handled and any other type is ignored.
                if (msg.propertyExists(Constants.TYPE)) {

                    int type = msg.getIntProperty(Constants.TYPE);

                    switch (type) {

                    // The reply body comes from the subclass and is sent back through the stream.
                    case Constants.INFO_REQUEST_TYPE:
                        StreamMessage resultMsg = handleInformationRequest();
                        m_stream.sendReply(resultMsg);
                        break; 
                        
                    // The subclass hook runs first (a no-op here), then a fixed reply built by
                    // ChannelAdmin is sent.
                    case Constants.INFO_SET_REQUEST_TYPE:
                        handleInfoSetRequest(msg);
                        m_stream.sendReply(ChannelAdmin.buildSetInformationReply());
                        break;
                        
                    case Constants.CLOSE_TYPE:
                        handleClose();
                        break;
                        
                    case Constants.CANCEL_TYPE:
                        handleCancel();
                        break;
                    }
                }
            }
        } catch (JMSException e) {
            // JMSExceptions from the state, the property reads, the handlers or the reply are not
            // rethrown to the caller but handed to the expert control with false; other exception
            // types still propagate.
            m_expertCC.handleError(e, false);
        }
    }

    public String getChannelID()
    {
        return m_stream.getChannelID();
    }

    public void setChannelID(String channelID)
    {
        m_stream.setChannelID(channelID);
    }

    public void setTimeout(long milliseconds) throws JMSException
    {
        m_stream.setTimeout(milliseconds);
    }

    public long getTimeout() throws JMSException
    {
        return m_stream.getTimeout();
    }

    public void setRetryInterval(long milliseconds) throws JMSException
    {
        m_stream.setRetryInterval(milliseconds);
    }

    public long getRetryInterval() throws JMSException
    {
        return m_stream.getRetryInterval();
    }

    public void setWindowSize(int size) throws JMSException
    {
        m_stream.setWindowSize(size);
    }

    void setWindowSizeInternal(int size) throws JMSException
    {
        m_stream.setWindowSizeInternal(size);
    }

    public int getWindowSize() throws JMSException
    {
        return m_stream.getWindowSize();
    }

    public void setFragmentSize(int size) throws JMSException
    {
        m_stream.setFragmentSize(size);
    }

    void setFragmentSizeInternal(int size) throws JMSException
    {
        m_stream.setFragmentSizeInternal(size);
    }

    public int getFragmentSize() throws JMSException
    {
        return m_stream.getFragmentSize();
    }

    public void setRetryCount(int count) throws JMSException
    {
        m_stream.setRetryCount(count);
    }

    public int getRetryCount() throws JMSException
    {
        return m_stream.getRetryCount();
    }
    
    public void cancel() throws JMSException
    {
        m_stream.cancel();
    }

    public void close() throws JMSException
    {
        m_stream.close();
    }

    public void continueTransfer() throws JMSException
    {
        m_stream.continueTransfer();
    }

    /**
     * Goes through the current state rather than straight to the stream, so the state's own method
     * decides what happens; setUUIDinternal is the method that writes to the stream directly.
     */
    public void setUUID(String uuid, int timeToLive) throws JMSException
    {
        m_state.setUUID(uuid, timeToLive);
    }

    void setUUIDinternal(String uuid, int timeToLive) throws JMSException
    {
        m_stream.setUUID(uuid, timeToLive);
    }

    public String getUUID()
    {
        return m_stream.getUUID();
    }

    public int getUUIDttl()
    {
        return m_stream.getUUIDttl();
    }

    public void completeTransfer() throws JMSException
    {
    }

    /**
     * The state moves to receiver (1) before the stream connects. If the stream step or the
     * internal completion fails (an IOException is wrapped as a JMSException with code "-3007"),
     * the state is moved to disconnected (3), the saved channel ID is deleted, and the original
     * exception is rethrown.
     */
    public void completeConnect() throws JMSException
    {

        synchronized (m_stateTransitionSyncObject) {
            m_state = m_state.setNextState(1);
        }

        try {
            m_stream.completeConnect();
            try {
                internalCompleteConnection();
            } catch (IOException e) {
                throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
            }
        } catch (JMSException e) {
            try {
                try {
                    // Errors from reverting are ignored, so the saved-ID cleanup still runs.
                    revertAfterCompleteConnectFailed();
                } catch (JMSException je){}
                // An IOException here is ignored so that the caller receives the original connect
                // failure.
                ChannelAdmin.getChannelInfo(getChannelID()).deleteSaveChannelID();
            } catch (IOException ex){}
            throw e;
        }
    }

    protected void revertAfterContinueTransferFailed() throws JMSException
    {
        m_stream.revertAfterContinueTransferFailed();
    }

    protected void revertAfterCompleteConnectFailed() throws JMSException
    {
        synchronized (m_stateTransitionSyncObject) {
            m_state = m_state.setNextState(3);
        }
    }

    public void setWorkingDirectory(String workingDirectory)
    {
        m_stream.setWorkingDirectory(workingDirectory);
    }

    public String getWorkingDirectory()
    {
        return m_stream.getWorkingDirectory();
    }

    public void preSend() throws JMSException
    {
        // The local state is set to sender before the stream is prepared.
        setState(0);
        m_stream.preSend();
    }

    public void preReceive() throws JMSException
    {
        setState(1);
        m_stream.preReceive();
    }

    public void connectionError() throws JMSException
    {
        // Here the order is reversed: the stream is told of the error first, then the state
        // becomes disconnected.
        m_stream.connectionError();
        setState(3);
    }

    public void internalCompleteConnection() throws JMSException, IOException
    {
        m_stream.internalCompleteConnection();
    }

    public boolean isActive()
    {
        return m_stream.isActive();
    }

    void connectionEstablished()
    {
        m_stream.connectionEstablished();
    }
    
    public void setReceiver(ChannelReceiver cr)
    {
        m_stream.setReceiver(cr);
        // This object is registered as the stream's control listener, and the receiver is given a
        // controller from the subclass factory; setSender does the same for a sender.
        m_stream.setControlListener(this); 
        cr.setChannelController(createChannelControl());        
    }
    
    public void setSender(ChannelSender cs)
    {
        m_stream.setSender(cs);
        m_stream.setControlListener(this);
        cs.setChannelController(createChannelControl());        
    }
    
    protected abstract ChannelController createChannelControl();
    
    protected void handleClose() throws JMSException
    {
        // A CLOSE_TYPE request and a CANCEL_TYPE request both end up as the same close(false)
        // call.
        m_stream.close(false);
    }
    
    protected void handleCancel() throws JMSException
    {
        m_stream.close(false);
    }
    
    protected abstract StreamMessage handleInformationRequest() throws JMSException;
    
    protected void handleInfoSetRequest(StreamMessage msg) throws JMSException
    {
        
    }
    
    public void recover(RFCChannelRecoverer v) throws JMSException, IOException
    {
        
    }        
    
    void sendReply(StreamMessage msg) throws JMSException
    {
        m_stream.sendReply(msg);
    }
    
    void sendControlMessage(StreamMessage msg) throws JMSException
    {
        m_stream.sendControlMessage(msg);
    }
    
    void sendErrorMessage(StreamMessage msg) throws JMSException
    {
        m_stream.sendErrorMessage(msg);
    }
    
    ExpertChannelControl getExpertCC()
    {
        return m_expertCC;
    }
    
    void traverse(ChannelVisitor v) throws JMSException
    {
        // The visitor sees this channel first, then whatever the stream exposes.
        v.onChannel(this);
        
        m_stream.traverse(v);        
    }
}
