/*
 * Splits a semicolon-separated string into properties, returning one per getNextProperty() call,
 * and null once none remain or when built with null.
 */
package progress.message.jimpl.channel.util;

public final class PropertyIterator
{
    private String m_string;
    private String m_currentString;

    public PropertyIterator( String value )
    {
        m_string        = value;
        m_currentString = m_string;
    }


    public String getNextProperty()
    {
        if( m_currentString != null )
        {
            String str;
            int semicolon = m_currentString.indexOf( ';' );

            if( semicolon == -1 )
                semicolon = m_currentString.length();

            // Example: "a;;b" yields "a", "", "b", then null; "a;" yields "a" then null, and ""
            // yields "" once.
            str = m_currentString.substring( 0, semicolon);

            // strip the leading property so that m_currentString will
            // contain the remaining properties
            if( ( semicolon + 1) < m_currentString.length() )
                m_currentString = m_currentString.substring( semicolon + 1 );
            else
                m_currentString = null;

            return str;
        }

        return null;
    }
}
