/*
 * Reads the isTablet boolean resource once and caches it; while WinTools has no context, isTable()
 * returns false and tries again on the next call.
 */
package ag.common.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

public class DeviceType {
	private static Boolean isTable = null;
	
	public static boolean isTable() {
		if (isTable == null && WinTools.getContext()!= null) isTable = WinTools.getContext().getResources().getBoolean(R.bool.isTablet);
		return Boolean.TRUE.equals(isTable);
	}
}
