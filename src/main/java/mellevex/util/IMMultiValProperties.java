package mellevex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A row of field to values. getProperty gives the values joined by "\" (as in a DICOM
 * multi-value); getPropertyArray gives them as set.
 */
public class IMMultiValProperties extends Properties {
    private final Map<String, String[]> m_arrays = new HashMap<String, String[]>();

    public IMMultiValProperties() {
        super();
    }

    /** Sets the values of key; null removes it. */
    public synchronized void setPropertyArray(String key, String[] values) {
        if (values == null) {
            m_arrays.remove(key);
            remove(key);
            return;
        }
        m_arrays.put(key, values.clone());
        setProperty(key, String.join("\\", values));
    }

    /** The values of key: those set by setPropertyArray, else the single value, else null. */
    public synchronized String[] getPropertyArray(String key) {
        String[] a = m_arrays.get(key);
        if (a != null) return a.clone();
        String v = getProperty(key);
        return v == null ? null : new String[] {v};
    }
}
