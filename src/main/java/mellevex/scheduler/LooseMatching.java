/*
 * Builds one SQL query that selects the id column and the match columns of non-deleted rows of a
 * table and optional natural-joined tables, then scores each row in Java against the request
 * values. The config is reloaded from the given file on each call. Rows scoring at least MinScore
 * are sorted best first and returned as parallel id and label arrays.
 */
package mellevex.scheduler;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Finds the rows of a scheduler table whose fields loosely match the request's values of the same
 * colids. Each field scores 3 when equal (ignoring case and punctuation), 2 when two or more words are
 * shared, 1 for one shared word, times its weight. The optional config file (SCHEDULER_CONFIG, else
 * SCHEDULER_HOME/cfg) may set "&lt;colid&gt;.Weight" (default 1) and "MinScore" (default 1).
 */
public class LooseMatching {

    final String m_cfgFile;
    final String[] m_matchColids;
    final String m_idColid;
    final String m_where;
    final String[] m_joinTables;

    public LooseMatching(String cfgFile, String[] matchColids, String idColid) {
        this(cfgFile, matchColids, idColid, null, null);
    }

    public LooseMatching(String cfgFile, String[] matchColids, String idColid, String sqlWhere, String[] joinTables) {
        m_cfgFile = cfgFile;
        m_matchColids = matchColids;
        m_idColid = idColid;
        m_where = sqlWhere;
        m_joinTables = joinTables;
    }

    /** [0] the ids, [1] the labels of the matching rows, best first; null when none match. */
    public String[][] getMatchingObjects(IMRequest req, String table) throws IOException {
        Properties cfg = new Properties();
        String text = SchedulerInterface.getConfigContent(m_cfgFile);
        if (text != null) cfg.load(new StringReader(text));
        int n = m_matchColids.length;
        String[] wanted = new String[n];
        // If no request value contains a letter or digit, no row could score, so the query is
        // skipped.
        boolean any = false;
        for (int i = 0; i < n; i++) {
            wanted[i] = req.getVal(m_matchColids[i]);
            any |= wanted[i] != null && !words(wanted[i]).isEmpty();
        }
        if (!any) return null;
        StringBuilder sql = new StringBuilder("select distinct " + IMBaseFieldManager.staticGetDbName(m_idColid));
        for (String c : m_matchColids) sql.append(", ").append(IMBaseFieldManager.staticGetDbName(c));
        sql.append(" from ").append(table);
        if (m_joinTables != null) for (String t : m_joinTables) sql.append(" natural join ").append(t);
        sql.append(" where ").append(table).append("_D='no'");
        if (m_joinTables != null) for (String t : m_joinTables) sql.append(" and ").append(t).append("_D='no'");
        if (m_where != null && !m_where.trim().isEmpty()) sql.append(" and (").append(m_where).append(")");
        int minScore = intProp(cfg, "MinScore", 1);
        List<Object[]> hits = new ArrayList<Object[]>();
        try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(sql.toString())) {
            while (rs.next()) {
                int score = 0;
                StringBuilder label = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    // Column 1 is the id, so match column i is read at index i + 2.
                    String v = rs.getString(i + 2);
                    // E.g. a request value "Main St 5" against "main st. 7" shares main and st,
                    // scoring 2, which a Weight of 3 turns into 6.
                    score += score(wanted[i], v) * intProp(cfg, m_matchColids[i] + ".Weight", 1);
                    // The label joins the row's non-empty match values with " / "; it is
                    // HTML-encoded only when returned.
                    if (v != null && !v.isEmpty()) label.append(label.length() == 0 ? "" : " / ").append(v);
                }
                if (score >= minScore) hits.add(new Object[] {Integer.valueOf(score), rs.getString(1), label.toString()});
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("LooseMatching", sql + ": " + Helper.throwable2String(e));
            return null;
        }
        if (hits.isEmpty()) return null;
        // List.sort is stable, so rows with equal scores keep the order the query returned.
        hits.sort((a, b) -> (Integer)b[0] - (Integer)a[0]);
        String[][] ret = new String[2][hits.size()];
        for (int i = 0; i < hits.size(); i++) {
            ret[0][i] = (String)hits.get(i)[1];
            ret[1][i] = Helper.htmlEncode((String)hits.get(i)[2]);
        }
        return ret;
    }

    static int intProp(Properties p, String key, int dflt) {
        try {
            // A missing key parses as an empty string and falls back to dflt, as does any value
            // that is not an integer.
            return Integer.parseInt(p.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Set<String> words(String s) {
        Set<String> w = new HashSet<String>();
        // Lower-cases, then splits on runs of anything but Unicode letters and digits, so
        // "O'Brien-Smith" gives o, brien and smith; duplicates collapse in the set.
        if (s != null) for (String t : s.toLowerCase().split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) w.add(t);
        return w;
    }

    static int score(String wanted, String have) {
        Set<String> a = words(wanted), b = words(have);
        // A side without words scores 0, and a null request value or null column counts as having
        // none.
        if (a.isEmpty() || b.isEmpty()) return 0;
        if (a.equals(b)) return 3;
        int shared = 0;
        for (String t : a) if (b.contains(t)) shared++;
        // Equal word sets score 3 regardless of punctuation or word order. Otherwise the shared
        // words are capped at 2, so "a b c" against "a b d" scores 2 and "a x" against "a y"
        // scores 1.
        return Math.min(shared, 2);
    }
}
