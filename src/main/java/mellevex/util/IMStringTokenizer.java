package mellevex.util;

/** Splits at one delimiter character and, unlike StringTokenizer, returns empty tokens too. */
public class IMStringTokenizer {
    private final String m_s;
    private final char m_delim;
    private int m_pos;

    public IMStringTokenizer(String s, char delim) {
        m_s = s == null ? "" : s;
        m_delim = delim;
        m_pos = 0;
    }

    public boolean hasMoreTokens() {
        return m_pos <= m_s.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) throw new java.util.NoSuchElementException();
        int e = m_s.indexOf(m_delim, m_pos);
        if (e < 0) e = m_s.length();
        String t = m_s.substring(m_pos, e);
        m_pos = e + 1;
        return t;
    }
}
