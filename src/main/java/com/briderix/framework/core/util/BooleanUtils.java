package com.briderix.framework.core.util;

/**
 * Conversiones a boolean del framework.
 */
public class BooleanUtils {

	/**
	 * "true", "on" y "yes", sin distinguir mayúsculas, son true; cualquier otro valor, false.
	 */
	public static boolean toBoolean(String valor) {
		return org.apache.commons.lang.BooleanUtils.toBoolean(valor);
	}
}
