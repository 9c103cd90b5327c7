/*
 * Builds the sending and receiving ends of a recoverable file transfer for the channel tests, each
 * on its own Connection whose local store is a subfolder of the given folder. The constructor
 * creates the sender from a file, lets a Setup adjust it, keeps the thread that
 * FileTransferExample.complete returns, and creates the receiver on the same queue; accept then
 * completes the receiver's side and joins that thread. Recorder listeners note each status call
 * and let tests block until one arrives, and static helpers make seeded random files, locate
 * channel logs, compare contents and poll conditions.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import progress.message.example.FileTransferExample;
import progress.message.jclient.Channel;
import progress.message.jclient.ChannelListener;
import progress.message.jclient.channel.RecoverableFileChannelFactory;
import progress.message.jimpl.Connection;

/**
 * The two sides of a file transfer, joined as the runtime joins them (FileTransferExample).
 */
class FileTransferSupport
{
    /**
     * Incremented for each queue and each random file, giving names such as files.0 and source1 so
     * no two of them clash.
     */
    private static int s_count = 0;

    Connection m_senderConnection;
    Connection m_receiverConnection;
    RecoverableFileChannel m_sender;
    RecoverableFileChannel m_receiver;
    Recorder m_senderListener = new Recorder();
    Recorder m_receiverListener = new Recorder();
    ChannelAdmin m_senderAdmin;
    Thread m_connecting;

    /**
     * Connects a sender of source with a receiver; the receiver is accepted but not saving yet.
     *
     * @param setup called on the sending channel before it connects, may be null
     */
    FileTransferSupport(File source, File folder, Setup setup) throws Exception
    {
        m_senderConnection = new Connection(new File(folder, "sender").getPath());
        m_receiverConnection = new Connection(new File(folder, "receiver").getPath());
        m_sender = (RecoverableFileChannel) RecoverableFileChannelFactory.createRecoverableFileChannel(source);
        m_sender.setChannelListener(m_senderListener);
        if (setup != null)
            setup.setUp(m_sender);
        // Each transfer gets its own queue so that its messages never reach another transfer's
        // receiver.
        String queue = "files." + s_count++;
        m_senderAdmin = FileTransferExample.send(m_sender, m_senderConnection, queue);
        m_connecting = FileTransferExample.complete(m_senderAdmin);
        m_receiver = (RecoverableFileChannel) FileTransferExample.receive(m_receiverConnection, queue).getChannel();
        m_receiver.setChannelListener(m_receiverListener);
    }

    /**
     * Accepts the channel and saves to destination, then waits until the sender runs.
     */
    void accept(File destination) throws Exception
    {
        m_receiver.completeConnect();
        m_receiver.save(destination);
        // Joining after completeConnect makes accept return only once the sender's connect thread
        // has ended.
        m_connecting.join();
    }

    /**
     * Waits for one call on each listener; it returns at once for a listener that has already been
     * called.
     */
    void awaitEnd() throws InterruptedException
    {
        m_senderListener.awaitCall();
        m_receiverListener.awaitCall();
    }

    static File log(Connection connection, RecoverableFileChannel channel, int number)
    {
        // For channel ID X and number 1 this is <store>/Channel/ChanX_1.log.
        return new File(connection.getLocalStoreDirectory(),
            "Channel" + File.separator + "Chan" + channel.getChannelID() + "_" + number + ".log");
    }

    static File randomFile(File folder, int length) throws IOException
    {
        byte[] data = new byte[length];
        // The generator is seeded with the length, so two files of the same length, such as two
        // 3000000-byte sources, hold the same bytes.
        new Random(length).nextBytes(data);
        File file = new File(folder, "source" + s_count++);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    static void assertSameContent(File expected, File actual) throws IOException
    {
        // Both files are read whole into memory and compared byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath())));
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Waits until condition holds, ten seconds at the most.
     */
    static void await(Condition condition) throws Exception
    {
        // At most 1000 polls 10 ms apart, about ten seconds; it returns without failing if the
        // condition never holds, so callers assert afterwards.
        for (int count = 0; !condition.holds() && count < 1000; count++)
            Thread.sleep(10);
    }

    interface Setup
    {
        void setUp(RecoverableFileChannel channel) throws Exception;
    }

    /**
     * Records each call of a channel listener; an action may run inside the call.
     */
    static class Recorder implements ChannelListener
    {
        int m_calls = 0;
        Exception m_exception;
        int m_status = -1;
        long m_bytesTransferred;
        long m_bytesToTransfer;
        boolean m_logsExisted;
        Setup m_action;
        Exception m_actionFailure;

        /**
         * Synchronized so that awaitCall's wait and the notifyAll here share one monitor.
         */
        public synchronized void onChannelStatus(Channel channel, Exception e)
        {
            RecoverableFileChannel rfc = (RecoverableFileChannel) channel;
            try
            {
                m_status = rfc.getChannelStatus().getStatus();
                m_bytesTransferred = rfc.getChannelStatus().bytesTransferred();
                m_bytesToTransfer = rfc.getChannelStatus().bytesToTransfer();
                String id = rfc.getChannelID();
                File logs = new File(rfc.getWorkingDirectory(), "Channel");
                // True only if both log 1 and log 2 of this channel exist at the time of the call.
                m_logsExisted = new File(logs, "Chan" + id + "_1.log").exists() && new File(logs, "Chan" + id + "_2.log").exists();
                if (m_action != null)
                    m_action.setUp(rfc);
            }
            catch (Exception x)
            {
                // An exception from reading the status or from the action is stored rather than
                // thrown back into the channel, and the call is still counted.
                m_actionFailure = x;
            }
            m_calls++;
            m_exception = e;
            notifyAll();
        }

        synchronized void awaitCall() throws InterruptedException
        {
            // The loop recheck guards against waking before any call has been counted.
            while (m_calls == 0)
                wait();
        }
    }
}
