/*
 * Small static helpers for request handling: lenient integer parsing with a fallback, trimming and
 * blank checks that tolerate null, and reading the request path and client address.
 */
package cn.melneria.api.util;

import javax.servlet.http.HttpServletRequest;

public class ApiUtil {

	public static int intValue(String value, int defaultValue) {
		try {
			// A null value throws on trim and a non-numeric value throws on parse; both are caught
			// and return the default.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String toInput(String value) {
		return value == null ? null : value.trim();
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static String getApiUrl(HttpServletRequest request) {
		return request.getRequestURI();
	}

	/**
	 * The first address of X-Forwarded-For when a proxy sets it, else the remote address.
	 */
	public static String getIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (isBlank(forwarded)) {
			return request.getRemoteAddr();
		}
		return forwarded.split(",")[0].trim();
	}
}
