/* Stand-in for the platform's AppUtil: the addresses of the request being served, read from Shiro's subject. */
package com.lc.ibps.base.core.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.util.WebUtils;

public class AppUtil {

	public static String getOriginBaseUrl() {
		HttpServletRequest request = WebUtils.getHttpRequest(SecurityUtils.getSubject());
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}

	public static String getBaseUrl() {
		return getOriginBaseUrl() + WebUtils.getHttpRequest(SecurityUtils.getSubject()).getContextPath();
	}

}
