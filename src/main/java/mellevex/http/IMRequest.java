package mellevex.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.util.IMProperties;

/**
 * Request parameters plus a stored context: the parameters saved under a name, restored by
 * {@code cContext=<name>}. Parameters of the request win over those of the context. Context files
 * are IMProperties files {@code $TMP/contexts/<name>.ctx}; a parameter's first value is stored
 * under its name, further values under {@code name[1]}, {@code name[2]}, ...
 */
public class IMRequest {
    /** The current context name (from cContext, or given by save). */
    public String m_context;
    private final Map<String, String[]> m_params = new LinkedHashMap<String, String[]>();
    private String m_user;
    /**
     * Guarded by the synchronized createContextName.
     */
    private static int s_counter;

    public IMRequest() {
    }

    /** The request's parameters, without the stored context. */
    public IMRequest(HttpServletRequest req) {
        if (req != null) {
            for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                // The arrays are cloned so that changes here do not reach the request's own map.
                m_params.put(e.getKey(), e.getValue().clone());
            }
        }
    }

    /** The parameters of the session's request; with loadContext the context named by cContext is merged in. */
    public IMRequest(IMSession is, boolean loadContext) {
        // Without a session there are no parameters and no user.
        this(is == null ? null : is.request);
        m_user = is == null ? null : is.regID;
        // The context name is read before any merge, so it comes from the request itself.
        m_context = getVal("cContext");
        if (loadContext) mergeContext();
    }

    /** The first value, or null. */
    public String getVal(String name) {
        String[] v = m_params.get(name);
        // An empty array counts as absent.
        return v == null || v.length == 0 ? null : v[0];
    }

    public String getVal(String name, String dflt) {
        String v = getVal(name);
        return v == null ? dflt : v;
    }

    /** All values, or null when absent. */
    public String[] getVals(String name) {
        // This is the stored array itself, so writing into it changes this request.
        return m_params.get(name);
    }

    public Enumeration<String> getParameterNames() {
        // Iterates over a snapshot of the names, so parameters can be added or removed meanwhile.
        return Collections.enumeration(new ArrayList<String>(m_params.keySet()));
    }

    public void setProperty(String name, String value) {
        m_params.put(name, new String[] {value});
    }

    public void setProperty(String name, String[] values) {
        // Null becomes an empty array. The name stays present, getVal returns null, and a loaded
        // context will not replace it.
        m_params.put(name, values == null ? new String[0] : values.clone());
    }

    public void delProperty(String name) {
        m_params.remove(name);
    }

    /** Stores all parameters under m_context (a new name if there is none). */
    public void save() {
        // An empty name counts as none.
        if (m_context == null || m_context.isEmpty()) m_context = createContextName(null);
        write(m_context);
    }

    /** Merges the parameters stored under name (the request's own parameters win) and makes it the current context. */
    public void loadContext(String name) {
        // A null or empty name changes nothing, not even m_context.
        if (name == null || name.isEmpty()) return;
        m_context = name;
        for (Map.Entry<String, String[]> e : read(name).entrySet()) {
            // Any parameter already present wins, even one with an empty array.
            if (!m_params.containsKey(e.getKey())) m_params.put(e.getKey(), e.getValue());
        }
    }

    /** Stores a copy of the current parameters under a new name and returns that name. */
    public String backupContext() {
        // m_context stays as it was; only the new file is written.
        String name = createContextName(null);
        write(name);
        return name;
    }

    /** Merges the context named by cContext (else m_context) into the parameters. */
    public void mergeContext() {
        String name = getVal("cContext");
        // cContext is preferred over m_context.
        loadContext(name != null ? name : m_context);
    }

    /**
     * The worklist list chosen by the parameters cListName, cListOwner (default: the session's
     * user) and cListState (saved, default or unnamed; saved when only a name is given), or null.
     */
    public ListDescriptor getListDescriptor() {
        String name = getVal("cListName");
        String state = getVal("cListState");
        if (name == null && state == null) return null;
        // Only cListName "x" gives saved=true, default=false. State "default" gives saved=false,
        // default=true. Any other state gives both false.
        return new ListDescriptor(getVal("cListOwner", m_user), name,
                "saved".equals(state) || (state == null && name != null), "default".equals(state));
    }

    /** A fresh, unique context name. */
    public static synchronized String createContextName(IMSession is) {
        // The counter keeps names distinct within one millisecond in this JVM. The random part
        // separates processes that start together.
        return "c" + Long.toString(System.currentTimeMillis(), 36) + "x" + (s_counter++)
                + "x" + Integer.toString((int) (Math.random() * 1e6), 36);
    }

    /** The file of the context name. */
    public static String getContextFileName(String name) {
        // Every character outside A-Za-z0-9_.- becomes '_', so "a/b c" maps to "a_b_c.ctx".
        // Different names can thus share one file.
        return IMEnvBase.getEnv("TMP") + "/contexts/" + name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".ctx";
    }

    private void write(String name) {
        IMProperties p = new IMProperties();
        for (Map.Entry<String, String[]> e : m_params.entrySet()) {
            // The context's own name is not stored in it.
            if ("cContext".equals(e.getKey())) continue;
            String[] v = e.getValue();
            for (int i = 0, n = 0; i < v.length; i++) {
                // Null values are skipped without leaving a gap. {"a", null, "b"} is stored as
                // name=a and name[1]=b.
                if (v[i] == null) continue;
                p.setProperty(n == 0 ? e.getKey() : e.getKey() + "[" + n + "]", v[i]);
                n++;
            }
        }
        p.recWrite(getContextFileName(name));
    }

    private static Map<String, String[]> read(String name) {
        IMProperties p = new IMProperties();
        p.recRead(getContextFileName(name));
        Map<String, String[]> m = new LinkedHashMap<String, String[]>();
        List<String> rest = new ArrayList<String>(p.stringPropertyNames());
        // A key sorts before every "key[i]" that extends it, so each base is visited first. The
        // indexed keys it consumes are removed and skipped.
        Collections.sort(rest);
        for (String k : new ArrayList<String>(rest)) {
            if (!rest.contains(k)) continue;
            List<String> vals = new ArrayList<String>();
            vals.add(p.getProperty(k));
            // Collection stops at the first missing index. A "k[i]" without a base k is read as
            // its own name.
            for (int i = 1; p.getProperty(k + "[" + i + "]") != null; i++) {
                vals.add(p.getProperty(k + "[" + i + "]"));
                rest.remove(k + "[" + i + "]");
            }
            m.put(k, vals.toArray(new String[0]));
        }
        return m;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("IMRequest[" + m_context + "]{");
        for (Map.Entry<String, String[]> e : m_params.entrySet()) {
            sb.append(e.getKey()).append('=').append(java.util.Arrays.toString(e.getValue())).append(' ');
        }
        return sb.append('}').toString();
    }
}
