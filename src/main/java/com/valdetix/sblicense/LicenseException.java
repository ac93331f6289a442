/*
 * Checked exception carrying only a message; SbugsLicense.getMaxRoamDays throws it when no roaming
 * product is found.
 */
package com.valdetix.sblicense;

public class LicenseException extends Exception {
	public LicenseException ( String msg ) {
		super(msg);
	}
}
