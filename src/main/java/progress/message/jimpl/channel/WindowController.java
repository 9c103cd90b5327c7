/*
 * Receives window status codes (RETRY_TIMEOUT or INTERNAL_ERROR) with an exception, and cancel
 * requests.
 */
package progress.message.jimpl.channel;

interface WindowController
{
   public static final int RETRY_TIMEOUT = 0;
   public static final int INTERNAL_ERROR = 1;
   
   public static final int LAST_STATUS_VALUE = INTERNAL_ERROR;
   
   void windowControl(int status, Exception e);
   
   void cancel();
}
