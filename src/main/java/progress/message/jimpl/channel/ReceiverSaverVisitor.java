/*
 * Writes the recovery record of a receiving file channel, taking its values from the inherited
 * RFCChannelInfoGatherer getters. Persistence requests are forwarded to a single
 * ChannelRecoveryLog. save passes this visitor itself to the log, and saveRecoveryInfo writes the
 * record to a RandomAccessFile.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Saves the recovery state of the receiving RecoverableFileChannel
 */
final class ReceiverSaverVisitor extends RFCChannelInfoGatherer implements ChannelSaverVisitor
{
  private ChannelRecoveryLog m_crl;

  ReceiverSaverVisitor(ChannelRecoveryLog crl)
  {
    m_crl = crl;
  }

  void save() throws IOException
  {
    m_crl.save(this);
  }

  /**
   * Saves the recovery information in this file channel
   * 
   * @param file
   * @throws IOException
   */
  public void saveRecoveryInfo(RandomAccessFile file) throws IOException
  {
    // Record layout: three one-byte booleans (file present, ack received, complete), then the long
    // position and UTF file name only when a file name exists. A reader must test the first
    // boolean before reading the tail; with no file name the record is exactly 3 bytes.
    file.writeBoolean(getFilename() != null);
    file.writeBoolean(isAckSynAckReceived());
    file.writeBoolean(isComplete());
    if (getFilename() != null)
    {
      file.writeLong(getCurrentPos());
      file.writeUTF(getFilename());
    }
  }

  public void delete() throws IOException
  {
    m_crl.delete();
  }

  public void cleanupChannelInfo()
  {
    m_crl.cleanupChannelInfo();
  }

  void setNextFile()
  {
    m_crl.setNextFile();
  }

  /**
   * @see progress.message.jimpl.channel.ChannelSaverVisitor#isReceive()
   */
  public boolean isReceive()
  {
    // Returning true marks this saver as belonging to the receiving side.
    return true;
  }
}
