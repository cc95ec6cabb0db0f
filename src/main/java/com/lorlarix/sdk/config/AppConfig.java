/*
 * Keeps the quick bar's defaults in mutable static fields that StartTask reads.
 */
package com.lorlarix.sdk.config;

/**
 * Settings of the quick bar. notiUrls are the targets of TYPE_URL_0..4 ("{home}" opens the app,
 * "{pkg}=<package>" a package, anything else a link); notiLabels name the actions of URL 2..4.
 */
public class AppConfig {
    public static boolean notiIntroMode = false;
    /**
     * Indexes 0 to 4 match TYPE_URL_0 to TYPE_URL_4.
     */
    public static String[] notiUrls = {"{home}", "{pkg}=com.android.chrome", "https://www.google.com/", "https://news.google.com/", "https://www.youtube.com/"};
    /**
     * Exactly three labels; StartTask reads indexes 0 to 2.
     */
    public static String[] notiLabels = {"검색", "뉴스", "영상"};
}
