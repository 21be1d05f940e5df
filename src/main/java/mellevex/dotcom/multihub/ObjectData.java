package mellevex.dotcom.multihub;

import java.io.Serializable;

/**
 * One object (image) of a study on a device; identity is the SOP instance UID.
 */
public class ObjectData implements Comparable<ObjectData>, Serializable {

    private static final long serialVersionUID = 1L;

    final String m_uid;
    final String m_file;

    public ObjectData(String uid, String file) {
        m_uid = uid == null ? "" : uid;
        m_file = file;
    }

    public String getUid() { return m_uid; }

    public String getFile() { return m_file; }

    public int compareTo(ObjectData o) {
        return m_uid.compareTo(o.m_uid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectData && m_uid.equals(((ObjectData)o).m_uid);
    }

    @Override
    public int hashCode() { return m_uid.hashCode(); }

    @Override
    public String toString() { return m_uid; }
}
