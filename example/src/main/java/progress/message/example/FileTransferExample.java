package progress.message.example;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Session;

import progress.message.jclient.Channel;
import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jclient.channel.RecoverableFileChannel;
import progress.message.jclient.channel.RecoverableFileChannelFactory;
import progress.message.jimpl.Connection;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.QueueSession;
import progress.message.jimpl.StreamMessage;
import progress.message.jimpl.channel.ChannelAdmin;

/**
 * Sends a file from one connection to another in one JVM, doing the part of the client runtime:
 * the channel rides on a header message sent through a queue.
 *
 * Usage: FileTransferExample source-file destination-file sender-store receiver-store
 */
public class FileTransferExample
{
    /**
     * The sending runtime: attaches the channel to a header message and sends that message.
     *
     * @return the admin of the sending side, to be completed with complete()
     */
    public static ChannelAdmin send(Channel channel, Connection connection, String queueName) throws JMSException
    {
        // The header goes out only after connect() and preSend() have run on it, so the message
        // that is sent already carries the channel.
        ChannelAdmin admin = new ChannelAdmin();
        admin.setChannel(channel);
        StreamMessage header = new StreamMessage();
        admin.connect(header, connection);
        admin.preSend();
        // This session serves only this one send and is closed right after it.
        QueueSession session = new QueueSession(connection, false, Session.AUTO_ACKNOWLEDGE, "example-send");
        session.createSender(session.createQueue(queueName)).send(header);
        session.close();
        return admin;
    }

    /**
     * The sending runtime, once the header is sent: completes the connection on its own thread,
     * since it waits for the receiver to accept.
     */
    public static Thread complete(final ChannelAdmin admin)
    {
        // The completion runs on its own thread because internalCompleteConnection() waits for the
        // receiver to accept. Sender and receiver share one JVM, so the main thread must stay free
        // to run receive() and completeConnect(), which give that acceptance.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    admin.internalCompleteConnection();
                    admin.connectionMade();
                }
                catch (JMSException e)
                {
                    // A failure is only printed; the thread ends and nothing is handed back to the
                    // caller.
                    e.printStackTrace();
                }
            }
        }, "sender-connect");
        thread.start();
        return thread;
    }

    /**
     * The receiving runtime: receives the header message and builds the channel from it.
     *
     * @return the admin of the receiving side; its getChannel() is the user's channel
     */
    public static ChannelAdmin receive(Connection connection, String queueName) throws Exception
    {
        QueueSession session = new QueueSession(connection, false, Session.AUTO_ACKNOWLEDGE, "example-receive");
        QueueReceiver receiver = new QueueReceiver(session, session.createQueue(queueName), null);
        // Messages are delivered only after start(), so receive() below would get nothing without
        // it.
        session.start();
        // Waits at most 30000 ms, 30 seconds, for the header message.
        progress.message.jimpl.Message header = (progress.message.jimpl.Message) receiver.receive(30000);
        session.close();
        ChannelAdmin admin = new ChannelAdmin();
        admin.initChannelFromMessage(header, connection);
        return admin;
    }

    /**
     * Waits for a channel's end and prints its final status.
     */
    static class Listener implements ChannelListener
    {
        private String m_side;
        private boolean m_isDone = false;

        Listener(String side)
        {
            m_side = side;
        }

        public synchronized void onChannelStatus(Channel channel, Exception e)
        {
            try
            {
                ChannelStatus status = channel.getChannelStatus();
                System.out.println(m_side + ": status " + status.getStatus() + ", " + status.bytesTransferred()
                    + " bytes transferred of " + status.bytesToTransfer() + (e == null ? "" : ", error: " + e));
            }
            catch (JMSException je)
            {
                je.printStackTrace();
            }
            // Set even when reading the status failed, so waitForEnd() still returns.
            m_isDone = true;
            notifyAll();
        }

        synchronized void waitForEnd() throws InterruptedException
        {
            // The loop covers a status that came before the wait started and a wakeup without a
            // status.
            while (!m_isDone)
                wait();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Exactly four arguments are needed; any other count exits with status 2.
        if (args.length != 4)
        {
            System.err.println("Usage: FileTransferExample source-file destination-file sender-store receiver-store");
            System.exit(2);
        }
        Connection senderConnection = new Connection(args[2]);
        Connection receiverConnection = new Connection(args[3]);

        RecoverableFileChannel channel = RecoverableFileChannelFactory.createRecoverableFileChannel(new File(args[0]));
        Listener sender = new Listener("sender");
        channel.setChannelListener(sender);
        ChannelAdmin senderAdmin = send(channel, senderConnection, "example.files");
        complete(senderAdmin);

        ChannelAdmin receiverAdmin = receive(receiverConnection, "example.files");
        RecoverableFileChannel received = (RecoverableFileChannel) receiverAdmin.getChannel();
        Listener receiver = new Listener("receiver");
        received.setChannelListener(receiver);
        // This accepts the channel and sends the SYN_ACK that the sender's completion thread waits
        // for.
        received.completeConnect();
        receiverAdmin.connectionMade();
        // Save is called before waiting on either listener.
        received.save(new File(args[1]));

        // Both ends must report before System.exit(0), which would otherwise stop the transfer on
        // its threads.
        sender.waitForEnd();
        receiver.waitForEnd();
        System.exit(0);
    }
}
