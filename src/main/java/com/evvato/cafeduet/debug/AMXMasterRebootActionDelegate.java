package com.evvato.cafeduet.debug;

/**
 * Keeps the host name of the AMX Master that is rebooted for debug.
 */
public class AMXMasterRebootActionDelegate {

	protected static String hostname;

	/**
	 * Sets the host name of the AMX Master that acknowledges the reboot.
	 */
	public static void setHostname(String host) {
		hostname = host;
	}
}
