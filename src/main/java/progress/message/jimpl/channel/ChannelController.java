/*
 * Declares control codes passed with an exception to channelFragmentControl, plus a cancel hook.
 */
package progress.message.jimpl.channel;

public interface ChannelController{
    public static final int RETRY_TIMEOUT     = 0;
    public static final int CLOSED            = 2;
    public static final int INTERNAL_ERROR    = 3;

    public void channelFragmentControl(int code, Exception e);
    public void cancel();
}
