/*
 * Holds localized error messages; the static initializer fills each public static String field
 * from the properties bundle entry whose key matches the field name.
 */
package com.ibm.rcl.rlks.im.java.utilities.linux;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rcl.rlks.im.java.utilities.linux.messages"; //$NON-NLS-1$

	public static String MIG_SCRIPT_EXEC_ERR_LIC_FILE_VALIDATION;
	public static String MIG_SCRIPT_EXEC_ERR_MIG_EXECUTION;
	public static String MIG_SCRIPT_EXEC_ERR_LIC_FILE_ADD_PORT;

	private Messages() {
		// Do not instantiate
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
