// Stand-in for the client runtime: the channel listener (not the real product).
package progress.message.jclient;

/**
 * Told about the end of a channel transfer.
 */
public interface ChannelListener
{
    /**
     * @param channel the channel
     * @param e the error, or null when the transfer is complete
     */
    void onChannelStatus(Channel channel, Exception e);
}
