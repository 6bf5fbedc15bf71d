/*
 * Static, process-wide switches read by TikTokEvent.InitTikTokEvent, so a change counts only if
 * made before that call. The first six default on; debug, limited data use and IAP tracking
 * default off.
 */
package com.fenvitix.analytics;

public class TikTokEventInitViewModel {
    public static boolean autoEvent = true;
    public static boolean loggingStatus = true;
    public static boolean launchStatus = true;
    public static boolean retentionStatus = true;
    public static boolean advertiserIDCollectionEnable = true;
    public static boolean Metrics = true;

    public static boolean debugModeSwitch = false;
    public static boolean lduModeSwitch = false;
    public static boolean autoIapTrack = false;

    public static boolean initWithCallback = true;

}
