/*
 * Collects the int and String constants the channel code shares: connection states, the protocol
 * version and message type codes, names of message properties for channel data, bypass markers,
 * recovery log naming parts and error codes. Every member is public static final with a constant
 * value, so Java inlines these into callers, and changing one means recompiling the code that uses
 * it.
 */
package progress.message.jimpl.channel.util;

public class Constants {

    /**
     *  State constants
     */
    public static final int DISCONNECTED = 0;
    public static final int ESTABLISHED = 1;
    public static final int CLOSED = 2;
    public static final int END = 3;
    public static final int ERROR = 4;

    /**
     *  Channel protocol
     */
    public static final int VERSION = 1;

    /**
     * Type codes run from 0 to 11 with no gaps, giving each protocol message kind its own value.
     */
    public static final int SYN_ACK_TYPE = 0;
    public static final int ACK_SYN_ACK_TYPE = 1;
    public static final int ACK_TYPE = 2;
    public static final int FRAGMENT_TYPE = 3;
    public static final int INFO_REQUEST_TYPE = 4;
    public static final int INFO_REPLY_TYPE = 5;
    public static final int INFO_SET_REQUEST_TYPE = 6;
    public static final int INFO_SET_REPLY_TYPE = 7;
    public static final int ERROR_TYPE = 8;
    public static final int CLOSE_TYPE = 9;
    public static final int CANCEL_TYPE = 10;
    public static final int COMPLETE_TYPE = 11;

    /**
     *  Message property names
     */

    public static final String SEQUENCE_NUMBER = "JMS_SonicMQ_channelSequenceNumber";
    public static final String IS_BYPASS = "JMS_SonicMQ_bypassSlidingWindow";
    public static final String TYPE = "JMS_SonicMQ_channelType";
    public static final String WINDOW_ID = "JMS_SonicMQ_windowID";

    /**
     * Bypass constants
     */
    public static final int BYPASS_ALL = -2;
    /**
     * Bypass markers are negative, so they cannot collide with the non-negative codes in this
     * class.
     */
    public static final int BYPASS_WINDOW = -3;

    /**
     * Channel directory constants
     */
    public static final String CHANNEL_SUBDIR = "Channel";
    public static final String CHANNEL_PREFIX = "Chan";
    public static final String CHANNEL_1_POSTFIX = "_1.log";
    public static final String CHANNEL_2_POSTFIX = "_2.log";

    /**
     * Error types
     */
    public static final int ERR_IO_EXCEPTION = 0;
    public static final int ERR_CHANNEL_ALREADY_ESTABLISHED = 1;
}
