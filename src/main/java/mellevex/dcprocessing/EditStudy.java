/*
 * Edits one study in three calls on the same object: parseRequest checks and stores the new values
 * and returns the old ones, edit writes them, and log records the change. parseRequest fills
 * m_newValues and m_logStuff, which edit and log read, so it must come first; without it edit
 * writes nothing. edit requires that the session holds the study's lock. It then updates STUDYTBL
 * for fields not read from DICOM and runs dcmodify over the object files that files() finds for
 * every field with tags. In SOFT mode it also appends the old values to a per-study history file.
 */
package mellevex.dcprocessing;

import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.IMType;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Edits the fields of one study: the DB row (STUDYTBL) and, for fields with DICOM tags, every object
 * file of the study (dcmodify). A field of several tags takes its value's "_"-separated parts.
 */
public class EditStudy {

    /**
     * SOFT keeps the old values recoverable (dcmodify's .bak files, the previous values appended to
     * {@code $VAR/edithistory/<DirHash of the study>}); HARD ("Shred") overwrites them.
     */
    public enum EditMode { SOFT, HARD }

    final String m_uid;
    final Syslog m_logger;
    final EditMode m_mode;
    /**
     * Filled by parseRequest and read by edit; edit returns this same object.
     */
    Properties m_newValues = new Properties();
    /**
     * Replaced by parseRequest when it is given a non-null logStuff; log reads LOG_PATIENT and
     * LOG_MODALITY from it.
     */
    Properties m_logStuff = new Properties();

    /**
     * The second argument is not stored.
     */
    public EditStudy(String uid, Object unused, Syslog logger, EditMode mode) {
        m_uid = uid;
        m_logger = logger;
        m_mode = mode;
    }

    /** Takes the new values of editable colids from values; returns the study's previous values of them. */
    public Properties parseRequest(IMSession is, Object unused, Properties logStuff, HashMap values) throws IMException {
        if (logStuff != null) m_logStuff = logStuff;
        for (Object k : values.keySet()) {
            // A key that is not an editable colid throws, but keys handled before it stay in
            // m_newValues.
            if (!EditToolbox.allEditColids.contains(k)) throw new IMException("The field " + k + " cannot be edited.");
            // A key with a null value is skipped, so it is neither edited nor looked up.
            if (values.get(k) != null) m_newValues.setProperty((String)k, (String)values.get(k));
        }
        String[] colids = m_newValues.stringPropertyNames().toArray(new String[0]);
        // Gives the DB values of the requested colids; null means the study has no row.
        Properties prev = StudyToolbox.getStudyProperties(m_uid, colids, is);
        if (prev == null) throw new IMException("The study " + m_uid + " is not in the database.");
        try {
            List<String> files = files();
            // Only the first existing file is parsed; getDataset gives an empty data set when the
            // file cannot be read.
            DicomItem ds = files.isEmpty() ? null : new DicomParser(files.get(0)).getDataset();
            for (String c : colids) {
                String v = EditToolbox.fromDicom(c) ? EditToolbox.getValue(ds, c) : null;
                // For fields read from DICOM, the file's value replaces the DB value; when it is
                // null, the DB value stays.
                if (v != null) prev.setProperty(c, v);
            }
        } catch (SQLException e) {
            throw new IMException("Reading the study " + m_uid + " failed: " + e.getMessage());
        }
        return prev;
    }

