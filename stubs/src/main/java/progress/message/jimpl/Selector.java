// Stand-in for the client runtime: a tiny message-selector parser (not the real product).
package progress.message.jimpl;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;

/**
 * Parses selectors made of <code>property = integer</code> and <code>property &lt;&gt; integer</code>
 * joined by AND. A comparison with a missing or non-integer property is false.
 */
final class Selector
{
    private static final Pattern s_comparison = Pattern.compile("\\s*([\\w.$]+)\\s*(=|<>)\\s*(-?\\d+)\\s*");

    /**
     * @param text the selector; null or blank matches every message
     * @return a test on a message's property map
     */
    static Predicate<Map<String, Object>> parse(String text) throws InvalidSelectorException
    {
        Predicate<Map<String, Object>> p = m -> true;
        if (text == null || text.trim().isEmpty())
            return p;
        for (String term : text.trim().split("(?i)\\s+AND\\s+"))
        {
            Matcher comparison = s_comparison.matcher(term);
            if (!comparison.matches())
                throw new InvalidSelectorException("Unsupported selector: " + text);
            String name = comparison.group(1);
            boolean isEqual = comparison.group(2).equals("=");
            long literal = Long.parseLong(comparison.group(3));
            p = p.and(m ->
            {
                Object v = m.get(name);
                // A Float or Double property never matches, so "x = 5" is false for 5.0; JMS would
                // compare them numerically.
                return (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)
                    && (((Number) v).longValue() == literal) == isEqual;
            });
        }
        return p;
    }
}
