/*
 * Restores the sending side of a recoverable file channel from a persisted record. recover() reads
 * the position, file name and completion flag in order and remembers where it began, so
 * undoRecover() can rewind. onRecoverableFileChannel() then applies these and the inherited
 * settings to the channel, together with a new ChannelSender.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

/**
 * recoverer for the sender
 *
 */
public class RFCSendChannelStateRecoverer extends RFCChannelRecoverer
{
    // Where recover began reading, for undoRecover.
    private long m_recoverStart;

    public void onRecoverableFileChannel( RecoverableFileChannel rfc ) throws JMSException
    {
        ChannelSender cs = new ChannelSender( rfc, getConnection() );

        rfc.setWindowSizeInternal(getWindowSize());
        rfc.setFragmentSizeInternal(getFragmentSize());
        // The block size is window size times fragment size; for example, 8 × 1024 gives 8192.
        rfc.setBlockSizeInternal(getWindowSize() * getFragmentSize());
        cs.restoreSenders( getLocalQueueName(), getRemoteQueueName() );
        rfc.setFile( new File(getFilename()) );
        rfc.setSender( cs );
        rfc.setRetryCount( getRetryCount() );
        rfc.setRetryInterval( getRetryInterval() );
        rfc.setChannelID(getChannelID());
        rfc.setCurrentPos( getCurrentPos() );
        // Only sets completion; an incomplete channel is left unchanged.
        if (isComplete())
        {
            rfc.setComplete();
        }
    }

    public void recover( RandomAccessFile raf ) throws IOException
    {
        m_recoverStart = raf.getFilePointer();
        // The fields must be read as long, UTF string, then boolean, matching the record's layout.
        setCurrentPos( raf.readLong() );
        setFilename( raf.readUTF() );
        setComplete( raf.readBoolean() );
    }

    public void undoRecover( RandomAccessFile raf ) throws IOException
    {
        // Goes back to where recover began, so the record can be read again.
        raf.seek( m_recoverStart );
    }

    public boolean isReceive()
    {
        // False identifies this recoverer as the sending side.
        return false;
    }
}
