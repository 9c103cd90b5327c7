/*
 * Holds the state of a recoverable file channel on top of ChannelInfoGetter: position, file name,
 * completion, ack-syn-ack receipt and a saving flag. It uses package-private getters and setters
 * that do no validation. The defaults are position 0, a null file name and all flags false.
 */
package progress.message.jimpl.channel;

/**
 * RFCChannelInfoGetter keeps track of all relevant channel
 * information for RecoverableFileChannel state objects.
 *
 */
public abstract class RFCChannelInfoGetter extends ChannelInfoGetter {
    private long    m_position          = 0;
    private String  m_filename          = null;
    private boolean m_ackSynAckReceived = false;
    private boolean m_isComplete        = false;
    /**
     * Only setSaving changes this; RFCChannelInfoGatherer's onRecoverableFileChannel leaves it
     * untouched.
     */
    private boolean m_isSaving          = false;

    long getCurrentPos(){    return m_position; }
    void setCurrentPos(
      long pos){ m_position = pos;}
    String getFilename(){ return m_filename;}
    void setFilename(
      String name){m_filename = name;}
    boolean isComplete(){ return m_isComplete;}
    void setComplete(
      boolean isComplete){ m_isComplete = isComplete;}
     boolean isAckSynAckReceived()
     { return m_ackSynAckReceived;}
     void setAckSynAckReceived(
      boolean value)
     {m_ackSynAckReceived = value;}

    boolean isSaving(){
      return m_isSaving;
    }

    void setSaving(
        boolean saving){
      m_isSaving = saving;
    }
}
