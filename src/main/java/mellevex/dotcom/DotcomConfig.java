package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The device tree of the multi-site installation, read from the properties file $CONF/dotcom.cfg:
 * Self=&lt;id&gt; and, per device, &lt;id&gt;.Parent, &lt;id&gt;.DbOnly=yes|no, &lt;id&gt;.Scheduler=yes|no.
 * A missing file means a single device (no id, every flag false). The file is re-read when it changes.
 * Self may list further ids ("Self=A B"): this server then also answers, during an incoming RMI call
 * addressed to one of them, as that device.
 */
public class DotcomConfig {

    static DotcomConfig s_config;
    static final ThreadLocal<String> s_callTarget = new ThreadLocal<String>();

    final long m_stamp;
    final String m_selfId;
    final List<String> m_served = new ArrayList<String>();
    final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();
    final DotcomDevice m_single;

    DotcomConfig(File f) {
        Properties p = new Properties();
        m_stamp = f.exists() ? f.lastModified() : -1;
        if (m_stamp != -1) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Throwable e) {
                Helper.ERRORLOG("DotcomConfig", "Cannot read " + f + ": " + Helper.throwable2String(e));
            }
        }
        for (String id : p.getProperty("Self", "").trim().split("[\\s,]+")) if (!id.isEmpty()) m_served.add(id);
        m_selfId = m_served.isEmpty() ? null : m_served.get(0);
        List<String> ids = new ArrayList<String>(m_served);
        for (String key : p.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (dot > 0 && !ids.contains(key.substring(0, dot))) ids.add(key.substring(0, dot));
        }
        for (String id : ids) {
            m_devices.put(id, new DotcomDevice(this, id, p.getProperty(id + ".Parent", "").trim(),
                    "yes".equalsIgnoreCase(p.getProperty(id + ".DbOnly", "").trim()),
                    "yes".equalsIgnoreCase(p.getProperty(id + ".Scheduler", "").trim())));
        }
        m_single = m_stamp == -1 ? new DotcomDevice(this, null, null, false, false) : null;
    }

    static File configFile() {
        return new File(IMEnvBase.getEnv("CONF") + "/dotcom.cfg");
    }

    /** The current configuration; never fails, an unreadable file gives a single device. */
    public static synchronized DotcomConfig getConfig() {
        File f = configFile();
        long stamp = f.exists() ? f.lastModified() : -1;
        if (s_config == null || s_config.m_stamp != stamp) s_config = new DotcomConfig(f);
        return s_config;
    }

    /** Notes the device an incoming RMI call addressed (the last id of its chain), for this thread. */
    public static void setCallTarget(String id) {
        s_callTarget.set(id);
    }

    /** The id this server answers as: the addressed one of the Self ids while in an incoming call, else the first. */
    String self() {
        String t = s_callTarget.get();
        if (t == null || t.equals(m_selfId) || !m_served.contains(t)) return m_selfId;
        boolean inCall = StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("invokeHere")
                && f.getClassName().equals("mellevex.http.RMISubstitute")));
        return inCall ? t : m_selfId;
    }

    /** This device's id, or null for a single device. */
    public static String selfId() {
        return getConfig().self();
    }

    /** This device; null when the file names no device for it (a missing file gives a plain single device). */
    public static DotcomDevice selfDevice() throws IMException {
        DotcomConfig c = getConfig();
        if (c.m_single != null) return c.m_single;
        return c.getDevice(c.self());
    }

    /** True when this device has more than one child cluster. */
    public static boolean hasMultipleClusters() {
        DotcomConfig c = getConfig();
        String self = c.self();
        if (self == null) return false;
        int n = 0;
        for (DotcomDevice d : c.m_devices.values()) if (self.equals(d.m_parent)) n++;
        return n > 1;
    }

    public DotcomDevice getDevice(String id) {
        return id == null ? null : m_devices.get(id);
    }

    /** The ids of this device's neighbours: its parent first, then its children. */
    public List<String> getNeighbours() {
        List<String> ret = new ArrayList<String>();
        DotcomDevice self = getDevice(self());
        if (self == null) return ret;
        if (self.m_parent != null) ret.add(self.m_parent);
        for (DotcomDevice d : m_devices.values()) if (self.m_id.equals(d.m_parent)) ret.add(d.m_id);
        return ret;
    }

    /** The neighbour on the route to devId: the child whose subtree holds it, else the parent; null if there is none. */
    public String getServerNameTowards(String devId) {
        DotcomDevice self = getDevice(self());
        DotcomDevice d = getDevice(devId);
        if (self == null || d == null || self.m_id.equals(devId)) return null;
        for (int guard = 0; d != null && guard < 1000; guard++) {
            if (self.m_id.equals(d.m_parent)) return d.m_id;
            d = getDevice(d.m_parent);
        }
        return self.m_parent;
    }

    /** True when some device above this one runs the scheduler. */
    public boolean hasSchedulerAbove() {
        DotcomDevice self = getDevice(self());
        for (int guard = 0; self != null && guard < 1000; guard++) {
            self = getDevice(self.m_parent);
            if (self != null && self.m_scheduler) return true;
        }
        return false;
    }
}
