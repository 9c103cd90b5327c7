/*
 * Tests what RecoverableFileChannel does when one side stops acting: the other side retries every
 * 200 ms, twice, and then tells its listener RFC_RETRY_TIMEOUT. RetryListener records each status.
 * On a retry timeout it checks that save is refused, then either continues the transfer or lets it
 * be cancelled. The four tests cover a receiver that saves late, a sender listener that does not
 * continue, a sender that is paused mid-transfer, and an error sent from the far side.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class RetryTimeoutTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * A listener that records the status of each call; during a retry timeout it keeps the
     * transfer going if asked to.
     */
    static class RetryListener extends FileTransferSupport.Recorder
    {
        /**
         * The statuses are kept in call order. awaitStatus blocks in wait on this listener's
         * monitor until the list holds the status, so it depends on that monitor being notified
         * after each call.
         */
        List<Integer> m_statuses = new ArrayList<Integer>();
        boolean m_isContinuing;
        Exception m_saveRefusal;

        RetryListener(boolean isContinuing)
        {
            m_isContinuing = isContinuing;
            m_action = channel ->
            {
                // The status is recorded before anything else, so awaitStatus can see the retry
                // timeout even if save or continueTransfer throws.
                m_statuses.add(Integer.valueOf(m_status));
                if (m_status == RecoverableFileChannel.RFC_RETRY_TIMEOUT)
                {
                    try
                    {
                        // Saving during a retry timeout must be refused. The refusal is kept so
                        // the test can compare its message with SAVE_IN_RETRY_TIMEOUT.
                        channel.save(new File("never"));
                    }
                    catch (JMSException e)
                    {
                        m_saveRefusal = e;
                    }
                    if (m_isContinuing)
                        channel.continueTransfer();
                }
            };
        }

        synchronized void awaitStatus(int status) throws InterruptedException
        {
            while (!m_statuses.contains(Integer.valueOf(status)))
                wait();
        }
    }

    /**
     * Every transfer here retries each 200 ms, at most twice. When a listener is given, it is
     * installed on the sender and also replaces m_senderListener, so waiting on the transfer waits
     * on this listener.
     */
    private FileTransferSupport transfer(File source, RetryListener senderListener) throws Exception
    {
        FileTransferSupport transfer = new FileTransferSupport(source, m_folder.newFolder(), channel ->
        {
            channel.setRetryInterval(200);
            channel.setRetryCount(2);
            if (senderListener != null)
                channel.setChannelListener(senderListener);
        });
        if (senderListener != null)
            transfer.m_senderListener = senderListener;
        return transfer;
    }

    @Test(timeout = 120000)
    public void senderListenerContinuesWhileTheReceiverDelaysSaving() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 300000);
        RetryListener listener = new RetryListener(true);
        FileTransferSupport transfer = transfer(source, listener);
        // The receiver connects but does not save, so the sender's retries run out. The listener
        // is then called with error code -3001 and continues the transfer.
        transfer.m_receiver.completeConnect();
        listener.awaitStatus(RecoverableFileChannel.RFC_RETRY_TIMEOUT);
        assertEquals("-3001", ((JMSException) listener.m_exception).getErrorCode());
        assertEquals(progress.message.jimpl.channel.util.prAccessor.getString("SAVE_IN_RETRY_TIMEOUT"), listener.m_saveRefusal.getMessage());

        File destination = new File(m_folder.getRoot(), "late");
        // The late save lets the transfer finish. The final listener call must carry no exception,
        // even though the earlier timeout call did.
        transfer.m_receiver.save(destination);
        listener.awaitStatus(RecoverableFileChannel.RFC_TRANSFER_COMPLETE);
        transfer.m_receiverListener.awaitCall();
        FileTransferSupport.assertSameContent(source, destination);
        assertEquals(null, listener.m_exception);
    }

    @Test(timeout = 120000)
    public void withoutContinueTheChannelIsCancelledImplicitly() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 300000);
        RetryListener listener = new RetryListener(false);
        FileTransferSupport transfer = transfer(source, listener);
        final List<JMSException> asyncErrors = new ArrayList<JMSException>();
        // This collects the errors the sender's connection reports asynchronously. An implicit
        // cancel must report exactly one, with code -3005.
        transfer.m_senderConnection.setExceptionListener(e -> asyncErrors.add(e));
        transfer.m_receiver.completeConnect();

        listener.awaitStatus(RecoverableFileChannel.RFC_CANCELLED);
        assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_sender.getChannelStatus().getStatus());
        assertEquals(1, asyncErrors.size());
        assertEquals("-3005", asyncErrors.get(0).getErrorCode());
        // The receiver is told with CANCEL.
        FileTransferSupport.await(() -> transfer.m_receiver.getChannelStatus().getStatus() == RecoverableFileChannel.RFC_CANCELLED);
        assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_receiver.getChannelStatus().getStatus());
    }

    @Test(timeout = 120000)
    public void receiverListenerIsToldWhenThePausedSenderStopsSending() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        // The sender is paused after the receiver accepts, so it is now the receiver that runs out
        // of retries. If the listener continues, resuming the sender completes the file. If it
        // does not, both sides end cancelled, and the paused sender is resumed afterwards.
        for (boolean isContinuing : new boolean[] { true, false })
        {
            FileTransferSupport transfer = transfer(source, null);
            RetryListener listener = new RetryListener(isContinuing);
            transfer.m_receiverListener = listener;
            transfer.m_receiver.setChannelListener(listener);
            transfer.m_receiver.setRetryInterval(200);
            transfer.m_receiver.setRetryCount(2);
            File destination = new File(m_folder.getRoot(), "paused" + isContinuing);
            transfer.accept(destination);
            transfer.m_sender.pause();
            listener.awaitStatus(RecoverableFileChannel.RFC_RETRY_TIMEOUT);
            if (isContinuing)
            {
                transfer.m_sender.resume();
                listener.awaitStatus(RecoverableFileChannel.RFC_TRANSFER_COMPLETE);
                FileTransferSupport.assertSameContent(source, destination);
            }
            else
            {
                listener.awaitStatus(RecoverableFileChannel.RFC_CANCELLED);
                FileTransferSupport.await(() -> transfer.m_sender.getChannelStatus().getStatus() == RecoverableFileChannel.RFC_CANCELLED);
                assertEquals(RecoverableFileChannel.RFC_CANCELLED, transfer.m_sender.getChannelStatus().getStatus());
                transfer.m_sender.resume();
            }
        }
    }

    @Test(timeout = 120000)
    public void anErrorFromTheRemoteSideEndsTheTransferWithRemoteError() throws Exception
    {
        File source = FileTransferSupport.randomFile(m_folder.getRoot(), 3000000);
        for (boolean isReceiverFailing : new boolean[] { true, false })
        {
            FileTransferSupport transfer = transfer(source, null);
            transfer.accept(new File(m_folder.getRoot(), "failing" + isReceiverFailing));
            // The loop alternates which side fails. The listener on the other side must be told
            // with RFC_REMOTE_ERROR, and must get the same code and message, wrapped as a
            // JMSChannelException.
            RecoverableFileChannel failing = isReceiverFailing ? transfer.m_receiver : transfer.m_sender;
            FileTransferSupport.Recorder told = isReceiverFailing ? transfer.m_senderListener : transfer.m_receiverListener;
            // What a side sends when its file fails.
            failing.sendErrorMessage(ChannelAdmin.buildError(-3007, "disk failed"));

            told.awaitCall();
            assertEquals(RecoverableFileChannel.RFC_REMOTE_ERROR, told.m_status);
            assertEquals("-3007", ((JMSException) told.m_exception).getErrorCode());
            assertEquals("disk failed", told.m_exception.getMessage());
            assertTrue(told.m_exception instanceof JMSChannelException);
            // Cancelling the failing side ends its channel before the next case starts.
            failing.cancel();
        }
    }
}
