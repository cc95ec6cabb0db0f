/*
 * String constants shared by the code that builds the notification intents and the code that reads
 * them.
 */
package com.lorlarix.sdk.config;

/**
 * Extra and action types of the quick-bar notification, read by IntentActivity.
 */
public class NotiIntentKeys {
    /**
     * Key of the extra whose value is one of the TYPE_ strings below.
     */
    public static final String EXTRA_TYPE = "noti_type";
    public static final String TYPE_URL_0 = "url_0";
    public static final String TYPE_URL_1 = "url_1";
    public static final String TYPE_URL_2 = "url_2";
    public static final String TYPE_URL_3 = "url_3";
    public static final String TYPE_URL_4 = "url_4";
    public static final String TYPE_NOTIBAR_OFF = "notibar_off";
}
