/*
 * Request and result codes for live navigation, both 1000.
 */
package com.sydera.kash_android.controls.activities;

public class Constants {
	
	public static final int REQUEST_LIVE_NAVIGATION = 1000;
	public static final int RESULT_LIVE_NAVIGATION = 1000;
}
