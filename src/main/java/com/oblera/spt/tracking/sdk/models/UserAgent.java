package com.oblera.spt.tracking.sdk.models;

import android.os.Build;

/**
 *
 * Creates the User-Agent string for the SDK.
 *
 * Note that User-agent is not specifically related to device info, but is specific to the sdk-app combination.
 *
 * The fields making up the string can be overridden, e.g. for automatic testing.
 *
 */
public class UserAgent {
    private static String  versionName =  "1.1.27_playservices_8_4_0";
    private static int versionCode =      1012799;
    private static String manufacturer =  Build.MANUFACTURER;
    private static String model =         Build.MODEL;
    private static String hardware =      Build.HARDWARE;
    private static int sdkInt  =          Build.VERSION.SDK_INT;

    /**
     * E.g. create("app") gives "Android SPT Tracker 1.1.27_playservices_8_4_0 1012799 - app
     * (maker,model,hw,23)".
     */
    public static String create(String appName) {
        return  "Android SPT Tracker " + versionName + " " + versionCode + " - " + appName + " (" + manufacturer + "," + model + "," + hardware + "," + sdkInt + ")";
    }


    /** Overrides fields making up full user-agent string */
    public static void override(String sdkVersionName, int sdkVersionCode,String manufacturer,String model,String hardware,int sdkInt ) {
        // The fields are static, so an override applies to every user agent built afterwards in
        // the process.
        UserAgent.versionName = sdkVersionName;
        UserAgent.versionCode = sdkVersionCode;
        UserAgent.manufacturer = manufacturer;
        UserAgent.model = model;
        UserAgent.hardware = hardware;
        UserAgent.sdkInt = sdkInt;
    }
}
