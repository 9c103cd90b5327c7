/*
 * Pairs the two recovery files of one channel and writes saves to them in turn, so a save cut
 * short leaves the other file holding the previous state. Each switch made by setNextFile stamps
 * the newly current file with the next value of a counter, so the file with the higher block
 * number is the more recent. recover runs once: it restores both files, drops any that fail, picks
 * the newest, seeds the counter from it and rebuilds the channel from it. setupFiles is the path
 * for a new channel; it names both files and marks the log as already recovered, so recover then
 * does nothing.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jimpl.Connection;
import progress.message.jimpl.channel.util.Constants;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class represents the persistent files for a client
 * channel.  Each <code>ChannelRecoveryLog</code> alternates between 2
 * <code>ChannelRecoveryFile</code> objects.
 * <p>
 * Synchronization of this class is up to the caller.
 *
*/
public class ChannelRecoveryLog extends DebugObject
{
    /////////////////////////////////////////////////
    // member variables
    /////////////////////////////////////////////////


    private ChannelRecoveryFile m_file1 = null;
    private ChannelRecoveryFile m_file2 = null;
    /**
     * File the next save writes to; null when no valid recovery file was found.
     */
    private ChannelRecoveryFile m_currentFile = null;
    /**
     * Set by setupFiles or by recover; getChannel just returns it, so it is null until one of them
     * has run.
     */
    private progress.message.jclient.Channel m_channel = null;
    /**
     * 0 means no current file, while 1 and 2 name which of the two files is current; setNextFile
     * uses it to alternate.
     */
    private int m_fileNum = 0;
    private String m_channelID;
    private boolean m_isRecovered = false;
    /**
     * Highest block number handed out or recovered; getNextBlockNum increments before returning,
     * so starting from 0 the first stamp is 1.
     */
    private int m_blockNum = 0;
    /////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////
    public ChannelRecoveryLog(String channelID) {
        super(DebugState.GLOBAL_DEBUG_ON ? "ChannelRecoveryLog" : null);
        m_channelID = channelID;
    }
    /////////////////////////////////////////////////
    // setFile
    /////////////////////////////////////////////////
    public void setFile (ChannelRecoveryFile file) {
        // Only the first file offered for each slot is kept; a later one with the same role is
        // ignored.
        if (file.isFirstFile()) {
            if (m_file1 == null)
                m_file1 = file;
        } else {
            if (m_file2 == null)
                m_file2 = file;
        }
    }
    /////////////////////////////////////////////////
    // getNextBlockNum
    /////////////////////////////////////////////////
    int getNextBlockNum () {
        return ++m_blockNum;
    }
    /////////////////////////////////////////////////
    // setupFiles
    /////////////////////////////////////////////////
    public void setupFiles (Channel channel) {
        String sep = File.separator;
        String filename = null;
        // The path is [working dir/]CHANNEL_SUBDIR/CHANNEL_PREFIX plus the channel ID plus a
        // postfix, relative to the process's current directory when no working directory is set;
        // ChannelRecoveryFile parses the ID back out of this name.
        if (channel.getWorkingDirectory() == null) {
            filename = Constants.CHANNEL_SUBDIR+sep+Constants.CHANNEL_PREFIX+channel.getChannelID();
        } else {
            filename = channel.getWorkingDirectory()+sep+Constants.CHANNEL_SUBDIR+sep+Constants.CHANNEL_PREFIX+channel.getChannelID();
        }
        ChannelRecoveryFile file1 = new ChannelRecoveryFile(filename+Constants.CHANNEL_1_POSTFIX);
        ChannelRecoveryFile file2 = new ChannelRecoveryFile(filename+Constants.CHANNEL_2_POSTFIX);
        setFile(file1);
        setFile(file2);
        // An existing current file is kept; otherwise saving begins with the first file.
        if (m_currentFile == null) {
            m_currentFile = file1;
            m_fileNum = 1;
        }
        m_channel = channel;
        // Marking the log recovered stops a later recover call from replacing this channel with
        // one read from disk.
        m_isRecovered = true;
    }
    /////////////////////////////////////////////////
    // setNextFile
    /////////////////////////////////////////////////
    public void setNextFile () {
        // The cycle is 0 to 1, 1 to 2, 2 to 1. Example: after recovery picked file 2 with block 5,
        // this switches to file 1 and stamps it 6, so file 1 outranks file 2 once saved.
        if (m_fileNum == 0) {
            m_fileNum = 1;
            m_currentFile = m_file1;
        } else if (m_fileNum == 1) {
            m_fileNum = 2;
            m_currentFile = m_file2;
        } else if (m_fileNum == 2) {
            m_fileNum = 1;
            m_currentFile = m_file1;
        }
        m_currentFile.setBlockNum(getNextBlockNum());
    }
    /////////////////////////////////////////////////
    // save
    /////////////////////////////////////////////////
    public void save (ChannelSaverVisitor v) throws IOException {
        // Writes to whichever file setNextFile or recovery last chose, using that file's block
        // number.
        m_currentFile.save(v);
    }
    /////////////////////////////////////////////////
    // delete
    /////////////////////////////////////////////////
    public void delete () throws IOException {
        deleteFiles();
        // Unlike deleteSaveChannelID, this also removes the channel ID through ChannelAdmin.
        ChannelAdmin.deleteChannel(m_channelID);
    }
    /////////////////////////////////////////////////
    // cleanupChannelInfo
    /////////////////////////////////////////////////
    public void cleanupChannelInfo() {
        // The files are closed but left on disk; close errors are ignored so
        // ChannelAdmin.deleteChannel still runs.
        try {
            if (m_file1 != null)
                m_file1.close();
        } catch (IOException e) {}

        try {
            if (m_file2 != null)
                m_file2.close();
        } catch (IOException e) {}

        ChannelAdmin.deleteChannel(m_channelID);

    }
    /////////////////////////////////////////////////
    // deleteFiles
    /////////////////////////////////////////////////
    private void deleteFiles () throws IOException {
        // Each file is removed only if it was opened; see ChannelRecoveryFile.delete.
        if (m_file1 != null) {
            m_file1.delete();
        }
        if (m_file2 != null) {
            m_file2.delete();
        }
    }
    /////////////////////////////////////////////////
    // deleteSaveChannelID
    /////////////////////////////////////////////////
    public void deleteSaveChannelID () throws IOException {
        deleteFiles();
    }
    /////////////////////////////////////////////////
    // recover
    /////////////////////////////////////////////////
    public void recover (Connection connection)
    throws
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            IOException,
            JMSException
    {
        // Runs once per log; with no valid file the log is still marked recovered and m_channel is
        // left as it was.
        if (!m_isRecovered) {
            setMostRecentFileCurrent();
            if (m_currentFile != null) {
                try {
                    m_channel = m_currentFile.recover(connection);
                } catch (JMSException e) {
                    // A JMSException closes both files and clears the current file but leaves
                    // m_isRecovered false, so a later call starts over with fresh restores.
                    unrestore();
                    throw e;
                }
            }
            m_isRecovered = true;
        }
    }
    /////////////////////////////////////////////////
    // getChannel
    /////////////////////////////////////////////////
    public progress.message.jclient.Channel getChannel () throws
                JMSException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {

        return m_channel;
    }
    /////////////////////////////////////////////////
    // hasRecoveryFile
    /////////////////////////////////////////////////
    public boolean hasRecoveryFile () {
        return m_currentFile != null;
    }
    /////////////////////////////////////////////////
    // isRecovered
    /////////////////////////////////////////////////
    public boolean isRecovered () {
        return m_isRecovered;
    }
    /////////////////////////////////////////////////
    // setMostRecentFileCurrent
    /////////////////////////////////////////////////
    private void setMostRecentFileCurrent () throws
        ClassNotFoundException,
        IllegalAccessException,
        InstantiationException,
        JMSException {

        try {

            // With one slot empty, the other is used without comparison and may itself be null;
            // these early returns skip the restore calls below, so the finally block is what
            // restores the chosen file.
            if (m_file1 == null) {
                m_currentFile = m_file2;
                m_fileNum = 2;
                return;
            } else if (m_file2 == null) {
                m_currentFile = m_file1;
                m_fileNum = 1;
                return;
            }

            // both files exist, restore each to find the most recent valid one
            boolean file1Passed = false;
            // Each file is restored separately so one corrupt file does not hide the other; a
            // failed restore has already deleted that file on disk, and its slot is cleared here.
            try {
                m_file1.restore();
                file1Passed = true;
            } catch (IOException e) {
                if (CALLBACK)
                    callback("Error restoring file1", 1, null);
                m_file1 = null;
            }
            boolean file2Passed = false;
            try {
                m_file2.restore();
                file2Passed = true;
            } catch (IOException e) {
                if (CALLBACK)
                    callback("Error restoring file2", 2, null);
                m_file2 = null;
            }
            if (file1Passed && !file2Passed) {
                m_currentFile = m_file1;
                m_fileNum = 1;
                return;
            } else if (file2Passed && !file1Passed) {
                m_currentFile = m_file2;
                m_fileNum = 2;
                return;
            } else if (!file1Passed && !file2Passed) {
                m_currentFile = null;
                m_fileNum = 0;
                return;
            }

            int file1BN = m_file1.getBlockNum();
            int file2BN = m_file2.getBlockNum();
            // Ties go to file 2. Example: block numbers 6 and 5 select file 1.
            m_currentFile = file1BN > file2BN ? m_file1 : m_file2;
            m_fileNum     = file1BN > file2BN ? 1       : 2;
        } finally {

            try {
                if (m_fileNum != 0 && m_currentFile != null) {
                    // For a file already restored above this returns at once; in either case the
                    // log's counter then takes the chosen block number, so later saves number past
                    // it.
                    m_currentFile.restore();
                    m_blockNum = m_currentFile.getBlockNum();
                }
            } catch (IOException e) {
                if (CALLBACK && m_fileNum == 1)
                    callback("Error restoring file1", 1, null);
                if (CALLBACK && m_fileNum == 2)
                    callback("Error restoring file2", 2, null);

                // Any failure here leaves the log with no files at all, so recover finds nothing
                // to rebuild from.
                m_fileNum = 0;
                m_currentFile = null;
                m_file1 = null;
                m_file2 = null;
            }
        }
    }
    /////////////////////////////////////////////////
    // unrestore
    /////////////////////////////////////////////////
    private void unrestore () throws IOException {

        // restore is called at recovery time
        // and creates a RandomAccessFile object,
        // by unrestoring we cleanup this object

        if (m_file1 != null) {
            m_file1.unrestore();
        }
        if (m_file2 != null) {
            m_file2.unrestore();
        }
        m_fileNum = 0;
        m_currentFile = null;
    }
}
