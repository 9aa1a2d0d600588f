/*
 * Lazily reads the application_type string resource once and caches it; returns null while
 * WinTools has no context.
 */
package ag.common.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

public class ApplicationType {
	private static String value = null;
	public static String getValue() { if (value == null && WinTools.getContext() != null) value = WinTools.getString(R.string.application_type); return value;}
}
