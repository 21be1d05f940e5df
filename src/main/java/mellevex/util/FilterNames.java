package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** File name filter: mode 0 = equal to, 1 = starts with, 2 = ends with the pattern. */
public class FilterNames implements FilenameFilter {
    private final String m_pattern;
    private final int m_mode;

    public FilterNames(String pattern, int mode) {
        m_pattern = pattern;
        m_mode = mode;
    }

    @Override
    public boolean accept(File dir, String name) {
        switch (m_mode) {
            case 0: return name.equals(m_pattern);
            case 1: return name.startsWith(m_pattern);
            default: return name.endsWith(m_pattern);
        }
    }
}
