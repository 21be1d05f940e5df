package mellevex.dotcom.multihub;

/**
 * One object (image) of a study on a device; identity is the SOP instance UID.
 */
public class ObjectData implements Comparable<ObjectData> {

    final String m_uid;

    public ObjectData(String uid) {
        // A null uid becomes "", so compare, equals and hash never meet null. All null uids
        // therefore count as one object.
        m_uid = uid == null ? "" : uid;
    }

    /**
     * Ordering by uid matches equals, so a TreeSet keeps one entry per uid.
     */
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
