// Stand-in for the client runtime: error-code tests (not the real product).
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Tests the error codes of JMS exceptions.
 */
public class ErrorCodes
{
    /**
     * @param e the exception
     * @param code the code to test for
     * @return true when the exception's error code is the number code
     */
    public static boolean testException(JMSException e, int code)
    {
        try
        {
            return e.getErrorCode() != null && Integer.parseInt(e.getErrorCode().trim()) == code;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }
}
