/*
 * Visitor that copies a channel's state into the setters inherited from RFCChannelInfoGetter, with
 * one callback for each visited part. The fragment sender and receiver write the same fragment
 * sequence number, and the channel sender and receiver write the same queue names, so whichever
 * part is visited last supplies the stored value.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;

/**
 * RFCChannelInfoGatherer is a objects of RFCChannelVisitor
 * that keeps track of all relavent channel information for
 * the RecoverableFileChannel state object.
 *
 */
public class RFCChannelInfoGatherer extends RFCChannelInfoGetter  implements RFCChannelVisitor
{

	public void onControlSender(WindowedSender sender) {
		  setControlSenderSequenceNumber(sender.getLastSentSN());
	}

	/**
	 * The receiver side records the last good acknowledged sequence number, while the sender
	 * callbacks record the last sent one.
	 */
	public void onControlReceiver(WindowedReceiver receiver) {
      setControlReceiverSequenceNumber(receiver.getLastGoodAckSN());
	}

	public void onFragmentSender(WindowedSender sender ) {
			setFragmentSequenceNumber(sender.getLastSentSN());
	}

	public void onFragmentReceiver(WindowedReceiver receiver) {
			setFragmentSequenceNumber(receiver.getLastGoodAckSN());
	}

	public void onChannelSender(ChannelSender sender) {
      setRemoteQueueName(sender.getRemoteQueueName());
      setLocalQueueName(sender.getLocalQueueName());
	}

	public void onChannelReceiver(ChannelReceiver receiver) {
     setRemoteQueueName(receiver.getRemoteQueueName());
     setLocalQueueName(receiver.getLocalQueueName());
	}

	/**
	 * If any getter throws, the JMSException propagates, leaving earlier fields updated and later
	 * ones unchanged.
	 */
	public void onChannel(Channel channel) throws JMSException {
     setChannelClassName(channel.getChannelClassName());
     setUUID(channel.getUUID());
     setUUIDttl(channel.getUUIDttl());
     setWindowSize(channel.getWindowSize());
     setFragmentSize(channel.getFragmentSize());
     setRetryInterval(channel.getRetryInterval());
     setRetryCount(channel.getRetryCount());
     setChannelID(channel.getChannelID());
	}

    /**
     * An IOException from any getter is swallowed and skips the remaining copies, so the fields
     * set before it keep their new values.
     */
    public void onRecoverableFileChannel(RecoverableFileChannel rfc)
    {
        try {
          setCurrentPos(rfc.getCurrentPos());
          setFilename(rfc.getFilename());
          setComplete(rfc.isComplete());
          setAckSynAckReceived(rfc.isAckSynAckReceived() );
        }
        catch (IOException ex) {
        }
    }

	public boolean isReceive() {
		return false;
	}

}
