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
import progress.message.jclient.channel.RecoverableFileChannel;
import progress.message.jimpl.Connection;

public class CancelCloseTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Starts a transfer of a large file in small blocks and holds it in the middle: delivery to
     * the receiver is stopped once it has saved a block.
     */
    private FileTransferSupport startAndHold(File source) throws Exception
    {
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel ->
        {
            channel.setBlockSize(4096);
            channel.setRetryInterval(10000);
        });
        transfer.m_receiver.setRetryInterval(10000);
        transfer.accept(new File(m_folder.getRoot(), source.getName() + ".received"));
        while (transfer.m_receiver.getChannelStatus().bytesTransferred() == 0)
            Thread.sleep(1);
        transfer.m_receiverConnection.stop();
        return transfer;
    }

    private static boolean logsExist(Connection connection, RecoverableFileChannel channel)
    {
        return FileTransferSupport.log(connection, (progress.message.jimpl.channel.RecoverableFileChannel) channel, 1).exists();
    }

    @Test(timeout = 120000)
    public void cancelOnEitherSideEndsBothSidesCancelledAndDeletesTheLogs() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        for (boolean isSenderCancelling : new boolean[] { true, false })
        {
            FileTransferSupport transfer = startAndHold(source);
            FileTransferSupport.Recorder remote;
            if (isSenderCancelling)
            {
                transfer.m_sender.cancel();
                remote = transfer.m_receiverListener;
            }
            else
            {
                transfer.m_receiver.cancel();
                remote = transfer.m_senderListener;
            }
            transfer.m_receiverConnection.start();
            remote.awaitCall();
            Thread.sleep(500);

            assertEquals(RecoverableFileChannel.RFC_CANCELLED, remote.m_status);
            assertNotNull(remote.m_exception);
            assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_sender.getChannelStatus().getStatus());
            assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_receiver.getChannelStatus().getStatus());
            assertFalse(logsExist(transfer.m_senderConnection, transfer.m_sender));
            assertFalse(logsExist(transfer.m_receiverConnection, transfer.m_receiver));
        }
    }

    @Test(timeout = 120000)
    public void closeOnEitherSideEndsBothSidesClosedAndKeepsTheLogs() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        for (boolean isSenderClosing : new boolean[] { true, false })
        {
            FileTransferSupport transfer = startAndHold(source);
            FileTransferSupport.Recorder remote;
            if (isSenderClosing)
            {
                transfer.m_sender.close();
                remote = transfer.m_receiverListener;
            }
            else
            {
                transfer.m_receiver.close();
                remote = transfer.m_senderListener;
            }
            transfer.m_receiverConnection.start();
            remote.awaitCall();
            Thread.sleep(500);

            assertEquals(RecoverableFileChannel.RFC_CLOSED, transfer.m_sender.getChannelStatus().getStatus());
            assertEquals(RecoverableFileChannel.RFC_CLOSED, transfer.m_receiver.getChannelStatus().getStatus());
            assertTrue(logsExist(transfer.m_senderConnection, transfer.m_sender));
            assertTrue(logsExist(transfer.m_receiverConnection, transfer.m_receiver));
        }
    }

    @Test(timeout = 120000)
    public void pauseStopsTheSenderAndResumeCompletesTheFile() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel -> channel.setBlockSize(262144));
        File destination = new File(m_folder.getRoot(), "paused.received");
        transfer.accept(destination);
        while (transfer.m_sender.getChannelStatus().bytesTransferred() == 0)
            Thread.sleep(1);

        transfer.m_sender.pause();
        long position = transfer.m_sender.getChannelStatus().bytesTransferred();
        assertEquals("a block boundary", 0, position % 262144);
        Thread.sleep(300);
        assertEquals(position, transfer.m_sender.getChannelStatus().bytesTransferred());

        transfer.m_sender.resume();
        transfer.awaitEnd();
        FileTransferSupport.assertSameContent(source, destination);
        try
        {
            transfer.m_sender.close();
            fail("close on a finished channel was accepted");
        }
        catch (javax.jms.IllegalStateException e)
        {
        }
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

            OutputStream os = out.getChannelOutputStream();
            os.write(new byte[10000]);
            if (isClosing)
                out.close();
            else
                out.cancel();
            InputStream is = in.getChannelInputStream();
            try
            {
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
