package progress.message.jimpl.channel;

/**
 * Marks a channel that keeps the transfer state of its ChannelSender or ChannelReceiver:
 * StreamChannel and RecoverableStreamChannel, which are handed their sender or receiver through
 * setSender / setReceiver.
 */
public interface ChannelStateKeeper
{
}
