package mellevex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import mellevex.imsession.IMEnvBase;

/**
 * Log writer standing in for syslog(3): lines go to {@code $LOG/<facility>.log}, debug lines to
 * {@code $LOG/debug.log} (standard error when LOG is not set). Never calls Helper.
 */
public class Syslog {
    private final String m_ident;
    private final String m_facility;

    public Syslog(String ident, int option, String facility) {
        m_ident = ident;
        m_facility = facility == null || facility.isEmpty() ? "user" : facility;
    }

    /** Writes one line at the priority (3 = err, 6 = info, as in syslog(3)). */
    public void syslog(int priority, String msg) {
        write(m_facility + ".log", m_ident + "[" + priority + "]: " + msg);
    }

    /** Writes one line to the debug log. */
    public static void debugLog(String module, String text) {
        write("debug.log", module + ": " + text);
    }

    private static synchronized void write(String file, String line) {
        String stamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        String dir = IMEnvBase.getEnv("LOG");
        if (dir == null || dir.isEmpty()) {
            System.err.println(stamp + " " + line);
            return;
        }
        File f = new File(dir, file);
        f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true))) {
            w.write(stamp + " " + line + "\n");
        } catch (Exception e) {
            System.err.println(stamp + " " + line);
        }
    }
}
