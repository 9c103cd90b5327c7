package progress.message.jclient.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 *Interface for channel for recoverable file transfer.
 *
 */

public interface RecoverableFileChannel extends Channel {
	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the state of the file transfer is transferring = connected. 
	 */
	public static final int RFC_TRANSFERRING        = 0;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the file transfer is complete. 
	 */
	public static final int RFC_TRANSFER_COMPLETE   = 1;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the file transfer has been cancelled.
	 */
	public static final int RFC_CANCELLED           = 2;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the file transfre channel is closed.
	 */
	public static final int RFC_CLOSED              = 3;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the file transfer is waiting for connection to complete (retrying).
	 */
	public static final int RFC_WAITING_CONNECT     = 4;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the file transfer is waiting a retry timeout period before attempting a reconnect. 
	 */
	public static final int RFC_RETRY_TIMEOUT       = 5;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the file transfer is excuting a pre-connection attempt.
	 */
	public static final int RFC_PRE_CONNECT_ATTEMPT = 6;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that the client explicitly disconnected the channel. 
	 */
	public static final int RFC_DISCONNECT          = 7;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that a remote error occurred while transferring data. 
	 */
	public static final int RFC_REMOTE_ERROR        = 8;

	/**
	 *	 Returned by <code>getCurrentState()</code> to indicate that a local error occurred (such as permission denied when writing to the file system) while transferring data. 
	 */
	public static final int RFC_LOCAL_ERROR         = 9;
		
	/**
	 *	 Saves the contents of the underlying file as its being received.
	 *	 The data is stored in a temporary file in the set location. If <code>save(null)</code>
	 *	 is called, then the temporary file is removed and the data will no longer persist.
	 *	 If save is never called, the data is assumed to persist in the location chosen by
	 *	 the operating system for temporary files. If the file is complete and 
	 * 	 <code>save(File dest)</code> is called, the file will be copied 
	 *	 to the specified location and the temporary file removed.
	 *
	 * @param f the location to save or copy the file to
	 */
	public void save(File f) throws JMSException,IOException;

	/**
	 *	 Is save persisting the received data.
	 *
	 * @return true the data will persist else false.
	 */
	public boolean isSaving() throws JMSException;

	/**
	 *	 Cancels an active file tranmission.
	 *	 This cancels an active tranmission and closes this channel. It the file is being
	 *	 received, the temporary file is removed.
	 */
	public void cancel() throws JMSException;

	/**
	 *	 Sets the block size used in reading and writing the file.
	 *	 This size should match the block size of the underlying file system being used.
	 *	
	 * @param blocksize the block size
	 */
	public void setBlockSize(int blocksize) throws JMSException; 

	/**
	 *	 Sets the DES cipher key for encryption.
	 *	 The default is no encryption.
	 *	 If this is called on the send side, the DES key is set to encrypt the data.
	 *	 If this is called on the receive side, the DES key is set to decrypt the data.
	 *	 Doesn't remove the temporary file if one was set by a call to save().
	 *	 To remove an existing cipher key, call this with a null key.
	 *
	 * @param key the DES key.
	 */
	public void setDES(Key key) throws JMSException; 

	/**
	 *	 Sets the DESede cipher key for encryption.
	 *	 The default is no encryption.
	 *	 If this is called on the send side, the DESede key is set to encrypt the data.
	 *	 If this is called on the receive side, the DESede key is set to decrypt the data.
	 *	 Doesn't remove the temporary file if one was set by a call to save().
	 *	 To remove an existing cipher key, call this with a null key.
	 *
	 * @param key the DESede key.
	 */
	public void setDESede(Key key) throws JMSException; 

}
