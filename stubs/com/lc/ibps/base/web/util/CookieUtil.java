/* Stand-in for the platform's CookieUtil: servlet cookies on the application's context path. */
package com.lc.ibps.base.web.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class CookieUtil {

	public static boolean isExistByName(String name, HttpServletRequest request) {
		return getValueByName(name, request) != null;
	}

	public static String getValueByName(String name, HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static void addCookie(String name, String value, int maxAge, HttpServletRequest request, HttpServletResponse response) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath(StringUtils.defaultIfEmpty(request.getContextPath(), "/"));
		response.addCookie(cookie);
	}

}
