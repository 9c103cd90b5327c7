/*
 * Tests the stream channel and its windowed sender and receiver against the in-memory broker. The
 * two end-to-end tests link a sending and a receiving channel by name through FileTransferExample.
 * A writer thread then pushes bytes while the test thread reads them. Other tests check that bad
 * settings and bad setup are refused, matching each error's message against the text looked up
 * under a key. The remaining tests drive WindowedReceiver and WindowedSender directly through the
 * two queues of WindowTestSupport, checking the sequence numbers of what was sent and acked.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.example.FileTransferExample;
import progress.message.jimpl.Connection;
import progress.message.jimpl.StreamMessage;
import progress.message.jimpl.channel.util.prAccessor;

public class StreamChannelTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private Connection newConnection() throws Exception
    {
        // Each call makes a new subfolder, so the sending and receiving connections of one test
        // get separate directories.
        return new Connection(m_folder.newFolder().getPath());
    }

    @Test(timeout = 60000)
    public void bytesWrittenOnOneSideAreReadOnTheOther() throws Exception
    {
        final StreamChannel out = new StreamChannel();
        ChannelAdmin senderAdmin = FileTransferExample.send(out, newConnection(), "stream.job");
        // The sender's connect finishes on the returned thread. That thread is joined only after
        // the receiving side has completed its connect and reported the connection, so the test
        // thread is free to set that side up first.
        Thread connecting = FileTransferExample.complete(senderAdmin);

        ChannelAdmin receiverAdmin = FileTransferExample.receive(newConnection(), "stream.job");
        StreamChannel in = (StreamChannel) receiverAdmin.getChannel();
        in.completeConnect();
        receiverAdmin.connectionMade();
        connecting.join();

        // More than window x fragment and not a multiple of the fragment size.
        final byte[] data = new byte[100003];
        // The fixed seed 7 makes the data the same on every run.
        new Random(7).nextBytes(data);
        // Lets the writer thread hand an exception to the test thread, which checks it after the
        // join.
        final Exception[] failure = new Exception[1];
        Thread writer = new Thread()
        {
            public void run()
            {
                try
                {
                    OutputStream os = out.getChannelOutputStream();
                    os.write(data);
                    // Closing the output stream ends the stream, so the reading loop below gets -1
                    // and stops.
                    os.close();
                }
                catch (Exception e)
                {
                    failure[0] = e;
                }
            }
        };
        writer.start();

        InputStream is = in.getChannelInputStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int length;
        // Reads up to 1000 bytes at a time until -1; the 100003 bytes take at least 101 reads.
        while ((length = is.read(buffer)) != -1)
            read.write(buffer, 0, length);
        is.close();
        // Joining before the asserts ensures the writer has finished and any failure it stored is
        // visible here.
        writer.join();

        assertArrayEquals(data, read.toByteArray());
        assertEquals(null, failure[0]);
        // A read after the stream has ended and been closed still returns -1 instead of throwing.
        assertEquals(-1, is.read());
    }

    @Test(timeout = 60000)
    public void aReadThatMeetsTheEndEndsTheStreamEvenOnceTheChannelIsClosed() throws Exception
    {
        final StreamChannel out = new StreamChannel();
        ChannelAdmin senderAdmin = FileTransferExample.send(out, newConnection(), "stream.end");
        Thread connecting = FileTransferExample.complete(senderAdmin);
        ChannelAdmin receiverAdmin = FileTransferExample.receive(newConnection(), "stream.end");
        StreamChannel in = (StreamChannel) receiverAdmin.getChannel();
        in.completeConnect();
        receiverAdmin.connectionMade();
        connecting.join();
        Thread writer = new Thread()
        {
            public void run()
            {
                try
                {
                    OutputStream os = out.getChannelOutputStream();
                    os.write(new byte[] { 1, 2, 3 });
                    os.close();
                }
                catch (Exception e)
                {
                }
            }
        };
        writer.start();

        // One read takes the three bytes and meets the end of the stream.
        InputStream is = in.getChannelInputStream();
        byte[] buffer = new byte[100];
        assertEquals(3, is.read(buffer, 0, 100));
        // The channel is closed after the read that reached the end; the next read must still
        // report -1 rather than fail.
        in.close();
        assertEquals(-1, is.read(buffer, 0, 100));
        writer.join();
    }

    @Test(timeout = 60000)
    public void harmlessMistakesAreRefusedWithTheirMessage() throws Exception
    {
        StreamChannel channel = new StreamChannel();
        // Each setter gets an out-of-range value (window 2, fragment 0, retry interval 0, retry
        // count -1) and must refuse it with the matching message.
        assertRefused("WINDOW_SIZE_TOO_SMALL", () -> channel.setWindowSize(2));
        assertRefused("INVALID_FRAGMENT_SIZE", () -> channel.setFragmentSize(0));
        assertRefused("INVALID_RETRY_INTERVAL", () -> channel.setRetryInterval(0));
        assertRefused("INVALID_RETRY_COUNT", () -> channel.setRetryCount(-1));

        ChannelAdmin admin = FileTransferExample.send(channel, newConnection(), "stream.mistakes");
        // The admin already holds this channel from send, so a second connect is refused as
        // CHANNEL_IS_ACTIVE.
        assertRefused("CHANNEL_IS_ACTIVE", () -> admin.connect(new StreamMessage(), newConnection()));

        StreamMessage header = new StreamMessage();
        ChannelAdmin other = new ChannelAdmin();
        other.setChannel(new StreamChannel());
        // Connecting a fresh channel fills the header. Building a channel from that header on a
        // connection with persistence turned on must then be refused.
        other.connect(header, newConnection());
        Connection persistent = newConnection();
        persistent.setPersistenceEnabled(true);
        assertRefused("CLIENT_SIDE_PERSISTENCE_UNSUPPORTED",
            () -> new ChannelAdmin().initChannelFromMessage(header, persistent));

        StreamMessage notAChannel = new StreamMessage();
        // The subclass reports a class that is not a Channel. Connect writes that name into the
        // message, and building from it throws InstantiationException carrying the class name.
        other.setChannel(new StreamChannel()
        {
            public String getChannelClassName()
            {
                return "java.lang.String";
            }
        });
        other.connect(notAChannel, newConnection());
        try
        {
            new ChannelAdmin().initChannelFromMessage(notAChannel, newConnection());
            fail("a class that is not a Channel was accepted");
        }
        catch (InstantiationException e)
        {
            assertEquals("java.lang.String", e.getMessage());
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions, so the lambdas can call methods that throw
     * JMSException.
     */
    interface Call
    {
        void run() throws Exception;
    }

    /**
     * Fails when the call returns normally. A JMSException must carry exactly the text prAccessor
     * gives for key, and any other exception escapes and fails the test.
     */
    static void assertRefused(String key, Call call) throws Exception
    {
        try
        {
            call.run();
            fail(key + " expected");
        }
        catch (JMSException e)
        {
            assertEquals(prAccessor.getString(key), e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void windowedReceiverKeepsOrderDropsDuplicatesAndAcksCumulatively() throws Exception
    {
        WindowTestSupport support = new WindowTestSupport(newConnection());
        WindowedReceiver receiver = new WindowedReceiver(support.m_ackSender, false);

        // SN 0 is accepted, SN 2 is refused because SN 1 is missing, and then SN 1 is accepted. No
        // ack is sent yet, so the last good ack stays -1 and the ack queue is empty.
        assertTrue(receiver.accept(support.message(0, 9)));
        assertFalse("past a gap", receiver.accept(support.message(2, 9)));
        assertTrue(receiver.accept(support.message(1, 9)));
        assertEquals(-1, receiver.getLastGoodAckSN());
        support.assertAcks();

        // The explicit ack advances the last good ack to 1. A repeat of SN 1 is then refused as a
        // duplicate.
        receiver.ack(1);
        assertEquals(1, receiver.getLastGoodAckSN());
        assertFalse("duplicate", receiver.accept(support.message(1, 9)));
        // Two acks, both for SN 1 of window 9: the ack and the re-ack of the duplicate.
        support.assertAcks(1, 9, 1, 9);

        // Negative SNs are bypass messages. Only -3 of window 4 yields an ack; its resend is
        // refused, and the ack queue ends empty.
        assertTrue("bypass all", receiver.accept(support.message(-2, 9)));
        assertTrue(receiver.accept(support.message(-3, 4)));
        assertFalse("bypass resend", receiver.accept(support.message(-3, 4)));
        support.assertAcks(-3, 4);

        // Restoring at 5 sets the last good ack to 4, one below, so SN 5 is accepted next in
        // order.
        receiver.restoreReceiver(5);
        assertEquals(4, receiver.getLastGoodAckSN());
        assertTrue(receiver.accept(support.message(5, 9)));
    }

    @Test(timeout = 60000)
    public void windowedSenderBlocksOnAFullWindowResendsAndTakesCumulativeAcks() throws Exception
    {
        WindowTestSupport support = new WindowTestSupport(newConnection());
        // Window of 3 fragments, 5 retries, 1000 ms between retries.
        final WindowedSender sender = support.windowedSender(3, 5, 1000);
        for (int count = 0; count < 3; count++)
            sender.send(ChannelAdmin.buildFragment(new byte[] { (byte) count }));
        support.assertSent(0, 1, 2);

        // The fourth send must block while the window is full, so it runs on its own thread.
        Thread fourth = new Thread()
        {
            public void run()
            {
                try
                {
                    sender.send(ChannelAdmin.buildFragment(new byte[] { 3 }));
                }
                catch (JMSException e)
                {
                }
            }
        };
        fourth.start();
        // No ack within the retry interval: the whole window is sent again.
        support.assertSent(0, 1, 2);
        assertTrue(fourth.isAlive());

        // One cumulative ack frees the window for the fourth.
        sender.ack(1);
        // Waits up to 5 s for the blocked send to go through.
        fourth.join(5000);
        assertFalse(fourth.isAlive());
        // Resends of SNs 0 to 2 may arrive before SN 3, so they are passed over.
        support.awaitSent(3);
        sender.ack(3);
        sender.waitForAllMessagesAcked(2, 4, 1000);

        // A clear keeps the next SN when nothing is pending, and else goes back to the oldest
        // unacked one, so nothing acked is sent again.
        sender.clear();
        sender.send(ChannelAdmin.buildFragment(new byte[] { 4 }));
        // Everything is acked, so the clear kept the next SN at 4.
        support.assertSent(4);
        sender.clear();
        sender.send(ChannelAdmin.buildFragment(new byte[] { 4 }));
        // SN 4 was still unacked, so the clear went back to it and 4 is sent again.
        support.assertSent(4);
    }

    @Test(timeout = 60000)
    public void aStaleBypassAckDoesNotHideTheAwaitedOne() throws Exception
    {
        WindowTestSupport support = new WindowTestSupport(newConnection());
        // Window of 3, 2 retries, 1000 ms between retries.
        final WindowedSender sender = support.windowedSender(3, 2, 1000);
        final Exception[] failure = new Exception[1];
        Thread bypass = new Thread()
        {
            public void run()
            {
                try
                {
                    // Each bypass send waits for its own ack, so they run off the test thread.
                    // Their SNs go -3 and then -4.
                    sender.sendBypassDupDetectOrder(ChannelAdmin.buildFragment(new byte[] { 1 }));
                    sender.sendBypassDupDetectOrder(ChannelAdmin.buildFragment(new byte[] { 2 }));
                }
                catch (Exception e)
                {
                    failure[0] = e;
                }
            }
        };
        bypass.start();
        support.assertSent(-3);
        sender.ack(-3);
        support.assertSent(-4);
        // The first ack comes again while the second bypass message waits for its own.
        sender.ack(-3);
        sender.ack(-4);
        // 2500 ms is a little over two retry intervals. A send still waiting for -4 after the
        // repeated -3 ack leaves the thread alive and fails the assert below.
        bypass.join(2500);
        assertFalse("the bypass send went on retrying", bypass.isAlive());
        assertEquals(null, failure[0]);
    }
}
