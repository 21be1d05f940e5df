package mellevex.layout.datasource.pointer;

import java.util.List;
import java.util.Objects;

/**
 * Points to a field of one record instance (given by its row ids).
 */
public class FieldInstancePointer extends FieldPointer {
	/**
	 * The list is stored as given. Changing it after the pointer is used as a map key changes its
	 * hash.
	 */
	public final List<String> m_rowIDs;

	public FieldInstancePointer(String source, String colid, List<String> rowIDs) {
		super(source, colid);
		m_rowIDs = rowIDs;
	}

	/**
	 * super.equals first requires the exact same class, so the cast only runs on a
	 * FieldInstancePointer.
	 */
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(m_rowIDs, ((FieldInstancePointer) o).m_rowIDs);
	}

	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(m_rowIDs);
	}
}
