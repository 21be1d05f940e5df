package mellevex.taskd;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Per-job bookkeeping: counts the job's outstanding tasks, holds its subjob table and job
 * properties, and becomes reportable as old once all tasks are done and KILLTIME minutes have
 * passed.
 */
class JobIDTableObject {

    private static final int KILLTIME = 121; // minutes

    private int m_relPriority;
    /**
     * m_jobNumber is incremented when a new task is added and decremented
     * when a task is done. The initial value is 1 (as if a task is added).
     */
    private int m_jobNumber;
    /**
     * If m_jobNumber goes down to 0, m_killDateTime is set to a time in
     * the future by <code>KILLTIME</code> minutes; after that time the
     * object is reported as old by <code>isOld()</code>.
     */
    private GregorianCalendar m_killDateTime = null;

    private Hashtable<String, SubjobIDTableObject> m_subjobIDTable; // key = subjobId
    
    private Properties m_jobInfo; // A Properties object that contains Job information
    private boolean  m_temporary;
    
    JobIDTableObject (Properties jobInfo, int relPrio) {
        m_jobInfo = jobInfo;
        m_relPriority = relPrio;
        m_jobNumber = 1;
        m_killDateTime = null;
        m_subjobIDTable = new Hashtable<String, SubjobIDTableObject>();
        m_temporary = false;
    }

    /**
     * Builds an entry with empty job info and marks it temporary; the other constructor marks it
     * non-temporary.
     */
    JobIDTableObject(int relPrio) {
        m_jobInfo = new Properties();
        m_relPriority = relPrio;
        m_jobNumber = 1;
        m_killDateTime = null;
        m_subjobIDTable = new Hashtable<String, SubjobIDTableObject>();
        m_temporary = true;
    }
    
    public boolean isTemporary(){
        return m_temporary;
    }
    
    public void setTemporary(boolean temp){
        m_temporary = temp;
    }

    public Properties getJobInfo() { return m_jobInfo; }
    public String getJobInfoProp(String propName) { return m_jobInfo.getProperty(propName); }
    public void setJobInfo(Properties jobInfo) { m_jobInfo = jobInfo; }

    public int getRelPriority() { return m_relPriority; }
    public void setRelPriority(int p) { m_relPriority = p; }

    public Hashtable<String, SubjobIDTableObject> getSubjobIDTable() { return m_subjobIDTable; }
    public void setSubjobIDTable(Hashtable<String, SubjobIDTableObject> h) { m_subjobIDTable= h; }

    public SubjobIDTableObject getSubjobObj(String subjobId) {
        return m_subjobIDTable.get(subjobId);
    }

    public SubjobIDTableObject createNewSubjobObj(TaskObject to) {
        SubjobIDTableObject sto =
                new SubjobIDTableObject(to.getOrigResourceNames(), to.getSubjobName());
        // A subjob with an existing ID replaces the earlier entry in the table.
        m_subjobIDTable.put(to.getSubjobID(), sto);
        return sto;
    }

    public synchronized void countTask() {
        ++m_jobNumber;
    }

    /**
     * The kill time is reset on every call that leaves the count at zero or below, so a later
     * taskOver pushes expiry a further 121 minutes out.
     */
    public synchronized void taskOver() {
        --m_jobNumber;
        if (m_jobNumber <= 0) {
            m_killDateTime = new GregorianCalendar();
            m_killDateTime.add(GregorianCalendar.MINUTE, KILLTIME);
        }
    }

    /**
     * An object whose count rose back above zero after reaching zero is not old, even though
     * m_killDateTime stays set.
     */
    public synchronized boolean isOld() {
        return m_jobNumber <= 0
                && m_killDateTime != null
                && m_killDateTime.before(new GregorianCalendar());
    }
}
