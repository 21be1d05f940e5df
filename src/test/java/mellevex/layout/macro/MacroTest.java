/*
 * Builds a one-element layout around a single macro tag and checks the HTML each of four macros
 * renders for a layout part and a data source: the Save and Cancel buttons, the Apply to Shortcut
 * checkbox and the shred edit-mode checkbox. Each test takes its macro from macro(). It passes
 * either a single-study source with three edit flags or the default database source of pacsStudy.
 * The shred test writes edit.cfg, and the @After hook removes the file after every test.
 */
package mellevex.layout.macro;

import static mellevex.layout.LayoutPart.*;
import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.Element;
import mellevex.layout.LayoutRoot;
import mellevex.layout.LayoutTest;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.layout.macro.misc.ShredEditMacro;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** The four macros of the first commit inside a layout: Save, Cancel, Apply to Shortcut, Shred. */
public class MacroTest {
	/**
	 * shredWithTheEditModes writes this file, and its EditMode line changes what
	 * ShredEditMacro.getEditMode reports.
	 */
	final File m_editCfg = TestSupport.file("IFACE_VAR", "edit.cfg");

	@After
	public void dropEditCfg() {
		// Deleting after each test means a test that starts without the file, such as the first
		// half of shredWithTheEditModes, sees the defaults asserted there.
		m_editCfg.delete();
	}

	/**
	 * The layout type counts as well as the class: a Save button in a schPatient.CheckIn layout
	 * renders only "&nbsp;", even in EDITING. The content is a text line followed by the macro
	 * tag, and the first macro parsed from it is returned.
	 */
	static Macro macro(String layoutType, String cls) throws Exception {
		LayoutRoot root = new LayoutRoot(layoutType);
		root.addChild("element", null, new IMRequest());
		Element e = (Element) root.getChildren().get(0);
		e.processContentFormPart("Text\n<macro class=\"" + cls + "\" id=\"m\"/>");
		return e.getMacros().get(0);
	}

	/** A study source: flags order edit, shortcut, shortcut edit. */
	static SingleStudyDataSource study(IMSession is, boolean orderEdit, boolean shortcut, boolean shortcutEdit) {
		// Only the three edit flags vary; the first flag is always false and the last three
		// arguments are null.
		return new SingleStudyDataSource(is, false, orderEdit, shortcut, shortcutEdit, null, null, null);
	}

	/** The source of the layouts that are no study edit page. */
	static LayoutDataSource plain(IMSession is) {
		return DBLayoutFactory.getDefaultDBLDS(is, "pacsStudy");
	}

	@Test
	public void saveAndCancelButtons() throws Exception {
		// The cBack query holds an '&', which the Cancel link is expected to carry as "&amp;".
		IMSession is = LayoutTest.session("cBack", "/cases/index.jsp?a=1&b=2");
		Macro save = macro("report.Edit", "button.SaveButtonMacro");
		// The study source submits editForm through submitEdit, while the plain source submits
		// saveForm through doSubmit.
		assertTrue(save.getHtml("", EDITING, study(is, false, false, false), "").startsWith("<A HREF=\"javascript:submitEdit(self.document.editForm,'Save');\""));
		assertTrue(save.getHtml("", EDITING, plain(is), "").contains("javascript:doSubmit(self.document.saveForm,'Save');"));
		assertEquals("&nbsp;", save.getHtml("", BATCHAPPROVING, plain(is), ""));
		assertEquals("&nbsp;", save.getHtml("", VIEWING, plain(is), ""));
		assertEquals("&nbsp;", macro("schPatient.CheckIn", "button.SaveButtonMacro").getHtml("", EDITING, plain(is), ""));

		Macro cancel = macro("report.Edit", "button.CancelButtonMacro");
		assertTrue(cancel.isVisible(EDITING, plain(is)));
		assertTrue(cancel.getHtml("", EDITING, plain(is), "").startsWith("<A href=\"/cases/index.jsp?a=1&amp;b=2\" "));
		// A cBack with a leading space and a JavaScript: scheme is not used: the link falls back
		// to history.back() and no part of the value appears.
		String refused = cancel.getHtml("", EDITING, plain(LayoutTest.session("cBack", " JavaScript:alert(1)")), "");
		assertTrue(refused, refused.startsWith("<A href=\"javascript:history.back()\" ") && !refused.contains("alert"));
		assertTrue(cancel.getHtml("", EDITING, study(is, false, false, false), "").contains("submitEdit(self.document.editForm,'Cancel');"));
		// Once urlParam is set, Cancel calls cancel() with the edit page plus that parameter
		// instead of linking to cBack, so this step must come after the cBack checks above.
		is.sessionVariables.setProperty("urlParam", "cLayout=x");
		assertTrue(cancel.getHtml("", EDITING, plain(is), "").contains("cancel(self.document.saveForm,'/cases/edit.jsp?cLayout=x');"));
		assertFalse(cancel.isVisible(VIEWEREDITING, plain(is)));
		assertEquals("&nbsp;", cancel.getHtml("", VIEWEREDITING, plain(is), ""));
		assertEquals("&nbsp;", cancel.getHtml("", BATCHAPPROVING, plain(is), ""));
	}

