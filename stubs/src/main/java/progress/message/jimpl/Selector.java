// Stand-in for the client runtime: a tiny message-selector parser (not the real product).
package progress.message.jimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.jms.InvalidSelectorException;

/**
 * Parses selectors made of <code>property = literal</code> and <code>property &lt;&gt; literal</code>
 * (integer, 'string', TRUE or FALSE) combined with AND, OR, NOT and parentheses. A comparison with
 * a missing property, or one of another type, is false.
 */
final class Selector
{
    private final String m_text;
    private final List<String> m_tokens = new ArrayList<String>();
    private int m_pos;

    private Selector(String text)
    {
        m_text = text;
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            int start = i++;
            if (Character.isWhitespace(c))
                continue;
            if (c == '\'')
            {
                // a quoted string; '' stands for one quote
                while (i < text.length()
                       && (text.charAt(i) != '\'' || (i + 1 < text.length() && text.charAt(i + 1) == '\'')))
                    i += (text.charAt(i) == '\'') ? 2 : 1;
                i++;
            } else if (c == '<' && i < text.length() && text.charAt(i) == '>')
                i++;
            else if (c != '(' && c != ')' && c != '=')
                while (i < text.length() && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.'))
                    i++;
            m_tokens.add(text.substring(start, Math.min(i, text.length())));
        }
    }

    /**
     * @param text the selector; null or blank matches every message
     * @return a test on a message's property map
     */
    static Predicate<Map<String, Object>> parse(String text) throws InvalidSelectorException
    {
        if (text == null || text.trim().isEmpty())
            return m -> true;
        Selector s = new Selector(text);
        Predicate<Map<String, Object>> p = s.or();
        if (s.m_pos != s.m_tokens.size())
            throw s.error();
        return p;
    }

    private InvalidSelectorException error()
    {
        return new InvalidSelectorException("Unsupported selector: " + m_text);
    }

    private String next() throws InvalidSelectorException
    {
        if (m_pos >= m_tokens.size())
            throw error();
        return m_tokens.get(m_pos++);
    }

    private boolean accept(String word)
    {
        if (m_pos < m_tokens.size() && m_tokens.get(m_pos).equalsIgnoreCase(word))
        {
            m_pos++;
            return true;
        }
        return false;
    }

    private Predicate<Map<String, Object>> or() throws InvalidSelectorException
    {
        Predicate<Map<String, Object>> p = and();
        while (accept("OR"))
            p = p.or(and());
        return p;
    }

    private Predicate<Map<String, Object>> and() throws InvalidSelectorException
    {
        Predicate<Map<String, Object>> p = not();
        while (accept("AND"))
            p = p.and(not());
        return p;
    }

    private Predicate<Map<String, Object>> not() throws InvalidSelectorException
    {
        if (accept("NOT"))
            return not().negate();
        if (accept("("))
        {
            Predicate<Map<String, Object>> p = or();
            if (!accept(")"))
                throw error();
            return p;
        }
        String name = next();
        String op = next();
        if (!op.equals("=") && !op.equals("<>"))
            throw error();
        Object literal = literal(next());
        boolean isEqual = op.equals("=");
        return m ->
        {
            Object v = m.get(name);
            if (v instanceof Byte || v instanceof Short || v instanceof Integer)
                v = Long.valueOf(((Number) v).longValue());
            return v != null && v.getClass() == literal.getClass() && v.equals(literal) == isEqual;
        };
    }

    private Object literal(String token) throws InvalidSelectorException
    {
        if (token.startsWith("'"))
        {
            if (token.length() < 2 || !token.endsWith("'"))
                throw error();
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE"))
            return Boolean.valueOf(token);
        try
        {
            return Long.valueOf(token);
        } catch (NumberFormatException e)
        {
            throw error();
        }
    }
}
