/*
 * Keeps one on-disk recovery file for a client channel, opened lazily as a RandomAccessFile in
 * read-write mode. save writes a header of channel settings at offset 0, then the visitor's own
 * data, then a footer that repeats the header's block number, and then truncates and syncs the
 * file. readRecoveryHeader rejects a file whose first and last ints differ. restore reads the file
 * once through a RecoveryVisitorMaker and records its block number; recover then asks that maker
 * to rebuild the channel. A restore or recover that fails with IOException closes and deletes the
 * file, and the channel ID and first-or-second role come from the file name.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

import progress.message.jimpl.Connection;
import progress.message.jimpl.channel.util.Constants;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class represents a persistent recovery file for a client
 * channel.  Each client channel has 2 <code>ChannelRecoveryFile</code> objects.
 * <p>
 * Synchronization of this class is up to the caller.
 *
 */
public class ChannelRecoveryFile extends DebugObject
{
    /////////////////////////////////////////////////
    // member variables
    /////////////////////////////////////////////////

    private String m_channelID = null;
    /**
     * Absolute path fixed at construction; every open, mkdirs and delete uses it.
     */
    private String m_filename = null;
    private boolean m_isFirstRecoveryFile = false;
    /**
     * Opened on first use by recover, restore or save, then kept open across saves; unrestore
     * closes it and sets it back to null.
     */
    private RandomAccessFile m_raf = null;
    /**
     * Created only by restore, yet recover and getBlockNumber read through it, so restore must
     * have run first on this object.
     */
    private RecoveryVisitorMaker m_maker = null;
    /**
     * Block number stamped into both header and footer on the next save; a successful restore
     * overwrites it with the number read from disk.
     */
    private int m_blockNum = 0;
    /**
     * Makes restore a one-time read until unrestore clears it.
     */
    private boolean m_isRestored = false;

    /////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////
    public ChannelRecoveryFile (String filename) {
        super(DebugState.GLOBAL_DEBUG_ON ? "ChannelRecoveryFile" : null);

        // Only the last name component is parsed, so directories in the path cannot affect the ID;
        // the ID is null when the name lacks the prefix or both postfixes.
        m_channelID = getChannelIDFromFilename(new File(filename).getName());
        // Tested on the filename as passed in, before it is made absolute.
        m_isFirstRecoveryFile = isFirstRecoveryFile(filename);
        m_filename = new File(filename).getAbsolutePath();
    }
    /////////////////////////////////////////////////
    // getBlockNum
    /////////////////////////////////////////////////
    public int getBlockNum () {
        return m_blockNum;
    }

    /////////////////////////////////////////////////
    // setBlockNum
    /////////////////////////////////////////////////
    public void setBlockNum (int blockNum) {
        m_blockNum = blockNum;
    }
    /////////////////////////////////////////////////
    // getChannelID
    /////////////////////////////////////////////////
    public String getChannelID () {
        return m_channelID;
    }

