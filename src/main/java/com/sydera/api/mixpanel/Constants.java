/*
 * Holds the Mixpanel project token that MixpanelUtils passes when it opens its tracking client.
 */
package com.sydera.api.mixpanel;

public class Constants {
	public final static String KASH_STAGING_TOKEN = "YOUR_MIXPANEL_STAGING_TOKEN";
	public final static String KASH_TOKEN = "YOUR_MIXPANEL_TOKEN";
}
