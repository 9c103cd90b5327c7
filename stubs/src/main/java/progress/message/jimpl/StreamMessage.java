// Stand-in for the client runtime: an in-memory JMS stream message (not the real product).
package progress.message.jimpl;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * A JMS stream message: its body is a list of typed values read back in order.
 */
public class StreamMessage extends Message implements javax.jms.StreamMessage
{
    private ArrayList<Object> m_body = new ArrayList<Object>();
    private int m_readIndex;

    /** Creates an empty message. */
    public StreamMessage()
    {
    }

    /** @return an independent copy: own properties, own body (byte arrays copied), read from the start */
    public Object clone()
    {
        StreamMessage copy = (StreamMessage) super.clone();
        copy.m_body = new ArrayList<Object>(m_body.size());
        for (Object v : m_body)
            copy.m_body.add((v instanceof byte[]) ? ((byte[]) v).clone() : v);
        copy.m_readIndex = 0;
        return copy;
    }

    private Object peek() throws JMSException
    {
        if (m_readIndex >= m_body.size())
            throw new MessageEOFException("End of the stream message");
        return m_body.get(m_readIndex);
    }

    /** Moves on to the next field and returns v. */
    private <T> T next(T v)
    {
        m_readIndex++;
        return v;
    }

    /** @return the next field as a boolean */
    public boolean readBoolean() throws JMSException { return next(toBoolean(peek())); }
    /** @return the next field as an int */
    public int readInt() throws JMSException { return next((int) toIntegral(peek(), 3)); }
    /** @return the next field as a long */
    public long readLong() throws JMSException { return next(toIntegral(peek(), 4)); }

    /** @return the next field as a String (any primitive converts), or null */
    public String readString() throws JMSException
    {
        Object v = peek();
        if (v instanceof byte[])
            throw new MessageFormatException("Cannot read a byte[] field as a String");
        return next((v == null) ? null : String.valueOf(v));
    }

    /**
     * Copies a byte[] field into buf, which holds the whole field.
     *
     * @return the number of bytes copied
     */
    public int readBytes(byte[] buf) throws JMSException
    {
        Object v = peek();
        if (!(v instanceof byte[]))
            throw new MessageFormatException("Not a byte[] field");
        byte[] field = (byte[]) v;
        // Unlike JMS, which fills buf piece by piece and then returns -1, this copies the whole
        // field in one call and never returns -1; a shorter buf throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(field, 0, buf, 0, field.length);
        return next(field.length);
    }

    /** Appends a boolean. */
    public void writeBoolean(boolean value) throws JMSException { m_body.add(value); }
    /** Appends an int. */
    public void writeInt(int value) throws JMSException { m_body.add(value); }
    /** Appends a long. */
    public void writeLong(long value) throws JMSException { m_body.add(value); }
    /** Appends a String. */
    public void writeString(String value) throws JMSException { m_body.add(value); }
    /** Appends a copy of value. */
    public void writeBytes(byte[] value) throws JMSException { m_body.add(value.clone()); }

    /** Appends a copy of part of value. */
    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        byte[] part = new byte[length];
        System.arraycopy(value, offset, part, 0, length);
        m_body.add(part);
    }

    /** Appends a boxed primitive, a String, a byte[] (copied) or null. */
    public void writeObject(Object value) throws JMSException
    {
        if (value instanceof byte[])
            writeBytes((byte[]) value);
        else if (value == null || value instanceof String || value instanceof Number
                 || value instanceof Boolean || value instanceof Character)
            m_body.add(value);
        else
            throw new MessageFormatException("Cannot write " + value.getClass().getName());
    }

    /** Goes back to the first field. */
    public void reset() throws JMSException
    {
        // Only rewinds; unlike JMS, no read-only mode starts, so later writes still append.
        m_readIndex = 0;
    }

    /** Removes the body. */
    public void clearBody() throws JMSException
    {
        m_body.clear();
        reset();
    }

    /** Not supported. */
    public byte readByte() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public short readShort() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public float readFloat() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public double readDouble() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public char readChar() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public Object readObject() throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void writeByte(byte value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void writeShort(short value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void writeChar(char value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void writeFloat(float value) throws JMSException { throw Session.unsupported(); }
    /** Not supported. */
    public void writeDouble(double value) throws JMSException { throw Session.unsupported(); }
}
