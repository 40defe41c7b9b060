/*
 * Constants shared across the app: database name, preference file, font asset paths, the
 * ad-removal product ID, menu action codes and request codes.
 */
package com.belteren.postil.utils;

/**
 * Class with default values for app
 */
public class Defaults {

    /** Database constants */
    public static final String DATABASE_NAME = "postil.db";
    public static final int DATABASE_VERSION = 1;

    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";

    /**
     * Preference file opened by Utils and InAppChecker; the PREMIUM flag and the auto-check
     * settings are stored here.
     */
    public static final String SHARED_PREFS = "com.belteren.postil";

    public static final String FONT_SANS_REGULAR = "fonts/opensans_regular.ttf";
    public static final String FONT_SANS_LIGHT = "fonts/opensans_light.ttf";

    public static final String ADS_REMOVE_SKU = "adsremover";

    /** Menu actions */
    public static final int ACTION_LOAD_DATA = 100;
    public static final int ACTION_ADD_ITEM = 101;
    public static final int ACTION_SETTINGS = 102;
    public static final int ACTION_HIDE_ADS = 200;
    public static final int ACTION_FACEBOOK_SHARE = 103;
    public static final int ACTION_OPEN_DONATE = 104;

    /**
     * Request code for the auto-check alarm's PendingIntent in Utils.setAutoCheckStatus.
     */
    public static final int BROADCAST_TAG = 2343243;

    public static final int REQUEST_SETTINGS = 1000;
}
