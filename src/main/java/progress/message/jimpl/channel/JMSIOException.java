/*
 * Wraps a JMSException as an IOException, copying its message and keeping the original for
 * getJMSException.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;

public class JMSIOException extends IOException
{
  private JMSException m_ex;
  
  public JMSIOException(JMSException ex)
  {
    super(ex.getMessage());
    m_ex = ex;
  }
  
  public JMSException getJMSException( )
  {
    return m_ex;
  }
}
