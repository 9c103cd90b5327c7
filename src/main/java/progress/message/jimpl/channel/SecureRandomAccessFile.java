package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;

import javax.jms.JMSException;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Class SecureRandomAccessFile encrypts the cache file as it is written
 * and decrypts the cache file as it is read. It makes various RandomAccessFile
 * methods available without requiring the user to understand details like
 * encryption and block size. A block size is provided in order to
 * operate more efficiantly than if the user were to read and write
 * single bytes. The block size should be a multiple of the cipher's
 * block size but there is no way to enforce that requirement.
 */
public class SecureRandomAccessFile extends DebugObject
{
    //
    // Members
    //

    // The names of the DES and DESede cipher modes with options
    private static final String DES    = "DES/ECB/PKCS5Padding";
    /**
     * The DES and DESede transformations are used only to probe keys in isValidDESKey and
     * isValidDESedeKey. The file itself is encrypted with the algorithm passed to the constructor.
     */
    private static final String DESede = "DESede/ECB/PKCS5Padding";

    // Is session encryption required?
    private boolean           m_secure     = false;

    // The size of the secure block... convenient place to have it
    public static int         Block_Size   = 8192;

    // We are going to store the key in a block on disk for input tracking.
    private static int        Ctrl_Block_Size = 48;

    // Has to keep track of this.
    private long              m_pos        = 0;

    // Needs access to the file
    private RandomAccessFile  m_file       = null;

    // We need to be able to handle efficient secure streaming to disk.
    private ICipherBlock      m_cipherBlock= null;

    // Keep track of the mode of the file.
    private boolean           m_rwMode     = false;

    //
    // Constructors
    //

    /**
     * Constructor SecureRandowAccessFile -
     *   @param file - the file to open/create
     *   @param mode - file access mode
     *   @param algorithm - String cipher algorithm (Test for provider and
     *          valid algorithm+mode+padding)
     *   @param secret - the key data (Test for provider and
     *          valid algorithm+mode+padding)
     *   @exception InvalidKeyException -secret is invalid (or unable to open
     *              the file.
     *   @exception KeyManagementException - the file could not be read
     *              and the key does not match.
     *   @exception IOException - Some other I/O error.
     *   @exception JMSException - if the reason for invalid key
     *              is different from an invalid encoding.
     */
    public SecureRandomAccessFile
    (
        File file,
        String mode,
        String algorithm,
        java.security.Key secret
    )
        throws InvalidKeyException,
               KeyManagementException,
               IOException,
               JMSException
    {
        // The debug name is supplied only when global debugging is on.
        super( (DebugState.GLOBAL_DEBUG_ON)?
             "SecureRandomAccessFile": null);
        m_file = new RandomAccessFile (file, mode);
        // A null key turns every method into a direct pass-through to the RandomAccessFile, with
        // no control block and no cipher.
        m_secure = (secret != null);
        // Only the exact mode "rw" enables the explicit descriptor sync in sync(). "r" never
        // syncs, and "rws"/"rwd" already write through under the RandomAccessFile contract.
        if (mode.equals("rw")) m_rwMode = true;

        // Does our file need encryption?
        if ( m_secure )
        {
            try
            {
                // The cipher block must exist before the key is saved or checked, because both go
                // through its control block methods.
                m_cipherBlock = createCipherBlock( m_file, Block_Size, algorithm, secret, mode );

                // If the file contains no data, write the key. Otherwise, make sure it matches.
                if ( m_file.length() <= 4) saveKey( secret );
                else if ( !verifyKey( secret ) )
                    throw new KeyManagementException("Unable to decrypt the file with the provided key.");
            }
            catch ( Exception e )
            {
                // A constructor that fails leaves no file open.
                m_file.close();
                // Java's precise rethrow lets the caught Exception leave under the declared
                // checked types, so a new checked exception thrown inside the try must also be
                // declared.
                throw e;
            }
        }
    }

