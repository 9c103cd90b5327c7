package progress.message.jimpl.channel;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class is used by the RecoverableFileChannel to access the disk in
 * blocks. It encrypts and decrypts data before reading and writing to disk.
 *
 */
class CipherBlock extends DebugObject implements ICipherBlock
{
  /**
   * The following Strings, DES and DESede, are the Cryptography Cipher algorithm
  	 * name for a DES  and TripleDES algorithm respectively in Electronic Codebook (ECB)
     * mode with filler scheme PKCS5Padding.
   */
  private static final String DES = "DES/ECB/PKCS5Padding";
  /**
   * Any algorithm other than "DESede" (case and surrounding spaces ignored) falls back to this DES
   * transformation.
   */
  private static final String DESede = "DESede/ECB/PKCS5Padding";

  /**  this is the size of the standard block size for ciphers  */
  public static int Block_Size = 8192;

  /** used to decrypt data from disk when read *
  	 * @link aggregation */
  private Cipher m_decrypter = null;

    /** used to encrypt data before it is written to disk
  	 * @link aggregation */
  private Cipher m_encrypter = null;

  /** file handle for writing to disk */
  RandomAccessFile m_file ;

  /**  this is the size of the control block, block 0
  	 * in the cipher  file. */
  int    m_ctrlBlockSize = 0;

  /** the secret password for use in encrypting and decrypting */
  Key    m_secret = null ;

  /** the algorithm used for encrypting */
  String m_cipher = null ;

  /** the current block number in memory (key into the disk/temp slot) */
  long   m_block  = -1 ;

  /** the current offset within the current block in memory*/
  int    m_offset = 0 ;

  /** the end of the buffer of the current block (partial blocks) */
  int    m_end    = -1 ;

  /** has the block in memory been changed since last read */
  boolean m_dirty = false ;

  /** the data used to store blocks in memory/temp */
  byte[] m_buffer = null ;
  byte[] m_tempBuffer = null ;

  /** this is block size used in file. this is the size of the
  	 * block prior to encryption */
  int    m_blockSize = -1 ;

  /** the size of blocks in the memory buffer after encryption and before decryption*/
  int    m_cipherBlockSize = -1 ;

  /** is it ok to read data from the decrypters */
  boolean m_okToRead = true;

  /**
   * initialize the size and default values
   *
   * @param file                file the blocks are read from and written to
   * @param blockSize           size of blocks of data
   * @param algorithm           encryption algorithm being used
   * @param secret              password used for encryption
   * @param mode                mode that the file is being accessed in
   */
  public CipherBlock ( RandomAccessFile file
                       ,int blockSize
                       ,String algorithm
                       ,Key secret
                       ,String mode) throws InvalidKeyException
  {
    // The debug name is passed only when global debugging is on.
    super((DebugState.GLOBAL_DEBUG_ON ? "CipherBlock" : null));

    m_file = file;
    m_blockSize = blockSize;
    m_secret = secret;
    m_cipher = DES; // default

    // A null algorithm throws NullPointerException here, before any cipher is created.
    if ( algorithm.trim().equalsIgnoreCase("DESede")) { // TripleDES
      m_cipher = DESede;
    }

   /**
   * Setup the encryption and decryption classes for reading and writing
   * data in Cipher Blocks*/
    try {
      m_decrypter = Cipher.getInstance(m_cipher);
      m_decrypter.init(Cipher.DECRYPT_MODE, secret);

      m_encrypter = Cipher.getInstance(m_cipher);
      m_encrypter.init(Cipher.ENCRYPT_MODE, secret);
    } catch ( Exception ex ) {
      // Every cipher setup failure reaches the caller as InvalidKeyException, with the cause
      // attached.
      throw new InvalidKeyException(ex + ex.getMessage(), ex);
    }

    m_buffer     = new byte[ m_blockSize ];

    try{
      // The on-disk size of a block is found by encrypting one zeroed block. PKCS5 always adds 1
      // to 8 bytes, so 8192 clear bytes become 8200.
      m_cipherBlockSize = m_encrypter.doFinal(m_buffer).length;
    }
    catch ( Exception ex ) {
      throw new InvalidKeyException(ex + ex.getMessage(), ex);

    }
    // Holds one encrypted block exactly as it sits on disk, for both reads and writes.
    m_tempBuffer = new byte[m_cipherBlockSize];
  }



