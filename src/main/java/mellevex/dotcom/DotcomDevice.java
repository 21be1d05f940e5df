package mellevex.dotcom;

/**
 * One device of the multi-site tree described by $CONF/dotcom.cfg.
 */
public class DotcomDevice {

    final DotcomConfig m_config;
    final String m_id;
    final String m_parent;
    final boolean m_dbOnly;
    final boolean m_scheduler;

    DotcomDevice(DotcomConfig config, String id, String parent, boolean dbOnly, boolean scheduler) {
        m_config = config;
        m_id = id;
        // An empty Parent is stored as null, so a root compares as having no parent.
        m_parent = (parent == null || parent.isEmpty()) ? null : parent;
        m_dbOnly = dbOnly;
        m_scheduler = scheduler;
    }

    public boolean isDbOnly() { return m_dbOnly; }

    public boolean hasScheduler() { return m_scheduler; }

    /** True when the device id names a device whose parent is this one. */
    public boolean isChild(String id) {
        // The single device has no id and so has no children.
        if (id == null || m_id == null) return false;
        DotcomDevice d = m_config.getDevice(id);
        return d != null && m_id.equals(d.m_parent);
    }
}
