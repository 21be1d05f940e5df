package mellevex.taskd;

/** One task of the task daemon: its subjob (id and name) and the resources it names. */
public class TaskObject {
    private final String m_subjobID;
    private final String m_subjobName;
    private final String[] m_origResourceNames;

    public TaskObject(String subjobID, String subjobName, String[] origResourceNames) {
        m_subjobID = subjobID;
        m_subjobName = subjobName;
        // Arguments are stored without checks, so any of them may be null; the array is shared
        // with the caller.
        m_origResourceNames = origResourceNames;
    }

    public String getSubjobID() { return m_subjobID; }
    public String getSubjobName() { return m_subjobName; }
    public String[] getOrigResourceNames() { return m_origResourceNames; }
}
