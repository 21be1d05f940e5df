package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

/**
 * Attributes stored per study or order (OwnerDevice, StagedDevices, DontEdit, Retrieved, FromQR),
 * kept as a key=value file {@code $VAR/storestate/<DirHash of the uid>}.
 */
public class StoreState {
    private final String m_uid;
    private final Properties m_attrs = new Properties();

    public StoreState(String studyOrOrderUid) {
        m_uid = studyOrOrderUid;
    }

    /** The file holding the attributes of uid. */
    public static String getFileName(String uid) {
        return IMEnvBase.getEnv("VAR") + "/storestate/" + DirHash.getHashed(uid);
    }

    /** Reads the attributes; a missing file gives an empty state. */
    public void load() throws IMException {
        m_attrs.clear();
        File f = new File(getFileName(m_uid));
        if (!f.exists()) return;
        try (Reader r = new InputStreamReader(new FileInputStream(f))) {
            m_attrs.load(r);
        } catch (IOException e) {
            throw new IMException("Cannot read the store state of " + m_uid + ": " + e.getMessage());
        }
    }

    public String getAttribute(String name) {
        return m_attrs.getProperty(name);
    }

    public String getAttribute(String name, String dflt) {
        return m_attrs.getProperty(name, dflt);
    }

    /** The StagedDevices ids (separated by white space); never null. */
    public Set<String> getStagedDevices() {
        String v = m_attrs.getProperty("StagedDevices");
        if (v == null || v.trim().isEmpty()) return Collections.emptySet();
        return new LinkedHashSet<String>(java.util.Arrays.asList(v.trim().split("\\s+")));
    }
}