	@Test
	public void applyToShortcut() throws Exception {
		IMSession is = LayoutTest.session();
		Macro m = macro("pacsStudyEdit", "misc.ApplyToShortcutMacro");
		// With the shortcut flag but not the shortcut-edit flag, an unchecked cEditShortcut box is
		// shown; with both flags set, a check image and the label are shown instead.
		assertTrue(m.getHtml("", EDITING, study(is, false, true, false), "").startsWith("<INPUT TYPE=\"checkbox\" NAME=\"cEditShortcut\""));
		String applied = m.getHtml("", EDITING, study(is, false, true, true), "");
		assertTrue(applied.contains("/imadmin/art/check.gif") && applied.endsWith(" Apply to Shortcut"));
		assertEquals("&nbsp;", m.getHtml("", EDITING, study(is, false, false, false), ""));
		assertEquals("&nbsp;", m.getHtml("", VIEWING, study(is, false, true, false), ""));
		// A source that is not a single study makes getHtml throw a RuntimeException naming the
		// macro.
		try {
			m.getHtml("", EDITING, plain(is), "");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("ApplyToShortcutMacro is not compatible"));
		}
	}

	/**
	 * getEditMode fills the properties, and a key it leaves unset shows as "null", so a fixed
	 * EditMode=Soft gives "Soft,null".
	 */
	static String mode(IMSession is) {
		Properties p = new Properties();
		ShredEditMacro.getEditMode(is, p);
		return p.getProperty("Mode") + "," + p.getProperty("CanOverride");
	}

	@Test
	public void shredWithTheEditModes() throws Exception {
		Macro m = macro("pacsStudyEdit", "misc.ShredEditMacro");
		// The sessions differ only in their variables: none, cMode=Hard, and cModeShown=true with
		// no cMode.
		IMSession none = LayoutTest.session(), hard = LayoutTest.session("cMode", "Hard"), shown = LayoutTest.session("cModeShown", "true");
		// no edit.cfg: UserSoft
		assertEquals("Soft,true", mode(none));
		String box = m.getHtml("", EDITING, study(none, false, false, false), "");
		assertTrue(box.contains("type=\"checkbox\">") && box.contains("registerMisc(\"cMode\", \"checkbox\")"));
		assertTrue(m.getHtml("", EDITING, study(hard, false, false, false), "").contains("type=\"checkbox\" checked>"));
		// The order-edit flag suppresses the box, as does any part other than EDITING.
		assertEquals("&nbsp;", m.getHtml("", EDITING, study(none, true, false, false), ""));
		assertEquals("&nbsp;", m.getHtml("", VIEWING, study(none, false, false, false), ""));

		// UserHard makes Hard the default while letting the user override it, so a box that was
		// shown but left unchecked yields Soft.
		Files.write(m_editCfg.toPath(), "EditMode=UserHard\n".getBytes());
		assertEquals("Hard,true", mode(none));
		assertEquals("Soft,true", mode(shown)); // the box was shown and left unchecked
		assertEquals("Hard,true", mode(hard));
		assertTrue(m.getHtml("", EDITING, study(none, false, false, false), "").contains("checked"));

		// A fixed Soft mode gives no CanOverride, ignores cMode=Hard and renders no box.
		Files.write(m_editCfg.toPath(), "EditMode=Soft\n".getBytes());
		assertEquals("Soft,null", mode(hard));
		assertEquals("&nbsp;", m.getHtml("", EDITING, study(hard, false, false, false), ""));
		Files.write(m_editCfg.toPath(), "EditMode=Hard\n".getBytes());
		assertEquals("Hard,null", mode(none));
		try {
			m.getHtml("", EDITING, plain(none), "");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("ShredEditMacro is not compatible"));
		}
	}
}
