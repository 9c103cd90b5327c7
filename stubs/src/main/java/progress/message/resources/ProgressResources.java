// Stand-in for the client runtime: the base of the resource bundles (not the real product).
package progress.message.resources;

import java.util.ListResourceBundle;

/**
 * Base class of the runtime's resource bundles; the values are {@link TranslatableString}s.
 */
public abstract class ProgressResources extends ListResourceBundle
{
}
