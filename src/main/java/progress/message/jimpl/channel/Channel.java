/*
 * Extends the client channel interface with the hooks ChannelAdmin drives. The admin sets the
 * channel ID, working directory, sender and receiver, calls preSend, preReceive and
 * internalCompleteConnection, and reports a failed sender start through connectionError. The class
 * name, UUID and its time-to-live feed the connect header, and recover takes a restore visitor.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

public interface Channel extends progress.message.jclient.Channel {
    public void setChannelID(String channelID);
    public void setWorkingDirectory(String directory);
    public String getChannelClassName();
    public void close() throws JMSException;
    public boolean isActive();
    public void handleMessage(StreamMessage msg);
    public void preSend() throws JMSException;
    public void preReceive() throws JMSException;
    public void connectionError() throws JMSException;
    public void internalCompleteConnection() throws JMSException, IOException;
    public void setReceiver(ChannelReceiver rec);
    public void setSender(ChannelSender send);
    public String getWorkingDirectory();
    public String getUUID();
    public int getUUIDttl();
    public RFCChannelRecoverer getReceiveRestoreVisitor();
    public RFCChannelRecoverer getSendRestoreVisitor();
    public void recover(RFCChannelRecoverer crv) throws JMSException,IOException;
}