    /** The existing object files of the study. */
    List<String> files() throws SQLException {
        List<String> ret = new ArrayList<String>();
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_uid);
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?")) {
            ps.setString(1, m_uid);
            ResultSet rs = ps.executeQuery();
            // Rows with a null FNAME or no file on disk are skipped, and no repository directory
            // gives an empty list.
            while (rs.next())
                if (dir != null && rs.getString(1) != null && new File(dir, rs.getString(1)).isFile())
                    ret.add(new File(dir, rs.getString(1)).getPath());
        }
        return ret;
    }

    /**
     * Saves the new values; returns them, or null on failure with errors holding IMLock=FAILED
     * (the session's lock, sessionVariables.IMLockID, is not the study's lock) or Exception=&lt;text&gt;.
     */
    public Properties edit(Properties prev, Properties errors, IMSession is, Object unused) {
        try {
            String held = is.sessionVariables == null ? null : is.sessionVariables.getProperty("IMLockID");
            // Fails when the session has no variables, holds no lock id, or holds a different one
            // than the study's current lock.
            if (held == null || !held.equals(IMLock.getLock(m_uid).getProperty("IMLockID"))) {
                errors.setProperty("IMLock", "FAILED");
                return null;
            }
            // set collects ",COL=?" fragments and vals holds their parameters in the same order;
            // cmd collects the dcmodify -i arguments.
            StringBuilder set = new StringBuilder();
            List<String> vals = new ArrayList<String>();
            List<String> cmd = new ArrayList<String>();
            boolean ascii = true;
            for (String c : m_newValues.stringPropertyNames()) {
                String v = m_newValues.getProperty(c), tags = IMBaseFieldManager.staticGetDicomTag(c);
                // A single character of 128 or above in any value makes ascii false, and then
                // every file is converted to UTF-8 before dcmodify runs.
                ascii &= v.chars().allMatch(ch -> ch < 128);
                if (!EditToolbox.fromDicom(c)) {
                    // A field not read from DICOM goes to the DB; one field can map to several
                    // columns.
                    for (Map.Entry<String, String> e : IMType.sqlColumnValues(c, v).entrySet()) {
                        set.append(',').append(e.getKey()).append("=?");
                        vals.add(e.getValue());
                    }
                }
                String[] t = tags == null || tags.isEmpty() ? new String[0] : tags.split("_");
                // The limit gives the last tag the rest of the value. Example: with two tags and
                // the value A_B_C, parts is [A, B_C]. With the value A, the second tag gets an
                // empty value.
                String[] parts = v.split("_", Math.max(t.length, 1));
                for (int i = 0; i < t.length; i++) {
                    cmd.add("-i");
                    cmd.add("(" + t[i] + ")=" + (i < parts.length ? parts[i] : ""));
                }
            }
            // The UPDATE runs only when some field maps to a column.
            if (set.length() > 0) {
                try (PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnvBase.getEnv("STUDYTBL")
                        + " set " + set.substring(1) + " where STYIUID=?")) {
                    for (int i = 0; i < vals.size(); i++) ps.setString(i + 1, vals.get(i));
                    // The study id binds the WHERE parameter, after all the SET values.
                    ps.setString(vals.size() + 1, m_uid);
                    ps.executeUpdate();
                }
            }
            // The DB update is already done here, so a failure from here on returns null with the
            // row already changed.
            List<String> files = files();
            // Without tag arguments or without files, the DICOM side is skipped and no error is
            // raised.
            if (!cmd.isEmpty() && !files.isEmpty()) {
                cmd.add(0, IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmodify");
                // -nb is dcmodify's no-backup option, so HARD leaves no .bak files; the resulting
                // command is dcmodify [-nb] -i ... followed by the files.
                if (m_mode == EditMode.HARD) cmd.add(1, "-nb");
                cmd.addAll(files);
                // dcmodify writes the values' UTF-8 bytes: a non-ASCII value needs the files in UTF-8 first
                if (!ascii) for (String f : files) {
                    // Each file is converted in place, with the same path as input and output.
                    RunCommandResult c = Helper.runCommandEx(new String[] {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmconv", "+U8", f, f});
                    if (c == null || c.getExitCode() != 0) throw new IOException("dcmconv failed: " + (c == null ? "" : c.getError()));
                }
                RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]));
                if (r == null || r.getExitCode() != 0) throw new IOException("dcmodify failed: " + (r == null ? "" : r.getError()));
            }
            if (m_mode == EditMode.SOFT && prev != null) {
                // mkdirs creates the hashed subdirectories; each line holds the time, regID and
                // the Properties text of the old values.
                File h = new File(IMEnvBase.getEnv("VAR") + "/edithistory/" + DirHash.getHashed(m_uid));
                h.getParentFile().mkdirs();
                Helper.appendTextFile(h.getPath(), Helper.getTimeDate() + " " + is.regID + " " + prev + "\n");
            }
            return m_newValues;
        } catch (Exception e) {
            // A null exception message is stored as the text "null".
            errors.setProperty("Exception", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /** Writes the edit (user, study, patient, modality, changed fields) to the operations log. */
    public void log(Properties newValues, boolean unused, String user, String host) {
        OperLogEntry e = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "edit");
        e.setField(OperLogEntry.FIELD.USER, user);
        e.setField(OperLogEntry.FIELD.STUDY, m_uid);
        e.setField(OperLogEntry.FIELD.PNAME, m_logStuff.getProperty("LOG_PATIENT"));
        e.setField(OperLogEntry.FIELD.MODALITY, m_logStuff.getProperty("LOG_MODALITY"));
        e.setField(OperLogEntry.FIELD.HOST, host);
        // Only the changed field names are logged, sorted and comma-joined, at syslog level 6;
        // their values are not logged.
        m_logger.syslog(6, e + " FIELDS=\"" + String.join(",", new TreeSet<String>(newValues.stringPropertyNames())) + "\"");
    }
}
