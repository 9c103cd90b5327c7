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
    public void onRecoverableFileChannel( RecoverableFileChannel rfc ) throws JMSException
    {
        ChannelSender cs = new ChannelSender( rfc, getConnection() );

        rfc.setWindowSizeInternal(getWindowSize());
        rfc.setFragmentSizeInternal(getFragmentSize());
        // Block size is derived as window size times fragment size, e.g. 4 × 1024 = 4096 bytes.
        rfc.setBlockSizeInternal(getWindowSize() * getFragmentSize());
        cs.restoreSenders( getLocalQueueName(), getRemoteQueueName() );
        rfc.setFile( new File(getFilename()) );
        rfc.setSender( cs );
        rfc.setRetryCount( getRetryCount() );
        rfc.setRetryInterval( getRetryInterval() );
        rfc.setChannelID(getChannelID());
        rfc.setCurrentPos( getCurrentPos() );
        if (isComplete())
        {
            rfc.setComplete();
        }
    }

    public void recover( RandomAccessFile raf ) throws IOException
    {
        // Fields are read in a fixed order: position, filename, then the completion flag.
        setCurrentPos( raf.readLong() );
        setFilename( raf.readUTF() );
        setComplete( raf.readBoolean() );
    }

    public void undoRecover( RandomAccessFile raf ) throws IOException
    {
        // Assumes one byte per filename character: 8 for the long, the UTF string length, and 1
        // for the boolean. The 2-byte UTF length prefix is not counted.
        int length = 8 + getFilename().length() + 1;
        raf.skipBytes( -length );
    }

    public boolean isReceive()
    {
        return false;
    }
}
