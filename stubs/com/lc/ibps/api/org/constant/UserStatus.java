/* Stand-in for the platform's UserStatus: the statuses that may not sign in. */
package com.lc.ibps.api.org.constant;

public enum UserStatus {

	LOCKED, INACTIVE, DISABLED, EXPIRED;

	public String getValue() {
		return name().toLowerCase();
	}

}
