/*
 * Lists the four license states; displayName gives each a readable label, which Jackson serializes
 * in place of the constant name and toString also returns.
 */
package com.dorreto.licensemanager.shared;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LicenseStatus {
	ACTIVE,
	EXPIRING_SOON,
	EXPIRED,
	UNLICENSED;

	@JsonValue
	public String displayName() {
		switch (this) {
			case ACTIVE:
				return "Active";
			case EXPIRING_SOON:
				return "Expiring Soon";
			case EXPIRED:
				return "Expired";
			case UNLICENSED:
				return "Unlicensed";
			default:
				return name();
		}
	}

	@Override
	public String toString() {
		return displayName();
	}
}
