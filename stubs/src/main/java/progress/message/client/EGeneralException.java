// Stand-in for the client runtime: the general client exception (not the real product).
package progress.message.client;

/**
 * A general failure inside the client runtime.
 */
public class EGeneralException extends Exception
{
}
