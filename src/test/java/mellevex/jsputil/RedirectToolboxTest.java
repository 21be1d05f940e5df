/*
 * Checks how RedirectToolbox picks the core URL a client is sent to, using four Dctarget rows and
 * two localIPs files. setUp loads that data once and calls readConfig. Before each test, tree()
 * rewrites dotcom.cfg to a baseline in which TOP has children C1 and C2, and it removes the down
 * marker and the forwarding file that tests create. Tests then rewrite dotcom.cfg to switch to
 * DbOnly mode or to a tree without this device.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;

/** Picking the core to send a client to: tables from Dctarget and the localIPs files, studies, orders. */
public class RedirectToolboxTest {
	/**
	 * Expected URLs for hosts that carry no port of their own end with this port.
	 */
	static final String PORT = IMEnvBase.getEnv("HTTP_PORT");
	/**
	 * Starts 100 seconds in the past and rises 2 seconds per write, so two writes in the same
	 * second still get different modification times.
	 */
	static long s_stamp = System.currentTimeMillis() - 100000;

	/** Writes a file under the directory of a settings key (dotcom.cfg gets a new mtime each time). */
	static File write(String key, String rel, String text) throws Exception {
		File f = TestSupport.file(key, rel);
		Files.write(f.toPath(), text.getBytes());
		f.setLastModified(s_stamp += 2000);
		return f;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.loadSchema();
		// The table is emptied first so only these rows exist. C1 has an empty protocol, C2 has
		// protocol S, C3 carries its own port, and P is of type P.
		TestSupport.sql("delete from Dctarget",
				"insert into Dctarget (ID, HOST, TYPE, PROTOCOL) values ('C1','c1.example','C',''), ('C2','c2.example','C','S'),"
						+ " ('C3','c3.example:9090','C',''), ('P','parent.example:8443','P','S')");
		write("DICOM_VAR", "devices/C1_localIPs.cfg", "# Host:https://c1.local\n# ServerLocal: false\n10.1.0.0/16\n");
		write("DICOM_VAR", "devices/C2_localIPs.cfg", "10.1.2.3\n");
		// Called after the files are written, so the loaded tables include them.
		RedirectToolbox.readConfig();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Removes the rows and config files this class made, then calls readConfig again so later
		// tests see tables without them.
		TestSupport.sql("delete from Dctarget where ID in ('C1','C2','C3','P')");
		TestSupport.file("CONF", "dotcom.cfg").delete();
		TestSupport.file("CONF", "reportsaving.cfg").delete();
		RedirectToolbox.readConfig();
	}

	@Before
	public void tree() throws Exception {
		// The baseline tree, restored before every test because several tests overwrite it.
		write("CONF", "dotcom.cfg", "Self=TOP\nC1.Parent=TOP\nC2.Parent=TOP\n");
		TestSupport.file("VAR", "C1.down").delete();
		TestSupport.file("REFCOUNT_VAR", "OBJECTFILE/1.2.3.77/f1").delete();
	}

	/**
	 * The fixed session ID S1 and httpx_host are what the expected RefererHost parameters are
	 * built from.
	 */
	static IMSession session(String ip) {
		IMSession is = new IMSession();
		is._sid = "S1";
		is.regIP = ip;
		is.httpx_host = "http://me:81";
		is.imRequest = new IMRequest();
		return is;
	}

	@Test
	public void urlsComeFromTargetsAndLocalIpFiles() throws Exception {
		assertEquals("https://c1.local", RedirectToolbox.getURL("C1", "10.1.9.9", null));
		assertEquals("http://c2.example:" + PORT, RedirectToolbox.getURL("C2", "1.2.3.4", null));
		assertNull(RedirectToolbox.getURL("P", "1.2.3.4", null));
		IMSession is = session("1.2.3.4");
		// C1's ServerLocal: false header gives false, and C2, which has no such header, gives
		// true.
		assertFalse(RedirectToolbox.isRedirectLocalByDefault(is, "C1"));
		assertTrue(RedirectToolbox.isRedirectLocalByDefault(is, "C2"));

		write("CONF", "dotcom.cfg", "Self=TOP\nTOP.DbOnly=yes\nC1.Parent=TOP\nC2.Parent=TOP\n");
		assertEquals("https://c2.example", RedirectToolbox.getURL("C2", "1.2.3.4", null));
		assertEquals("http://c2.example:" + PORT, RedirectToolbox.getURL("C2", "10.1.2.3", null));
		assertFalse(RedirectToolbox.isRedirectLocalByDefault(is, "C2"));
	}

	@Test
	public void aHostWithItsOwnPortKeepsIt() throws Exception {
		// The port written in the HOST column is kept both with and without DbOnly.
		assertEquals("http://c3.example:9090", RedirectToolbox.getURL("C3", "1.2.3.4", null));
		write("CONF", "dotcom.cfg", "Self=TOP\nTOP.DbOnly=yes\nC1.Parent=TOP\nC2.Parent=TOP\n");
		assertEquals("http://c3.example:9090", RedirectToolbox.getURL("C3", "1.2.3.4", null));
	}

