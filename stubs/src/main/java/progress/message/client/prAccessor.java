// Stand-in for the client runtime: accessor for the client's own strings (not the real product).
package progress.message.client;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * Accessor for the strings defined in the client prBundle.
 */
public class prAccessor
{
    /** Loads the bundle once, on the first lookup. */
    private static class ProgressResourcesHolder
    {
        private static final ProgressResources s_bundle =
            PRAccessorUtil.getResource("progress.message.client.prBundle");
    }

    /**
     * @param key the key of the string
     * @return the text for the key, or the key itself when it is unknown
     */
    public static final String getString(String key)
    {
        return PRAccessorUtil.getString(key, ProgressResourcesHolder.s_bundle);
    }
}