    /**
     * Constructor SecureRandowAccessFile -
     *   @param file - the file to open/create
     *   @param mode - file access mode
     *   @param algorithm - String cipher algorithm (Test for provider and
     *          valid algorithm+mode+padding)
     *   @param secret - the key data (Test for provider and
     *          valid algorithm+mode+padding)
     *   @exception InvalidKeyException -secret is invalid (or unable to open
     *              the file.
     *   @exception KeyManagementException - the file could not be read
     *              and the key does not match.
     *   @exception IOException - Some other I/O error.
     *   @exception JMSException - if the reason for invalid key
     *              is different from an invalid encoding.
     */
    public SecureRandomAccessFile
    (
        String file,
        String mode,
        String algorithm,
        java.security.Key secret
    )
        throws InvalidKeyException,
               KeyManagementException,
               IOException,
               JMSException
    {
        super( (DebugState.GLOBAL_DEBUG_ON)?
             "SecureRandomAccessFile": null);
        // Same sequence as the File constructor; keep the two in step.
        m_file = new RandomAccessFile (file, mode);
        m_secure = (secret != null);
        if (mode.equals("rw")) m_rwMode = true;

        // Does our file need encryption?
        if ( m_secure )
        {
            try
            {
                // Created before saveKey/verifyKey for the same reason as in the File constructor.
                m_cipherBlock = createCipherBlock( m_file, Block_Size, algorithm, secret, mode );

                // If the file contains no data, write the key. Otherwise, make sure it matches.
                if ( m_file.length() <= 4) saveKey( secret );
                else if ( !verifyKey( secret ) )
                    throw new KeyManagementException("Unable to decrypt the file with the provided key.");
            }
            catch ( Exception e )
            {
                // A constructor that fails leaves no file open.
                m_file.close();
                throw e;
            }
        }
    }

    /**
     * Method saveKey - write encoded version of the key to disk.
     *   @param secret - the key to save.
     */
    private void saveKey( java.security.Key secret ) throws IOException
    {
        // Control block layout: a 4-byte big-endian key length, then the key bytes, with the rest
        // zero. For example, a 24-byte key gives 0,0,0,24 in bytes 0-3, the key in bytes 4-27, and
        // zeros in bytes 28-47.
        byte[] keyData = secret.getEncoded();
        // With a 48-byte block, the longest key that fits is 44 bytes.
        if ( keyData.length + 4 > Ctrl_Block_Size )
            throw new IOException("Unable to save the encryption key: key too long.");
        byte[] ctrl = new byte[Ctrl_Block_Size];
        ctrl[0] = (byte)((keyData.length >>> 24) & 255);
        ctrl[1] = (byte)((keyData.length >>> 16) & 255);
        ctrl[2] = (byte)((keyData.length >>> 8 ) & 255);
        ctrl[3] = (byte)( keyData.length & 255);    // By truncation of int to byte.
        System.arraycopy( keyData, 0, ctrl, 4, keyData.length );
        // writeCtrlBlock signals failure with -1.
        if ( m_cipherBlock.writeCtrlBlock( ctrl ) == -1)
            throw new IOException("Unable to save the encryption key.");
    }

    /**
     * Method verifyKey - extracts a key from disk and tests if it is
     *      equivelent to the key in use.
     *   @arg secret - the key to verify.
     */
    private boolean verifyKey( java.security.Key secret )
    {
        byte[] ctrl = null;
        try
        {
            // A control block that cannot be read counts as a mismatch, so the constructor reports
            // KeyManagementException.
            ctrl = m_cipherBlock.readCtrlBlock( Ctrl_Block_Size );
        }
        catch ( IOException ex )
        {
            return false;
        }
        // Calculate key length back
        int keyLength = (ctrl[0] & 255)<<24 |
                        (ctrl[1] & 255)<<16 |
                        (ctrl[2] & 255)<<8  |
                        (ctrl[3] & 255);
        // The length rebuilt from bytes 0-3 must equal the key's encoded length before any bytes
        // are compared.
        byte[] expectedKey = secret.getEncoded();
        if ( keyLength != expectedKey.length ) return false;
        // An out-of-range stored length makes arrayCompare return false rather than throw.
        if ( !arrayCompare( ctrl, 4, expectedKey, 0, keyLength ) ) return false;
        return true;
    }

