// Stand-in for the client runtime: loads bundles and looks up their texts (not the real product).
package progress.message.resources;

/**
 * Loads resource bundles and looks up their texts.
 */
public class PRAccessorUtil
{
    /**
     * Loads and instantiates a bundle class.
     *
     * @param bundleClassName the fully qualified class name
     * @return the bundle
     */
    public static ProgressResources getResource(String bundleClassName)
    {
        try
        {
            return (ProgressResources) Class.forName(bundleClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Cannot load resource bundle " + bundleClassName, e);
        }
    }

    /**
     * @param key the key
     * @param bundle the bundle to search
     * @return the text for the key, or the key itself when the bundle has no such key
     */
    public static String getString(String key, ProgressResources bundle)
    {
        Object value = bundle.handleGetObject(key);
        return (value != null) ? value.toString() : key;
    }
}
