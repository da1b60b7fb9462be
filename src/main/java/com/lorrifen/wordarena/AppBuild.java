/*
 * Release switch; parsing "true" makes RELEASE always true.
 */
package com.lorrifen.wordarena;

public final class AppBuild {
	public final static boolean RELEASE = Boolean.parseBoolean("true");
}
