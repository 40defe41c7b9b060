/*
 * A lazily created, process-wide singleton that holds a Context. getContext returns null until
 * init is called, and each later init replaces the stored context.
 */
package com.belteren.postil.utils;

import android.content.Context;

/**
 * Holds the application context for the whole process
 */
public class Contextor {

    private static Contextor instance;

    private Context mContext;

    public static synchronized Contextor getInstance() {
        if (instance == null) {
            instance = new Contextor();
        }
        return instance;
    }

    private Contextor() {
    }

    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
