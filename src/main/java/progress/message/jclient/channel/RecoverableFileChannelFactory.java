package progress.message.jclient.channel;

import java.io.File;
import java.io.IOException;

import javax.jms.JMSException;

/**
 *	 Factory for creating RecoverableFileChannel objects.
 *	 These channels are used for recoverable file tranmission.
 */

public class RecoverableFileChannelFactory {
	/**
	 * Creates the channel that sends srcFile; the client-facing factory returns the implementation
	 * class from the jimpl package.
	 */
	public static RecoverableFileChannel createRecoverableFileChannel(File srcFile)
		throws JMSException,
		IOException {
		return new progress.message.jimpl.channel.RecoverableFileChannel(srcFile);
	}
}
