/* Stand-in for the platform's OrgException: a failed lookup in the organisation's user store. */
package com.lc.ibps.api.org.exception;

public class OrgException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrgException(String message) {
		super(message);
	}

}
