// Stand-in for the client runtime: the runtime's view of channel administration (not the real product).
package progress.message.jimpl;

/**
 * The runtime's handle on a channel's admin, which connects channels and builds their messages.
 */
public interface ChannelAdmin
{
}
