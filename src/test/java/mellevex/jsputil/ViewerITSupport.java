package mellevex.jsputil;

import mellevex.TestSupport;
import mellevex.imsession.IMEnv;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Set-up of the viewer's integration tests: the session cookie kept, the admin's access row set and put back. */
class ViewerITSupport {
	/**
	 * Rights and group of the admin row found at start(), or null when there was none.
	 */
	private static String[] s_saved;

	/** Keeps cookies (one HTTP session) and notes the admin's access row. */
	static void start() throws Exception {
		TestSupport.loadSchema();
		// end() sets the handler back to null, so later tests don't share this HTTP session.
		CookieHandler.setDefault(new CookieManager());
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT RIGHTS, AGROUP FROM Dcaccess WHERE ID='admin'")) {
			s_saved = rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
		}
	}

	/** Sets the admin's rights and group; null rights delete the row. */
	static void admin(String rights, String group) throws Exception {
		// Deleting first means the insert never meets an existing admin row.
		TestSupport.sql("DELETE FROM Dcaccess WHERE ID='admin'");
		if (rights == null) return;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO Dcaccess (ID, USERNAME, RIGHTS, AGROUP) VALUES ('admin', 'admin', ?, ?)")) {
			ps.setString(1, rights);
			ps.setString(2, group);
			ps.executeUpdate();
		}
	}

	static void end() throws Exception {
		CookieHandler.setDefault(null);
		// With no saved row, the admin row is only deleted.
		admin(s_saved == null ? null : s_saved[0], s_saved == null ? null : s_saved[1]);
	}

	/** The value of the "# name: value" line of a pb-study answer, or null. */
	static String line(String body, String name) {
		// The value starts after "# ", the name and ": ": for "# Count: 3" that is 5 + 4 = 9
		// characters in, giving "3".
		for (String l : body.split("\n")) if (l.startsWith("# " + name + ": ")) return l.substring(name.length() + 4).trim();
		return null;
	}
}