    /**
     * Method arrayCompare allows comparing the contents of two byte arrays.
     *   @param  a1  Byte array.
     *   @param  a1Pos   Int offset position inside array 1.
     *   @param  a2  Byte array.
     *   @param  a2Pos   Int offset position inside array 2.
     *   @param  isSame  true if the elements of array 2 are identical to those in array 1
     *                   starting at the provided respective offsets.
     */
    static boolean arrayCompare( byte[] a1, int a1Pos, byte[] a2, int a2Pos, int length )
    {
        // Offsets or a length that run past either array yield false, not an exception. A length
        // of 0 yields true.
        try
        {
            for ( int i = 0; i < length; i++)
                if ( a1[i + a1Pos] != a2[i + a2Pos] ) return false;
            return true;
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
    }

    //
    // Static Methods
    //

    /**
     * Method isValidDESKey.
     *   @param secret - the java.security.Key object to validate.
     *   @return boolean - true if cipher mode 'DES/ECB/PKCS5Padding' can be created.
     *   @exception JMSException - thrown if JCE is not installed, the key is invalid, 
     *              or some other error occurs.
     */
    public static boolean isValidDESKey( java.security.Key secret ) throws JMSException
    {
        try
        {
            validateKey( DES, secret );
            return true;
        }
        catch ( JMSException e )
        {
            // JMSException, raised when the Cipher class is missing or not accessible, reaches the
            // caller.
            throw e;
        }
        catch ( Throwable e )
        {
            // Any other failure, including exceptions thrown by Cipher.getInstance or init, means
            // the key is not usable.
            return false;
        }
    }

    /**
     * Method isValidDESedeKey.
     *   @param secret - the java.security.Key object to validate.
     *   @return boolean - true if cipher mode 'DESede/ECB/PKCS5Padding' can be created.
     *   @exception JMSException - thrown if JCE is not installed, the key is invalid, 
     *              or some other error occurs.
     */
    public static boolean isValidDESedeKey( java.security.Key secret ) throws JMSException
    {
        try
        {
            // Same handling as isValidDESKey, with the DESede transformation.
            validateKey( DESede, secret );
            return true;
        }
        catch ( JMSException e )
        {
            throw e;
        }
        catch ( Throwable e )
        {
            return false;
        }
    }

    //
    // Member Methods
    //

    /**
     * Method seek sets the position for reading the clear text file.
     *   (in encrypted terms)
     *   @arg pos - the position in cleartext to seek to and perform
     *        buffered i/o
     */
    public synchronized void seek( long pos ) throws IOException
    {
        if ( !m_secure )
        {
            m_file.seek( pos );
            return;
        }
        // In secure mode, m_pos is the cleartext offset. The cipher block loads the block
        // containing it and manages the underlying file pointer.
        m_pos = pos;
        m_cipherBlock.readBlock( m_pos );
    }

    private synchronized void seek2( long pos )
        throws GeneralSecurityException, IOException
    {
        if ( !m_secure )
        {
            m_file.seek( pos );
            return;
        }
        m_pos = pos;
        // readBlock returns -1 if the previous block could not be written and -2 if the new one
        // could not be read.
        int ret = m_cipherBlock.readBlock( m_pos );
        // write the old block if necessary.
        if (ret == -1)
            throw new GeneralSecurityException("Unable to write the old block to disk.");
        else if (ret == -2)
            throw new GeneralSecurityException("Unable to read the new block from disk.");
    }

    /**
     * Method read reads up to len bytes to the clear text file accessed
     *   by this cache reference.
     *   @arg b - storage
     *   @arg off - starting position in storage
     *   @arg len - max bytes to read
     */
    public synchronized int read (byte[] b, int off, int len)
        throws IOException
    {
        if ( !m_secure ) return m_file.read( b, off, len );

        // A result of 0 means there is no data at m_pos, reported as end of file (-1) as
        // RandomAccessFile does.
        int ret = m_cipherBlock.readBlock( m_pos );
        if ( ret == 0 )
        {
            return -1;
        }
        if ( ret == -2 )
        {
            throw new IOException("Unable to read data from disk.");
        }
        int tcount = 0;
        int rcount = 0;
        // Each pass copies what remains of the current block, then loads the next one. The loop
        // stops early when no further block exists, so fewer than len bytes can be returned.
        while ( tcount < len )
        {
            // Read whatever is still in the current block
            rcount = m_cipherBlock.read( b, off + tcount, len - tcount );
            tcount += rcount;
            m_pos += rcount;
            // Check for another block if necessary, quit if not available
            ret = m_cipherBlock.readBlock( m_pos );
            if ( ret == 0 ) break;
        }
        return tcount;
    }

    /**
     * Method write writes len bytes to the clear text file accessed
     *   by this cache reference.
     *   @arg b - the information to write
     *   @arg off - location to start writing in storage
     *   @arg len - write this many bytes
     *   @exception IOException - thrown if an error occurs writing to or from the disk.
     */
    public synchronized void write(byte[] b, int off, int len)
        throws IOException
    {
        if ( !m_secure ) { m_file.write( b, off, len ); return; }
        int tcount = 0;
        int rcount = 0;
        // The block holding m_pos is loaded first, so bytes of a partly overwritten block that lie
        // outside the write are kept.
        int ret = m_cipherBlock.readBlock( m_pos );
        // write the old block if necessary.
        if (ret == -1)
            throw new IOException("Unable to save the old block to disk.");
        else if (ret == -2)
            throw new IOException("Unable to read the block from disk for writing.");
        if ( !m_cipherBlock.isOkToRead() )
            throw new IOException("Unable to read the block for writing.");
        while ( tcount < len )
        {
            // Write as much as fits into the current block
            rcount = m_cipherBlock.write( b, off + tcount, len - tcount );
            tcount += rcount;
            m_pos += rcount;
            // Loading the next block writes back the one just filled; a failure here leaves m_pos
            // already advanced past the bytes copied.
            ret = m_cipherBlock.readBlock( m_pos );
            // write the old block if necessary.
            if (ret == -1)
                throw new IOException("Unable to save the old block to disk.");
            else if (ret == -2)
                throw new IOException("Unable to read the new block from disk for writing.");
        }
    }

    /**
     * Method write2 writes len bytes to the clear text file accessed
     *   by this cache reference.
     *   @arg b - the information to write
     *   @arg off - location to start writing in storage
     *   @arg len - write this many bytes
     *   @exception IOException - thrown if an error occurs writing to or from the disk.
     */
    public synchronized void write2(byte[] b, int off, int len)
        throws IOException
    {
        if ( !m_secure ) { m_file.write( b, off, len ); return; }
        int tcount = 0;
        int rcount = 0;
        // The block is loaded before each chunk rather than after it, so no block past the last
        // byte written is read.
        while ( tcount < len )
        {
            int ret = m_cipherBlock.readBlock( m_pos );
            // write the old block if necessary.
            if (ret == -1)
                throw new IOException("Unable to save the old block to disk.");
            // Write as much as fits into the current block
            rcount = m_cipherBlock.write( b, off + tcount, len - tcount );
            tcount += rcount;
            m_pos += rcount;
        }
    }

    /**
     * Method length returns the length of the file.
     */
    public long length()
        throws IOException
    {
        // This is the raw on-disk length, including the encrypted control block and cipher
        // padding. length2 gives the cleartext length.
        return m_file.length();
    }

    /**
     * Method length2 returns the length of the file contents in cleartext.
     */
    public long length2()
        throws IOException
    {
        if ( !m_secure ) return m_file.length();
        try
        {
            int ctrlSize = m_cipherBlock.getOutputSize(Ctrl_Block_Size);
            // For example, if getOutputSize(48) is 56 and getCipherBlockSize() is 8200, a
            // 16560-byte file holds 2 full blocks and a 104-byte tail.
            long len = m_file.length() - ctrlSize;
            // Find out what block the file is on
            long block = len / m_cipherBlock.getCipherBlockSize();
            // Find out how big the last block is.
            int last = (int)(len % m_cipherBlock.getCipherBlockSize());
            byte[] opaque = new byte[last];
            m_file.seek(block * m_cipherBlock.getCipherBlockSize() + ctrlSize);
            m_file.read(opaque, 0, last);
            // Full blocks count as Block_Size cleartext bytes each. Only the tail's size is
            // measured through the cipher, e.g. 2*8192 plus the tail's cleartext size.
            return block * Block_Size + m_cipherBlock.getOutputSize(opaque);
        }
        catch (Exception ex)
        {
            throw new IOException("Unable to determine the length in cleartext: " + ex.getMessage(), ex);
        }
    }

    /**
     * Method close releases the file for operations and writes any buffered data.
     */
    public void close()
        throws IOException
    {
        if ( !m_secure ) { m_file.close(); return; }
        // Have to make sure the buffered data is written; the file is closed even if that fails.
        try
        {
            // sync writes the pending cipher block; the finally releases the handle even when that
            // write fails.
            this.sync();
        }
        finally
        {
            m_file.close();
        }
    }

    /**
     * Method sync synchronizes all buffered data with disk.
     */
    public synchronized void sync()
        throws IOException
    {
        if ( !m_secure ) 
        {
            if (m_rwMode)
                m_file.getFD().sync();
            return;
        }
        try
        {
            // The buffered block must reach the file before the descriptor sync, or the sync would
            // not cover it.
            m_cipherBlock.writeBlock();
        }
        catch (Exception ex)
        {
            throw new IOException("Unable to write data to the disk - " +
                  ex.getMessage(), ex);
        }
        if (m_rwMode)
            m_file.getFD().sync();
    }

    //
    // Private Methods
    //

    private boolean isDebug() { return DEBUG; }

    /**
     * Method validateKey.
     * Tests for DES availability using reflection, so the JCE classes need not
     * be present at compile time.
     */
    private static void validateKey( String mode, java.security.Key secret ) throws Throwable 
    {
        // javax.crypto.Cipher is looked up by name; a getInstance(mode) and an init(DECRYPT_MODE,
        // secret) that both succeed mean the key is accepted.
        try
        {
            // Use reflection to load this class on the fly.
            Class        cipherClass            = Class.forName ("javax.crypto.Cipher");
            Class[]      classParameters        = {mode.getClass()};
            Method       getInstance            = cipherClass.getMethod("getInstance", classParameters);
            Object[]     invokationParameters   = {mode};
            Object       result                 = getInstance.invoke(null, invokationParameters);
            Integer      decryptMode            = new Integer(cipherClass.getDeclaredField("DECRYPT_MODE").getInt(null));
            Class[]      initClassParameters    = {int.class, java.security.Key.class};
            Object[]     initInvokationParameters = {decryptMode, secret};
            Method       init = result.getClass().getMethod("init", initClassParameters);
            init.invoke(result, initInvokationParameters);
        }
        catch ( ClassNotFoundException e )
        {
            // A missing Cipher class becomes JMSException -3016, which isValid*Key passes on
            // instead of returning false.
            throw JMSExceptionUtil.createJMSException( prAccessor.getString("JCE_UNAVAILBLE"), "-3016", e );
        }
        catch ( NoSuchMethodException e ) { }
        catch ( InvocationTargetException e )
        {
            // The exception from getInstance or init is unwrapped so callers see the cipher's own
            // exception type.
            throw e.getTargetException();
        }
        catch ( java.lang.IllegalArgumentException e ) { }
        catch ( java.lang.IllegalAccessException e )
        {
            // Reflective access failure is reported as JMSException -2003.
            throw JMSExceptionUtil.createJMSException(
                progress.message.client.prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2003", e );
        }
    }

    private ICipherBlock createCipherBlock
    (
        RandomAccessFile file,
        int blockSize,
        String algorithm,
        java.security.Key secret,
        String mode
    )
    throws InvalidKeyException, JMSException, IOException
    {
        try
        {
            // Use reflection to load this class on the fly.
            Class        cipherBlock      = Class.forName ("progress.message.jimpl.channel.CipherBlock");
            Class[]      constructorClassParams   = {RandomAccessFile.class, int.class, String.class, java.security.Key.class, String.class};
            Constructor  c = cipherBlock.getConstructor(constructorClassParams);
            Object[]     constructorInvokationParams = {file, new Integer(blockSize), algorithm, secret, mode};
            return (ICipherBlock)c.newInstance(constructorInvokationParams);
        }
        catch ( ClassNotFoundException e )
        {
            throw new IOException (e.getMessage (), e);
        }
        catch ( NoSuchMethodException e )
        {
            throw new IOException( e.getMessage(), e );
        }
        catch (IllegalAccessException e)
        {
            throw JMSExceptionUtil.createJMSException(
                progress.message.client.prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2003", e);
        }
        catch (InstantiationException e)
        {
            throw new IOException( e.getMessage(), e );
        }
        catch( InvocationTargetException e )
        {
            Throwable t = e.getTargetException();
            // An InvalidKeyException from the CipherBlock constructor is passed through unwrapped;
            // every other constructor failure becomes IOException.
            if ( t instanceof java.security.InvalidKeyException )
                throw (InvalidKeyException)t;
            else
                throw new IOException( e.getMessage(), e );
        }
    }
}