    /////////////////////////////////////////////////
    // isFirstFile
    /////////////////////////////////////////////////
    public boolean isFirstFile () {
        return m_isFirstRecoveryFile;
    }
    /////////////////////////////////////////////////
    // recover
    /////////////////////////////////////////////////
    public progress.message.jclient.Channel recover (Connection connection)
    throws
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            IOException,
            JMSException
    {
        if (m_raf == null)
            m_raf = new RandomAccessFile(m_filename,"rw");

        try {
            return m_maker.getChannel (m_raf, connection);
        } catch (JMSException e) {
            // A JMSException leaves the file open and on disk; ChannelRecoveryLog.recover responds
            // by unrestoring both files.
            throw e;
        } catch (IOException e) {
            // An I/O failure here is treated as an unreadable file: the handle is closed, errors
            // from closing are ignored, and the file is removed before the original exception is
            // rethrown.
            try {m_raf.close();} catch (IOException ex) {}
            File f = new File(m_filename);
            f.delete();
            throw e;
        }
    }
    /////////////////////////////////////////////////
    // restore
    /////////////////////////////////////////////////
     void restore ()  throws IOException {

        // After one success further calls do nothing, so ChannelRecoveryLog can restore the chosen
        // file a second time without rereading it.
        if (!m_isRestored) {
            if (m_raf == null)
                m_raf = new RandomAccessFile(m_filename,"rw");

            if (m_maker == null) {
                m_maker = new RecoveryVisitorMaker();
            }

            try {
                m_maker.restore(m_raf);
                // Kept so the log can compare the two files and continue numbering after the newer
                // one.
                m_blockNum = m_maker.getBlockNumber();
                m_isRestored = true;
            }  catch (IOException e) {
                // A file that cannot be read is deleted, so a later recovery will not find it
                // again.
                try {m_raf.close();} catch (IOException ex) {}
                File f = new File(m_filename);
                f.delete();
                throw e;
            }
        }
    }
    /////////////////////////////////////////////////
    // unrestore
    /////////////////////////////////////////////////
    void unrestore ()  throws IOException {
        // Clearing all three lets a later restore reopen and reread the file from the start.
        m_isRestored = false;
        if (m_raf != null) {
            m_raf.close();
            m_raf = null;
        }
        m_maker = null;
    }
    /////////////////////////////////////////////////
    // save
    /////////////////////////////////////////////////
    public void save (ChannelSaverVisitor v) throws IOException {
        if (m_raf == null) {
            // The directory tree is created only when the file is first opened for writing.
            new File(new File(m_filename).getParent()).mkdirs();
            m_raf = new RandomAccessFile(m_filename,"rw");
        }
        // The header goes at offset 0 and overwrites the previous save in place; the footer
        // written after the visitor's data closes the block.
        writeRecoveryHeader (m_raf, v, m_blockNum);
        if (CALLBACK)
            callback("Finished Writing Recovery Header", 1, null);
        v.saveRecoveryInfo(m_raf);
        writeRecoveryFooter (m_raf, m_blockNum);
        // A shorter save than the last one cuts the file after its footer, so the footer is last.
        m_raf.setLength(m_raf.getFilePointer());
        // Forcing the bytes to the device before returning means a completed save survives a crash
        // with matching header and footer.
        m_raf.getFD().sync();
    }
    /////////////////////////////////////////////////
    // close
    /////////////////////////////////////////////////
    public void close () throws IOException {
        if (m_raf != null)
            m_raf.close();
    }
    /////////////////////////////////////////////////
    // delete
    /////////////////////////////////////////////////
    public void delete () throws IOException {
        // Only a file opened by this object is deleted; one never opened here stays on disk.
        if (m_raf != null) {
            m_raf.close();
            new File(m_filename).delete();
        }
    }
    /////////////////////////////////////////////////
    // getBlockNumber
    /////////////////////////////////////////////////
    public int getBlockNumber ()  {
        // Reads from the maker, so it reflects the last restore rather than any number set later
        // with setBlockNum.
        return m_maker.getBlockNumber();
    }
    /////////////////////////////////////////////////
    // getChannelIDFromFilename
    /////////////////////////////////////////////////
    private String getChannelIDFromFilename (String filename) {

        // Example: for a name made of CHANNEL_PREFIX, then "abc", then CHANNEL_1_POSTFIX, the ID
        // is "abc"; the first postfix is searched before the second, and the first occurrence
        // wins.
        if (filename.startsWith(Constants.CHANNEL_PREFIX)) {
            String postPrefix = filename.substring(Constants.CHANNEL_PREFIX.length());
            int postfixIndex = postPrefix.indexOf(Constants.CHANNEL_1_POSTFIX);
            if (postfixIndex < 0)
                postfixIndex = postPrefix.indexOf(Constants.CHANNEL_2_POSTFIX);
            if (postfixIndex < 0)
                return null;

            return postPrefix.substring(0, postfixIndex);
        }
        return null;
    }
    /////////////////////////////////////////////////
    // isFirstRecoveryFile
    /////////////////////////////////////////////////
    private boolean isFirstRecoveryFile (String filename) {
        return (filename.endsWith(Constants.CHANNEL_1_POSTFIX));
    }
    /////////////////////////////////////////////////
    // writeRecoveryHeader
    /////////////////////////////////////////////////
    public static void writeRecoveryHeader (RandomAccessFile raf, ChannelSaverVisitor v, int blockNum) throws IOException {
        // Layout: block number, fragment sequence number, a reserved int, receive flag, class
        // name, local and remote queue names, retry count, retry interval as a long, window size,
        // fragment size, channel ID, dup-detection flag, then UUID and TTL when present. writeUTF
        // needs non-null strings, so only the UUID may be null, and that case is carried by the
        // flag.
        raf.seek(0);
        raf.writeInt(blockNum);
        raf.writeInt(v.getFragmentSequenceNumber());
        raf.writeInt(1); // reserved field, skipped when reading
        raf.writeBoolean(v.isReceive());
        raf.writeUTF(v.getChannelClassName());
        raf.writeUTF(v.getLocalQueueName());
        raf.writeUTF(v.getRemoteQueueName());
        raf.writeInt(v.getRetryCount());
        raf.writeLong(v.getRetryInterval());
        raf.writeInt(v.getWindowSize());
        raf.writeInt(v.getFragmentSize());
        raf.writeUTF(v.getChannelID());
        boolean dupDetect = v.getUUID() != null;
        raf.writeBoolean(dupDetect); // dupDetection enabled?
        if (dupDetect) {
            raf.writeUTF(v.getUUID());
            raf.writeInt(v.getUUIDttl());
        }
    }
    /////////////////////////////////////////////////
    // writeRecoveryFooter
    /////////////////////////////////////////////////
    public static void writeRecoveryFooter (RandomAccessFile raf, int blockNum) throws IOException {
        // Same number as the header's first int; it ends the file once save truncates after it.
        raf.writeInt(blockNum);
    }
    /////////////////////////////////////////////////
    // readRecoveryHeader
    /////////////////////////////////////////////////
    public static void readRecoveryHeader (RandomAccessFile raf, RecoveryVisitorMaker v) throws IOException {
        // Fills the maker from the header and leaves the file pointer just after it, where the
        // visitor's data begins.
        raf.seek(0);
        int blockNumber = raf.readInt();
        v.setBlockNumber (blockNumber);
        v.setFragmentSequenceNumber(raf.readInt());  // order must match writeRecoveryHeader
        raf.readInt(); // skip the reserved field
        v.setReceive(raf.readBoolean());
        v.setChannelClassName(raf.readUTF());
        v.setLocalQueueName(raf.readUTF());
        v.setRemoteQueueName(raf.readUTF());
        v.setRetryCount(raf.readInt());
        v.setRetryInterval(raf.readLong());
        v.setWindowSize(raf.readInt());
        v.setFragmentSize(raf.readInt());
        v.setChannelID(raf.readUTF());
        boolean dupDetect = raf.readBoolean(); // dupDetection enabled?
        if (dupDetect) {
            v.setUUID(raf.readUTF());
            v.setUUIDttl(raf.readInt());
        }
        long currentPos = raf.getFilePointer();
        long length     = raf.length();
        raf.seek(length-4); // 4 is sizeof(int) and our blockNumber is at the end
        int endBlockNumber = raf.readInt();
        raf.seek(currentPos); // return to previous position

        // if beginning and end are different, then file was corrupt
        if (blockNumber != endBlockNumber) {
            // Example: a save that rewrote the header with block 8 but stopped before its footer
            // leaves the file ending in the earlier footer, say 7, so 8 differs from 7 and the
            // file is rejected; a file shorter than the header fails earlier with an EOFException
            // from a read.
            throw new IOException(prAccessor.getString("INVALID_RECOVERY_FILE"));
        }
    }

}
