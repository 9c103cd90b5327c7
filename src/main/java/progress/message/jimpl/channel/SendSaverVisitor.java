/*
 * Records sending-side recovery state: saveRecoveryInfo writes the fields gathered by the
 * inherited info gatherer, while saving, deleting, cleanup and moving to the next file are all
 * handed to the recovery log given at construction.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SendSaverVisitor 
    extends RFCChannelInfoGatherer
    implements ChannelSaverVisitor
{
    private ChannelRecoveryLog m_crl;

    SendSaverVisitor(ChannelRecoveryLog crl)
    {
        m_crl = crl;
    }

    void save() throws IOException
    {
        m_crl.save ( this);       
    }
    
    public void saveRecoveryInfo(RandomAccessFile recoveryPointFile)
        throws IOException
    {
        // Fields go out as a long, a UTF string and a boolean, in this order, so anything reading
        // the record must read them back in the same order and types.
        recoveryPointFile.writeLong(getCurrentPos());
        recoveryPointFile.writeUTF(getFilename());
        recoveryPointFile.writeBoolean(this.isComplete());
    }

    /**
     * @throws IOException
     * @see progress.message.jimpl.channel.ChannelSaverVisitor#delete()
     */
    public void delete() throws IOException
    {
        m_crl.delete(); 
    }

    /**
     * @see progress.message.jimpl.channel.ChannelSaverVisitor#cleanupChannelInfo()
     */
    public void cleanupChannelInfo()
    {
        m_crl.cleanupChannelInfo();
    }

    /**
     * @see progress.message.jimpl.channel.ChannelVisitor#isReceive()
     */
    public boolean isReceive()
    {
        return false;
    }

    void setNextFile()
    {
      m_crl.setNextFile();
    }


}
