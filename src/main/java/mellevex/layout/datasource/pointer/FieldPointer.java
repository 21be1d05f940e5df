/*
 * Identifies a field by its source and field id. Equality requires the same runtime class, so a
 * subclass pointer never equals a plain FieldPointer with the same source and id.
 */
package mellevex.layout.datasource.pointer;

import java.util.Objects;

/**
 * Points to a field (colid) of a source (table or layout type).
 */
public class FieldPointer {
	public final SourcePointer m_source;
	public final String m_sfieldID;

	public FieldPointer(String source, String colid) {
		m_source = new SourcePointer(source);
		m_sfieldID = colid;
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && m_source.equals(((FieldPointer) o).m_source)
				&& Objects.equals(m_sfieldID, ((FieldPointer) o).m_sfieldID);
	}

	public int hashCode() {
		return Objects.hash(m_source, m_sfieldID);
	}

	public String toString() {
		return m_source + ":" + m_sfieldID;
	}
}
