// Stand-in for the client runtime: the internal assertion failure (not the real product).
package progress.message.util;

/**
 * Thrown when an internal assertion fails.
 */
public class EAssertFailure extends RuntimeException
{
    /** @param message what was found wrong */
    public EAssertFailure(String message)
    {
        super(message);
    }
}
