/*
 * Holds one parsed DICOM entry: a tag, its value representation and its text value. Ordering and
 * equality look only at the tag, so a sorted set keeps one element per tag.
 */
package mellevex.dicom;

import java.io.Serializable;

public class DicomElement implements Comparable<DicomElement>, Serializable {
    private static final long serialVersionUID = 1L;
    
    DicomTag    m_tag;              // Dicom tag
    String      m_vr;               // value representation
    String      m_value;            // value

    @Override
    public String toString() {
        return "DicomElement(" + m_tag + "/" + m_vr + "->" + m_value + ")";
    }

    /**
     * Leaves VR and value null. DicomItem.getElement builds such a tag-only element as its probe
     * key for tailSet.
     */
    DicomElement(DicomTag tag) {
        m_tag = tag;
        m_vr = null;
        m_value = null;
    }

    public DicomElement(DicomTag tag, String vr, String value) {
        m_tag = tag;
        m_vr = vr;
        m_value = value;
    }

    public DicomElement(int group, int element, String vr, String value) {
        m_tag = new DicomTag(group, element);
        m_vr = vr;
        m_value = value;
    }

    public DicomTag getTag() {
        return m_tag;
    }

    public String getVR() {
        return m_vr;
    }

    public String getValue() {
        return m_value;
    }

    // Comparable<DicomElement>
    public int compareTo(DicomElement item) {
        // Because the order uses the tag alone, a TreeSet treats two elements with the same tag as
        // one. DicomItem.read therefore keeps the first, and the later add returns false.
        return m_tag.compareTo(item.getTag());
    }

    public boolean equals(DicomTag tag) {
        if (tag == null) return false;
        return m_tag.equals(tag);
    }

    public boolean equals(DicomElement item) {
        if (item == null) return false;
        return equals(item.getTag());
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // A DicomTag argument is compared with this element's tag, so element.equals(tag) can
            // be true while tag.equals(element) is false. Any other type ends in
            // ClassCastException and yields false.
            if (obj instanceof DicomTag) return equals((DicomTag)obj);
            return equals((DicomElement)obj);
        } catch (ClassCastException e) {
        } catch (NullPointerException e) {
        }
        return false;
    }

}
