/*
 * Supplies layout field values for one study from a DicomItem and a WorklistResult that the caller
 * hands in; nothing is fetched or cached here.
 */
package mellevex.layout.datasource;

import mellevex.dicom.DicomItem;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.EditToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.Properties;

/**
 * A layout datasource for one study.
 * 
 * You may need to use MultiStudyDataSource.
 */
public class SingleStudyDataSource extends StudyDataSource {
	
	private final DicomItem m_dItem;
	private final WorklistResult m_result;

	public SingleStudyDataSource(final IMSession is,
			final boolean bIsOrderCreation, final boolean bIsOrderEdit, final boolean bIsShortcut, final boolean bShortcutEdit, 
			DicomItem dItem, WorklistResult wlr, Properties extraPars) {
		super(is, bIsOrderCreation, bIsOrderEdit, bIsShortcut, bShortcutEdit, extraPars);
		m_dItem = dItem;
		m_result = wlr;
	}

	@Override
	public String getValue(FieldPointer fpt) {  
		//TODO only use dItem or wlr
		return EditToolbox.getValue(fpt.m_sfieldID, m_bIsOrderCreation, m_dItem, m_result);
	}
}
