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
 */
public class DotcomConfig {

    /**
     * Replaced only inside the synchronized getConfig().
     */
    static DotcomConfig s_config;

    final long m_stamp;
    final String m_selfId;
    final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();
    final DotcomDevice m_single;

    DotcomConfig(File f) {
        Properties p = new Properties();
        // -1 marks a missing file. getConfig() compares stamps, so creating or deleting the file
        // also causes a reload.
        m_stamp = f.exists() ? f.lastModified() : -1;
        if (m_stamp != -1) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Throwable e) {
                // An unreadable file leaves no self id, but the stamp is not -1, so m_single stays
                // null.
                Helper.ERRORLOG("DotcomConfig", "Cannot read " + f + ": " + Helper.throwable2String(e));
            }
        }
        String self = p.getProperty("Self", "").trim();
        m_selfId = self.isEmpty() ? null : self;
        List<String> ids = new ArrayList<String>();
        if (m_selfId != null) ids.add(m_selfId);
        for (String key : p.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            // The id is the key before its last dot. "A.B.Parent" gives "A.B". Self comes first.
            if (dot > 0 && !ids.contains(key.substring(0, dot))) ids.add(key.substring(0, dot));
        }
        for (String id : ids) {
            m_devices.put(id, new DotcomDevice(this, id, p.getProperty(id + ".Parent", "").trim(),
                    "yes".equalsIgnoreCase(p.getProperty(id + ".DbOnly", "").trim()),
                    "yes".equalsIgnoreCase(p.getProperty(id + ".Scheduler", "").trim())));
        }
        // A single device only when the file is missing.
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

    /** This device's id, or null for a single device. */
    public static String selfId() {
        return getConfig().m_selfId;
    }

    /** This device; null when the file names no device for it (a missing file gives a plain single device). */
    public static DotcomDevice selfDevice() throws IMException {
        DotcomConfig c = getConfig();
        if (c.m_single != null) return c.m_single;
        return c.getDevice(c.m_selfId);
    }

    /** True when this device has more than one child cluster. */
    public static boolean hasMultipleClusters() {
        DotcomConfig c = getConfig();
        String self = c.m_selfId;
        if (self == null) return false;
        int n = 0;
        // Counts the devices whose Parent is this device.
        for (DotcomDevice d : c.m_devices.values()) if (self.equals(d.m_parent)) n++;
        return n > 1;
    }

    public DotcomDevice getDevice(String id) {
        return id == null ? null : m_devices.get(id);
    }

    /** The ids of this device's neighbours: its parent first, then its children. */
    public List<String> getNeighbours() {
        List<String> ret = new ArrayList<String>();
        DotcomDevice self = getDevice(m_selfId);
        if (self == null) return ret;
        if (self.m_parent != null) ret.add(self.m_parent);
        for (DotcomDevice d : m_devices.values()) if (self.m_id.equals(d.m_parent)) ret.add(d.m_id);
        return ret;
    }

    /** The neighbour on the route to devId: the child whose subtree holds it, else the parent; null if there is none. */
    public String getServerNameTowards(String devId) {
        DotcomDevice self = getDevice(m_selfId);
        DotcomDevice d = getDevice(devId);
        if (self == null || d == null || self.m_id.equals(devId)) return null;
        // Walks up from devId. If an ancestor's parent is self, that ancestor is the child to use:
        // self R with C.Parent=B and B.Parent=R gives B. The guard bounds a Parent loop.
        for (int guard = 0; d != null && guard < 1000; guard++) {
            if (self.m_id.equals(d.m_parent)) return d.m_id;
            d = getDevice(d.m_parent);
        }
        // devId is not below this device. Null at the root.
        return self.m_parent;
    }

    /** True when some device above this one runs the scheduler. */
    public boolean hasSchedulerAbove() {
        DotcomDevice self = getDevice(m_selfId);
        for (int guard = 0; self != null && guard < 1000; guard++) {
            // Starts at the parent, so this device's own Scheduler flag is not counted.
            self = getDevice(self.m_parent);
            if (self != null && self.m_scheduler) return true;
        }
        return false;
    }
}
