/*
 * Tests how a recoverable file transfer ends when one side cancels, closes or pauses it, how a
 * restored receiver picks the transfer back up, and how a stream channel reader learns that the
 * writer closed or cancelled. Each test builds both ends through FileTransferSupport, drives the
 * transfer to a chosen point by polling byte counts or statuses, and then checks both channels'
 * statuses, their log files and the received content. The Recorder listeners of
 * FileTransferSupport block in awaitCall until their channel has reported once, so the tests use
 * them to wait for the far side to react.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.example.FileTransferExample;
import progress.message.jimpl.Connection;

public class CancelCloseTest
{
    /**
     * A fresh temporary folder for each test holds the source files, the received copies and every
     * connection's local store, so the logs of different tests stay apart.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Starts a transfer of a large file in small blocks and holds it in the middle (delivery to
     * the receiver stops once it has saved a block), ends it there with cancel() or close() on
     * one side, and returns once the other side's listener has been told.
     */
    private FileTransferSupport endMidTransfer(File source, boolean isSenderEnding, boolean isCancel) throws Exception
    {
        // With 4096-byte blocks the 3000000-byte source is 733 blocks long, so the transfer is
        // still running when it is held; the ten-second retry interval keeps resends out of the
        // short span in which the test ends it.
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel ->
        {
            channel.setBlockSize(4096);
            channel.setRetryInterval(10000);
        });
        // The setup callback only reaches the sending channel, so the receiver's retry interval
        // has to be set here.
        transfer.m_receiver.setRetryInterval(10000);
        transfer.accept(new File(m_folder.getRoot(), source.getName() + ".received"));
        // Polls until the receiver has saved at least one block, so that cancel or close lands
        // mid-transfer and not before any data has arrived.
        while (transfer.m_receiver.getChannelStatus().bytesTransferred() == 0)
            Thread.sleep(1);
        transfer.m_receiverConnection.stop();

        RecoverableFileChannel ending = isSenderEnding ? transfer.m_sender : transfer.m_receiver;
        if (isCancel)
            ending.cancel();
        else
            ending.close();
        // Delivery has to run again so that the end notice reaches the other side and its listener
        // can be called.
        transfer.m_receiverConnection.start();
        (isSenderEnding ? transfer.m_receiverListener : transfer.m_senderListener).awaitCall();
        return transfer;
    }

    /**
     * True while either side's first log file is still on disk; log builds the Chan<id>_1.log path
     * under each connection's local store.
     */
    private static boolean logsExist(FileTransferSupport transfer)
    {
        return FileTransferSupport.log(transfer.m_senderConnection, transfer.m_sender, 1).exists()
            || FileTransferSupport.log(transfer.m_receiverConnection, transfer.m_receiver, 1).exists();
    }

    @Test(timeout = 120000)
    public void cancelOnEitherSideEndsBothSidesCancelledAndDeletesTheLogs() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        // Runs once with the sender cancelling and once with the receiver cancelling, each time on
        // a new transfer in its own folder.
        for (boolean isSenderCancelling : new boolean[] { true, false })
        {
            FileTransferSupport transfer = endMidTransfer(source, isSenderCancelling, true);
            // The listener of the side that did not cancel must have reported the cancel, with an
            // exception attached.
            FileTransferSupport.Recorder remote = isSenderCancelling ? transfer.m_receiverListener : transfer.m_senderListener;
            assertEquals(RecoverableFileChannel.RFC_CANCELLED, remote.m_status);
            assertNotNull(remote.m_exception);
            assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_sender.getChannelStatus().getStatus());
            assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_receiver.getChannelStatus().getStatus());
            // The side that cancels deletes its logs when its thread has stopped.
            FileTransferSupport.await(() -> !logsExist(transfer));
            // await gives up quietly after about ten seconds, so this assert is what fails if the
            // logs are still there.
            assertFalse(logsExist(transfer));
        }
    }

    @Test(timeout = 120000)
    public void closeOnEitherSideEndsBothSidesClosedAndKeepsTheLogs() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        for (boolean isSenderClosing : new boolean[] { true, false })
        {
            FileTransferSupport transfer = endMidTransfer(source, isSenderClosing, false);
            assertEquals(RecoverableFileChannel.RFC_CLOSED, transfer.m_sender.getChannelStatus().getStatus());
            assertEquals(RecoverableFileChannel.RFC_CLOSED, transfer.m_receiver.getChannelStatus().getStatus());
            // Unlike cancel, close must leave the first log on both sides, which is what a later
            // restore would need.
            assertTrue(FileTransferSupport.log(transfer.m_senderConnection, transfer.m_sender, 1).exists());
            assertTrue(FileTransferSupport.log(transfer.m_receiverConnection, transfer.m_receiver, 1).exists());
        }
    }

    @Test(timeout = 120000)
    public void pauseStopsTheSenderAndResumeCompletesTheFile() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        // With 262144-byte blocks the 3000000-byte source takes 12 blocks, the last one partial.
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel -> channel.setBlockSize(262144));
        File destination = new File(m_folder.getRoot(), "paused.received");
        transfer.accept(destination);
        while (transfer.m_sender.getChannelStatus().bytesTransferred() == 0)
            Thread.sleep(1);

        transfer.m_sender.pause();
        long position = transfer.m_sender.getChannelStatus().bytesTransferred();
        // pause must stop the sender between blocks, so the count it leaves is a multiple of
        // 262144, such as 524288 after two blocks.
        assertEquals("a block boundary", 0, position % 262144);
        Thread.sleep(300);
        // After 300 ms the count must not have moved, which shows the paused sender sent nothing
        // more.
        assertEquals(position, transfer.m_sender.getChannelStatus().bytesTransferred());

        transfer.m_sender.resume();
        transfer.awaitEnd();
        FileTransferSupport.assertSameContent(source, destination);
        // A channel whose transfer has completed must refuse close with
        // javax.jms.IllegalStateException; the empty catch is the passing outcome.
        try
        {
            transfer.m_sender.close();
            fail("close on a finished channel was accepted");
        }
        catch (javax.jms.IllegalStateException e)
        {
        }
    }

    private static void assertBothComplete(FileTransferSupport transfer, File source, File destination) throws Exception
    {
        // await does not fail on its own, so the asserts that follow report a transfer that never
        // completed.
        FileTransferSupport.await(() -> transfer.m_sender.getChannelStatus().getStatus() == RecoverableFileChannel.RFC_TRANSFER_COMPLETE
            && transfer.m_receiver.getChannelStatus().getStatus() == RecoverableFileChannel.RFC_TRANSFER_COMPLETE);
        assertEquals(RecoverableFileChannel.RFC_TRANSFER_COMPLETE, transfer.m_sender.getChannelStatus().getStatus());
        assertEquals(RecoverableFileChannel.RFC_TRANSFER_COMPLETE, transfer.m_receiver.getChannelStatus().getStatus());
        FileTransferSupport.assertSameContent(source, destination);
    }

    @Test(timeout = 120000)
    public void pauseOfASenderHeldByAFullWindowReturnsAtOnceAndDoesNotTimeOut() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        // Short retries of 200 ms, five of them, make the sender time out soon if being paused did
        // not stop its retry clock.
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel ->
        {
            channel.setBlockSize(262144);
            channel.setRetryInterval(200);
            channel.setRetryCount(5);
        });
        // The receiver accepts but does not save yet, so the sender fills its window and waits for
        // acks that do not come.
        transfer.m_receiver.completeConnect();
        transfer.m_connecting.join();
        Thread.sleep(300);

        long start = System.currentTimeMillis();
        transfer.m_sender.pause();
        // pause must not wait for the blocked sender to free itself; it has to return in under a
        // second.
        assertTrue(System.currentTimeMillis() - start < 1000);
        // Longer than the sender's retry timeout.
        Thread.sleep(1500);
        File destination = new File(m_folder.getRoot(), "paused-full.received");
        transfer.m_receiver.save(destination);
        transfer.m_sender.resume();
        transfer.awaitEnd();
        assertBothComplete(transfer, source, destination);
        // One call only means the sender listener was told just at the end, with no retry timeout
        // reported while it was paused.
        assertEquals(1, transfer.m_senderListener.m_calls);
    }

    @Test(timeout = 120000)
    public void pauseDuringTheFinalCloseAndBeforeTheReceiverAcceptsStillCompletes() throws Exception
    {
        // Two cases on new transfers: pause while the sender, having written all 20000 bytes,
        // waits for acks in the final close, and pause before the receiver has even accepted.
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 20000);
        for (boolean isAccepted : new boolean[] { true, false })
        {
            FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel ->
            {
                channel.setRetryInterval(200);
                // A hundred retries 200 ms apart give the paused sender far more time than the
                // test needs.
                channel.setRetryCount(100);
            });
            if (isAccepted)
            {
                transfer.m_receiver.completeConnect();
                // The whole file is written; the sender waits for the acks in the stream's close.
                FileTransferSupport.await(() -> transfer.m_sender.getChannelStatus().bytesTransferred() == 20000);
                Thread.sleep(200);
            }
            transfer.m_sender.pause();
            if (!isAccepted)
                transfer.m_receiver.completeConnect();
            File destination = new File(m_folder.getRoot(), "paused-" + isAccepted + ".received");
            transfer.m_receiver.save(destination);
            transfer.m_sender.resume();
            transfer.awaitEnd();
            assertBothComplete(transfer, source, destination);
        }
    }

    @Test(timeout = 120000)
    public void receiverRestartedWhileItsSenderLivesMovesTheSenderToItsPosition() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        File folder = m_folder.newFolder();
        FileTransferSupport transfer = new FileTransferSupport(source, folder, channel ->
        {
            channel.setBlockSize(65536);
            channel.setRetryInterval(300);
            channel.setRetryCount(5);
        });
        // On a retry timeout the sender's listener calls continueTransfer, so the sender keeps
        // trying while its receiver is down.
        transfer.m_senderListener.m_action = channel ->
        {
            if (channel.getChannelStatus().getStatus() == RecoverableFileChannel.RFC_RETRY_TIMEOUT)
                channel.continueTransfer();
        };
        File destination = new File(m_folder.getRoot(), "restarted.received");
        transfer.accept(destination);
        // Waits until at least five blocks of 65536 bytes, 327680 bytes, have been saved before
        // the receiver is taken down.
        FileTransferSupport.await(() -> transfer.m_receiver.getChannelStatus().bytesTransferred() >= 5 * 65536);
        // The receiving client ends: its connection closes and its receiver thread stops.
        transfer.m_receiverConnection.close();
        // Receiver worker threads are found by their name, RFCReceiverThread, and interrupted so
        // that the old receiver stops.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("RFCReceiverThread"))
                thread.interrupt();
        FileTransferSupport.await(() -> transfer.m_receiver.getChannelStatus().getStatus() == RecoverableFileChannel.RFC_LOCAL_ERROR);
        // The sender times out and goes on trying.
        transfer.m_senderListener.awaitCall();

        // A new connection on the same receiver store directory lets restoreChannel find the
        // channel's state under its old ID.
        Connection connection = new Connection(new File(folder, "receiver").getPath());
        RecoverableFileChannel receiver = (RecoverableFileChannel) new ChannelAdmin().restoreChannel(transfer.m_receiver.getChannelID(), connection);
        receiver.continueTransfer();
        // Swapping in the restored receiver makes assertBothComplete check the channel that
        // finishes the transfer.
        transfer.m_receiver = receiver;
        assertBothComplete(transfer, source, destination);
    }

    @Test(timeout = 60000)
    public void streamReaderGetsTransferClosedWhenTheWriterClosesOrCancels() throws Exception
    {
        for (boolean isClosing : new boolean[] { true, false })
        {
            StreamChannel out = new StreamChannel();
            ChannelAdmin senderAdmin = FileTransferExample.send(out, new Connection(m_folder.newFolder().getPath()), "stream.closed." + isClosing);
            Thread connecting = FileTransferExample.complete(senderAdmin);
            ChannelAdmin receiverAdmin = FileTransferExample.receive(new Connection(m_folder.newFolder().getPath()), "stream.closed." + isClosing);
            StreamChannel in = (StreamChannel) receiverAdmin.getChannel();
            in.completeConnect();
            receiverAdmin.connectionMade();
            connecting.join();

            // 10000 zero bytes are written before the writer closes or cancels.
            OutputStream os = out.getChannelOutputStream();
            os.write(new byte[10000]);
            if (isClosing)
                out.close();
            else
                out.cancel();
            InputStream is = in.getChannelInputStream();
            try
            {
                // Reading to the end must not return -1 normally; either way the reader must get
                // an IOException that is a JMSIOException carrying error code -3002.
                while (is.read() != -1)
                    ;
                fail("the stream ended normally");
            }
            catch (IOException e)
            {
                assertEquals("-3002", ((JMSIOException) e).getJMSException().getErrorCode());
            }
        }
    }
}
