/*
 * Checks that IMEnv.getDB gives a working connection again after the server has killed its current
 * one: the test reads the connection id, kills it from a second connection, then runs a query.
 */
package mellevex.imsession;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/** The database connection. */
public class IMEnvTest {

	@Test
	public void aConnectionTheServerClosedIsReplaced() throws Exception {
		long id;
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select connection_id()")) {
			assertTrue(rs.next());
			id = rs.getLong(1);
		}
		try (Connection other = DriverManager.getConnection(IMEnv.getEnv("DB_URL"), IMEnv.getEnv("DB_USER"), IMEnv.getEnv("DB_PASSWORD"))) {
			// The kill is issued from a separate connection so that the shared one ends up closed
			// by the server.
			other.createStatement().execute("kill " + id);
		}
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select 1")) {
			assertTrue(rs.next());
		}
	}
}
