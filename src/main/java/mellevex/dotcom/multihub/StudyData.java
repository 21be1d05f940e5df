package mellevex.dotcom.multihub;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

/**
 * What one device holds of a study, read from the lines that GetStudyDataTraversal sends:
 * "FIELD colid=value", "OBJECT sopuid file", "LASTMODIFIED millis", "STATUS n", "INTERPRETATIONS n".
 */
public class StudyData {

    final String m_device;
    final Properties m_db = new Properties();
    /**
     * Duplicate OBJECT lines for one SOP UID collapse, so getNumberOfObjects counts distinct uids.
     */
    final TreeSet<ObjectData> m_objects = new TreeSet<ObjectData>();
    long m_lastModified;
    int m_status;
    int m_interpretations;
    /**
     * The score is only changed through addScore; parse leaves it alone.
     */
    int m_score;

    public StudyData(String device) {
        m_device = device;
    }

    /**
     * Lines without a space and unknown keys are skipped. A repeated key or FIELD colid overwrites
     * the earlier value, so the last one wins. Calling parse again adds to the current state.
     */
    public void parse(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            int sp = line.indexOf(' ');
            if (sp < 0) continue;
            String key = line.substring(0, sp), val = line.substring(sp + 1);
            try {
                if (key.equals("FIELD")) {
                    int eq = val.indexOf('=');
                    // The line is split at the first '=', so the value may contain '='. A FIELD
                    // with an empty colid is dropped.
                    if (eq > 0) m_db.setProperty(val.substring(0, eq), val.substring(eq + 1));
                } else if (key.equals("OBJECT")) {
                    int sp2 = val.indexOf(' ');
                    // Only the first word, the SOP UID, is kept; the file part is dropped.
                    m_objects.add(new ObjectData(sp2 < 0 ? val : val.substring(0, sp2)));
                } else if (key.equals("LASTMODIFIED")) {
                    m_lastModified = Long.parseLong(val.trim());
                } else if (key.equals("STATUS")) {
                    m_status = Integer.parseInt(val.trim());
                } else if (key.equals("INTERPRETATIONS")) {
                    m_interpretations = Integer.parseInt(val.trim());
                }
            } catch (NumberFormatException e) {
                // a malformed number keeps the default
            }
        }
    }

    /**
     * Scores add up across calls; for example, 3 then 4 gives 7.
     */
    public void addScore(int score) { m_score += score; }

    public int getScore() { return m_score; }

    public int getNumberOfObjects() { return m_objects.size(); }

    public long getLastModified() { return m_lastModified; }

    /** The study's report status on this device. */
    public int getCumulatedStatus() { return m_status; }

    /**
     * This is 0 when no INTERPRETATIONS line arrived.
     */
    public int getNumberOfInterpretations() { return m_interpretations; }

    /** The study's DB fields (colid to value) on this device. */
    public Properties getDbEntries() { return m_db; }

    /**
     * Returns null when the device sent no FIELD for colid.
     */
    public String getFieldValue(String colid) { return m_db.getProperty(colid); }

    /** A fresh copy of the device's objects. */
    public TreeSet<ObjectData> getObjects() { return new TreeSet<ObjectData>(m_objects); }

    @Override
    public String toString() {
        return "StudyData(" + m_device + ": " + m_objects.size() + " objects, status " + m_status
                + ", modified " + m_lastModified + ", score " + m_score + ", " + m_db + ")";
    }
}
