/* Stand-in for the platform's StringUtil: hands on to commons-lang3. */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return StringUtils.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtils.isNotEmpty(str);
	}

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

}
