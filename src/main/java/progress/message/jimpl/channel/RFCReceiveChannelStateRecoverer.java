/*
 * Restores the receive side of a recoverable file channel from saved state. recover reads one
 * saved record from a RandomAccessFile into the inherited settings and remembers where it began,
 * so undoRecover can rewind for another read. onRecoverableFileChannel then copies those settings
 * onto the channel and builds and restores a ChannelReceiver for it.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

public class RFCReceiveChannelStateRecoverer
   extends RFCChannelRecoverer 
{
   // Where recover began reading, for undoRecover.
   private long m_recoverStart;

   public RFCReceiveChannelStateRecoverer(){
   }
   
   public void onRecoverableFileChannel(RecoverableFileChannel rfc) throws JMSException{
      if(getUUID() != null){
         rfc.setUUIDinternal(getUUID(),getUUIDttl());
      }
      
      ChannelReceiver cr = 
         new ChannelReceiver(getRemoteQueueName(), 
                             rfc,
                             getConnection()); 
      
      rfc.setWindowSizeInternal(getWindowSize());
      rfc.setFragmentSizeInternal(getFragmentSize());
		// Block size is derived from the other two settings; for example, a window of 4 with
		// fragments of 1024 gives 4096.
		rfc.setBlockSizeInternal(getWindowSize() * getFragmentSize());
      cr.restoreReceiver(getLocalQueueName());
      rfc.setReceiver(cr);
      rfc.setRetryCount(getRetryCount());
      rfc.setRetryInterval(getRetryInterval());
      rfc.setChannelID(getChannelID());
      rfc.setAckSynAckReceived(isAckSynAckReceived());
      
      if(isComplete())
         rfc.setComplete();
      
      // Position and file are applied only when a filename is present, which recover sets only
      // when the saving flag was true.
      if(getFilename() != null){
         rfc.setCurrentPos(getCurrentPos());
         rfc.setFile(new File(getFilename()));
      }
      
      return;
   }   
      
   public void recover(RandomAccessFile raf) 
      throws IOException 
   {
      m_recoverStart = raf.getFilePointer();
      // Record layout, read in this fixed order: saving flag, ack-syn-ack flag, complete flag,
      // then a long position and a UTF filename only when saving.
      boolean isSaving = raf.readBoolean();
      setSaving(isSaving);
      setAckSynAckReceived(raf.readBoolean());
      setComplete(raf.readBoolean());
      
      if(isSaving){
         setCurrentPos(raf.readLong());
         setFilename(raf.readUTF());
      }
   }
   
   public void undoRecover(RandomAccessFile raf)
      throws IOException
   {
      // Goes back to where recover began, so the record can be read again.
      raf.seek(m_recoverStart);
   }
   
   public boolean isReceive(){
      return true;
   }
}
