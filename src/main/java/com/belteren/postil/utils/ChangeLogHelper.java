package com.belteren.postil.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class ChangeLogHelper {

    // ===========================================================
    // Constants
    // ===========================================================

    protected static final String LOG_TAG = "ckChangeLog";
    protected static final String VERSION_KEY = "last_version_code";
    /**
     * Shared sentinel meaning both "nothing stored yet" and "manifest lookup failed".
     */
    protected static final int NO_VERSION = -1;

    // ===========================================================
    // Fields
    // ===========================================================

    protected final Context mContext;
    private final SharedPreferences mPreferences;
    private int mLastVersionCode, mCurrentVersionCode;
    private String mCurrentVersionName;

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Constructor which gets information about version from manifest.
     * Uses default SharedPreferences to store last seen version.
     * @param context
     */
    public ChangeLogHelper(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Constructor which gets information about version from manifest
     * @param context
     * @param sp SharedPreferences to store last seen version
     */
    public ChangeLogHelper(Context context, SharedPreferences sp) {
        mContext = context;
        mPreferences = sp;
        mLastVersionCode = sp.getInt(VERSION_KEY, NO_VERSION);

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mCurrentVersionCode = packageInfo.versionCode;
            mCurrentVersionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // With the lookup failed, the current code equals NO_VERSION, so isFirstRun is false
            // and mCurrentVersionName stays null.
            mCurrentVersionCode = NO_VERSION;
            Log.e(LOG_TAG, "Could not get version information from manifest!", e);
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    /**
     * @return last version code
     */
    public int getLastVersionCode() {
        return mLastVersionCode;
    }

    /**
     * @return current version code
     */
    public int getCurrentVersionCode() {
        return mCurrentVersionCode;
    }

    /**
     * @return current version name
     */
    public String getCurrentVersionName() {
        return mCurrentVersionName;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     *
     * @return true if current version code is higher than last seen version code
     */
    public boolean isFirstRun() {
        // Also true on the very first run, since NO_VERSION (-1) is below any real version code.
        // An equal or lower code gives false.
        return mLastVersionCode < mCurrentVersionCode;
    }

    /**
     *
     * @return true if this is the first time that this app was run
     */
    public boolean isFirstRunEver() {
        return mLastVersionCode == NO_VERSION;
    }

    /**
     * Updates shared preferences so it remembers that this version has already been installed
     */
    public void updateVersionInPreferences() {
        // Stores the current code, but this instance keeps its old mLastVersionCode, so isFirstRun
        // stays true until a new instance reads the stored value. After a failed manifest lookup
        // this stores -1.
        SharedPreferences.Editor editor = mPreferences.edit();
        // Update version in preferences
        editor.putInt(VERSION_KEY, mCurrentVersionCode);
        editor.apply();
    }

}
