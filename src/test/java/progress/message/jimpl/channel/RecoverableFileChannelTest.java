/*
 * Tests RecoverableFileChannel transfers run through FileTransferSupport, which builds a sender on
 * a random source file and a receiver that accepts into a destination. After awaitEnd, each test
 * compares the two files and reads what the Recorder listeners saw: status, byte counts,
 * exceptions and how many calls arrived. The last test checks that wrong arguments, and calls made
 * in the wrong channel state, are refused with the expected message keys or error codes.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static progress.message.jimpl.channel.StreamChannelTest.assertRefused;

import java.io.File;

import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.jclient.channel.RecoverableFileChannelFactory;
import progress.message.jimpl.StreamMessage;

public class RecoverableFileChannelTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Both listeners run the same action, completeTransfer on their own channel, so each side
     * finishes only from inside its listener.
     */
    @Test(timeout = 120000)
    public void fileArrivesEqualAndBothListenersAreToldOnce() throws Exception
    {
        // Several blocks, and not a multiple of the fragment size.
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 1000003);
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), null);
        // A Setup is run with a channel. Here it is used as a listener action that
        // FileTransferSupport invokes when that listener is called.
        FileTransferSupport.Setup completeTransfer = channel -> channel.completeTransfer();
        transfer.m_senderListener.m_action = completeTransfer;
        transfer.m_receiverListener.m_action = completeTransfer;
        File destination = new File(m_folder.getRoot(), "destination");
        transfer.accept(destination);
        transfer.awaitEnd();

        FileTransferSupport.assertSameContent(source, destination);
        for (FileTransferSupport.Recorder listener : new FileTransferSupport.Recorder[] {
            transfer.m_senderListener, transfer.m_receiverListener })
        {
            assertNull(listener.m_exception);
            assertNull(listener.m_actionFailure);
            assertEquals(RecoverableFileChannel.RFC_TRANSFER_COMPLETE, listener.m_status);
            // 1000003 bytes is about 15.3 blocks of 65536, so the last block is partial. Both
            // sides must count every byte, including that tail.
            assertEquals(1000003, listener.m_bytesTransferred);
            assertTrue("recovery logs were written", listener.m_logsExisted);
        }
        // Only the sender knows the total it will send. The receiver reports -1 for bytes to
        // transfer.
        assertEquals(1000003, transfer.m_senderListener.m_bytesToTransfer);
        assertEquals(-1, transfer.m_receiverListener.m_bytesToTransfer);
        // Logs 1 and 2 of each side existed during the transfer, as m_logsExisted shows. They must
        // be gone once the transfer is complete.
        assertFalse(FileTransferSupport.log(transfer.m_senderConnection, transfer.m_sender, 1).exists());
        assertFalse(FileTransferSupport.log(transfer.m_senderConnection, transfer.m_sender, 2).exists());
        assertFalse(FileTransferSupport.log(transfer.m_receiverConnection, transfer.m_receiver, 1).exists());
        assertFalse(FileTransferSupport.log(transfer.m_receiverConnection, transfer.m_receiver, 2).exists());
        // The pause gives a late second listener call time to arrive, so the count of 1 below also
        // rules out a repeated notification.
        Thread.sleep(200);
        assertEquals(1, transfer.m_senderListener.m_calls);
        assertEquals(1, transfer.m_receiverListener.m_calls);
    }

    @Test(timeout = 120000)
    public void emptyAndSmallFilesAndSmallBlocksArriveEqual() throws Exception
    {
        // Each pair is a file length and a block size, where -1 keeps the default size and passes
        // no setup. With 30001 bytes and 1000-byte blocks there are 30 full blocks plus a 1-byte
        // block, and 0 bytes checks an empty file.
        int[][] cases = { { 0, -1 }, { 100, -1 }, { 30001, 1000 } };
        for (int[] lengthAndBlock : cases)
        {
            File source = FileTransferSupport.randomFile(m_folder.getRoot(), lengthAndBlock[0]);
            final int blockSize = lengthAndBlock[1];
            FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(),
                blockSize < 0 ? null : channel -> channel.setBlockSize(blockSize));
            // The block size is set on the receiver as well, and must still read back unchanged
            // after the transfer.
            if (blockSize > 0)
                transfer.m_receiver.setBlockSize(blockSize);
            // The length is put in the name so that the cases do not write over one another.
            File destination = new File(m_folder.getRoot(), "destination" + lengthAndBlock[0]);
            transfer.accept(destination);
            transfer.awaitEnd();
            FileTransferSupport.assertSameContent(source, destination);
            assertEquals(lengthAndBlock[0], transfer.m_receiverListener.m_bytesTransferred);
            if (blockSize > 0)
                assertEquals(blockSize, transfer.m_receiver.getBlockSize());
        }
    }

    @Test(timeout = 60000)
    public void harmlessMistakesAreRefused() throws Exception
    {
        // A null file is refused by its message key. A file that does not exist is refused with
        // error code -3004 instead.
        assertRefused("FILE_VALUE_NULL", () -> RecoverableFileChannelFactory.createRecoverableFileChannel(null));
        try
        {
            RecoverableFileChannelFactory.createRecoverableFileChannel(new File(m_folder.getRoot(), "missing"));
            fail("an unreadable file was accepted");
        }
        catch (JMSException e)
        {
            assertEquals("-3004", e.getErrorCode());
        }

        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 10);
        RecoverableFileChannel sender = (RecoverableFileChannel) RecoverableFileChannelFactory.createRecoverableFileChannel(source);
        assertRefused("BLOCK_SIZE_INVALID", () -> sender.setBlockSize(0));
        // After connect, the channel is on the sending side, so completeConnect, which belongs to
        // the receiver, is refused. Once preSend has made it active, its UUID can no longer be
        // changed.
        ChannelAdmin admin = new ChannelAdmin();
        admin.setChannel(sender);
        admin.connect(new StreamMessage(), new progress.message.jimpl.Connection(m_folder.newFolder().getPath()));
        assertRefused("COMPLETE_CONNECT_ON_SENDER", () -> sender.completeConnect());
        admin.preSend();
        assertRefused("SET_UUID_ON_ACTIVE_CHANNEL", () -> sender.setUUID("file", 1000));

        RecoverableFileChannel withUUID = (RecoverableFileChannel) RecoverableFileChannelFactory.createRecoverableFileChannel(source);
        withUUID.setUUID("file", 1000);
        progress.message.jimpl.Connection persistent = new progress.message.jimpl.Connection(m_folder.newFolder().getPath());
        // A channel that has a UUID cannot connect over a connection with client-side persistence
        // enabled.
        persistent.setPersistenceEnabled(true);
        ChannelAdmin persistentAdmin = new ChannelAdmin();
        persistentAdmin.setChannel(withUUID);
        assertRefused("CLIENT_SIDE_PERSISTENCE_UNSUPPORTED", () -> persistentAdmin.connect(new StreamMessage(), persistent));

        // The sender gives up after its channel timeout, since the receiver never accepts.
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel -> channel.setTimeout(1000));
        // A receiver that has not connected cannot save. Joining m_connecting keeps the test from
        // ending before the sender's connecting thread has given up.
        assertRefused("ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL", () -> transfer.m_receiver.save(new File(m_folder.getRoot(), "early")));
        transfer.m_connecting.join();
    }
}
