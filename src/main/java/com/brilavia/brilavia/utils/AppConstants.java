/*
 * Holds fixed URLs for the web view, an ad link and the app's update API, plus one static mutable
 * map from keys to download ids that every caller shares.
 */
package com.brilavia.brilavia.utils;

import java.util.HashMap;

/**
 * URLs Manager
 */
public class AppConstants{
  /**
   * Ends with a slash, so the api paths below append without one.
   */
  private static final String BASE_URL = "https://store.example/files/";

  // webview url
  public static final String WEBVIEW_URL =
    "https://images.example/banner.gif";

  public static final String OPEN_AD_URL =
    "http://bit.ly/example-promo";

  /************************************/
  /** ---------  APP API ----------- */
  public static final String APK_TIME_URL = BASE_URL + "api/store.php";
  /**
   * Both API URLs are joined from BASE_URL when the class loads.
   */
  public static final String APK_UPDATE_URL = BASE_URL + "api/update.php";
    
  // download ids by key
  public static HashMap<String, Long> downloadID = new HashMap<>();

}
