/*
 * Tests restarting a file transfer after its process died. main runs in a child JVM and starts a
 * real transfer. It then halts the JVM with Runtime.halt, which runs no shutdown hooks, so the
 * recovery logs of both stores are left as they were at that moment. The parent test then restores
 * the single unfinished channel of each store through ChannelAdmin, continues both sides together
 * and compares the files. Further tests cover an encrypting receiver, a receiver that already had
 * the whole file, torn log files, ChannelRecoveryFile and the record recoverers, and UUID
 * duplicate detection on recovery.
 */
package progress.message.jimpl.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static progress.message.jimpl.channel.StreamChannelTest.assertRefused;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.example.FileTransferExample;
import progress.message.jclient.channel.RecoverableFileChannelFactory;
import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.channel.util.ChannelQueueSession;

public class RecoveryTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Runs in a child JVM: starts a transfer and halts the JVM part way, or, with "complete",
     * once the receiver has the whole file but the sender has not heard so.
     *
     * Arguments: source destination sender-store receiver-store mode receiver's-DESede-key UUID
     * (the last two may be empty)
     */
    public static void main(String[] args) throws Exception
    {
        // args follow the order runChild passes them: 0 source, 1 destination, 2 and 3 the sender
        // and receiver store folders, 4 the mode, 5 the Base64 key and 6 the UUID.
        final boolean isComplete = args[4].equals("complete");
        final Connection senderConnection = new Connection(args[2]);
        RecoverableFileChannel sender =
            (RecoverableFileChannel) RecoverableFileChannelFactory.createRecoverableFileChannel(new File(args[0]));
        // With 65536-byte blocks, part mode halts once at least 6 × 65536 = 393216 bytes have
        // arrived, so a 3000003-byte file stops well before its end.
        sender.setBlockSize(65536);
        if (args[6].length() > 0)
            sender.setUUID(args[6], 600000);
        final ChannelAdmin senderAdmin = FileTransferExample.send(sender, senderConnection, "recovery");
        // The sender's side of the connection completes on its own thread while the main thread
        // connects and saves as the receiver.
        new Thread(() ->
        {
            try
            {
                senderAdmin.internalCompleteConnection();
                // The acks of the receiver no longer reach the sender.
                if (isComplete)
                    senderConnection.stop();
                senderAdmin.connectionMade();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();

        RecoverableFileChannel receiver =
            (RecoverableFileChannel) FileTransferExample.receive(new Connection(args[3]), "recovery").getChannel();
        // Any listener call halts the child with status 0. In complete mode that call is how the
        // child ends once the receiver holds the whole file, while the sender never hears of it.
        receiver.setChannelListener((channel, e) -> Runtime.getRuntime().halt(0));
        if (args[5].length() > 0)
            receiver.setDESede(new SecretKeySpec(Base64.getDecoder().decode(args[5]), "DESede"));
        receiver.completeConnect();
        receiver.save(new File(args[1]));
        if (!isComplete)
        {
            // This polls every millisecond until six blocks have been received, then halts
            // mid-transfer. That leaves logs that the parent must restore.
            while (receiver.getChannelStatus().bytesTransferred() < 6 * 65536)
                Thread.sleep(1);
            Runtime.getRuntime().halt(0);
        }
        // If nothing has halted the JVM within 60 seconds, exit status 1 fails the assertion in
        // runChild.
        Thread.sleep(60000);
        Runtime.getRuntime().halt(1);
    }

    private File m_source;
    private File m_destination;
    private File m_senderStore;
    private File m_receiverStore;

    /**
     * Each run creates a new source file and new store folders, and records them in the fields for
     * the test's later checks. The child runs this class's main with the same java binary and
     * class path. inheritIO lets its output appear in the test log, and only exit status 0 counts
     * as the planned halt.
     */
    private void runChild(int length, String mode, String key, String uuid) throws Exception
    {
        m_source = FileTransferSupport.randomFile(m_folder.getRoot(), length);
        m_destination = new File(m_folder.getRoot(), "destination");
        m_senderStore = m_folder.newFolder();
        m_receiverStore = m_folder.newFolder();
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), RecoveryTest.class.getName(), m_source.getPath(),
            m_destination.getPath(), m_senderStore.getPath(), m_receiverStore.getPath(), mode,
            key, uuid).inheritIO().start();
        assertEquals(0, child.waitFor());
    }

    /**
     * Restores the one unfinished channel of a side, checking the admin calls that find it.
     */
    private static RecoverableFileChannel restore(Connection connection) throws Exception
    {
        // Each admin query is checked against the others. There must be exactly one unfinished ID,
        // it must be found by name, and after restoring it the list of unfinished channels must be
        // exactly that channel, carrying the same ID.
        ChannelAdmin admin = new ChannelAdmin();
        assertTrue(admin.hasUnfinishedChannels(connection));
        List<?> ids = Collections.list(admin.getUnfinishedChannelIDs(connection));
        assertEquals(1, ids.size());
        String id = (String) ids.get(0);
        assertTrue(admin.hasUnfinishedChannel(id, connection));
        RecoverableFileChannel channel = (RecoverableFileChannel) admin.restoreChannel(id, connection);
        assertEquals(Collections.singletonList(channel), Collections.list(admin.getUnfinishedChannels(connection)));
        assertEquals(id, channel.getChannelID());
        return channel;
    }

    /**
     * Continues both restored channels, each on its own thread, and waits for both listeners.
     */
    private void continueBoth(RecoverableFileChannel sender, RecoverableFileChannel receiver) throws Exception
    {
        FileTransferSupport.Recorder senderListener = new FileTransferSupport.Recorder();
        FileTransferSupport.Recorder receiverListener = new FileTransferSupport.Recorder();
        sender.setChannelListener(senderListener);
        receiver.setChannelListener(receiverListener);
        // The array lets the sender thread report its exception to the test thread. The failure is
        // checked only after join, so a sender that throws fails the test here and not silently.
        final Exception[] failures = new Exception[2];
        Thread continuing = new Thread(() ->
        {
            try
            {
                sender.continueTransfer();
            }
            catch (Exception e)
            {
                failures[0] = e;
            }
        });
        continuing.start();
        // The receiver continues on the test thread while the sender continues on the other, so
        // both sides resume at the same time.
        receiver.continueTransfer();
        continuing.join();
        assertNull(failures[0]);
        senderListener.awaitCall();
        receiverListener.awaitCall();

        assertNull(senderListener.m_exception);
        assertNull(receiverListener.m_exception);
        assertEquals(RecoverableFileChannel.RFC_TRANSFER_COMPLETE, senderListener.m_status);
        assertEquals(RecoverableFileChannel.RFC_TRANSFER_COMPLETE, receiverListener.m_status);
        // The logs are deleted once the listener returns.
        for (File store : new File[] { m_senderStore, m_receiverStore })
        {
            // Recovery logs live in a Channel folder inside each store. The test waits until that
            // folder is empty and then asserts it.
            File logs = new File(store, "Channel");
            FileTransferSupport.await(() -> logs.list().length == 0);
            assertEquals(0, logs.list().length);
        }
    }

    @Test(timeout = 180000)
    public void transferStoppedPartWayIsRestoredAndCompleted() throws Exception
    {
        // With 3000003 bytes and a halt after at least 393216, the restored receiver position must
        // lie between these two values.
        runChild(3000003, "part", "", "");

        RecoverableFileChannel sender = restore(new Connection(m_senderStore.getPath()));
        RecoverableFileChannel receiver = restore(new Connection(m_receiverStore.getPath()));
        // Restored channels report their file names as absolute paths, even though the child was
        // given the paths as they stood.
        assertEquals(m_source.getAbsolutePath(), sender.getFilename());
        assertEquals(m_destination.getAbsolutePath(), receiver.getFilename());
        assertTrue(receiver.getCurrentPos() >= 6 * 65536);
        assertTrue(receiver.getCurrentPos() < 3000003);
        assertTrue(sender.getCurrentPos() > 0);

        continueBoth(sender, receiver);
        FileTransferSupport.assertSameContent(m_source, m_destination);
    }

    @Test(timeout = 180000)
    public void encryptedTransferGoesOnWritingTheSameEncryptedFile() throws Exception
    {
        // A fresh DESede key is given to the child's receiver as Base64. After the restore it is
        // set again, because the continued receiver must keep writing with the same key.
        Key key = KeyGenerator.getInstance("DESede").generateKey();
        runChild(1000003, "part", Base64.getEncoder().encodeToString(key.getEncoded()), "");

        RecoverableFileChannel sender = restore(new Connection(m_senderStore.getPath()));
        RecoverableFileChannel receiver = restore(new Connection(m_receiverStore.getPath()));
        receiver.setDESede(key);
        continueBoth(sender, receiver);
        // The saved file must differ from the source, showing that the receiver wrote encrypted
        // data.
        assertFalse(Arrays.equals(Files.readAllBytes(m_source.toPath()), Files.readAllBytes(m_destination.toPath())));

        // Decrypted by sending it with the key, the saved file is the source.
        FileTransferSupport transfer = new FileTransferSupport(m_destination, m_folder.newFolder(),
            channel -> channel.setDESede(key));
        File decrypted = new File(m_folder.getRoot(), "decrypted");
        transfer.accept(decrypted);
        transfer.awaitEnd();
        FileTransferSupport.assertSameContent(m_source, decrypted);
    }

    @Test(timeout = 180000)
    public void receiverThatHadEverythingSendsCompleteAndTheSenderFinishes() throws Exception
    {
        // 12000 bytes is less than one 65536-byte block. In complete mode the receiver holds all
        // of it and is complete, but the sender, whose connection was stopped, is not.
        runChild(12000, "complete", "", "");

        RecoverableFileChannel sender = restore(new Connection(m_senderStore.getPath()));
        RecoverableFileChannel receiver = restore(new Connection(m_receiverStore.getPath()));
        assertEquals(12000, receiver.getCurrentPos());
        assertTrue(receiver.isComplete());
        assertFalse(sender.isComplete());

        continueBoth(sender, receiver);
        FileTransferSupport.assertSameContent(m_source, m_destination);
    }

    @Test(timeout = 60000)
    public void tornRecoveryFilesAreDeletedAndOnlyRestoredChannelsContinue() throws Exception
    {
        // The log name is "Chan", then the channel ID "42torn", then "_1.log". The seven bytes
        // written are too few to restore a channel from.
        File channels = m_folder.newFolder("store", "Channel");
        File torn = new File(channels, "Chan42torn_1.log");
        FileOutputStream out = new FileOutputStream(torn);
        out.write(new byte[] { 0, 0, 0, 7, 1, 2, 3 });
        out.close();
        Connection connection = new Connection(channels.getParent());
        ChannelAdmin admin = new ChannelAdmin();
        // The channel is still reported as unfinished by its name, but restoring it returns null
        // and deletes the torn file.
        assertTrue(admin.hasUnfinishedChannel("42torn", connection));
        assertNull(admin.restoreChannel("42torn", connection));
        assertFalse(torn.exists());

        RecoverableFileChannel fresh = (RecoverableFileChannel)
            RecoverableFileChannelFactory.createRecoverableFileChannel(FileTransferSupport.randomFile(m_folder.getRoot(), 10));
        // A channel that was created new and never restored cannot continue a transfer.
        assertRefused("ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL", () -> fresh.continueTransfer());
    }

    @Test(timeout = 60000)
    public void aShorterSaveStaysValidAndAnUndoneRecordIsReadAgain() throws Exception
    {
        // The log is for channel ID 7 and is created under the store's Channel folder, like the
        // logs above.
        File log = new File(m_folder.newFolder("store", "Channel"), "Chan7_1.log");
        ChannelRecoveryFile file = new ChannelRecoveryFile(log.getPath());
        ReceiverSaverVisitor saver = new ReceiverSaverVisitor(null);
        saver.setChannelClassName(RecoverableFileChannel.class.getName());
        saver.setLocalQueueName("local");
        saver.setRemoteQueueName("remote");
        saver.setChannelID("7");
        // The name mixes 1-, 2- and 3-byte UTF-8 characters, so the first save is longer than the
        // second save, which has no name.
        saver.setFilename("d\u00e9st\u20ac");
        file.save(saver);
        // The next save has no file name, so it is shorter.
        saver.setFilename(null);
        file.setBlockNum(1);
        file.save(saver);
        file.close();
        ChannelRecoveryFile restored = new ChannelRecoveryFile(log.getPath());
        // The restore must read the later, shorter save, which gives block number 1. Leftover
        // bytes from the first save must not spoil it.
        restored.restore();
        assertEquals(1, restored.getBlockNum());
        restored.unrestore();

        // A receiver record, then a sender record, each with a name of multibyte characters.
        RandomAccessFile raf = new RandomAccessFile(new File(m_folder.getRoot(), "records"), "rw");
        saver.setFilename("d\u00e9st\u20ac");
        saver.saveRecoveryInfo(raf);
        long sendRecord = raf.getFilePointer();
        raf.writeLong(42);
        raf.writeUTF("s\u00f6urce");
        raf.writeBoolean(true);
        raf.seek(0);
        RFCReceiveChannelStateRecoverer receive = new RFCReceiveChannelStateRecoverer();
        // undoRecover must return the file pointer to where that recover started. Reading again
        // must then stop exactly at the start of the sender record.
        receive.recover(raf);
        receive.undoRecover(raf);
        assertEquals(0, raf.getFilePointer());
        receive.recover(raf);
        assertEquals(sendRecord, raf.getFilePointer());
        RFCSendChannelStateRecoverer send = new RFCSendChannelStateRecoverer();
        send.recover(raf);
        send.undoRecover(raf);
        assertEquals(sendRecord, raf.getFilePointer());
        send.recover(raf);
        assertEquals("s\u00f6urce", send.getFilename());
        raf.close();
    }

    @Test(timeout = 180000)
    public void recoveredTransferCommitsUnderItsUUIDAndReleasesItAtTheEnd() throws Exception
    {
        // The child gives the sender UUID "file-1", and the restored receiver must carry it too.
        runChild(1000003, "part", "", "file-1");

        Connection receiverConnection = new Connection(m_receiverStore.getPath());
        RecoverableFileChannel sender = restore(new Connection(m_senderStore.getPath()));
        RecoverableFileChannel receiver = restore(receiverConnection);
        assertEquals("file-1", receiver.getUUID());
        continueBoth(sender, receiver);
        FileTransferSupport.assertSameContent(m_source, m_destination);

        // Released: another channel may take the UUID now.
        ChannelQueueSession session = new ChannelQueueSession(receiverConnection, false, Session.AUTO_ACKNOWLEDGE, false, "probe");
        // After the transfer ends, registering the UUID for another channel returns 0, the same
        // value the duplicate case below gets. The delete returns 1 and removes that entry again.
        assertEquals(0, session.updateChannelDupDetectInfo("another channel", "file-1", 0, 0));
        assertEquals(1, session.deleteChannelDupDetectInfo("another channel", "file-1"));
    }

    @Test(timeout = 180000)
    public void aUUIDHeldElsewhereIsRefusedAsDuplicateOrActive() throws Exception
    {
        RecoverableFileChannel sender = null;
        RecoverableFileChannel receiver = null;
        // Both cases run a child and restore channels. The UUIDs "file-true" and "file-false" keep
        // the runs apart. Only the channels from the last case, false, are continued at the end.
        for (boolean isDuplicate : new boolean[] { true, false })
        {
            String uuid = "file-" + isDuplicate;
            runChild(1000003, "part", "", uuid);
            Connection receiverConnection = new Connection(m_receiverStore.getPath());
            sender = restore(new Connection(m_senderStore.getPath()));
            receiver = restore(receiverConnection);
            if (isDuplicate)
            {
                // The broker holds the UUID for another channel.
                ChannelQueueSession session = new ChannelQueueSession(receiverConnection, false, Session.AUTO_ACKNOWLEDGE, false, "probe");
                // The UUID is registered on the broker for another channel before the restored
                // receiver continues. The receiver must then refuse with
                // ChannelDuplicateDetectException, and the sender learns of it as remote error
                // -3010.
                assertEquals(0, session.updateChannelDupDetectInfo("another channel", uuid, 0, 0));
                try
                {
                    receiver.continueTransfer();
                    fail("the duplicate was accepted");
                }
                catch (ChannelDuplicateDetectException e)
                {
                }
                assertRemoteError(sender, "-3010");
                // Deleting the entry frees the UUID once more, so that later continuing can
                // succeed.
                session.deleteChannelDupDetectInfo("another channel", uuid);
            }
            else
            {
                // A live receiving channel of this client has the UUID until its time to live ends.
                FileTransferSupport live = new FileTransferSupport(FileTransferSupport.randomFile(m_folder.getRoot(), 100),
                    m_folder.newFolder(), channel -> channel.setUUID(uuid, 600000));
                live.m_receiver.completeConnect();
                try
                {
                    receiver.continueTransfer();
                    fail("the UUID of an active channel was accepted");
                }
                catch (ChannelActiveException e)
                {
                    assertTrue(e.getTime() > System.currentTimeMillis());
                }
                assertRemoteError(sender, "-3009");
                // Letting the live transfer save and end frees the UUID before both channels
                // continue below.
                live.m_receiver.save(new File(m_folder.getRoot(), "live"));
                live.awaitEnd();
            }
        }

        // The refusal reverted both channels: once the UUID is free the transfer completes.
        continueBoth(sender, receiver);
        FileTransferSupport.assertSameContent(m_source, m_destination);
    }

    /**
     * The sender's continueTransfer must fail with the receiver's refusal code, and that error
     * must be flagged as remote.
     */
    private static void assertRemoteError(RecoverableFileChannel sender, String code) throws Exception
    {
        try
        {
            sender.continueTransfer();
            fail("the sender went on after the receiver refused");
        }
        catch (JMSChannelException e)
        {
            assertEquals(code, e.getErrorCode());
            assertTrue(e.isRemote());
        }
    }
}
