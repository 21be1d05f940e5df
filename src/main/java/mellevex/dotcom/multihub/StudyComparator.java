/*
 * Gathers what several devices report about one study and ranks the devices. Traversal answers are
 * split at DEVICE= and OWNERD= markers into per-device blocks, giving the device list, the owning
 * device and each device's StudyData. The list is filled once, by whichever of getDevices, lock or
 * collectStudyData runs first; later answers do not change it. collectStudyData writes each
 * device's lines to a temporary file, parses the files back and scores the devices, and the
 * conflict, image and score queries read what it stored. A static helper asks a device, locally or
 * through a forwarding server, whether the study is obsolete.
 */
package mellevex.dotcom.multihub;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetNameTraversal;
import mellevex.dotcom.GetStudyDataTraversal;
import mellevex.dotcom.LockStudyTraversal;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/*
 * Compares a study stored in many devices, scoring each device
 * hosting the study.
 */

/**
 * StudyComparator allows an network-wide analysis of differences between a study in many devices.
 */
public class StudyComparator {

    /**
     * Points added by calcScores. A device winning all three data criteria gets 151+142+133 = 426,
     * plus 200 when it is the owner. Owner points alone (200) stay below any two data criteria,
     * the smallest pair being 142+133 = 275.
     */
    private static final int SCORE_OWNER_DEVICE     = 200;
    private static final int SCORE_MOST_OBJECTS     = 151;
    private static final int SCORE_REPORT_STATUS    = 142;
    private static final int SCORE_LAST_MODIFIED    = 133;

    /**
     * Part of every temporary file name, so comparators with the same session write and read the
     * same per-device files.
     */
    String m_session;                       // Unique ID of this instance
    String m_study;                         // Study ID
    /**
     * Keyed by device name; a device whose temporary file was missing has no entry.
     */
    Hashtable<String, StudyData> m_studyData;   // List of studydata for each device hosting the study
    /**
     * Null until first filled. calcScores, getConflictFields and getImagesMissing use it directly,
     * so it must be set before they run.
     */
    String []m_devices;                     // List of devices hosting the study
    String m_ownerDevice;                   // Device owning the study

    
    /**
     * Contacts no device; the device list and data stay empty until one of the loading methods
     * runs.
     */
    public StudyComparator(String session, String study) throws IMException {
        m_session = session;
        m_study = study;
        
        m_studyData = new Hashtable<String, StudyData>();
        
        m_devices = null;
        m_ownerDevice = null;
    }

    private void generateDevicesIfNotExists(IMSession conn) throws IOException, SQLException, IMException {
        if (m_devices != null) return;
        
        //
        // First step: collect all devices
        //
        List<String> newDevices = new ArrayList<String>();
        
        // Tokens are split on whitespace, and both markers are seven characters long, which
        // substring(7) strips. For example, "DEVICE=d1 OWNERD=d2" gives devices [d1, d2] with
        // owner d2; if OWNERD= appears more than once, the last one wins.
        String nameAnswer = (new GetNameTraversal(m_study)).doAndCall(conn);

        Helper.DEBUG("nameanswer: '" + nameAnswer + "'");
        
        StringTokenizer st = new StringTokenizer(nameAnswer);
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            if (token.startsWith("DEVICE=") || token.startsWith("OWNERD=")) {
                String device = token.substring(7);
                newDevices.add(device);
                if (token.startsWith("OWNERD=")) 
                    m_ownerDevice = device;
            }
        }
        
