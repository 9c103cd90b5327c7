// Stand-in for the client runtime: an in-memory JMS message (not the real product).
package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * A JMS message without a body: header fields and a live property map.
 */
public class Message implements javax.jms.Message, Cloneable
{
    private Hashtable<String, Object> m_properties = new Hashtable<String, Object>();
    private String m_messageID;
    private long m_timestamp;
    private String m_correlationID;
    private Destination m_replyTo;
    private Destination m_destination;
    private int m_deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
    private boolean m_redelivered;
    private String m_type;
    private long m_expiration;
    private int m_priority = 4;

    /** @return the live, mutable property map; the property getters and selectors read it */
    public Hashtable<String, Object> getProperties()
    {
        return m_properties;
    }

    /** @return an independent copy of this message, with its own property map */
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            Message copy = (Message) super.clone();
            copy.m_properties = (Hashtable<String, Object>) m_properties.clone();
            return copy;
        } catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Converts an integral value (boxed or a String) for a getter whose type is at least as wide
     * as Byte (rank 1), Short (2), Integer (3) or Long (4).
     */
    static long toIntegral(Object v, int rank) throws JMSException
    {
        // For a String, getIntProperty here parses a long and casts it to int, so "2147483648"
        // comes back as -2147483648; JMS parses with Integer.valueOf and would throw
        // NumberFormatException.
        if (v == null || v instanceof String)
            return Long.parseLong((String) v);
        int r = (v instanceof Byte) ? 1 : (v instanceof Short) ? 2 : (v instanceof Integer) ? 3
              : (v instanceof Long) ? 4 : 9;
        if (r > rank)
            throw new MessageFormatException("Cannot convert " + v.getClass().getName());
        return ((Number) v).longValue();
    }

    /** Converts a Boolean or a String. */
    static boolean toBoolean(Object v) throws JMSException
    {
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        if (v == null || v instanceof String)
            return Boolean.valueOf((String) v).booleanValue();
        throw new MessageFormatException("Cannot convert " + v.getClass().getName());
    }

    /** @return the message ID */
    public String getJMSMessageID() throws JMSException { return m_messageID; }
    /** @param id the message ID */
    public void setJMSMessageID(String id) throws JMSException { m_messageID = id; }
    /** @return the send time */
    public long getJMSTimestamp() throws JMSException { return m_timestamp; }
    /** @param timestamp the send time */
    public void setJMSTimestamp(long timestamp) throws JMSException { m_timestamp = timestamp; }
    /** @return the correlation ID as bytes, or null */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        return (m_correlationID == null) ? null : m_correlationID.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
    /** @param id the correlation ID as bytes */
    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException
    {
        m_correlationID = (id == null) ? null : new String(id, java.nio.charset.StandardCharsets.UTF_8);
    }
    /** @param id the correlation ID */
    public void setJMSCorrelationID(String id) throws JMSException { m_correlationID = id; }
    /** @return the correlation ID */
    public String getJMSCorrelationID() throws JMSException { return m_correlationID; }
    /** @return the reply destination */
    public Destination getJMSReplyTo() throws JMSException { return m_replyTo; }
    /** @param replyTo the reply destination */
    public void setJMSReplyTo(Destination replyTo) throws JMSException { m_replyTo = replyTo; }
    /** @return the destination */
    public Destination getJMSDestination() throws JMSException { return m_destination; }
    /** @param destination the destination */
    public void setJMSDestination(Destination destination) throws JMSException { m_destination = destination; }
    /** @return the delivery mode */
    public int getJMSDeliveryMode() throws JMSException { return m_deliveryMode; }
    /** @param mode the delivery mode */
    public void setJMSDeliveryMode(int mode) throws JMSException { m_deliveryMode = mode; }
    /** @return the redelivered flag */
    public boolean getJMSRedelivered() throws JMSException { return m_redelivered; }
    /** @param redelivered the redelivered flag */
    public void setJMSRedelivered(boolean redelivered) throws JMSException { m_redelivered = redelivered; }
    /** @return the message type */
    public String getJMSType() throws JMSException { return m_type; }
    /** @param type the message type */
    public void setJMSType(String type) throws JMSException { m_type = type; }
    /** @return the expiration time */
    public long getJMSExpiration() throws JMSException { return m_expiration; }
    /** @param expiration the expiration time */
    public void setJMSExpiration(long expiration) throws JMSException { m_expiration = expiration; }
    /** @return the priority */
    public int getJMSPriority() throws JMSException { return m_priority; }
    /** @param priority the priority */
    public void setJMSPriority(int priority) throws JMSException { m_priority = priority; }

    /** Removes all properties. */
    public void clearProperties() throws JMSException { m_properties.clear(); }
    /** @return true when the property is set */
    public boolean propertyExists(String name) throws JMSException { return m_properties.containsKey(name); }
    /** @return the property as an int */
    public int getIntProperty(String name) throws JMSException { return (int) toIntegral(m_properties.get(name), 3); }
    /** @return the property as a String, or null when it is not set */
    public String getStringProperty(String name) throws JMSException
    {
        Object v = m_properties.get(name);
        return (v == null) ? null : v.toString();
    }
    /** Not supported. */
    public boolean getBooleanProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public byte getByteProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public short getShortProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public long getLongProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public float getFloatProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public double getDoubleProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public Object getObjectProperty(String name) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public Enumeration<String> getPropertyNames() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setBooleanProperty(String name, boolean value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setByteProperty(String name, byte value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setShortProperty(String name, short value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setIntProperty(String name, int value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setLongProperty(String name, long value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setFloatProperty(String name, float value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setDoubleProperty(String name, double value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setStringProperty(String name, String value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void setObjectProperty(String name, Object value) throws JMSException { throw Session.unsupported(); }

    /** Does nothing: acknowledgement is not modelled. */
    public void acknowledge() throws JMSException
    {
    }

    /** Does nothing: this message has no body. */
    public void clearBody() throws JMSException
    {
    }
}
