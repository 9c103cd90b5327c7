package progress.message.jimpl.channel;

import java.io.IOException;

/**
 * This interface is used for reading and writing to a file in encrypted blocks.
 * It is used internally for recoverable channels.
 *
 */
public interface ICipherBlock
{
    /**
     * read the control block of data.
     * This is also the first block of data on disk.
     *
     * @return byte[]
     * @exception java.io.IOException
     */
    public byte[] readCtrlBlock(
                    int len
                    ) throws IOException;

    /**
     * write the control block of data
     *
     * @param ctrl                the data to write to the control block
     * @return int                the new size of the control block
     */
    public int writeCtrlBlock(
                    byte[] ctrl
                    );
    
    /**
     * is it ok to read the data?
     *
     * @return boolean            true if the cipher in use can still decrypt reads
     */
    public boolean isOkToRead();

    /**
     * Size of the blocks of data in memory before encrypting.
     *
     * @return integer            size
     */
    public int getBlockSize();

    /**
     * Size of the blocks of data on disk after encrypting.
     *
     * @return integer            size
     */
    public int getCipherBlockSize();

    /**
     * Get the size of the decrypted version of the passed in data.
     */
    public int getOutputSize(byte[] b) throws Exception;
    
    /**
     * Get the size of the encrypted version of the passed in data.
     */
    public int getOutputSize(int len) throws Exception;

    /**
     * read len bytes from the buffer into b at offset off.
     * The buffer should be filled by readBlock before this
     * method is invoked. returns the number of bytes read.
     *
     * @param b                   the array to copy the data into
     * @param off                 the offset within the buffer to start
     * @param len                 the number of bytes to add to the buffer from the cipher
     * @return int                the number of bytes
     * @exception java.io.IOException
     * @see java.io.RandomAccessFile
     */
    public int read(
                    byte[] b
                    ,int off
                    ,int len
                    ) throws IOException;

    /**
     * Writes to the buffer the data to encrypt at a later time. This can
     * only write to fill the cipher block not ahead or to a later block.
     * The readBlock must be called before this. Returns
     * the number of bytes written.
     *
     * @param b                   the data to write to the block
     * @param off                 where in the data b to start in writing
     * @param len                 number of bytes from b to write to the buffer (block)
     * @return int                number of bytes written
     * @see java.io.RandomAccessFile
     * @see readBlock
     */
    public int write(
                    byte[] b
                    ,int off
                    ,int len
                    );

    /**
     * read a decrypted block of data from disk from position pos on disk.
     *
     * @param pos                 the position to seek to in the disk file
     * @return int                1 = okay, 0 = eof, -1 = error, -2 = invalid key
     * @exception java.io.IOException
     */
    public int readBlock(
                    long pos
                    ) throws IOException;

    /**
     * Write the in memory block to disk. This will take care of
     * the encrypted writting and extension/expansion of the file.
     */
    public void writeBlock(
                    ) throws Exception;
}