	@Test
	public void redirectParamsAndReferringHost() throws Exception {
		IMSession is = session("1.2.3.4");
		// The incoming ParentSession is replaced by the session ID. RefererHost is built from
		// httpx_host and placed before the other parameters. Values are URL-encoded, with a space
		// becoming +. getReferringHost gives "" for a session that is not a parent session.
		is.imRequest.setProperty("ParentSession", "old");
		is.imRequest.setProperty("a", "x y");
		assertEquals("ParentSession=S1&RefererHost=http%3A%2F%2Fme%3A81&a=x+y", RedirectToolbox.getRedirectParams(is));
		assertEquals("", RedirectToolbox.getReferringHost(is));

		is.isParentSession = true;
		is.imRequest.setProperty("RefererHost", "https://first.org:9/cases/x.jsp");
		assertEquals("ParentSession=S1&a=x+y&RefererHost=https%3A%2F%2Ffirst.org%3A9%2Fcases%2Fx.jsp",
				RedirectToolbox.getRedirectParams(is));
		assertEquals("https://first.org:9", RedirectToolbox.getReferringHost(is));

		// With no RefererHost, and a request proxy that answers null to every call, the referring
		// host comes from the type P target: protocol S gives https, and its own port 8443 is
		// kept.
		is.imRequest.delProperty("RefererHost");
		is.request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> null);
		assertEquals("https://parent.example:8443", RedirectToolbox.getReferringHost(is));
	}

	@Test
	public void closestCoreForAStudy() throws Exception {
		String uid = "1.2.3.77";
		// The store state is filed under the hashed UID. The owner is C1, and the staged devices
		// are X (which has no Dctarget row) and C2.
		write("VAR", "storestate/" + DirHash.getHashed(uid), "OwnerDevice=C1\nStagedDevices=X C2\n");
		IMSession is = session("10.1.2.3");
		assertEquals("C1", RedirectToolbox.getClosestRedirectHostForStudy(is, uid));
		assertEquals("https://c1.local", RedirectToolbox.getClosestRedirectForStudy(is, uid));
		assertNull(RedirectToolbox.getRedirectForStudy(is, uid));

		// The C1.down file makes the plain call fall back to staged C2. Passing true as the third
		// argument still returns owner C1.
		write("VAR", "C1.down", "");
		assertEquals("C2", RedirectToolbox.getClosestRedirectHostForStudy(is, uid));
		assertEquals("C1", RedirectToolbox.getClosestRedirectHostForStudy(is, uid, true));

		// A REFERRER of forward_C2 makes the study count as forwarding to C2 only. From then on,
		// neither client gets a closest host.
		write("REFCOUNT_VAR", "OBJECTFILE/" + uid + "/f1", "REFERRER=\"forward_C2\"\n");
		assertTrue(RedirectToolbox.isStudyForwardingTo(uid, "C2"));
		assertFalse(RedirectToolbox.isStudyForwardingTo(uid, "C1"));
		assertNull(RedirectToolbox.getClosestRedirectHostForStudy(is, uid));
		assertNull(RedirectToolbox.getClosestRedirectHostForStudy(session("10.1.7.7"), uid));

		// In DbOnly mode, an outside client is sent to owner C1 over http with PORT.
		write("CONF", "dotcom.cfg", "Self=TOP\nTOP.DbOnly=yes\nC1.Parent=TOP\nC2.Parent=TOP\n");
		assertEquals("http://c1.example:" + PORT, RedirectToolbox.getRedirectForStudy(session("1.1.1.1"), uid));
		// A tree whose Self is another device yields null.
		write("CONF", "dotcom.cfg", "Self=OTHER\n");
		assertNull(RedirectToolbox.getClosestRedirectHostForStudy(is, uid));
		try {
			// A tree with no Self line makes the three-argument call throw instead of returning.
			write("CONF", "dotcom.cfg", "C1.Parent=TOP\n");
			RedirectToolbox.getClosestRedirectHostForStudy(is, uid, false);
			fail();
		} catch (mellevex.exception.IMException e) {
			assertTrue(e.getMessage().contains("does not contain information on current device"));
		}
	}

	@Test
	public void redirectForAnOrder() throws Exception {
		IMSession is = session("10.1.2.3");
		// O1 has owner C2 and staged C1. O2 and O3 have no owner: O2 has only C1 staged, and O3
		// has C1 then C2 staged.
		write("VAR", "storestate/" + DirHash.getHashed("O1"), "OwnerDevice=C2\nStagedDevices=C1\n");
		write("VAR", "storestate/" + DirHash.getHashed("O2"), "StagedDevices=C1\n");
		write("VAR", "storestate/" + DirHash.getHashed("O3"), "StagedDevices=C1 C2\n");
		// The owner wins, so C2 over http with PORT. Without an owner, the first staged core C1
		// gives its local Host URL.
		assertEquals("http://c2.example:" + PORT, RedirectToolbox.getRedirectForOrder(is, "O1"));
		assertEquals("https://c1.local", RedirectToolbox.getRedirectForOrder(is, "O2"));
		assertEquals("https://c1.local", RedirectToolbox.getRedirectForOrder(is, "O3"));
		// SaveOn=C2 overrides the staged list of O3, and it also applies to an order with no store
		// state.
		write("CONF", "reportsaving.cfg", "SaveOn=C2\n");
		assertEquals("http://c2.example:" + PORT, RedirectToolbox.getRedirectForOrder(is, "O3"));
		assertEquals("http://c2.example:" + PORT, RedirectToolbox.getRedirectForOrder(is, "none"));
		// A SaveOn core with no Dctarget row gives an empty string, not null.
		write("CONF", "reportsaving.cfg", "SaveOn=GONE\n");
		assertEquals("", RedirectToolbox.getRedirectForOrder(is, "none"));
	}
}
