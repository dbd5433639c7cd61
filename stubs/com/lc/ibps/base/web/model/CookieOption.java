/* Stand-in for the platform's CookieOption: the name of the token cookie. */
package com.lc.ibps.base.web.model;

public class CookieOption {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
