/* Stand-in for the platform's ContextUtil: holds the current access token for the current thread. */
package com.lc.ibps.base.web.context;

public class ContextUtil {

	private static final ThreadLocal<String> CURRENT_ACCESS_TOKEN = new ThreadLocal<String>();

	public static void setCurrentAccessToken(String accessToken) {
		CURRENT_ACCESS_TOKEN.set(accessToken);
	}

}
