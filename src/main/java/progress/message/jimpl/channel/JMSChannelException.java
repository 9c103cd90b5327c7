/*
 * A JMSException that holds a linked cause and a remote flag; both constructors pass the cause to
 * setLinkedException and store the flag as given.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;

/**
 * JMS exception for internal channel controls
 *
 */
public class JMSChannelException extends JMSException {
  private boolean m_isRemote;

  public JMSChannelException(String txt, String code, Exception e, boolean isRemote) {
    super(txt, code);
    initLinkedException(e);
    m_isRemote = isRemote;
  }

  public JMSChannelException(String txt, Exception causeException, boolean isRemote) {
    super(txt);
    initLinkedException(causeException);
    m_isRemote = isRemote;
  }

  private void initLinkedException(Exception e) {
    setLinkedException(e);
  }

  /**
   * This is package-private, so only classes in this package can read the flag.
   */
  boolean isRemote() {
    return m_isRemote;
  }
}
