/* Stand-in for the platform's BeanUtils: hands on to commons-lang3. */
package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.ObjectUtils;

public class BeanUtils {

	public static boolean isNotEmpty(Object obj) {
		return ObjectUtils.isNotEmpty(obj);
	}

}