  /**
   * read the control block of data.
   * This is also the first block of data on disk.
   *
   * @return byte[]
   * @exception IOException
   */
  public synchronized byte[] readCtrlBlock ( int len ) throws IOException
  {
    byte[] buf;
    try {
      // The control block's on-disk length is the encrypted size of len bytes, e.g. 100 becomes
      // 104. readBlock and writeBlock offset every data block by this value, so it must be set
      // before any block is touched.
      m_ctrlBlockSize = getOutputSize(len);
    }
    catch ( Exception ex ) {

      throw new IOException(
                  "Unable to read the control block: "
                  + ex.getMessage()
                  , ex);
    }
    buf = new byte[ m_ctrlBlockSize ];

    // The control block always starts at file offset 0, and data blocks follow it.
    m_file.seek( 0 );
    m_file.readFully( buf, 0, buf.length );

    try {
      return m_decrypter.doFinal(buf, 0, buf.length );
    }
    catch ( Exception ex ) {
      throw new IOException(
                 "Unable to read the control block: "
                 + ex.getMessage()
                 , ex);
    }
  }

  /**
   * write the control block of data
   *
   * @param ctrl                the data to write to the control block
   * @return int                the new size of the control block, or -1 on error
   */
  public synchronized int writeCtrlBlock ( byte[] ctrl )
  {
    byte[] opaque;

    try {
      m_file.seek(0);
      opaque = m_encrypter.doFinal( ctrl, 0, ctrl.length );
      m_file.write( opaque, 0, opaque.length );
      // A new control length shifts where every data block is located on disk.
      m_ctrlBlockSize = opaque.length;
    }
    catch ( Exception ex ) {
      // Any failure, including an I/O error, is reported only as -1.
      return -1;
    }
    return 	m_ctrlBlockSize;
  }

  /**
   * is it ok to read the data?
   *
   * @return boolean            true if the cipher in use can still decrypt reads
   */
  public boolean isOkToRead() { return m_okToRead; }


  /**
   * Size of the blocks of data in memory before encrypting.
   *
   * @return integer            size
   */
  public int getBlockSize() { return m_buffer.length; }

  /**
   * Size of the blocks of data on disk after encrypting.
   *
   * @return integer            size
   */
  public int getCipherBlockSize() { return m_cipherBlockSize; }

  /**
   * Size of the decrypted version of the passed in data.
   *
   * @param buf                 the encrypted data
   */
  public int getOutputSize(byte[] buf) throws Exception
  {
    byte[] outbuf = new byte[ m_decrypter.getOutputSize(buf.length)];
    // Fully decrypts buf to learn its length, so ciphertext that is not valid for this key throws.
    return m_decrypter.doFinal( buf, 0, buf.length, outbuf, 0);
  }

  public int getOutputSize(int len) throws Exception
  {
    return m_encrypter.doFinal(new byte[len]).length;
  }

  /**
   * read len bytes from the buffer into b at offset off.
   * The buffer should be filled by readBlock before this
   * method is invoked. returns the number of bytes read.
   *
   * @param b                  the array to copy the data into
   * @param off                the offset within the buffer to start
   * @param len                the number of bytes to add to the buffer from the cipher
   * @return int               the number of bytes
   * @see RandomAccessFile
   * @see DES
   */
  public synchronized int read( byte b[], int off, int len ) throws IOException
  {
    int     rlen = 0 ;
    if ( len == 0) return 0;

    if ( !m_okToRead ) {
      throw new IOException("Unable to read data from disk.");
    }
    // Touching both ends of the range makes a bad off or len throw ArrayIndexOutOfBoundsException
    // before any copy.
    byte x = b[off];
    x = b[off+len-1];

    // Reads stop at the end of valid data in this block. For example, m_end 100, m_offset 90 and
    // len 20 give 10.
    if ( m_end - m_offset < len ) {
      rlen = m_end - m_offset;
    }
    else {
      rlen = len ;
    }

    // 0 means this block is used up, and the caller must readBlock the next position.
    if ( rlen <= 0 )
      return 0;

    System.arraycopy( m_buffer, m_offset, b, off, rlen );
    m_offset += rlen ;

    return rlen ;
  }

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
   * @see RandomAccessFile
   * @see readBlock
   * @see DES
   */
  public synchronized int write( byte b[], int off, int len )
  {
    int     rlen = 0 ;
    m_dirty = true;
    // Bounds are probed on the caller's array before copying.
    byte x = b[off];
    x = b[off+len-1];

    // Writes never spill into the next block. Once the block is full they return fewer than len
    // bytes.
    if ( m_buffer.length - m_offset < len ) {
      rlen = m_buffer.length - m_offset ;
    }
    else {
      rlen = len ;
    }

    System.arraycopy( b, off, m_buffer, m_offset, rlen );
    m_offset += rlen ;

    // m_end marks the furthest byte written, so a partial block is encrypted only up to there.
    if ( m_offset > m_end )
      m_end = m_offset ;

    return rlen ;
  }

