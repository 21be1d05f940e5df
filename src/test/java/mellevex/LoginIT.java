package mellevex;

import static org.junit.Assert.*;

import org.junit.Test;

/** The sign-in stand-in: BASIC login on the pages, none on /dotcom/. */
public class LoginIT {

	@Test
	public void casesAskForTheLoginAndDotcomDoesNot() throws Exception {
		ITSupport.Response r = ITSupport.call("GET", "/cases/getpbs.jsp", null, null, null);
		assertEquals(401, r.code);
		assertTrue(r.header("WWW-Authenticate").toLowerCase().startsWith("basic"));
		assertNotEquals(401, ITSupport.call("GET", "/dotcom/rmiSubstitute.jsp", null, null, null).code);
		assertNotEquals(401, ITSupport.call("GET", "/cases/getpbs.jsp", null, null, "admin:admin").code);
	}
}
