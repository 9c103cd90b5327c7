/*
 * Reports an implementer's current state as an int through getCurrentState.
 */
package progress.message.jimpl.channel;

public interface CState {
    public int getCurrentState();
}
