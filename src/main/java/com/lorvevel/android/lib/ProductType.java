package com.lorvevel.android.lib;

/**
 * Process-wide product variant switch, set by the FOTA manager variant that serves it.
 */
public class ProductType {
	public static boolean isForSony = false;
}
