// Stand-in for the client runtime: a bundle value holding its text (not the real product).
package progress.message.resources;

/**
 * A resource-bundle value. Only the text is kept; the other arguments are accepted and ignored.
 */
public class TranslatableString
{
    private final String m_text;

    /**
     * @param text the text
     * @param comment ignored
     * @param priority ignored
     * @param context ignored
     * @param translatable ignored
     */
    public TranslatableString(String text, String comment, int priority, String context, boolean translatable)
    {
        m_text = text;
    }

    /** @return the text */
    public String toString()
    {
        return m_text;
    }
}
