/*
 * Calls static methods on device B over HTTP through RMISubstitute.invokeThere, using the
 * two-device setup from TwoDevices. The first test checks results, including a null argument and a
 * reply of more than 32 KiB built from a 400-object study. The second test checks the errors: a
 * call circle, a method that does not exist, an argument type that B rejects, and a caller that B
 * does not accept.
 */
package mellevex.http;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.dotcom.GetNameTraversal;
import mellevex.dotcom.GetStudyDataTraversal;
import mellevex.dotcom.TwoDevices;
import mellevex.exception.IMException;

/** RMI over HTTP from device A (this process) to device B (the second Jetty, /dotcom/rmiSubstitute.jsp). */
public class RMISubstituteIT {

	@BeforeClass
	public static void setUp() throws Exception {
		TwoDevices.setUp();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TwoDevices.tearDown();
	}

	@Test
	public void runsAStaticMethodOnTheOtherDevice() throws Exception {
		// 400 objects with long file names make the GetStudyDataTraversal reply longer than
		// 32*1024 characters.
		String uid = TwoDevices.study(400, "");
		assertEquals("DEVICE=B", RMISubstitute.invokeThere(null, "B", GetNameTraversal.class, "rmiTraverse", new Object[] {"A", uid}));
		assertEquals("", RMISubstitute.invokeThere(null, "B", GetNameTraversal.class, "rmiTraverse", new Object[] {"A", null}));
		String big = (String) RMISubstitute.invokeThere(null, "B", GetStudyDataTraversal.class, "rmiTraverse", new Object[] {"A", uid});
		assertTrue(big.length() > 32 * 1024);
		assertTrue(big.startsWith("DEVICE=B\n"));
		// Splitting on "\nOBJECT " gives one more piece than there are OBJECT lines, hence the
		// minus one.
		assertEquals(400, big.split("\nOBJECT ").length - 1);
	}

	@Test
	public void circlesFailuresAndRefusedCallers() throws Exception {
		RMISubstitute.RMIContext ctx = new RMISubstitute.RMIContext();
		// The context already lists A and B, so a further call to B closes a circle.
		ctx.addDevID("A");
		ctx.addDevID("B");
		assertFails("Circle detected", ctx, "rmiTraverse");
		assertFails("failed to execute commands", null, "noSuchMethod");
		try {
			// A java.util.Date argument is rejected by B's deserialization filter, and the
			// rejection comes back inside the IMException message.
			RMISubstitute.invokeThere(null, "B", GetNameTraversal.class, "rmiTraverse", new Object[] {"A", new java.util.Date(0)});
			fail("no exception");
		} catch (IMException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("java.io.InvalidClassException: filter status: REJECTED"));
		}
		try {
			// While B's entry for A has TYPE 'A' instead of 'P', B refuses A's calls; the finally
			// block restores 'P'.
			TwoDevices.sqlB("update Dctarget set TYPE='A' where ID='A'");
			assertFails("the device \"B\" refused to execute commands: ", null, "rmiTraverse");
		} finally {
			TwoDevices.sqlB("update Dctarget set TYPE='P' where ID='A'");
		}
	}

	/**
	 * Calls the named GetNameTraversal method on B and requires an IMException whose message
	 * contains msg.
	 */
	static void assertFails(String msg, RMISubstitute.RMIContext ctx, String method) throws Exception {
		try {
			RMISubstitute.invokeThere(ctx, "B", GetNameTraversal.class, method, new Object[] {"A", "x"});
			fail("no exception");
		} catch (IMException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(msg));
		}
	}
}
