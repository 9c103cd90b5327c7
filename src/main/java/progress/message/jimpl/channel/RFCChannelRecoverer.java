package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

/**
 * Use this class to recover a channel from a file.
 *
 */
public abstract class RFCChannelRecoverer extends RFCChannelInfoGetter
  implements RFCChannelVisitor
{

	/**
	 * All ChannelVisitor callbacks below are no-ops, so only subclasses decide what a recoverer
	 * collects. onRecoverableFileChannel is left to them as well.
	 */
	abstract void recover(RandomAccessFile in) throws IOException;

	/**
	 * Counterpart of recover. Both pass IOException straight to the caller.
	 */
	abstract void undoRecover(RandomAccessFile out)  throws IOException ;


	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
   public void onControlSender(WindowedSender sender) {}
	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
   public void onControlReceiver(WindowedReceiver receiver) { }
	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
   public void onFragmentSender(WindowedSender sender ) {}
	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
	public void onFragmentReceiver(WindowedReceiver receiver) {}
	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
	public void onChannelSender(ChannelSender sender) {}
	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
	public void onChannelReceiver(ChannelReceiver receiver) {}
	/**
	 * Support for ChannelVisitor interface where we don't need information
	 * for "recover" or "undoRecover"
	 */
	public void onChannel(Channel channel) throws JMSException {}

}
