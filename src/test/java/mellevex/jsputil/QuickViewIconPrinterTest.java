package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnvBase;

import java.io.StringWriter;

import org.junit.Test;

/** The icon, links and delete popup of one document, per SOP class and rights. */
public class QuickViewIconPrinterTest {

	private static String print(boolean dump, boolean delete, String uid, String cls, String[] descr) throws Exception {
		StringWriter w = new StringWriter();
		descr[0] = new QuickViewIconPrinter(w, "http://h'", dump, delete).print(uid, cls, "3", false);
		return w.toString();
	}

	@Test
	public void iconsLinksAndPopupPerClassAndRights() throws Exception {
		String[] d = new String[1];
		String pdf = print(true, false, "1.2.3.4", "1.2.840.10008.5.1.4.1.1.104.1", d);
		assertEquals("PDF document", d[0]);
		assertTrue(pdf.startsWith("<A href=\"JavaScript:FullWindow_( 'http://h\\u0027', '1.2.3.4', '0', '1_2_3_4', '0', '0' );\""));
		assertTrue(pdf.contains("<IMG src=\"art/pdfDoc.gif\""));
		assertTrue(pdf.endsWith("</A>\n<BR>\n"));
		assertFalse(pdf.contains("showToolDiv"));

		String srt = print(false, true, "SRt9", "1.2.3", d);
		assertEquals("<IMG src=\"art/srtDoc.gif\" width=24 height=32 alt=\"structured report file #3\" border=0>\n", srt);

		String sr = print(false, true, "SR1", "1.2.3", d);
		assertTrue(sr.startsWith("<SPAN") && sr.contains("showToolDiv( 'icon'") && sr.contains("srExt.gif"));

		String report = print(false, true, "1.9", IMEnvBase.getEnv("PBREPORT_SOPCLASS"), d);
		assertEquals("study info file", d[0]);
		assertFalse(report.contains("SPAN"));

		assertTrue(print(false, false, "9.9", "1.2", d).contains("unknownDoc.gif"));
	}
}
