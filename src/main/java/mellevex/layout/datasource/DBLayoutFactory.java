/*
 * Builds the database data source and field manager for a layout type. Scheduler types are looked
 * up in a fixed table that gives the settings key of the main table and its id colid. The order,
 * device, device-procedure and combined-procedure tables get extra joins. pacsStudy gets the study
 * table with three natural joins, and the table names come from environment settings.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;

/**
 * The DB sources and field managers of the layout types. Touches no layout class.
 */
public class DBLayoutFactory {
	/**
	 * These are read once, when the class is initialised, so later changes to STUDYTBL or
	 * OBJECTTBL are not seen.
	 */
	public static String studyTable = env("STUDYTBL", "Dcstudy");
	public static String objectView = env("OBJECTTBL", "Dcobject");
	public static String serieView = "Dcseries";
	public static String cacheTable = "CacheState";

	private static String env(String key, String dflt) {
		String v = IMEnvBase.getEnv(key);
		return v == null ? dflt : v;
	}

	/** {layout, main table settings key, id colid} of the scheduler layouts. */
	private static final String[][] SCH = {
		{ "schOrder", "SCHEDULERORDERTBL", "0ZID" }, { "schPatient", "SCHEDULERPATIENTTBL", "0PAI" },
		{ "schDevice", "SCHEDULERDEVICETBL", "0DID" }, { "schProcedure", "SCHEDULERPROCEDURETBL", "0HID" },
		{ "schFacility", "SCHEDULERFACILITYTBL", "0FID" }, { "schReferrer", "SCHEDULERREFERRERTBL", "0XID" },
		{ "schInsurer", "SCHEDULERINSURERTBL", "0IID" }, { "schICD9", "SCHEDULERICD9TBL", "09ID" },
		{ "schLog", "SCHEDULERLOGTBL", "0LID" }, { "schPrint", "SCHEDULERORDERTBL", "0ZID" },
		{ "schDevProc", "SCHEDULERDEVPROCTBL", "0EID" }, { "schCombProc", "SCHEDULERCOMBPROCTBL", "0CID" } };

	private static String[] sch(String layoutType) {
		// Everything from the first dot on is dropped, so "schOrder.x" matches the schOrder row. A
		// null type becomes "" and matches nothing.
		String base = layoutType == null ? "" : layoutType.replaceFirst("\\..*", "");
		for (String[] s : SCH)
			if (s[0].equals(base))
				return s;
		return null;
	}

	/** The source of a layout type ("pacsStudy", "schOrder[.x]", "schPatient", ...). */
	public static DBLayoutDataSource getDefaultDBLDS(IMSession is, String layoutType) {
		String[] s = sch(layoutType);
		// Only the exact name pacsStudy falls through. Any other unmatched type, including
		// "pacsStudy.x", is rejected.
		if (s == null && !"pacsStudy".equals(layoutType))
			throw new IllegalArgumentException("Unknown layout type: " + layoutType);
		if (s == null) {
			DBLayoutDataSource ds = new DBLayoutDataSource(is, null, studyTable, "SYUI", null, layoutType);
			// A null colid makes these NATURAL LEFT JOINs on the study table.
			ds.addJoinTable(studyTable, objectView, null);
			ds.addJoinTable(studyTable, serieView, null);
			ds.addJoinTable(studyTable, cacheTable, null);
			return ds;
		}
		String main = IMEnvBase.getEnv(s[1]);
		DBLayoutDataSource ds = new DBLayoutDataSource(is, null, main, s[2], null, layoutType);
		// schPrint shares the order table's settings key, so it gets the same joins as schOrder.
		if ("SCHEDULERORDERTBL".equals(s[1])) {
			// A setting left unset gives null, which addJoinTable ignores, so that join is simply
			// left out.
			String dp = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"), dev = IMEnvBase.getEnv("SCHEDULERDEVICETBL");
			String pat = IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), pro = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
			ds.addJoinTable(main, pat, "0PAI");
			ds.addJoinTable(main, dp, "0EID");
			// The device-procedure table is added before the device table, and the device table
			// before the facility table. getFromClause emits joins in insertion order, and each ON
			// clause names its from table.
			ds.addJoinTable(dp, dev, "0DID");
			ds.addJoinTable(main, pro, "0HID");
			ds.addJoinTable(dev, IMEnvBase.getEnv("SCHEDULERFACILITYTBL"), "0FID");
		} else if ("SCHEDULERDEVICETBL".equals(s[1])) {
			ds.addJoinTable(main, IMEnvBase.getEnv("SCHEDULERFACILITYTBL"), "0FID");
		} else if ("SCHEDULERDEVPROCTBL".equals(s[1])) {
			ds.addJoinTable(main, IMEnvBase.getEnv("SCHEDULERDEVICETBL"), "0DID");
			ds.addJoinTable(main, IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"), "0HID");
		} else if ("SCHEDULERCOMBPROCTBL".equals(s[1])) {
			ds.addJoinTable(main, IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"), "0HID");
		}
		return ds;
	}

	/** A new field manager whose default table is the layout's main table. */
	public static IMBaseFieldManager getDefaultFieldManager(IMSession is, String layoutType) {
		String[] s = sch(layoutType);
		IMBaseFieldManager fm = new IMFieldManager();
		// Unlike getDefaultDBLDS, an unknown type does not throw here; it falls back to the study
		// table.
		fm.setTableName(s == null ? studyTable : IMEnvBase.getEnv(s[1]));
		return fm;
	}
}
