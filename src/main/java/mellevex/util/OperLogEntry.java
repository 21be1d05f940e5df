package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/** One line of the operations log, e.g. {@code STUDY open USER=ann STUDY=1.2.3 ...}. */
public class OperLogEntry {
    public enum LEVEL { STUDY }

    public enum FIELD { USER, STUDY, PNAME, MODALITY, HOST }

    private final LEVEL m_level;
    private final String m_action;
    private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String action) {
        m_level = level;
        m_action = action;
    }

    /** Sets a field; null leaves it empty. */
    public void setField(FIELD field, String value) {
        m_fields.put(field, value);
    }

    /** Writes the entry as one line at the priority. */
    public void log(Syslog log, int priority) {
        log.syslog(priority, toString());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(m_level + " " + m_action);
        for (Map.Entry<FIELD, String> e : m_fields.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue().replace('\n', ' ').replace('\r', ' ');
            sb.append(' ').append(e.getKey()).append("=\"").append(v.replace("\"", "\\\"")).append('"');
        }
        return sb.toString();
    }
}
