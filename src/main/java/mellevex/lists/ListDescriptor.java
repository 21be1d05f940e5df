/*
 * Immutable holder for the owner, name and saved/default flags of a list chosen by a request.
 * toString gives owner/name, followed by " saved" and " default" when those flags are set.
 */
package mellevex.lists;

/**
 * Names a saved list chosen by a request: owner, name and state.
 */
public class ListDescriptor {
	protected final String m_owner;
	protected final String m_name;
	protected final boolean m_saved;
	protected final boolean m_default;

	public ListDescriptor(String owner, String name, boolean saved, boolean isDefault) {
		m_owner = owner;
		m_name = name;
		m_saved = saved;
		m_default = isDefault;
	}

	public String getListOwner() {
		return m_owner;
	}

	public String getListName() {
		return m_name;
	}

	public boolean isStateSaved() {
		return m_saved;
	}

	public boolean isStateDefault() {
		return m_default;
	}

	public String toString() {
		return m_owner + "/" + m_name + (m_saved ? " saved" : "") + (m_default ? " default" : "");
	}
}
