package mellevex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class DicomSequence extends DicomElement {

    private static final long serialVersionUID = 1L;
    
    Vector<DicomItem> m_items;      // vector, containing DicomItem items

    static final DicomTag ITEM = new DicomTag(0xFFFE, 0xE000);

    public DicomSequence(DicomTag tag) {
        super(tag, "SQ", null);
        m_items = new Vector<DicomItem>();
    }

    public DicomSequence(int group, int element) {
        super(group, element, "SQ", null);
        m_items = new Vector<DicomItem>();
    }
    
    public boolean read(BufferedReader in) throws IOException {
        // The syntax of reading sequences is similar to DicomItem.read()
        String s;
        // Lines before the first item tag and any other tags at this level are skipped. End of
        // stream before the closing tag returns false with the items read so far kept.
        while (null != (s = in.readLine())) {
            DicomTag tag = new DicomTag();
            int result = tag.read(s);
            if (result == -1) continue;

            // Is this the correct end of this Dicom Sequence?            
            if (tag.equals(m_tag)) return true;

            // Or the start of a DICOM Item within the sequence?
            if (tag.equals(ITEM)) {
                DicomItem item = new DicomItem();
                item.read(in);
                m_items.add(item);
            }
        }
        return false;
    }

    public Vector<DicomItem> getItems() {
        return m_items;
    }
    
}
