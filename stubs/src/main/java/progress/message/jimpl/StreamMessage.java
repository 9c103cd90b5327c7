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
    /** Bytes already read from a byte[] field by readBytes calls with a short buffer. */
    private int m_bytesRead;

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
        copy.m_bytesRead = 0;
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
        m_bytesRead = 0;
        return v;
    }

    /** @return the next field as a boolean */
    public boolean readBoolean() throws JMSException { return next(toBoolean(peek())); }
    /** @return the next field as a byte */
    public byte readByte() throws JMSException { return next((byte) toIntegral(peek(), 1)); }
    /** @return the next field as a short */
    public short readShort() throws JMSException { return next((short) toIntegral(peek(), 2)); }
    /** @return the next field as an int */
    public int readInt() throws JMSException { return next((int) toIntegral(peek(), 3)); }
    /** @return the next field as a long */
    public long readLong() throws JMSException { return next(toIntegral(peek(), 4)); }
    /** @return the next field as a float */
    public float readFloat() throws JMSException { return next((float) toFloating(peek(), false)); }
    /** @return the next field as a double */
    public double readDouble() throws JMSException { return next(toFloating(peek(), true)); }

    /** @return the next field, which must be a char */
    public char readChar() throws JMSException
    {
        Object v = peek();
        if (!(v instanceof Character))
            throw new MessageFormatException("Not a char field");
        return next((Character) v);
    }

    /** @return the next field as a String (any primitive converts), or null */
    public String readString() throws JMSException
    {
        Object v = peek();
        if (v instanceof byte[])
            throw new MessageFormatException("Cannot read a byte[] field as a String");
        return next((v == null) ? null : String.valueOf(v));
    }

    /**
     * Copies a byte[] field into buf. When buf is shorter than the field, the rest is returned by
     * the following calls; the field is left once its last bytes are copied.
     *
     * @return the number of bytes copied, or -1 for a null field
     */
    public int readBytes(byte[] buf) throws JMSException
    {
        Object v = peek();
        if (v == null)
            return next(-1);
        if (!(v instanceof byte[]))
            throw new MessageFormatException("Not a byte[] field");
        byte[] field = (byte[]) v;
        int count = Math.min(buf.length, field.length - m_bytesRead);
        System.arraycopy(field, m_bytesRead, buf, 0, count);
        if (m_bytesRead + count >= field.length)
            return next(count);
        m_bytesRead += count;
        return count;
    }

    /** @return the next field as an object (a byte[] is copied) */
    public Object readObject() throws JMSException
    {
        Object v = peek();
        return next((v instanceof byte[]) ? ((byte[]) v).clone() : v);
    }

    /** Appends a boolean. */
    public void writeBoolean(boolean value) throws JMSException { m_body.add(value); }
    /** Appends a byte. */
    public void writeByte(byte value) throws JMSException { m_body.add(value); }
    /** Appends a short. */
    public void writeShort(short value) throws JMSException { m_body.add(value); }
    /** Appends a char. */
    public void writeChar(char value) throws JMSException { m_body.add(value); }
    /** Appends an int. */
    public void writeInt(int value) throws JMSException { m_body.add(value); }
    /** Appends a long. */
    public void writeLong(long value) throws JMSException { m_body.add(value); }
    /** Appends a float. */
    public void writeFloat(float value) throws JMSException { m_body.add(value); }
    /** Appends a double. */
    public void writeDouble(double value) throws JMSException { m_body.add(value); }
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
        m_readIndex = 0;
        m_bytesRead = 0;
    }

    /** Removes the body. */
    public void clearBody() throws JMSException
    {
        m_body.clear();
        reset();
    }
}
