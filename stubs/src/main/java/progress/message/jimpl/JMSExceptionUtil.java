// Stand-in for the client runtime: builds JMS exceptions (not the real product).
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Builds JMS exceptions with a linked exception.
 */
public class JMSExceptionUtil
{
    /**
     * @param msg the reason
     * @param linked the cause, or null
     * @return the exception
     */
    public static JMSException createJMSException(String msg, Exception linked)
    {
        return createJMSException(msg, null, linked);
    }

    /**
     * @param msg the reason
     * @param errorCode the error code, or null
     * @param linked the cause, or null
     * @return the exception
     */
    public static JMSException createJMSException(String msg, String errorCode, Exception linked)
    {
        JMSException e = new JMSException(msg, errorCode);
        e.setLinkedException(linked);
        return e;
    }
}
