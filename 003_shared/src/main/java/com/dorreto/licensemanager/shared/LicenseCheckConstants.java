/*
 * Shared string constants: a plugin point name and a legacy key.
 */
package com.dorreto.licensemanager.shared;

public class LicenseCheckConstants {
	
	/** Plugin point name. */
	public static final String PLUGIN_POINT = "Innovar License Manager Plugin";

	public static final String LEGACY_KEY = "current";

}
