/*
 * Builds one DICOM file before the tests from a text dump, and checks how DicomParser and
 * DicomFile read it. The file holds nested sequences, a private block, a multi-valued string, an
 * empty value and a value with CR LF. Other tests check that a JPEG-compressed copy is still read
 * past its pixel data and that a non-DICOM file gives an empty dataset. The last test checks that
 * Helper reads tags through dcmdump, both from a path and through the database row of the study.
 * makeFile must run first: it inserts the Dcstudy row and writes the file that every test reads.
 */
package mellevex.dicom;

import static org.junit.Assert.*;

import mellevex.TestSupport;
import mellevex.jsputil.EditToolbox;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** A DICOM file (made with dcmtk's dump2dcm) read into a DicomItem, and Helper's tag reading through dcmdump. */
public class DicomReadingTest {
	/**
	 * One study UID ties together the Dcstudy row, the file's repository folder and the database
	 * lookup in helperReadsTagValuesThroughDcmdump.
	 */
	private static final String STUDY = "1.2.3.77";
	private static File s_file;

	@BeforeClass
	public static void makeFile() throws Exception {
		TestSupport.loadSchema();
		// The delete comes first so that a row left by an earlier run cannot make the insert fail;
		// MINSOPIUID equals the file's (0008,0018) value.
		TestSupport.sql("DELETE FROM Dcstudy WHERE STYIUID='" + STUDY + "'",
				"INSERT INTO Dcstudy (STYIUID, MINSOPIUID) VALUES ('" + STUDY + "', '1.2.3.4.5.6.7')");
		s_file = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY), "t.dcm");
		s_file.getParentFile().mkdirs();
		File dump = TestSupport.file("TMP", "dicom/in.dump");
		// The pixel module of a 2 by 2, 8-bit monochrome image with four pixel bytes; it is used
		// twice, at top level and inside an item of (0088,0200).
		String image = "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 8\n"
				+ "(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB 00\\ff\\00\\ff";
		// (0008,1155) sits inside sequences nested three deep under (0008,1115), and (0008,1150)
		// is in a second item. The private creator (f215,0010) opens the block that holds the two
		// f215 sequences. The final "" ends the dump with a newline.
		Helper.writeTextFile(dump.getPath(), String.join("\n",
				"(0002,0010) UI =LittleEndianExplicit", "(0008,0016) UI =BasicTextSRStorage",
				"(0008,0018) UI [1.2.3.4.5.6.7]", "(0008,0008) CS [ORIGINAL\\PRIMARY]",
				"(0008,1115) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(0040,a730) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(0040,a730) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(0008,1155) UI [1.2.3.99]", "(fffe,e00d) na", "(fffe,e0dd) na",
				"(fffe,e00d) na", "(fffe,e0dd) na", "(fffe,e00d) na", "(fffe,e000) na (Item with undefined length)",
				"(0008,1150) UI [1.2.3.98]", "(fffe,e00d) na", "(fffe,e0dd) na",
				"(0010,0010) PN [Doe^John]", "(0010,0030) DA (no value available)", image, "(0088,0200) SQ (Sequence with undefined length)",
				"(fffe,e000) na (Item with undefined length)", image, "(fffe,e00d) na", "(fffe,e0dd) na", "(f215,0010) LO [PB group A]",
				"(f215,1031) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(0040,a160) UT [Report text]", "(fffe,e00d) na", "(fffe,e0dd) na",
				"(f215,10a0) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
				"(f215,10a1) LO [CustomKey]", "(f215,10a2) LO [CustomValue]", "(fffe,e00d) na", "(fffe,e0dd) na", ""));
		// A non-null result from runCommand is taken as success of the tool.
		assertNotNull(Helper.runCommand(new String[] {"/usr/bin/dump2dcm", dump.getPath(), s_file.getPath()}));
		// dcmodify, run with -nb, inserts a value that contains CR LF, which the parser has to
		// give back as the same characters.
		assertNotNull(Helper.runCommand(new String[] {"/usr/bin/dcmodify", "-nb", "-i", "(0032,4000)=line1\r\nline2", s_file.getPath()}));
	}

	@Test
	public void nestedSequencesPrivateBlockAndEscapedValues() {
		DicomItem item = DicomFile.createDicomFile(new DicomParser(s_file.getPath())).getDicomParser().getDataset();
		assertEquals("Doe^John", item.getElementValue(0x10, 0x10));
		assertEquals("ORIGINAL\\PRIMARY", item.getElementValue(0x8, 0x8));
		assertEquals("line1\r\nline2", item.getElementValue(0x32, 0x4000));
		assertEquals("a\\", item.unescapeNewLines("a\\"));
		// An element present with no value reads as "", not null.
		assertEquals("", item.getElementValue(0x10, 0x30));
		// getElementValue looks only at the top level; the nested UIDs are found only by
		// getElementValueRecursively.
		assertNull(item.getElementValue(0x8, 0x1155));
		assertEquals("1.2.3.99", item.getElementValueRecursively(0x8, 0x1155));
		assertEquals("1.2.3.98", item.getElementValueRecursively(0x8, 0x1150));
		assertNotNull(item.getElement(0xf215, 0x1031));
		// The private pair (f215,10a1) and (f215,10a2) is read as a custom field key and its
		// value.
		assertEquals("CustomValue", item.getCustomField("CustomKey"));
	}

	@Test
	public void aCompressedImageIsReadPastItsPixelData() throws Exception {
		File jpeg = TestSupport.file("TMP", "dicom/jpeg.dcm");
		// dcmcjpeg writes a JPEG-compressed copy; exit code 0 is required before the parse.
		assertEquals(0, Helper.runCommandEx(new String[] {"/usr/bin/dcmcjpeg", s_file.getPath(), jpeg.getPath()}).getExitCode());
		DicomItem item = new DicomParser(jpeg.getPath()).getDataset();
		// The private sequence after the encapsulated pixel data must still be found.
		assertNotNull(item.getElement(0xf215, 0x1031));
		assertTrue(EditToolbox.hasReport(jpeg.getPath()));
	}

	@Test
	public void aFileThatIsNotDicomGivesAnEmptyDataset() throws Exception {
		File txt = TestSupport.file("TMP", "dicom/not.dcm");
		Helper.writeTextFile(txt.getPath(), "hello");
		DicomParser p = new DicomParser(txt.getPath());
		// The constructor does not throw for a non-DICOM file and leaves an empty dataset, while
		// an explicit parse() throws IOException.
		assertTrue(p.getDataset().isEmpty());
		try {
			p.parse();
			fail();
		} catch (java.io.IOException expected) {
		}
		assertNull(Helper.readTagValueFromFile(txt.getPath(), "0010,0010"));
	}

	@Test
	public void helperReadsTagValuesThroughDcmdump() throws Exception {
		assertEquals("Doe^John", Helper.readTagValueFromFile(s_file.getPath(), "0010,0010"));
		TestSupport.sql("DELETE FROM Dcobject WHERE SOPIUID='1.2.3.4.5.6.7'",
				"INSERT INTO Dcobject (SOPIUID, STYIUID, SOPCLUID, FNAME) VALUES ('1.2.3.4.5.6.7', '" + STUDY + "', '1.2.840.10008.5.1.4.1.1.88.11', 't.dcm')");
		assertEquals("Doe^John", Helper.readValueFromDicom(STUDY, "PANM"));
		// STAT gives null here, while PANM gives the patient name of the file.
		assertNull(Helper.readValueFromDicom(STUDY, "STAT"));
	}
}
