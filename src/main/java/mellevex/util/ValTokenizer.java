package mellevex.util;

/**
 * Splits a delimited list of values; a delimiter inside double quotes does not split. With trim
 * the tokens are trimmed. Empty tokens are returned.
 */
public class ValTokenizer {
    /**
     * Never null: a null input is stored as "", which still gives one empty token.
     */
    private final String m_s;
    private final char m_delim;
    private final boolean m_trim;
    private int m_pos;

    public ValTokenizer(String s, char delim, boolean trim) {
        m_s = s == null ? "" : s;
        m_delim = delim;
        m_trim = trim;
        m_pos = 0;
    }

    public boolean hasMoreTokens() {
        // Less-or-equal on purpose, so "" gives one empty token and "a,b," gives "a", "b", "".
        // After the last token m_pos is length + 1, which ends the loop.
        return m_pos <= m_s.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) throw new java.util.NoSuchElementException();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int i = m_pos;
        for (; i < m_s.length(); i++) {
            char c = m_s.charAt(i);
            // Quote characters only toggle quoting and are not copied into the token.
            if (c == '"') quoted = !quoted;
            else if (c == m_delim && !quoted) break;
            else sb.append(c);
        }
        // Steps over the delimiter that ended the token.
        m_pos = i + 1;
        return m_trim ? sb.toString().trim() : sb.toString();
    }
}
