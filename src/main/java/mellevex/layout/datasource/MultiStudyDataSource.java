/*
 * Supplies layout field values for several studies at once, taking the study UIDs from the
 * request's cGr values. Each study's DicomItem and WorklistResult are fetched on first use and
 * cached per study. getAllValues collects one value per study, and getValue merges them, for STAT
 * only.
 */
package mellevex.layout.datasource;

import mellevex.dicom.DicomItem;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A layout datasource to fill e.g. a merged order form for multiple
 * studies.
 */
public class MultiStudyDataSource extends StudyDataSource implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/** Kept here for serializing */
	private final String[] m_studies;
	
	/** Determines the order mode from the first study; fails if no studies are given */
	private static boolean bOrder(String[] studies) {
		if (studies == null || studies.length == 0)
			throw new RuntimeException("No studies.");
		return StudyToolbox.isOrder(studies[0]);
	}

	public MultiStudyDataSource(IMSession is, Properties extra) {
		// The first study decides whether this is an order edit; order creation and both shortcut
		// flags are always off.
		super(is, false, MultiStudyDataSource.bOrder(is.imRequest.getVals("cGr")), false, false, extra);
		m_studies = is.imRequest.getVals("cGr");
	}

	@Override
	public String getValue(FieldPointer fpt) {  
		//TODO something like in the single case...
		if ("STAT".equals(fpt.m_sfieldID)) {
			// STAT is the largest value across all studies and never below -80: values "10" and
			// "30" give "30". Each value must parse as an int. Other fields return null, so
			// getValue(fpt, default) falls back to the default.
			int max = -80;
			for (String od : getAllValues(fpt))
				max = Math.max(max, Integer.parseInt(od));
			return ""+max;
		}
		return null;
	}
	
	public String getValue(String study, FieldPointer fpt) {
		// The order-creation flag passed here is always false for this class.
		return EditToolbox.getValue(fpt.m_sfieldID, m_bIsOrderCreation, getDicomItem(study), getWLR(study));
	}
	
	public List<String> getAllValues(FieldPointer fpt) {
		List<String> rVal = new Vector<String>();
		for (String s : m_studies)
			rVal.add(getValue(s, fpt));
		return rVal;
	}
	
	/**
	 * Transient, so results are rebuilt lazily after deserialization, whereas the DicomItem cache
	 * below is serialized with the object.
	 */
	private transient Map<String,WorklistResult> m_resultMap;
	private Map<String,DicomItem> m_dicomMap;

	private DicomItem getDicomItem(final String study) {
		if (m_dicomMap == null) 
			m_dicomMap = new HashMap<String,DicomItem>();
		if (!m_dicomMap.containsKey(study)) {
			DicomItem dItem = null;
			try {
				// No RMI context is passed. A null item is not cached, so a study without one is
				// looked up again on every call.
				dItem = staticGetDicomItem(null, study);
			} catch (Exception ex) {
				throw new RuntimeException("Getting Dicom data for study " + study + " failed: " + Helper.toString(ex));
			}
			if (dItem != null)
				m_dicomMap.put(study, dItem); 
		}
		return m_dicomMap.get(study);
	}
	
	private WorklistResult getWLR(final String study) {
		if (m_resultMap == null)
			m_resultMap = new HashMap<String,WorklistResult>();
		if (!m_resultMap.containsKey(study)) {
			WorklistResult wlr = staticGetWLR(getSession(), study);
			wlr.setGlobal(true);
			// The result is moved onto its first row before it is cached; a study with no row
			// fails here.
			if (!wlr.next()) 
				throw new RuntimeException("Getting Dicom data for study " + study + " failed: no such study.");
			m_resultMap.put(study, wlr);
		}
		return m_resultMap.get(study);
	}
}
