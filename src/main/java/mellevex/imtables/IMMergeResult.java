/*
 * Merges the rows of several SQL results into one in-memory list, keyed by the values of the sort
 * colids. generateResult reads each part to its end in array order and keeps only the first row
 * seen for each key, so earlier parts win. The rows are stored sorted by key. countAll builds the
 * list once, and nextRow, reset and the getters then walk it with the cursor m_pos, which starts
 * before the first row.
 */
package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rows of several results, each key (the sort colids' values) once,
 * ordered by the key (numerically where both values are numbers).
 */
public class IMMergeResult extends Result {
	protected final SQLResult[] m_parts;
	protected final String[] m_sortColids;
	protected List<Map<String, String>> m_rows;
	protected int m_pos = -1;

	public IMMergeResult(SQLResult[] parts, FieldManager fm, TableParams tp, String[] sort) {
		super(fm, tp, null);
		m_parts = parts;
		m_sortColids = sort == null ? new String[0] : sort;
	}

	/**
	 * Compares keys value by value, with null read as "". Two values that both parse as longs are
	 * compared as numbers, so "9" sorts before "10"; otherwise they are compared as text.
	 */
	private static int cmp(List<String> a, List<String> b) {
		for (int i = 0; i < a.size(); i++) {
			String x = a.get(i) == null ? "" : a.get(i), y = b.get(i) == null ? "" : b.get(i);
			int c;
			try {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	protected boolean generateResult() {
		TreeMap<List<String>, Map<String, String>> rows = new TreeMap<List<String>, Map<String, String>>(IMMergeResult::cmp);
		String[] fields = m_tableParams == null || m_tableParams.getFields() == null ? new String[0] : m_tableParams.getFields();
		for (SQLResult part : m_parts) {
			if (part == null)
				continue;
			while (part.next()) {
				List<String> key = new ArrayList<String>();
				for (String s : m_sortColids)
					key.add(part.getValue(s, null));
				// A repeated key, whether from the same part or a later one, is dropped; each kept
				// row holds only the requested fields and the sort colids.
				if (rows.containsKey(key))
					continue;
				Map<String, String> row = new HashMap<String, String>();
				for (String f : fields)
					row.put(f, part.getValue(f, null));
				for (String s : m_sortColids)
					row.put(s, part.getValue(s, null));
				rows.put(key, row);
			}
		}
		m_rows = new ArrayList<Map<String, String>>(rows.values());
		m_pos = -1;
		return true;
	}

	public int countAll() {
		if (!m_hasResult)
			m_hasResult = generateResult();
		return m_rows.size();
	}

	protected boolean nextRow() {
		return ++m_pos < m_rows.size();
	}

	public boolean reset() {
		// Returns false until generateResult has built m_rows.
		if (m_rows == null)
			return false;
		m_pos = -1;
		m_rowNum = -1;
		return true;
	}

	protected String getFieldValue(String field, String deflt) {
		String v = m_pos < 0 || m_pos >= m_rows.size() ? null : m_rows.get(m_pos).get(field);
		return v == null ? deflt : v;
	}

	protected String[] getFieldValues(String field) {
		String v = getFieldValue(field, null);
		return v == null ? null : new String[] { v };
	}
}
