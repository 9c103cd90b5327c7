/*
 * Supplies what ChannelRecoveryFile.save writes: the getters feed the fixed header, and
 * saveRecoveryInfo writes the channel's own data at the current file position, before the footer.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is a visitor that Channels can use to persist their state.
 *
 */
public interface ChannelSaverVisitor {
    String getChannelClassName();
    String getLocalQueueName();
    String getRemoteQueueName();
    int getWindowSize();
    int getFragmentSize();
    long getRetryInterval();
    int getRetryCount();
    String getChannelID();
    int getFragmentSequenceNumber();
    int getControlSenderSequenceNumber();
    int getControlReceiverSequenceNumber();
    String getUUID();
    int getUUIDttl();
    boolean isReceive ();
    void saveRecoveryInfo (RandomAccessFile raf) throws IOException;
    void delete () throws IOException;
}
