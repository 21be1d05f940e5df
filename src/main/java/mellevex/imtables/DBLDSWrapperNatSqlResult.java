package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

/**
 * The layout source wrapper whose tables share their key columns by name
 * (natural joins).
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {

	/**
	 * All arguments go to DBLDSWrapperSqlResult as given.
	 */
	public DBLDSWrapperNatSqlResult(TableDescriptor td, DBLayoutDataSource ds, int mode, boolean flag, boolean restricted) {
		super(td, ds, mode, flag, restricted);
	}

	/**
	 * Defaults: flag false, restricted true; mode is passed on unchanged.
	 */
	public DBLDSWrapperNatSqlResult(TableDescriptor td, DBLayoutDataSource ds, int mode) {
		this(td, ds, mode, false, true);
	}
}
