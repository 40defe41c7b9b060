/*
 * Sets up process-wide services when the application starts and exposes some of them through
 * static getters. onCreate stores the context, then initializes Contextor, crash reporting, the
 * ActiveAndroid database with its configured name and version, an IabHelper and a Volley request
 * queue; onTerminate releases ActiveAndroid.
 */
package com.belteren.postil;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.belteren.postil.inapp.IabHelper;
import com.belteren.postil.utils.Contextor;
import com.belteren.postil.utils.Defaults;

import io.fabric.sdk.android.Fabric;

public class PostilApplication extends Application {
    public static final String TAG = "PostilApplication";

    /**
     * Null until onCreate runs, so getQ returns null before then.
     */
    private static RequestQueue queue;
    private static IabHelper iabHelper;

    private static Context mContext;
    private static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Creates the helper on first use if onCreate has not made one yet, relying on mContext, which
     * onCreate sets.
     */
    public static IabHelper getIabHelper() {
        if (iabHelper == null) {
            iabHelper = new IabHelper(mContext, base64EncodedPublicKey);
        }
        return iabHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getIabHelper has a context from here on.
        mContext = this;

        Contextor.getInstance().init(getApplicationContext());

        // Crashlytics
        Fabric.with(this, new Crashlytics());

        // Active Android init
        Configuration configuration = new Configuration.Builder(this)
                .setDatabaseVersion(Defaults.DATABASE_VERSION)
                .setDatabaseName(Defaults.DATABASE_NAME)
                .create();
        ActiveAndroid.initialize(configuration);

        // iab setup
        iabHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // Instantiate the RequestQueue.
        queue = Volley.newRequestQueue(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

    public static RequestQueue getQ() {
        return queue;
    }
}
