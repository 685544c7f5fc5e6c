package com.tv.playnowmedia.common.utils;

/**
 * Values the launcher shares with the rest of the app.
 */
public class Global {
    public static String appPackage;
}