        m_devices = newDevices.toArray(new String[0]);
    }
    
    /**
     * Locks the study on all devices and returns with that information if the lock was successfully set.
     * 
     * @param action
     * @param user
     * @param isSystem
     * @param conn
     * @param lockFailed Receives the lock data of the devices failing to set the lock.
     * @return If every device was successfully locked.
     */
    public boolean lock(String action, String user, boolean isSystem, IMSession conn, Vector<Properties> lockFailed) 
                throws SQLException, IOException, IMException {
        
        boolean hasAllLocked = true;
        boolean noDevicesYet = (m_devices == null);
        List<String> newDevices = new ArrayList<String>();
        
        // The lock answer also names the hosting devices, so it supplies the device list when none
        // is known yet.
        String lockAnswer = (new LockStudyTraversal(m_study, action, m_session, isSystem, conn.regID)).doAndCall(conn);
        
        Helper.DEBUG("lock called, action: " + action + ", user: " + conn.regID + (isSystem ? " system" : ""));
        Helper.DEBUG("lockanswer: '" + lockAnswer + "'");
        
        String currDevice = "";
        boolean thisLockFailed = false;
        
        // Read the devices
        Properties currProps = new Properties();

        StringTokenizer st = new StringTokenizer(lockAnswer);
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            // Each marker closes the previous device's block. For example, "DEVICE=d1 IMLock=OK
            // OWNERD=d2 IMLock=BUSY" adds {IMLock=BUSY, DEVICE=d2} to lockFailed and returns
            // false. IMLock tokens that come before any marker are filed under the device name "".
            if (token.startsWith("DEVICE=") || token.startsWith("OWNERD=")) {
                // New device reading
                
                // Store the device lock data and reset
                if (thisLockFailed) {
                    currProps.setProperty("DEVICE", currDevice);
                    // lockFailed is only appended to, never cleared, so the caller's earlier
                    // entries stay.
                    lockFailed.add(currProps);
                    hasAllLocked = false;
                }
                
                currDevice = token.substring(7);
                if (noDevicesYet) {
                    newDevices.add(currDevice);

                    if (token.startsWith("OWNERD=")) {
                        m_ownerDevice = currDevice;
                    }
                }
                
                thisLockFailed = false;
                currProps = new Properties();
                
                continue;
            }
            
            // Every token starting with IMLock goes into the failure data, but only the key IMLock
            // itself decides failure. A device with no IMLock token is not counted as failed.
            if (token.startsWith("IMLock")) {
                // Lock status reading
                int sepPos = token.indexOf('=');
                if (sepPos != -1) {
                    String key = token.substring(0, sepPos);
                    String value = token.substring(sepPos + 1);
                    
                    // This device does not set the lock correctly
                    if ("IMLock".equals(key) && !"OK".equals(value))
                        thisLockFailed = true;
                    
                    currProps.setProperty(key, value);
                }
                
                continue;
            }
            
        }
            
        // Store the last device lock data
        if (thisLockFailed) {
            currProps.setProperty("DEVICE", currDevice);
            lockFailed.add(currProps);
            hasAllLocked = false;
        }

        // A list that already exists is kept, even when this answer names other devices.
        if (noDevicesYet)
            m_devices = newDevices.toArray(new String[0]);
        
        return hasAllLocked;
    }
    
    /**
     * Skips a null name and devices without StudyData, so an owner whose file was missing gets no
     * owner points.
     */
    void addScoreTo(String name, int score) {
        if (name == null) return;
        StudyData sd = m_studyData.get(name);
        if (sd == null) return;
        
        sd.addScore(score);
    }
    
    /**
     * Devices without StudyData are skipped. Ties keep the earliest device, so the first device with
     * data wins equal values.
     */
    void calcScores() {
        StudyData refData, currData;
        
        int maxObjectsCount;    String maxObjectsName;
        long maxLastModified;   String maxLastModifiedName;
        int maxReportStatus;    String maxReportStatusName;
        
        int first = 0;
        while (first < m_devices.length && m_studyData.get(m_devices[first]) == null) first++;
        // When no device holds data, no points are given, not even the owner's.
        if (first == m_devices.length) return;
        refData = m_studyData.get(m_devices[first]);
        
        maxObjectsCount = refData.getNumberOfObjects();
        maxObjectsName = m_devices[first];

        maxLastModified = refData.getLastModified();
        maxLastModifiedName = m_devices[first];
        
        maxReportStatus = refData.getCumulatedStatus();
        maxReportStatusName = m_devices[first];

        for (int i = first + 1; i < m_devices.length; i++) {
            currData = m_studyData.get(m_devices[i]);
            if (currData == null) continue;
            
            if (maxObjectsCount < currData.getNumberOfObjects()) {
                maxObjectsCount = currData.getNumberOfObjects();
                maxObjectsName = m_devices[i];
            }
            if (maxLastModified < currData.getLastModified()) {
                maxLastModified = currData.getLastModified();
                maxLastModifiedName = m_devices[i];
            }
            if (maxReportStatus < currData.getCumulatedStatus()) {
                maxReportStatus = currData.getCumulatedStatus();
                maxReportStatusName = m_devices[i];
            }
            
            
        }
        
        addScoreTo(maxObjectsName, SCORE_MOST_OBJECTS);
        addScoreTo(maxLastModifiedName, SCORE_LAST_MODIFIED);
        addScoreTo(maxReportStatusName, SCORE_REPORT_STATUS);
        // Owner points are added separately, so the owner may also collect the data-criteria
        // points.
        addScoreTo(m_ownerDevice, SCORE_OWNER_DEVICE);
    }
    
    /**
     * @param conn
     * @param useDeviceList Uses an already generated device list if available instead of collect them again.
     * @return true, if every device returned any study data, false in every other case.
     * @throws IOException
     * @throws SQLException
     * @throws IMException
     */
    public boolean collectStudyData(IMSession conn, boolean useDeviceList) throws IOException, SQLException, IMException {
        boolean allDevicesReturnedData = true;
        
        // With true, no study data is requested. Only the device list is built if needed, and the
        // files left by an earlier call are read.
        if (useDeviceList) {
            generateDevicesIfNotExists(conn);
        } else {
            boolean noDevicesYet = (m_devices == null);
            List<String> newDevices = new ArrayList<String>();
            
            String studyAnswer = (new GetStudyDataTraversal(m_study)).doAndCall(conn);

            Helper.DEBUG("studyanswer: '" + studyAnswer + "'");
            
            String currDevice = "";
            
            FileOutputStream fout = null;
            
            // Put every study data line in the current device file.
            StringTokenizer st = new StringTokenizer(studyAnswer, "\n\r\f");
            // Lines before the first marker have no open file and are dropped.
            while (st.hasMoreElements()) {
                String line = st.nextToken();
                if (line.startsWith("DEVICE=") || line.startsWith("OWNERD=")) {
                    if (fout != null) 
                        fout.close();
                    
                    currDevice = line.substring(7);
                    // The file is opened in append mode, so a repeated call with the same session
                    // adds to the earlier content instead of replacing it.
                    String filename = IMEnvBase.getEnv("TMP") + "/" + "studydata." + m_session + "." + currDevice;
                    fout = new FileOutputStream(filename, true);
                    
                    // If the list already existed, a device named only in this answer still gets a
                    // file written, but the read loop below never reads it.
                    if (noDevicesYet) {
                        newDevices.add(currDevice);
                        if (line.startsWith("OWNERD=")) {
                            m_ownerDevice = currDevice;
                        }
                    }
                } else {
                    if (fout != null) {
                        // The tokenizer splits on line breaks, so no token ends in one; each line
                        // gets its newline back here.
                        if (!line.endsWith("\n"))
                            line += "\n";
                        // getBytes() encodes with the platform default charset.
                        fout.write(line.getBytes());
                    }
                }
            }
            
            if (fout != null) 
                fout.close();
            
            if (noDevicesYet)
                m_devices = newDevices.toArray(new String[0]);
        }

        // Read every line
        for (int i = 0; i < m_devices.length; i++) {
            // Must build the same name as the write step above, or the device counts as having
            // returned no data.
            File readFile = new File(IMEnvBase.getEnv("TMP") + "/" + "studydata." + m_session + "." + m_devices[i]);

            // A device whose file does not exist gets no StudyData; calcScores skips it.
            if (!readFile.exists()) {
                allDevicesReturnedData = false;
                continue;
            } 
            
            BufferedReader in = new BufferedReader(new FileReader(readFile));
            
            StudyData currData = new StudyData(m_devices[i]);
            // If parsing throws, the reader is still closed, the exception propagates and
            // calcScores is not reached.
            try {
                currData.parse(in);
            } finally {
                in.close();
            }
            
            Helper.DEBUG("Put to Study data, device: " + m_devices[i] + " DATA: " + currData);
            // Replaces any StudyData the device had from an earlier call.
            m_studyData.put(m_devices[i], currData);
        }
        
        calcScores();
        
        // An existing but empty file still counts as returned data.
        return allDevicesReturnedData;
    }

    public String[] getDevices(IMSession conn) throws IOException, SQLException, IMException {
        generateDevicesIfNotExists(conn);
        
        return m_devices;
    }

    /**
     * Every field is compared across all devices. A device without data counts as having no
     * fields, so every field another device has becomes a conflict. For example, d1 {A=1,B=2} and
     * d2 {A=1,B=3} give {B}.
     */
    public TreeSet<String> getConflictFields() {
        TreeSet<String> allProps = new TreeSet<String>();
        TreeSet<String> conflictFields = new TreeSet<String>();
        
        int len = m_devices.length;
        Properties[] devsProps = new Properties[len];
        
        // collect all properties
        for (int i = 0; i < len; i++) {
            StudyData currData = m_studyData.get(m_devices[i]);
            
            devsProps[i] = currData == null ? new Properties() : currData.getDbEntries();
            
            allProps.addAll(devsProps[i].stringPropertyNames());
        }
        
        // Find the conflict fields
        for (String field : allProps) {
            // Compares every device against the first; a field missing on some device is a conflict.
            String ref = devsProps[0].getProperty(field);
            
            for (int i = 1; i < len; i++) {
                if (!java.util.Objects.equals(ref, devsProps[i].getProperty(field))) {
                    conflictFields.add(field);
                    break;
                }
            }
            
        }
        
        return conflictFields;
    }

    public String getFieldValue(String device, String field) {
        StudyData currData = m_studyData.get(device);
        
        // Returns null both when the device has no data and when StudyData returns null for the
        // field.
        return (currData == null) ? null : currData.getFieldValue(field);
    }
    
    public TreeSet<ObjectData> getImages(String device) {
        StudyData currData = m_studyData.get(device);
        
        return (currData == null) ? null : currData.getObjects();
    }
    
    /**
     * Each map value holds the objects a device has that firstDevice lacks: first {a,b} and d2
     * {a,c} map d2 to {c}. The method returns null when firstDevice has no data and leaves out
     * devices without data. The TreeMap sorts by device name.
     */
    public Map<String,Set<ObjectData>> getImagesMissing(String firstDevice) {
        StudyData firstData = m_studyData.get(firstDevice);
        
        if (firstData == null) return null;
        
        TreeSet<ObjectData> missingImages = firstData.getObjects();
        Map<String, Set<ObjectData>> imagesMissingPerDevice = new TreeMap<String, Set<ObjectData>>();
        
        for (int i = 0; i < m_devices.length; i++) {
            if (firstDevice.equals(m_devices[i])) continue;
            
            StudyData otherData = m_studyData.get(m_devices[i]);
            if (otherData == null) continue;
            Set<ObjectData> missingInDevice = otherData.getObjects();
            
            missingInDevice.removeAll(missingImages);
            imagesMissingPerDevice.put(m_devices[i], missingInDevice);
        }
        
        return imagesMissingPerDevice;
    }
    
    public int getCumulatedStatus(String device) {
        StudyData currData = m_studyData.get(device);
        
        // A 0 result cannot tell a device without data from one whose status is 0; the same holds
        // for the two methods below.
        return (currData == null) ? 0 : currData.getCumulatedStatus();
    }

    public int getNumberOfInterpretations(String device) {
        StudyData currData = m_studyData.get(device);
        
        return (currData == null) ? 0 : currData.getNumberOfInterpretations();
    }

    public int getScores(String device) {
        StudyData currData = m_studyData.get(device);
        
        return (currData == null) ? 0 : currData.getScore();
    }
    
    // Wrapper for ObsolescenceInfo.isStudyObsolete()
    public static Boolean rmiIsStudyObsoleteAt(RMISubstitute.RMIContext ctx, String study, String dev) 
                throws IMException, SQLException, IOException, ClassNotFoundException {
        
        // When dev is this node, the answer is computed locally. Otherwise the call goes to the
        // next server toward dev, which runs this same method and so either answers or forwards it
        // again.
        if (DotcomConfig.selfId().equals(dev)) {
            // Local question
            return new Boolean(ObsolescenceInfo.isStudyObsolete(study));
        }
        
        String server = DotcomConfig.getConfig().getServerNameTowards(dev);
        // No configured route means the question cannot be forwarded.
        if (server == null) {
            throw new IMException("No route toward target device " + dev);
        }
            
        Helper.INFOLOG("rmiIsStudyObsoleteAt(" + study + "," + dev + " ) :: " + server);

        return (Boolean)RMISubstitute.invokeThere(ctx, server, StudyComparator.class, 
                "rmiIsStudyObsoleteAt", new Object[]{study, dev});
    }
    
    
}
