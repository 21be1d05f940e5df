package mellevex.layout.datasource.pointer;

/**
 * Points to a source of records: a table or a repeating type.
 */
public class SourcePointer {
	public final String m_stable;

	public SourcePointer(String stable) {
		m_stable = stable;
	}

	public boolean equals(Object o) {
		// Uses instanceof, so subclasses with the same table name are equal. Two null names are
		// also equal.
		return o instanceof SourcePointer && java.util.Objects.equals(m_stable, ((SourcePointer) o).m_stable);
	}

	public int hashCode() {
		return java.util.Objects.hashCode(m_stable);
	}

	public String toString() {
		return String.valueOf(m_stable);
	}
}
