package mellevex.lists;

import mellevex.types.IMType;

/**
 * Saved user lists: files "<filter dir of type and owner>/<name>.lst".
 */
public class GenericUserList {

	public static String getListFileName(int type, String owner, String listName) {
		// listName goes into the path as it is, e.g. "x" gives "<dir>/x.lst".
		return IMType.getFilterDirectoryName(type, owner) + "/" + listName + ".lst";
	}
}
