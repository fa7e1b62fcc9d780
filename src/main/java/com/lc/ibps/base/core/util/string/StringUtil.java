package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

/**
 * String helpers used across the library.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return !StringUtils.hasLength(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtils.hasLength(str);
	}

	public static boolean isBlank(String str) {
		return !StringUtils.hasText(str);
	}

	/**
	 * Joins the string forms of the parts, e.g. build("https://", "order") gives "https://order".
	 */
	public static String build(Object... parts) {
		return StringUtils.arrayToDelimitedString(parts, "");
	}
}