  /**
   * read a decrypted block of data from disk from position pos on disk.
   *
   * @param pos                 the position to seek to in the disk file
   * @return int                1 - ok, 0 - eof, -1 error, -2 invalid key
   */
  public synchronized int readBlock( long pos ) throws IOException
  {
    long    block = 0;
    byte[]  cleartext ;
    long    start ;
    long    filepos ;

    // For example, pos 20000 with 8192-byte blocks gives block 2 at offset 3616.
    block   = pos / m_blockSize ;     // position to start reading/writing
    m_offset = (int) (pos % m_blockSize);  // position within block to read/write

    // write the block - if dirty
    if (block != m_block) {

      /* Write the block back to disk using encryption if dirty */
      try {
        // The old block must be flushed before m_buffer is reused. On failure the old block stays
        // in memory and -1 is returned.
        writeBlock();
      }
      catch ( Exception ex ) {
        return -1;
      }
      m_dirty = false;
      m_end   = 0 ;
      m_block  = block;

      /* filepos is the beginning position of the block */
      filepos = block * m_cipherBlockSize + m_ctrlBlockSize ;
      // For example, block 2 with 8200-byte cipher blocks and a 104-byte control block starts at
      // 16504.
      m_file.seek(filepos);

      // Past the end of the file the block is empty. The offset is reset to 0 and 0 (eof) is
      // returned.
      if (filepos >= m_file.length()) {
        m_end    = 0;
        m_offset = 0;
        return 0;
      }
      start = m_file.getFilePointer();
      try {
        // The last block on disk may be shorter than a full cipher block, so a short read is
        // expected.
        m_file.readFully(m_tempBuffer, 0, m_cipherBlockSize );
      } // May have only read part of a block at the end of the file
      catch ( EOFException eof) {
      }
      // Until decryption, m_end counts encrypted bytes actually read.
      m_end = (int) (m_file.getFilePointer() - start) ;
      int outputSize = 0;

      /* decrypt the block from memory into the buffer */
      try {
        cleartext = m_decrypter.doFinal(m_tempBuffer, 0, m_end);
        outputSize = cleartext.length;
        System.arraycopy(cleartext, 0, m_buffer, 0, outputSize);
      }
      catch ( Exception ex ) {

        // try to reset in case we are trying to recover
        try {
          // The decrypter is rebuilt so that later reads do not inherit the failed state.
          m_decrypter = Cipher.getInstance(m_cipher);
          m_decrypter.init(Cipher.DECRYPT_MODE, m_secret);

        } catch ( Exception ignored ) {
          // KeyException should be impossible at this point
        }
        // Once cleared, this flag is never set back to true in this class. read() then throws, and
        // readBlock returns -2.
        m_okToRead = false;

        // A full encrypted block keeps a full clear length; otherwise the data is treated as
        // ending at the requested offset.
        if ( m_end == getCipherBlockSize() )
          m_end = getBlockSize();
        else
          m_end = m_offset;

        return -2;
      }

      // From here on, m_end is the cleartext length.
      m_end = outputSize;
    }
    else {
      // The same block is still in memory, so no disk access happens, but an earlier decrypt
      // failure is still reported.
      if ( !m_okToRead ) {
        return -2;
      }
    }

    // Only a partial block can report eof. The offset is always below m_blockSize, so a full block
    // returns 1.
    if (m_end != m_blockSize && m_offset >= m_end) {
      return 0;
    }
    else {
      return 1;
    }
  }

  /**
   * Write the in memory block to disk. This will take care of
   * the encrypted writting.
   */
  public synchronized void writeBlock() throws Exception
  {
    long   filepos;

    if ( m_dirty ) {
      filepos = m_block * m_cipherBlockSize + m_ctrlBlockSize ;
      m_file.seek( filepos );
      int outputSize = 0;

      try {
        // Only bytes up to m_end are encrypted, so a partial last block is shorter on disk.
        outputSize = m_encrypter.doFinal(m_buffer, 0, m_end, m_tempBuffer, 0 );
      } catch (Exception ex) {

        // try to reset in case we are trying to recover
        try {
          m_encrypter = Cipher.getInstance(m_cipher);
          m_encrypter.init(Cipher.ENCRYPT_MODE, m_secret);

        } catch ( Exception ignored ) {
          // KeyException should be impossible at this point
        }

        // m_dirty stays true, so the block is written again on the next flush.
        throw ex;
      }

      if (CALLBACK) {
        // write part to disk
        int outputSize2 = outputSize / 2 - 1;

        if (outputSize2 > 0) {
          m_file.write(m_tempBuffer, 0, outputSize2);
          callback("Middle of write", 1000, new Integer(outputSize));
          m_file.write(m_tempBuffer, outputSize2, outputSize - outputSize2);
        }
        else {
          m_file.write(m_tempBuffer, 0, outputSize);
        }
      }
      else {
        m_file.write(m_tempBuffer, 0, outputSize);
      }
      m_dirty = false;
    }

  }
}
