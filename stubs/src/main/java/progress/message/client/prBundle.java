// Stand-in for the client runtime: the client's own strings (not the real product).
package progress.message.client;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Resource bundle for the client strings the channel code looks up.
 */
public class prBundle extends ProgressResources
{
    private static final Object[][] s_contents = {
        { "STR006",
            new TranslatableString("The wait was interrupted", "", 95, "", true)},
        { "CHANNEL_CLASS_NOT_FOUND",
            new TranslatableString("The channel class could not be found", "", 95, "", true)},
        { "CHANNEL_CLASS_PERMISSION_DENIED",
            new TranslatableString("Access to the channel class was denied", "", 95, "", true)},
        { "CHANNEL_CLASS_LOAD_EXCEPTION",
            new TranslatableString("The channel class could not be instantiated", "", 95, "", true)},
    };

    /** @return the key/value rows of this bundle */
    public Object[][] getContents()
    {
        return s_contents;
    }
}
