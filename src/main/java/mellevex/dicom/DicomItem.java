package mellevex.dicom;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Represents an item of Dicom Objects
 * 
 * Also handles proprietary private group data.
 */
public class DicomItem extends TreeSet<DicomElement> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PB_PRIVATE_GROUP_A = "PB group A";
    public static final int PB_GROUP         = 0xf215;
    
    /**
     * Decides the return value of read(): an item reports success only on its item delimiter, a
     * dataset only at end of stream.
     */
    boolean m_isDataset;

    static final DicomTag ITEM_DELIMITER = new DicomTag(0xFFFE, 0xE000);

    // Block offset (high byte of the element) of the proprietary private group.
    int m_pbBlock;
    
    Properties m_customFields;

    public DicomItem() {
        this(false);
    }

    /**
     * @param isDataset should start with "true" if this DicomItem is a real DICOM file,
     * for real items within the DICOM file set to "false".
     */
    public DicomItem(boolean isDataset) {
        m_isDataset = isDataset;
        m_pbBlock = 0;
        m_customFields = null;
    }
    
    /** unescape the "\\r" and "\\n" in a string.
     * @param text
     * @return the unescaped string
     */
    String unescapeNewLines(String text) {
        if (text == null) return "";
        StringBuffer buf = new StringBuffer(256);

        try {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
    
                if (c == '\\' && i + 1 < text.length()) {
                    c = text.charAt(++i);
    
                    if (c == 'r')
                        c = '\r';
                    else if (c == 'n')
                        c = '\n';
                }
                buf.append(c);
            }
        } catch (Throwable e) {
            Helper.ERRORLOG("unescapeNewLines", Helper.throwable2String(e));
            return "";
        }
        return buf.toString();
    }
    
    /** reads a DICOM item from the input stream
     * @param in the input stream
     * @return true, if the operation succeeded.
     */
    public boolean read(BufferedReader in) throws IOException {
        // Read the stream until an Item tag is found. 
        // Sequences and nested Sequences are recursively read.
        
        String s;
        while (null != (s = in.readLine())) {
            DicomTag tag = new DicomTag();
            int pos = tag.read(s);
            if (pos == -1) {
                continue;
            }

            // Parsed correct Dicom tag. Handle according to 
            // the VR field.
            if (tag.equals(ITEM_DELIMITER)) {
                // Reaching the item delimiter ends a nested item successfully but is a failure for
                // a top-level dataset.
                return !m_isDataset;
            }
            
            // Assumes the fixed text layout where the two-letter VR starts 12 characters after the
            // opening bracket and the value 15 characters after it; shorter lines throw
            // StringIndexOutOfBoundsException out of read().
            String vr = s.substring(pos+12, pos+14);
            if (vr.equals("SQ")) {
                // Sequence detected. This is a vector.
                DicomSequence item = new DicomSequence(tag);
                item.read(in);
                add(item);

                // custom fields sequence of the private group
                if (tag.equals(new DicomTag(PB_GROUP, 0xA0 | m_pbBlock))) {
                    readCustomFields(item);
                }
            } else {
                // Else, normal item.
                String value = s.substring(pos + 15);
                // The text form writes an empty value as "Empty Value"; it is turned back into ""
                // before unescaping.
                if ("Empty Value".equals(value)) value = "";
                value = unescapeNewLines(value);
                DicomElement item = new DicomElement(tag, vr, value);
                
                // Check whether the dicom tag is already present.
                if (contains(item)) {
                }
                // Add this fully decoded item to the TreeSet.
                // Add method, already handles insertion in a sorted fashion.
                if (!add(item)) {
                }
                
                // track positions of private/proprietary group
                if ((tag.getGroup() == PB_GROUP) && 
                        ((tag.getElement() & 0xff00) == 0) && 
                        PB_PRIVATE_GROUP_A.equals(value)) {
                    // check for new m_pbBlock!
                    m_pbBlock = (tag.getElement() & 0xff) << 8;
                }
            }
        }

        return m_isDataset;
    }

    void readCustomFields(DicomSequence seq) {

        // Replaced on every custom fields sequence, so only the last one read is kept.
        m_customFields = new Properties();
        
        Helper.DEBUG("DicomItem", "readCustomFields start");
        Vector<DicomItem> items = seq.getItems();
        for (DicomItem item: items) {
        	Helper.DEBUG("DicomItem", "NEXT ITEM");
        	// Lookups go through getElement, so 0x10A1 and 0x10A2 are remapped into the item's own
        	// private block when that item found one.
        	String key = item.getElementValue(PB_GROUP, 0x10A1);
        	if (key == null) {
        		Helper.DEBUG("DicomItem", "  Name is NULL");
        		continue; // ignore custom tuple if no key exists.
        	}
        	String value = item.getElementValue(PB_GROUP, 0x10A2);
        	Helper.DEBUG("DicomItem", "  Name: [" + key + "] Value [" + value + "]");
        	if (value != null) {
        		m_customFields.setProperty(key, value);
        	}
        }
        Helper.DEBUG("DicomItem", "readCustomFields end");
    }


    public DicomElement getElement(DicomTag tag) {
        try {
            // recalculate tag if in custom proprietary private group and different block is located
            DicomTag useTag = tag;
            // Private-group lookups keep the low byte of the element and take the block found
            // while reading. For example, 0x10A1 with block 0x1200 becomes 0x12A1. With no block
            // found the tag is used unchanged.
            if ((tag.getGroup() == PB_GROUP) && (m_pbBlock != 0)) {
                // for this case use the found m_pbBlock instead of tag.getElement() & 0xFF00!
                useTag = new DicomTag(PB_GROUP, m_pbBlock | (tag.getElement() & 0xFF));
            }
            
            DicomElement elem = new DicomElement(useTag);
            // Finds the first element whose tag is at or after the key. An empty tail throws
            // NoSuchElementException, which is caught and gives null.
            SortedSet<DicomElement> range = tailSet(elem);
            
            elem = range.first();
            if (!elem.equals(useTag)) return null;
            return elem;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Searches this item first, then each sequence's items depth-first in tag order, and returns
     * the first match.
     */
    public DicomElement getElementRecursively(DicomTag tag) {
        DicomElement elem = getElement(tag);
        if (elem != null) return elem;
        for (DicomElement e: this) {
            if (!(e instanceof DicomSequence)) continue;
            DicomSequence seq = (DicomSequence)e;
            Vector<DicomItem> items = seq.getItems();
            if (items == null) continue;
            for (DicomItem dicomItem: items) {
                elem = dicomItem.getElementRecursively(tag);
                if (elem != null) return elem;
            }
        }
        return null;
    }

    public DicomElement getElement(int group, int offset) {
        return getElement(new DicomTag(group, offset));
    }

    public DicomElement getElementRecursively(int group, int offset) {
        return getElementRecursively(new DicomTag(group, offset));
    }

    public String getElementValue(DicomTag tag) {
        DicomElement elem = getElement(tag);
        if (elem == null) return null;
        return elem.getValue();
    }

    public String getElementValueRecursively(DicomTag tag) {
        DicomElement elem = getElementRecursively(tag);
        if (elem == null) return null;
        return elem.getValue();
    }

    public String getElementValue(int group, int offset) {
        return getElementValue(new DicomTag(group, offset));
    }

    public String getElementValueRecursively(int group, int offset) {
        return getElementValueRecursively(new DicomTag(group, offset));
    }

    public String getElementValue(DicomTag tag, String defaultString) {
        String value = getElementValue(tag);
        if (value == null) return defaultString;
        return value;
    }

    public String getElementValueRecursively(DicomTag tag, String defaultString) {
        String value = getElementValueRecursively(tag);
        if (value == null) return defaultString;
        return value;
    }

    public String getElementValue(int group, int offset, String defaultString) {
        return getElementValue(new DicomTag(group, offset), defaultString);
    }

    public String getElementValueRecursively(int group, int offset, String defaultString) {
        return getElementValueRecursively(new DicomTag(group, offset), defaultString);
    }

    public String getCustomField(String key) {
        if (m_customFields == null) return null;
        return m_customFields.getProperty(key);
    }

}
