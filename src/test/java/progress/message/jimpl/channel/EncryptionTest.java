/*
 * Tests DES and DESede keys on recoverable file channels: a receiver given a key saves data that
 * differs from the source, and a sender given the same key turns that file back into the original.
 * Each transfer runs through FileTransferSupport and must end with no exception reported on either
 * listener. It also checks which keys are refused before a transfer and that no key can be set
 * once the channel is established.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static progress.message.jimpl.channel.StreamChannelTest.assertRefused;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.jclient.channel.RecoverableFileChannelFactory;

public class EncryptionTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Sends source; the receiver saves with receiverKey and the sender reads with senderKey.
     */
    private File transfer(File source, String mode, Key senderKey, Key receiverKey) throws Exception
    {
        // The sender's key goes through the setup callback because it has to be set before the
        // sender connects; the receiver is keyed after construction and before accept.
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(),
            senderKey == null ? null : channel -> setKey(channel, mode, senderKey));
        if (receiverKey != null)
            setKey(transfer.m_receiver, mode, receiverKey);
        File destination = new File(m_folder.getRoot(), source.getName() + ".received");
        transfer.accept(destination);
        transfer.awaitEnd();
        assertNull(transfer.m_senderListener.m_exception);
        assertNull(transfer.m_receiverListener.m_exception);
        return destination;
    }

    private static void setKey(RecoverableFileChannel channel, String mode, Key key) throws JMSException
    {
        // Any mode other than DES selects DESede.
        if (mode.equals("DES"))
            channel.setDES(key);
        else
            channel.setDESede(key);
    }

    @Test(timeout = 120000)
    public void receiverEncryptsAndSenderDecrypts() throws Exception
    {
        for (String mode : new String[] { "DESede", "DES" })
        {
            Key key = KeyGenerator.getInstance(mode).generateKey();
            // 100003 is not a multiple of the 8-byte DES block, so the last block is a partial
            // one.
            File source = FileTransferSupport.randomFile(m_folder.getRoot(), 100003);
            File encrypted = transfer(source, mode, null, key);
            assertFalse(mode, Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(encrypted.toPath())));

            // The saved file is sent back with the same key and no receiver key, so the output
            // must match the original.
            File decrypted = transfer(encrypted, mode, key, null);
            FileTransferSupport.assertSameContent(source, decrypted);
        }
    }

    @Test(timeout = 120000)
    public void keysThatDoNotFitAreRefused() throws Exception
    {
        Key desede = KeyGenerator.getInstance("DESede").generateKey();
        Key des = KeyGenerator.getInstance("DES").generateKey();
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 1000);
        // A channel made straight from the factory and never connected, so only the key checks are
        // in play.
        RecoverableFileChannel channel = (RecoverableFileChannel) RecoverableFileChannelFactory.createRecoverableFileChannel(source);

        assertRefused("KEY_VALUE_NULL", () -> channel.setDES(null));
        assertRefused("KEY_VALUE_NULL", () -> channel.setDESede(null));
        // Giving a key of the other algorithm must fail in both directions with
        // SECURITY_KEY_MISMATCH.
        assertRefused("SECURITY_KEY_MISMATCH", () -> channel.setDESede(des));
        assertRefused("SECURITY_KEY_MISMATCH", () -> channel.setDES(desede));

        File encrypted = transfer(source, "DESede", null, desede);
        try
        {
            // A newly generated DESede key is not the one the file was saved with, so this
            // transfer must fail with a JMSException carrying error code -3015.
            transfer(encrypted, "DESede", KeyGenerator.getInstance("DESede").generateKey(), null);
            fail("a key that does not match the file was accepted");
        }
        catch (JMSException e)
        {
            assertEquals("-3015", e.getErrorCode());
        }

        // More than a window: the sender waits for the receiver to save.
        FileTransferSupport established = new FileTransferSupport(FileTransferSupport.randomFile(m_folder.getRoot(), 100003),
            m_folder.newFolder(), null);
        established.m_receiver.completeConnect();
        established.m_connecting.join();
        // Once connected, both ends must refuse a key with ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL.
        assertRefused("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL", () -> established.m_sender.setDESede(desede));
        assertRefused("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL", () -> established.m_receiver.setDESede(desede));
        // Saving releases the held sender, so awaitEnd can return.
        established.m_receiver.save(new File(m_folder.getRoot(), "established"));
        established.awaitEnd();
    }
}
