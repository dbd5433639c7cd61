/* Stand-in for the platform's JacksonUtil: hands on to jackson-databind. */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object obj) throws JsonProcessingException {
		return MAPPER.writeValueAsString(obj);
	}

}
