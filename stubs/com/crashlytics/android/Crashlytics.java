package com.crashlytics.android;

/*
 * Stand-in for Crashlytics, the crash-report service's kit (see io.fabric.sdk.android.Fabric); it
 * reports nothing.
 */
public class Crashlytics {
}
