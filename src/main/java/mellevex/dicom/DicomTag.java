/*
 * Identifies a DICOM attribute by a numeric group and element. It parses them from a text line
 * holding "(gggg,eeee)" in hex and orders tags by group first, then by element.
 */
package mellevex.dicom;

import java.io.Serializable;

public class DicomTag implements Comparable<DicomTag>, Serializable {
    
    private static final long serialVersionUID = 1L;

    int m_group;
    int m_element;

    public DicomTag() {
        m_group = 0;
        m_element = 0;
    }
    
    public DicomTag(int group, int element) {
        m_group = group;
        m_element = element;
    }

    public int getGroup() { return m_group; }
    public int getElement() { return m_element; }

    /**
     * Returns -1 for a null, empty or blank line, and for a line whose first non-blank character
     * is not "(". It also returns -1 when no ")" follows, when the comma lies after ")", or when
     * either number is not hex. The fields are set only on success.
     */
    public int read(String s) {
        
        // Hex numbers in the brackets
        if (s == null || "".equals(s)) return -1;
        int idx = 0;
        int len = s.length();
        
        char c = s.charAt(idx);

        // Skip initial whitespace characters
        while (idx < len - 1 && Character.isWhitespace(c)) c = s.charAt(++idx);
        
        // eol or no tag
        if ((idx == len - 1) || (c != '(')) return -1;
        
        // get end tag
        int last = s.indexOf(')', idx);
        if (last == -1) return -1;
        // get tag delimiter
        int delim = s.indexOf(',', idx);
        // not found or not in range of tag
        if (delim == -1 || delim > last) return -1;
        
        // parse group id
        String str1 = s.substring(idx+1, delim);
        String str2 = s.substring(delim+1, last);
        try {
            int s1 = Integer.parseInt(str1,16);
            int s2 = Integer.parseInt(str2,16);
            
            m_group = s1;
            m_element = s2;
            
            // Returns the bracket position, not the end. For example, "  (0010,0020) LO x" sets
            // group 0x10 and element 0x20 and returns 2; DicomItem.read then takes the VR at
            // pos+12 and the value from pos+15.
            return idx;
        } catch (NumberFormatException e) {
        }
        return -1;        
    }

    /**
     * For group and element values up to 0xFFFF the subtraction cannot overflow, so its sign gives
     * the order.
     */
    public int compareTo(DicomTag tag) {
        if (tag.getGroup() == m_group)
            return m_element - tag.getElement();
        return m_group - tag.getGroup();
    }

    public boolean equals(DicomTag tag) {
        if (tag == null) return false;
        return tag.getGroup() == m_group && tag.getElement() == m_element;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            return equals((DicomTag)obj);
        } catch (ClassCastException e) {
        }
        return false;
    }
    
    @Override
    public String toString() {
        // Prints the numbers in decimal, so (0010,0020) shows as "DicomTag(16, 32)".
        return "DicomTag(" + m_group + ", " + m_element + ")";
    }
}
