/*
 * Keeps scheduler orders as rows of the study table. importOrder upserts or deletes the row whose
 * id is built from SONR and PRID, turning order keys into columns through colid lookups.
 * createOrderForStudy runs importOrder with action 1 and then puts the order number on the real
 * studies (STAT >= 0) with the same accession number. db() resolves colids to column names and
 * update() runs each statement with every parameter bound as a string.
 */
package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Brings scheduler orders into the PACS. An order step is a row of STUDYTBL with the id
 * "SCH.&lt;SONR&gt;.&lt;PRID&gt;", ORDERNUM = SONR and the order's (negative) state as STAT.
 */
public class OrderImport {

    /** Order keys stored under another colid of the study table; the other keys go under their own name. */
    private static final String[][] RENAMED = { { "PHRF", "REFP" }, { "DSCR", "STDE" }, { "SCHD", "DATE" } };

    /** action 1 = new, 2 = update (both write the row), 3 = delete (only while it is still an order). */
    public static boolean importOrder(int action, Properties order, String user, String source) throws IMException {
        String sonr = order.getProperty("SONR");
        // Returns false without touching the DB.
        if (sonr == null || action < 1 || action > 3) {
            return false;
        }
        Helper.DEBUG("OrderImport", source + " (" + user + "): action " + action + " order " + sonr);
        String table = IMEnvBase.getEnv("STUDYTBL");
        // A missing PRID counts as 0: SONR 42 without PRID gives SCH.42.0.
        String uid = "SCH." + sonr + "." + order.getProperty("PRID", "0");
        try {
            if (action == 3) {
                // The STAT<0 condition leaves a row that has become a real study in place; true
                // only when a row was deleted.
                return update("DELETE FROM " + table + " WHERE " + db("SYUI") + "=? AND " + db("STAT") + "<0", uid) > 0;
            }
            // Insertion order makes the column list, the placeholders and the values line up. SYUI
            // and SSUI go in first, so the containsKey check keeps order keys from overwriting
            // them.
            Map<String, String> cols = new LinkedHashMap<String, String>();
            cols.put(db("SYUI"), uid);
            cols.put(db("SSUI"), uid);
            for (String key : order.stringPropertyNames()) {
                String colid = key;
                for (String[] r : RENAMED) {
                    if (r[0].equals(key)) colid = r[1];
                }
                List<?> tables = IMBaseFieldManager.staticGetTableNames(colid);
                String db = IMBaseFieldManager.staticGetDbName(colid);
                // Skipped: colids outside the study table, colids without a column, columns that
                // are already set, and the value "_".
                if (tables == null || !tables.contains(table) || db == null || db.isEmpty() || cols.containsKey(db) || "_".equals(order.getProperty(key))) continue;
                // A comma-separated column list takes the "_"-separated parts in order. Example:
                // columns A,B with x give A=x, B=null; with x_y_z they give A=x, B=y_z.
                String[] names = db.split(","), vals = order.getProperty(key).split("_", names.length);
                for (int i = 0; i < names.length; i++) {
                    cols.put(names[i], i < vals.length ? vals[i] : null);
                }
            }
            StringBuilder c = new StringBuilder(), q = new StringBuilder(), u = new StringBuilder();
            for (String n : cols.keySet()) {
                c.append(',').append(n);
                q.append(",?");
                // With ON DUPLICATE KEY UPDATE, actions 1 and 2 both insert a new row or overwrite
                // every listed column of the existing one.
                u.append(',').append(n).append("=VALUES(").append(n).append(')');
            }
            update("INSERT INTO " + table + " (" + c.substring(1) + ") VALUES (" + q.substring(1) + ") ON DUPLICATE KEY UPDATE " + u.substring(1),
                    cols.values().toArray(new String[0]));
            return true;
        } catch (SQLException e) {
            throw new IMException("OrderImport of order " + sonr + ": " + e.getMessage());
        }
    }

    /** Writes the order (action 1) and gives the studies of its accession number that have no order number this one. */
    public static boolean createOrderForStudy(Properties order, String user, String source) throws IMException {
        boolean ok = importOrder(1, order, user, source);
        String acc = order.getProperty("ACCN");
        if (ok && acc != null) {
            try {
                // Only studies with STAT >= 0 and no order number get this SONR; one that is
                // already linked keeps its own.
                update("UPDATE " + IMEnvBase.getEnv("STUDYTBL") + " SET " + db("SONR") + "=? WHERE " + db("ACCN") + "=? AND "
                        + db("STAT") + ">=0 AND (" + db("SONR") + " IS NULL OR " + db("SONR") + "='')", order.getProperty("SONR"), acc);
            } catch (SQLException e) {
                throw new IMException("OrderImport of order " + order.getProperty("SONR") + ": " + e.getMessage());
            }
        }
        return ok;
    }

    private static String db(String colid) {
        return IMBaseFieldManager.staticGetDbName(colid);
    }

    private static int update(String sql, String... values) throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Binds the values as strings in order, and the result is the number of affected
                // rows.
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate();
        }
    }
}
