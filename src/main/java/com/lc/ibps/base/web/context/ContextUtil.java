package com.lc.ibps.base.web.context;

/**
 * Holds the access token bound to the current thread, with or without a servlet request.
 */
public class ContextUtil {

	private static final ThreadLocal<String> CURRENT_ACCESS_TOKEN = new ThreadLocal<>();

	public static String getCurrentAccessToken() {
		return CURRENT_ACCESS_TOKEN.get();
	}

	public static void setCurrentAccessToken(String accessToken) {
		CURRENT_ACCESS_TOKEN.set(accessToken);
	}
}
