package mellevex.taskd;

/** Per-subjob bookkeeping of a job: the subjob's name and its original resource names. */
class SubjobIDTableObject {
    private final String[] m_origResourceNames;
    private final String m_subjobName;

    SubjobIDTableObject(String[] origResourceNames, String subjobName) {
        // The array is kept as given, not copied, so later changes by the caller show through the
        // getter.
        m_origResourceNames = origResourceNames;
        m_subjobName = subjobName;
    }

    public String[] getOrigResourceNames() { return m_origResourceNames; }
    public String getSubjobName() { return m_subjobName; }
}
