/*
 * Serves as the base for layout data sources that read study data, holding the session and the
 * order and shortcut flags. Its two static loaders are used by subclasses: staticGetWLR builds a
 * worklist query for one study, and staticGetDicomItem reads the study's report dataset either
 * locally or from the owning device. Every field is reported editable, repeats are not supported,
 * and getValue(fpt, default) substitutes the default when a subclass returns null.
 */
package mellevex.layout.datasource;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.EditToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.TableDescriptor;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A layout datasource referring to one or more study/ies.
 * This base class doesn't do caching, this is done by
 * SingleStudyDataSource and MultiStudyDataSource
 */
public abstract class StudyDataSource extends LayoutDataSource {
	
	/** a static util: construct a result from a study */
	public static WorklistResult staticGetWLR(final IMSession is, String study) {
		TableDescriptor tD = new TableDescriptor ();
		// The parameters come from the current request and profile user, with every column from
		// EditToolbox.allDbColids as the default fields.
		WorklistTableParams wtp = new WorklistTableParams (is.imRequest, is.getProfileUser());
		wtp.setDefaultFields(EditToolbox.allDbColids.toArray(new String [0]));
		// A null study adds no SYUI filter, so the query is not narrowed to one study.
		if (study != null) {
		        java.util.Properties lname_filters = new Properties ();
		        lname_filters.setProperty ("SYUI", study);
		        wtp.setDefaultFilters (lname_filters);
		}
	
		tD.setTableParams (wtp);
		WorklistResult wlr = new WorklistResult (is, tD);
		wlr.setGlobal(true);
		
		return wlr;
	}

	/** a static util: construct the DicomItem for a study 
	 * @param rmiCtx the RMI context used when the study lives on another device, or null */
	public static DicomItem staticGetDicomItem(RMISubstitute.RMIContext rmiCtx, final String study) throws SQLException, IOException, InterruptedException, IMException, ClassNotFoundException {
		// On a database-only device the study's OwnerDevice is read from its stored state. A
		// missing attribute, which defaults to NULL, raises IMException; otherwise the same method
		// is invoked on that device.
		if (DotcomConfig.selfDevice().isDbOnly()) {
			StoreState ss = new StoreState(study);
			ss.load();
			String whereAreWe = ss.getAttribute("OwnerDevice", "NULL");
			if ("NULL".equals(whereAreWe))
				throw new IMException("Ownerdevice could not be detected for study " + study);
			return (DicomItem) RMISubstitute.invokeThere(rmiCtx, whereAreWe, StudyDataSource.class, "staticGetDicomItem", new Object[]{study});
		} else {
			//TODO study locking or synchronized {}-block.
			DicomItem dItem = null;
			String fname = null;
			String fileDir = RepositoryHandler.getLocation (RepositoryHandler.DATA, study);
			// Only the first object row of the study whose SOP class equals PBREPORT_SOPCLASS is
			// used, and its FNAME is resolved against the study's data repository directory.
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + 
					" where STYIUID=? AND SOPCLUID=?")) {
				ps.setString(1, study);
				ps.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
				ResultSet dbList = ps.executeQuery();
				if (dbList.next ()) {
					fname = fileDir + "/" + dbList.getString ("FNAME");
				}
				dbList.close();
			}
			// Without such an object the method returns null rather than failing.
			if (fname != null) {
				DicomParser parser = new DicomParser (fname);
				parser.parse ();

				DicomFile dFile = DicomFile.createDicomFile (parser);
				dItem = dFile.getDicomParser ().getDataset ();
			}
			return dItem;
		}
	}
	
	protected final IMSession m_is;
	
	public final boolean m_bIsOrderCreation;
	public final boolean m_bIsOrderEdit;
	public final boolean m_bIsShortcut;
	public final boolean m_bShortcutEdit;
	private final Properties m_extraPars;
	
	protected StudyDataSource(final IMSession is,
			final boolean bIsOrderCreation, final boolean bIsOrderEdit, final boolean bIsShortcut, final boolean bShortcutEdit, 
			Properties extra) {
		m_is = is;
		m_bIsOrderCreation = bIsOrderCreation;
		m_bIsOrderEdit = bIsOrderEdit;
		m_bIsShortcut = bIsShortcut;
		m_bShortcutEdit = bShortcutEdit;
		m_extraPars = extra;
	}
	
	public Properties getExtraPars() {
		return m_extraPars;
	}
	
	public String getFormInputName(FieldPointer fpt) {
		return fpt.m_sfieldID;
	}
	
	public int getRepeatCount(SourcePointer spt) {
		return 0;
	}
	
	public int getRepeatPointer(SourcePointer spt) {
		return 0;
	}

	@Override
	public IMSession getSession() {
		return m_is;
	}
	
	public String getValue(FieldPointer fpt, String s) {
		String rVal = getValue(fpt);
		// Subclasses signal an absent value with null, and this overload turns that into the given
		// default.
		return (rVal == null) ? s : rVal; 
	}
	
	public boolean isEditable(FieldPointer fpt) {
		return true;
	}
	
	public boolean isEditable(SourcePointer spt) {
		return true;
	}
	
	public void setRepeatPointer(SourcePointer spt, int i) {
		// getRepeatCount and getRepeatPointer both report 0, and setting a repeat pointer always
		// throws.
		throw new RuntimeException("Unimplemented method.");
	}

}
